/*
 * Builds the completed-task report. process reads the filters from a CompletedTaskRequest and
 * resolves the task and responsibility IDs to the mnemonic and name passed to the report
 * procedure. It then runs a CompletedTaskReportProxy and maps the returned cursor into a
 * ReportResponse table. Each cursor record carries two sets of figures, one without and one with a
 * calendar, and can yield up to two table rows: a plain row and, for schedule-based tasks, a row
 * whose quantity is marked with "*". Times arrive as day fractions and are shown as whole seconds
 * wrapped in Duration.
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
import com.brivanex.oms.model.lists.CompletedTaskReportTable;
import com.brivanex.oms.model.systemoverview.Duration;
import com.brivanex.oms.model.systemoverview.Responsibility;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CompletedTaskRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ReportResponse;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

public class CompletedTaskReportHandlerEJB extends AbstractHandlerEJB {

  /**
   * Cursor column positions; they must match the order in which the procedure returns its columns,
   * with the no-calendar and with-calendar figures in pairs.
   */
  private static final int CARTRIDGE_ID = 1;
  private static final int RESPONSIBILITY_DESC = 2;
  private static final int TASK_DESC = 3;
  private static final int EXPECTED_DURATION = 4;
  private static final int ORDER_TYPE_DESC = 5;
  private static final int ORDER_SOURCE_DESC = 6;
  private static final int DURATION_TYPE = 7;
  private static final int QTY_WITH_CALENDAR = 8;
  private static final int QTY_NO_CALENDAR = 9;
  private static final int TOTAL_TIME_WITH_CALENDAR = 10;
  private static final int TOTAL_TIME_NO_CALENDAR = 11;
  private static final int AVG_TIME_WITH_CALENDAR = 12;
  private static final int AVG_TIME_NO_CALENDAR = 13;
  private static final int HIGHEST_TIME_WITH_CALENDAR = 14;
  private static final int HIGHEST_TIME_NO_CALENDAR = 15;
  private static final int LOWEST_TIME_WITH_CALENDAR = 16;
  private static final int LOWEST_TIME_NO_CALENDAR = 17;
  private static final int MEDIAN_TIME_WITH_CALENDAR = 18;
  private static final int MEDIAN_TIME_NO_CALENDAR = 19;

  /**
   * 86400 seconds per day; cursor times are multiplied by this.
   */
  private static final long DAY_IN_SEC = 24*60*60;
  /**
   * Appended to the quantity on schedule-based rows, so a count of 12 is shown as "12*".
   */
  private static final String SCHEDULE_TASK_INDICATOR = "*";

  /**
   * Request filters that getRequestParameters sets and process reads; -1 for an ID means no
   * filter.
   */
  private long responsibilityID, taskID;
  private String taskType; 
  private Timestamp from, to;

  private long cartridgeID = -1;
  private String namespaceMnemonic = null;

  private static final String ALL_STRING = "(All)";
  
  /**
   * Runs one report. The finally block closes the result set before the proxy, whether the call
   * succeeds or throws.
   */
  public Response process(final Request req)throws OMSException, ProxyException, SQLException{

    CompletedTaskReportProxy completedTaskReportProxy = null;
    ResultSet rs = null;
    
    try 
    {
      MetaData metaData = getMetaData();
      
      getRequestParameters(req);

      OMSCatalogLogger.logCompletedTaskReport( String.valueOf(responsibilityID), String.valueOf(taskID), 
               taskType, from.toString(), to.toString(), namespaceMnemonic, String.valueOf(cartridgeID));
      
      // read field task mnemonic by id ant its type id it is not (All)
      Task task=null;
      String taskMnem=null;
      // A task is looked up only when both its ID and its type are set. An ID of -1 or a type of
      // "-1" leaves taskMnem null, and the proxy then binds NULL; a lookup that returns null has
      // the same effect.
      if(taskID!=-1 && !"-1".equals(taskType))
      {
        task = metaData.getTask( taskID, taskType );
      }
      if(task!=null)
      {
          taskMnem = task.getMnemonic();
      }
      
      // get responsibility name by id
      String responsibilityName=null;
      Responsibility responsibility=null;
      // Same rule for the responsibility: -1 or an ID with no match leaves the name null, so NULL
      // is sent for that filter.
      if(responsibilityID!=-1)
      {
          responsibility= metaData.getResponsibility(responsibilityID);
      }
      if(responsibility!=null)
      {
          responsibilityName=responsibility.getValue();
      }
      
      
      

      // Create proxy instance and perform select
      completedTaskReportProxy = new CompletedTaskReportProxy(responsibilityName, taskMnem, from, to, namespaceMnemonic, cartridgeID);
      // The resolved names, not the IDs, are what the proxy passes to the procedure.
      rs=completedTaskReportProxy.execute();

      // Create a instance of the response
      ReportResponse reportRes = constructResponse(rs);

      OMSCatalogLogger.logCompletedTaskReportSuccess();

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
      if(completedTaskReportProxy != null)
      {
        completedTaskReportProxy.close();	
      }
    }

  }

  /**
   * req must be a CompletedTaskRequest, and a BadParameterException from a getter is rethrown as
   * ParameterException carrying its message. Only the namespace is compared with "(All)"; the ID
   * filters use -1 instead.
   */
  private void getRequestParameters(Request req)throws ParameterException {

    try
    {
      CompletedTaskRequest completedTaskReportReq = (CompletedTaskRequest)req;
      responsibilityID  = completedTaskReportReq.getResponsibilityID();
      taskID  = completedTaskReportReq.getTaskID();
      taskType  = completedTaskReportReq.getTaskType();
      from  = completedTaskReportReq.getFrom();
      to  = completedTaskReportReq.getTo();

      cartridgeID = completedTaskReportReq.getNamespaceVersionID();
      namespaceMnemonic = completedTaskReportReq.getNamespaceMnemonic();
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
   * Walks the cursor and adds zero, one or two rows per record; an empty cursor gives an empty
   * table.
   */
  private ReportResponse constructResponse(ResultSet rs)throws SQLException{

    // Create a instance of the response
    ReportResponse response = new ReportResponse();

    // Create a table which will be a list of base rows.
    CompletedTaskReportTable table = new CompletedTaskReportTable();

    BaseRow baseRow = null; 
    String durationType=null;
    CartridgeDef cartridge = null;
    MetaData metaData = getMetaData();

    while( rs.next() ){

      durationType = rs.getString(DURATION_TYPE);
      // The cartridge description and version come from metadata, looked up by the ID in column 1.
      cartridge = metaData.getCartridge(rs.getLong(CARTRIDGE_ID));
      
      // The plain row is added only when its count is positive, so a record with QTY_NO_CALENDAR
      // of 0 adds no plain row.
      if(rs.getLong(QTY_NO_CALENDAR) > 0)
      {
        // Times are scaled from days to seconds and truncated, so 0.5 gives 43200; the final false
        // marks the row as not schedule based.
        baseRow = constructARow( rs.getString(RESPONSIBILITY_DESC), cartridge.getDescription(), cartridge.getVersion(), 
            rs.getString(TASK_DESC), rs.getLong(EXPECTED_DURATION), rs.getString(ORDER_TYPE_DESC), rs.getString(ORDER_SOURCE_DESC),
            rs.getLong(QTY_NO_CALENDAR), new Double((rs.getDouble(TOTAL_TIME_NO_CALENDAR)*DAY_IN_SEC)).longValue(), new Double((rs.getDouble(AVG_TIME_NO_CALENDAR)*DAY_IN_SEC)).longValue(), 
            new Double((rs.getDouble(HIGHEST_TIME_NO_CALENDAR)*DAY_IN_SEC)).longValue(), new Double((rs.getDouble(LOWEST_TIME_NO_CALENDAR)*DAY_IN_SEC)).longValue(),
            new Double((rs.getDouble(MEDIAN_TIME_NO_CALENDAR)*DAY_IN_SEC)).longValue(),
            false);

        table.addRow( baseRow );

      }
        // schedule based
      if(durationType.equalsIgnoreCase("SCHEDULE") && rs.getLong(QTY_WITH_CALENDAR) > 0)
      { 
        // Reached only when the duration type is SCHEDULE, compared ignoring case, and the
        // calendar count is positive. A record with both counts positive adds the plain row first
        // and then this one: plain 5 and calendar 3 give quantity cells 5 and "3*".
        baseRow = constructARow( rs.getString(RESPONSIBILITY_DESC), cartridge.getDescription(), cartridge.getVersion(), 
            rs.getString(TASK_DESC), rs.getLong(EXPECTED_DURATION), rs.getString(ORDER_TYPE_DESC), rs.getString(ORDER_SOURCE_DESC),
            rs.getLong(QTY_WITH_CALENDAR), new Double((rs.getDouble(TOTAL_TIME_WITH_CALENDAR)*DAY_IN_SEC)).longValue(), new Double((rs.getDouble(AVG_TIME_WITH_CALENDAR)*DAY_IN_SEC)).longValue(), 
            new Double((rs.getDouble(HIGHEST_TIME_WITH_CALENDAR)*DAY_IN_SEC)).longValue(), new Double((rs.getDouble(LOWEST_TIME_WITH_CALENDAR)*DAY_IN_SEC)).longValue(),
            new Double((rs.getDouble(MEDIAN_TIME_WITH_CALENDAR)*DAY_IN_SEC)).longValue(),
            true);

        table.addRow( baseRow );

      }
    }

    // Add table to response
    response.setTable( table );

    // return response
    return response;
  }

  /**
   * Builds twelve cells in display order. ifScheduleBased is passed to every Duration, expected
   * duration included, and switches the quantity cell from a Long to a string with the "*" suffix.
   */
  private BaseRow constructARow( String responsibilityDesc, String namespace, String version,
      String taskDesc, long expectedDuration,
      String orderTypeDesc, String orderSourceDesc, long qty, 
      long totalTime, long avgTime, long highestTime, long lowestTime, long medianTime,
      boolean ifScheduleBased){

    BaseRow baseRow = new BaseRow();
    baseRow.addRowElement(new BaseRowElement(responsibilityDesc));
    baseRow.addRowElement(new BaseRowElement(namespace));
    baseRow.addRowElement(new BaseRowElement(version));
    baseRow.addRowElement(new BaseRowElement(taskDesc));
    // The expected duration goes in as read from the cursor, without the day-to-second scaling
    // applied to the other times.
    baseRow.addRowElement(new BaseRowElement(new Duration(expectedDuration, ifScheduleBased)));
    baseRow.addRowElement(new BaseRowElement(orderTypeDesc));
    baseRow.addRowElement(new BaseRowElement(orderSourceDesc));
    if(ifScheduleBased){
      baseRow.addRowElement(new BaseRowElement(String.valueOf(qty)+SCHEDULE_TASK_INDICATOR));
    }
    else{
      baseRow.addRowElement(new BaseRowElement(new Long(qty)));

    }
    baseRow.addRowElement(new BaseRowElement(new Duration(totalTime, ifScheduleBased)));
    baseRow.addRowElement(new BaseRowElement(new Duration(avgTime, ifScheduleBased)));
    baseRow.addRowElement(new BaseRowElement(new Duration(highestTime, ifScheduleBased)));
    baseRow.addRowElement(new BaseRowElement(new Duration(lowestTime, ifScheduleBased)));
    baseRow.addRowElement(new BaseRowElement(new Duration(medianTime, ifScheduleBased)));

    return baseRow;
  }

}
