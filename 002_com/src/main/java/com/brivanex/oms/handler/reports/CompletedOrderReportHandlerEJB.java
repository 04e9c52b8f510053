/*
 * Builds the completed-order report: process copies the filters from a CompletedOrderRequest into
 * instance fields, logs them, and passes them to a CompletedOrderReportProxy that runs the report
 * procedure. Each returned cursor row then becomes a table row of a ReportResponse. The "(All)"
 * choice for order source, order type and namespace becomes null, so the proxy binds SQL NULL for
 * that filter. getRequestParameters must run before the proxy is built, because the proxy reads
 * the fields it sets. Time figures come back as fractions of a day and are turned into whole
 * seconds.
 */
package com.brivanex.oms.handler.reports;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.lists.BaseRow;
import com.brivanex.oms.model.lists.BaseRowElement;
import com.brivanex.oms.model.lists.CompletedOrderReportTable;
import com.brivanex.oms.model.systemoverview.Duration;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CompletedOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ReportResponse;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

public class CompletedOrderReportHandlerEJB extends AbstractHandlerEJB {

  /**
   * Filter fields that getRequestParameters fills on each call to process and that are read when
   * the proxy is built; null means no filter.
   */
  private String orderTypeMnemonic = null;
  private String orderSourceMnemonic = null;
  private Timestamp from;
  private Timestamp to;
  /**
   * Seconds per day (86400), used to scale the day fractions in the cursor to seconds.
   */
  private static final long DAY_IN_SEC = 24*60*60;
  /**
   * -1 means no cartridge filter; the proxy binds NULL for it.
   */
  private long cartridgeID = -1;
  private String namespaceMnemonic = null;

  /**
   * Value the request uses for an unfiltered choice.
   */
  private final String ALL_STRING = "(All)";

  /**
   * Runs one report: parameters, log, proxy call, then row mapping. The finally block closes the
   * result set before the proxy, both on success and when anything throws, so the cursor is
   * released even if mapping fails.
   */
  public Response process(final Request req) throws OMSException, ProxyException, SQLException {

    CompletedOrderReportProxy completedOrderReportProxy = null;
    ResultSet rs = null;

    try 
    {
      getRequestParameters(req);

      OMSCatalogLogger.logCompletedOrderReport( orderTypeMnemonic, orderSourceMnemonic, from.toString(), to.toString(), namespaceMnemonic, String.valueOf(cartridgeID));

      // Create proxy instance and perform select
      completedOrderReportProxy = new CompletedOrderReportProxy(orderTypeMnemonic, orderSourceMnemonic, from, to, namespaceMnemonic, cartridgeID);
      rs=completedOrderReportProxy.execute();

      // Create a instance of the response
      ReportResponse reportRes = constructResponse(rs);

      OMSCatalogLogger.logCompletedOrderReportSuccess();

      // Return response
      return reportRes;

    } 
    catch(ParameterException bpe)
    {
      throw bpe;  
    }  
    catch(ProxyException pe)
    {
      throw pe;
    }

    catch(SQLException sqle)
    {
      throw sqle;
    }
    finally
    {
      if(rs!=null)
      {
        rs.close();
      }
      if(completedOrderReportProxy != null)
      {
        completedOrderReportProxy.close();	
      }
    }

  }
  
  /**
   * Copies the request's filters into the fields; req must be a CompletedOrderRequest. A
   * BadParameterException from any getter is rethrown as ParameterException with the same message,
   * and fields already assigned keep their new values.
   */
  private void getRequestParameters(Request req)throws ParameterException {
    
    try
    {
      CompletedOrderRequest completedOrderReportReq = (CompletedOrderRequest)req;
      orderSourceMnemonic = completedOrderReportReq.getOrderSourceMnemonic();
      if(ALL_STRING.equals(orderSourceMnemonic))
      {
        orderSourceMnemonic = null;
      }

      orderTypeMnemonic = completedOrderReportReq.getOrderTypeMnemonic();
      if(ALL_STRING.equals(orderTypeMnemonic))
      {
        orderTypeMnemonic = null;
      }
      
      from = completedOrderReportReq.getFrom();
      to = completedOrderReportReq.getTo();

      // The namespace version ID is stored as the cartridge filter; unlike the string filters it
      // is not compared with "(All)".
      cartridgeID = completedOrderReportReq.getNamespaceVersionID();
      namespaceMnemonic = completedOrderReportReq.getNamespaceMnemonic();
      if(ALL_STRING.equals(namespaceMnemonic))
      {
        namespaceMnemonic = null;
      }
      
    }
    catch(BadParameterException bpe)
    {
      throw new ParameterException(bpe.getMessage());
    }
  }

  /**
   * Reads columns by position 1 to 10, so this order must match the cursor the procedure returns.
   * An empty cursor yields a response with an empty table.
   */
  private ReportResponse constructResponse(ResultSet rs)throws OMSException, SQLException{


    int CARTRIDGE_ID = 1;
    int CATEGORY_DESC = 2;
    int ORDER_TYPE_DESC = 3;
    int ORDER_SOURCE_DESC = 4;
    int QTY = 5;
    int TOTAL_TIME = 6;
    int AVG_TIME = 7;
    int HIGHEST_TIME = 8;
    int LOWEST_TIME = 9;
    int MEDIAN_TIME = 10;

    MetaData metaData = getMetaData();
    
    // Create a in stance of the response
    ReportResponse response = new ReportResponse();

    // Create a table which will be a list of base rows.
    CompletedOrderReportTable table = new CompletedOrderReportTable();

    BaseRow baseRow = null; 

    while( rs.next() ){



      // The cartridge ID in column 1 is resolved through metadata to supply the namespace
      // description and version cells.
      CartridgeDef cartridge = metaData.getCartridge(rs.getLong(CARTRIDGE_ID));
      
      // Each time column is multiplied by 86400 and truncated toward zero: 0.25 days gives 21600
      // seconds, and 1.00001 days gives 86400.864, which becomes 86400.
      baseRow = constructARow( cartridge.getDescription(), cartridge.getVersion(), 
          rs.getString(CATEGORY_DESC), rs.getString(ORDER_TYPE_DESC), rs.getString(ORDER_SOURCE_DESC),
          rs.getLong(QTY), new Double((rs.getDouble(TOTAL_TIME)*DAY_IN_SEC)).longValue(), new Double((rs.getDouble(AVG_TIME)*DAY_IN_SEC)).longValue(), 
          new Double((rs.getDouble(HIGHEST_TIME)*DAY_IN_SEC)).longValue(), new Double((rs.getDouble(LOWEST_TIME)*DAY_IN_SEC)).longValue(),
          new Double((rs.getDouble(MEDIAN_TIME)*DAY_IN_SEC)).longValue() );

      table.addRow( baseRow );
    }

    // Add table to response
    response.setTable( table );

    // return response
    return response;

  }


  /**
   * Builds the eleven displayed cells. The category goes first, ahead of namespace and version,
   * even though it is the third parameter, so the add order here sets the table's column order.
   * The count is boxed as a Long and each time is wrapped in a Duration.
   */
  private BaseRow constructARow( String namespace, String version, String categoryDesc, 
      String orderType, String orderSrc, long qty, 
      long total, long avg, long highest, long lowest,
      long median){

    BaseRow baseRow = new BaseRow();
    baseRow.addRowElement(new BaseRowElement(categoryDesc));
    baseRow.addRowElement(new BaseRowElement(namespace));
    baseRow.addRowElement(new BaseRowElement(version));
    baseRow.addRowElement(new BaseRowElement(orderType));
    baseRow.addRowElement(new BaseRowElement(orderSrc));
    baseRow.addRowElement(new BaseRowElement(new Long(qty)));
    baseRow.addRowElement(new BaseRowElement(new Duration(total)));
    baseRow.addRowElement(new BaseRowElement(new Duration(avg)));
    baseRow.addRowElement(new BaseRowElement(new Duration(highest)));
    baseRow.addRowElement(new BaseRowElement(new Duration(lowest)));
    baseRow.addRowElement(new BaseRowElement(new Duration(median)));

    return baseRow;
  }

}
