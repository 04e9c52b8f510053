/*
 * Builds the pending orders report. Request filters and a summary level are read into instance
 * fields, and one stored-procedure call returns a cursor. Each cursor row becomes a table row
 * whose optional task and state cells depend on the summary level. process calls
 * getRequestParameters before creating the proxy, then constructResponse reads the whole cursor,
 * and the cursor and proxy are closed on every exit.
 */
package com.brivanex.oms.handler.reports;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.lists.BaseRow;
import com.brivanex.oms.model.lists.BaseRowElement;
import com.brivanex.oms.model.lists.PendingOrderReportTable;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.PendingOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ReportResponse;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * Bean implementation class for Enterprise Bean: PendingOrderReportHandler
 */
public class PendingOrderReportHandlerEJB extends AbstractHandlerEJB {

    private String orderTypeMnemonic = null;

    private String orderSourceMnemonic = null;

    /**
     * Extra detail cells per row: 0 none, 1 adds the task, 2 adds the task and the state; the same
     * value is also sent to the procedure.
     */
    private int summaryLevel = 0;
    
    /**
     * Column count at summary level 0; the table width is this plus summaryLevel.
     */
    private final int DEFAULT_NUM_COLUMNS = 7;
    
    /**
     * -1 means no cartridge filter.
     */
    private long cartridgeID = -1;
    
    private String namespaceMnemonic = null;
    
    private final String ALL_STRING = "(All)";

    /**
     * Constructor for PendingOrderReportHandler.
     */
    public PendingOrderReportHandlerEJB() {
        super();
    }

    /**
     * Handler for PendingOrderReport request.
     * @param request 
     * @return Response
     * @throws OMSException, ProxyException 
     */
    public Response process(Request request) throws OMSException, ProxyException, SQLException {
        getMetaData();
        PendingOrderReportProxy pendingOrderReportProxy = null;
        ResultSet rs = null;
        try {
            getRequestParameters(request);

            // Only the type, the source and the summary level are logged; the namespace and
            // cartridge filters are not.
            OMSCatalogLogger.logPendingOrdersReport(orderTypeMnemonic, orderSourceMnemonic, String.valueOf(summaryLevel));
            
            pendingOrderReportProxy = new PendingOrderReportProxy(orderTypeMnemonic, orderSourceMnemonic, summaryLevel, namespaceMnemonic, cartridgeID);
            rs = pendingOrderReportProxy.execute();
            ReportResponse pendingOrderReportRes = constructResponse(rs);
            OMSCatalogLogger.logPendingOrdersReportSuccess();
            return pendingOrderReportRes;
      
        }
        catch (ParameterException bpe) {
            // Each catch rethrows the same exception unchanged.
            throw bpe;
        }
        catch (ProxyException pe) {
            throw pe;
        }
        catch (SQLException sqle) {
            throw sqle;
        }
        finally {
            // Runs on success and failure alike; when getRequestParameters fails, both variables
            // are still null and nothing is closed.
            if (rs != null) {
                rs.close();
            }
            if(pendingOrderReportProxy != null) {
                pendingOrderReportProxy.close();
            }
        }
    }
    
    /**
     * The cast requires a PendingOrderRequest; a BadParameterException from a getter is rethrown
     * as a ParameterException with its message.
     */
    private void getRequestParameters(Request request) throws ParameterException {
      try {
            PendingOrderRequest pendingOrderReportReq = (PendingOrderRequest)request; 
            orderSourceMnemonic = pendingOrderReportReq.getOrderSourceMnemonic();
            if(ALL_STRING.equals(orderSourceMnemonic))
                orderSourceMnemonic = null;
            orderTypeMnemonic = pendingOrderReportReq.getOrderTypeMnemonic();
            if(ALL_STRING.equals(orderTypeMnemonic))
                orderTypeMnemonic = null;
            cartridgeID = pendingOrderReportReq.getNamespaceVersionID();
            namespaceMnemonic = pendingOrderReportReq.getNamespaceMnemonic();
            if(ALL_STRING.equals(namespaceMnemonic))
                namespaceMnemonic = null;
            // Request levels 1 to 3 map to 0 to 2. Any other value leaves summaryLevel as it was:
            // 0 on a new instance, or the previous request's level on a reused one.
            int param = pendingOrderReportReq.getSummaryLevel();
            if(param == 1)
                summaryLevel = 0;
            else if(param == 2)
                summaryLevel = 1;
            else if (param == 3)
                summaryLevel = 2;
      } catch (BadParameterException bpe) {
            throw new ParameterException (bpe.getMessage());
      }
    }

    /**
     * Reads every cursor row into a table sized 7 plus summaryLevel. The cells are the
     * responsibility, the cartridge description and version, the optional task and state, the
     * order count, the overdue count, and the most recent and oldest order dates. At level 2 that
     * is 3 + 2 + 2 + 2 = 9 cells, matching the table width.
     */
    private ReportResponse constructResponse(ResultSet rs) throws OMSException, SQLException {

        // Cursor column positions; only these eight columns are read.
        final int RESPONSIBILITY_DESC = 1;
        final int CARTRIDGE_ID = 3;
        final int ORDER_SUM = 4;
        final int ORDER_OVERDUE_SUM = 5;
        final int MOST_RECENT_ORDER = 6;
        final int OLDEST_ORDER = 7;
        final int TASK_DESC = 10;
        final int STATE_DESC = 12;

        DataBaseFormatFactory formatters = getDBFormatFactory();
        
        ReportResponse response = new ReportResponse();
        PendingOrderReportTable table = new PendingOrderReportTable(DEFAULT_NUM_COLUMNS + summaryLevel);
        
        // data dictionary date/time header type
        FixedHeader datetime = new FixedHeader(12);
        
        while (rs.next()) {
            BaseRow baseRow = new com.brivanex.oms.model.lists.BaseRow();
            
            baseRow.addRowElement(new BaseRowElement(rs.getString(RESPONSIBILITY_DESC)));
            
            // This local hides the cartridgeID field, so the field's filter value is not changed.
            long cartridgeID = rs.getLong(CARTRIDGE_ID);
   
            CartridgeDef cartridge = getMetaData().getCartridge(cartridgeID);

            baseRow.addRowElement(new BaseRowElement(cartridge.getDescription()));
            
            baseRow.addRowElement(new BaseRowElement(cartridge.getVersion()));
            
            // The optional cells sit between the cartridge cells and the counts, so every row has
            // exactly 7 + summaryLevel cells.
            if(summaryLevel > 0)
                baseRow.addRowElement(new BaseRowElement(rs.getString(TASK_DESC)));
            if(summaryLevel > 1)
                baseRow.addRowElement(new BaseRowElement(rs.getString(STATE_DESC)));
            
            baseRow.addRowElement(new BaseRowElement(new Long(rs.getLong(ORDER_SUM))));
            
            baseRow.addRowElement(new BaseRowElement(new Long(rs.getLong(ORDER_OVERDUE_SUM))));
            
            // The dates are read as strings and turned into Date values by the format factory's
            // shiftTimestamp before being wrapped for display.
            Date mostRecentOrder = formatters.shiftTimestamp(rs.getString(MOST_RECENT_ORDER));
            baseRow.addRowElement(new BaseRowElement(new DVDateTime(datetime.getDataType(), mostRecentOrder)));
 
            Date oldestOrder = formatters.shiftTimestamp(rs.getString(OLDEST_ORDER));
            baseRow.addRowElement(new BaseRowElement(new DVDateTime(datetime.getDataType(), oldestOrder)));

            table.addRow(baseRow);
            
        }
        response.setTable(table);
        return response;
    }
}
