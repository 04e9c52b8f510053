/*
 * Builds an order volume report by cutting the requested time range into consecutive hour, day,
 * week or month intervals. For each interval it runs two stored-procedure queries, one with state
 * ID 1 and one with state ID 4, and merges their cursors into rows of one table returned in a
 * ReportResponse. process drives the flow. getRequestParameters copies the request into instance
 * fields, getInterval reads from and to and fills the intervalFrom and intervalTo lists, and
 * constructIntervalRows appends rows to orderVolumeTable through constructARow. These fields carry
 * state between the calls, so that order is required, and process resets the lists and the table
 * on every call.
 */
package com.brivanex.oms.handler.reports;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.lists.BaseRow;
import com.brivanex.oms.model.lists.BaseRowElement;
import com.brivanex.oms.model.lists.OrderVolumeReportTable;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderVolumeRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ReportResponse;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * Bean implementation class for Enterprise Bean: OrderVolumeReportHandler.
 */

public class OrderVolumeReportHandlerEJB extends AbstractHandlerEJB {

    /**
     * Order type and source filters copied from the request; "(All)" is stored as null, so the
     * proxy binds SQL NULL for them.
     */
    private String orderTypeMnemonic = null;
    
    private String orderSourceMnemonic = null;
    
    /**
     * Interval size code read by getInterval: 1 hour, 2 day, 3 week, 4 month; any other value
     * gives no intervals and so an empty table.
     */
    private int unit = 0;
    
    /**
     * Bounds of the whole report range; getInterval works on clones, so these stay unchanged.
     */
    private Timestamp from;
    
    private Timestamp to;
    
    /**
     * Parallel lists of Timestamp starts and ends: entry i of each forms interval i, and both are
     * replaced with new lists at the start of each process call.
     */
    private List intervalFrom = null;
    
    private List intervalTo = null;
    
    /**
     * -1 means no cartridge filter; the proxy binds it as a NULL number.
     */
    private long cartridgeID = -1;
    
    private String namespaceMnemonic = null;
    
    private final String ALL_STRING = "(All)";

    /**
     * Table filled for the current request; recreated in process before any row is added.
     */
    private OrderVolumeReportTable orderVolumeTable = null;

    /**
     * Constructor for OrderVolumeReportHandler.
     */
    
    public OrderVolumeReportHandlerEJB() {
        super();
    }
    
    /**
     * Handler for OrderVolumeReport request.
     * @param request 
     * @return Response
     * @throws OMSException, ProxyException 
     */ 
    public Response process(Request request) throws OMSException, ProxyException,SQLException {
        // Fresh lists on every call, because getInterval only appends and a reused bean would
        // otherwise keep the previous request's intervals.
        intervalFrom = new ArrayList();
        intervalTo = new ArrayList();
        ResultSet rsr = null;
        ResultSet rsc = null;
        OrderVolumeReportProxy orderVolReportProxyr = null;
        OrderVolumeReportProxy orderVolReportProxyc = null;
        try {
            // Must run first: the logging call and getInterval read the fields it sets, and from
            // and to must be non-null for the toString calls below.
            getRequestParameters(request);

            OMSCatalogLogger.logOrderVolumeReport(orderTypeMnemonic,  orderSourceMnemonic, String.valueOf(unit), 
                                                 from.toString(), to.toString(),namespaceMnemonic, String.valueOf(cartridgeID));
            // getInterval returns the size of intervalFrom and keeps intervalTo the same size, so
            // index i is valid in both lists.
            int numOfUnit = getInterval(unit);
            orderVolumeTable = new OrderVolumeReportTable();
            // data dictionary date/time header type
            FixedHeader datetime = new FixedHeader(12);
            // Each interval adds at least two rows, so every interval appears in the table even
            // when it has no orders.
            for (int i=0; i< numOfUnit;i++) {
                // The same bounds are wrapped as data dictionary date values for display and
                // passed as Timestamps to the queries.
                DVDateTime dvFrom = new DVDateTime(datetime.getDataType(), (Date)intervalFrom.get(i));
                DVDateTime dvTo = new DVDateTime(datetime.getDataType(), (Date)intervalTo.get(i));
                try {
                    // The interval is queried twice with identical filters, state ID 1 here and 4
                    // below, giving the two cursors that constructIntervalRows merges and labels
                    // with the same state IDs.
                    orderVolReportProxyr = new OrderVolumeReportProxy(orderTypeMnemonic,orderSourceMnemonic,1,
                                                                                           (Timestamp)intervalFrom.get(i), (Timestamp)intervalTo.get(i),
                                                                                           namespaceMnemonic, cartridgeID);
                    rsr = orderVolReportProxyr.execute();
                    orderVolReportProxyc = new OrderVolumeReportProxy(orderTypeMnemonic,orderSourceMnemonic,4,
                                                                                           (Timestamp)intervalFrom.get(i), (Timestamp)intervalTo.get(i),
                                                                                           namespaceMnemonic, cartridgeID);
                    rsc = orderVolReportProxyc.execute();
                    constructIntervalRows(rsr, rsc, dvFrom, dvTo);
                }
                finally {
                    // Cursors and proxies are closed after every interval, even when building rows
                    // throws, so at most two cursors are open at once.
                    if (rsr != null) {
                        rsr.close();
                    }
                    if (rsc != null) {
                        rsc.close();
                    }
                    if(orderVolReportProxyr != null) {
                        orderVolReportProxyr.close();
                    }
                    if(orderVolReportProxyc != null) {
                        orderVolReportProxyc.close();
                    }
                }
            }
            ReportResponse reportRes = new ReportResponse();
            reportRes.setTable(orderVolumeTable);
            OMSCatalogLogger.logOrderVolumeReportSuccess();
            return reportRes;
        }
        catch (ParameterException bpe) {
            // Each catch rethrows the same exception unchanged; only the finally block adds
            // behaviour.
            throw bpe;
        }
        catch (ProxyException pe) {
            throw pe;
        } 
        catch (SQLException sqle) {
            throw sqle;
        }
        finally {
            // Runs on every exit; when the failure came before the loop, these variables are still
            // null and nothing is closed.
            if (rsr != null) {
                rsr.close();
            }
            if (rsc != null) {
                rsc.close();
            }
            if(orderVolReportProxyr != null) {
                orderVolReportProxyr.close();
            }
            if(orderVolReportProxyc != null) {
                orderVolReportProxyc.close();
            }
        }
    }
    
    /**
     * The cast requires an OrderVolumeRequest, so any other Request type raises
     * ClassCastException; a BadParameterException from a getter becomes a ParameterException with
     * the same message.
     */
    private void getRequestParameters(Request request) throws ParameterException {
      try {
            OrderVolumeRequest orderVolumeReportReq = (OrderVolumeRequest)request; 
            orderSourceMnemonic = orderVolumeReportReq.getOrderSourceMnemonic();
            if(ALL_STRING.equals(orderSourceMnemonic))
                orderSourceMnemonic = null;
            orderTypeMnemonic = orderVolumeReportReq.getOrderTypeMnemonic();
            if(ALL_STRING.equals(orderTypeMnemonic))
                orderTypeMnemonic = null;
            // The namespace version ID is kept as cartridgeID; -1 means no filter downstream.
            cartridgeID = orderVolumeReportReq.getNamespaceVersionID();
            namespaceMnemonic = orderVolumeReportReq.getNamespaceMnemonic();
            if(ALL_STRING.equals(namespaceMnemonic))
                namespaceMnemonic = null;
            unit = orderVolumeReportReq.getUnit();
            from = orderVolumeReportReq.getFrom();
            to = orderVolumeReportReq.getTo();
      } catch (BadParameterException bpe) {
            throw new ParameterException (bpe.getMessage());
      }
            
    }
    
    /**
     * Cuts the range into steps of one unit, appending each start to intervalFrom and each end to
     * intervalTo, and returns the interval count. With unit 1, from 10:00 and to 12:30, the starts
     * are 10:00, 11:00 and 12:00 and the ends 11:00, 12:00 and 12:30, so the last interval is
     * clipped at to. With to at 12:00, the third start equals to, is removed, and two intervals
     * remain. With from equal to to, the result is 0.
     */
    private int getInterval(int unit) {
    
        Calendar calendar = Calendar.getInstance();
        // Clones keep from and to unchanged while datefrom is advanced in place.
        Timestamp dateto = (Timestamp)to.clone();
        Timestamp datefrom = (Timestamp)from.clone();
        if (unit == 1) {
            for (;;) {
                // temp snapshots the start before datefrom moves, so the stored entry is not
                // altered by the setTime call below.
                Timestamp temp = (Timestamp)datefrom.clone();
                intervalFrom.add(temp);
                calendar.setTime(datefrom);
                calendar.add(Calendar.HOUR,1);
                datefrom.setTime(calendar.getTime().getTime());
                // A start landing exactly on to would open an empty interval, so it is dropped and
                // the two lists stay the same size.
                if(temp.equals(dateto)) {
                    intervalFrom.remove(temp);
                    break;
                }
                // The step passed to, so the final interval ends at to rather than after a full
                // step.
                if(datefrom.after(dateto))   {
                   intervalTo.add(dateto.clone());
                    break;
                }
                intervalTo.add(datefrom.clone());
            }
        }
        else if (unit == 2) {
            for (;;) {
                Timestamp temp = (Timestamp)datefrom.clone();
                intervalFrom.add(temp);
                calendar.setTime(datefrom);
                calendar.add(Calendar.DAY_OF_YEAR,1);
                datefrom.setTime(calendar.getTime().getTime());
                if(temp.equals(dateto)) {
                    intervalFrom.remove(temp);
                    break;
                }
                if(datefrom.after(dateto))   {
                    intervalTo.add(dateto.clone());
                    break;
                }
                intervalTo.add(datefrom.clone());
            }
        }
        else if (unit == 3) {
            for (;;) {
                Timestamp temp = (Timestamp)datefrom.clone();
                intervalFrom.add(temp);
                calendar.setTime(datefrom);
                calendar.add(Calendar.WEEK_OF_YEAR,1);
                datefrom.setTime(calendar.getTime().getTime());
                if(temp.equals(dateto)) {
                    intervalFrom.remove(temp);
                    break;
                }
                if(datefrom.after(dateto))   {
                    intervalTo.add(dateto.clone());
                    break;
                }
                intervalTo.add(datefrom.clone());
            }
        }
        else if (unit == 4) {
            for (;;) {
                Timestamp temp = (Timestamp)datefrom.clone();
                // A clone equal to temp is stored, and remove below matches by equals, so it still
                // drops this entry.
                intervalFrom.add(datefrom.clone());
                calendar.setTime(datefrom);
                // With a Gregorian calendar, adding a month to 31 January gives the last day of
                // February, and later steps start from that day, so month boundaries can shift.
                calendar.add(Calendar.MONTH,1);
                datefrom.setTime(calendar.getTime().getTime());
                if(temp.equals(dateto)) {
                    intervalFrom.remove(temp);
                    break;
                }
                if(datefrom.after(dateto))  {
                    intervalTo.add(dateto.clone());
                    break;
                }
                intervalTo.add(datefrom.clone());
            }
        }
        return intervalFrom.size();
    }
    
    /**
     * Builds one row of six cells in this order: interval start, interval end, cartridge
     * description, cartridge version, the state looked up in metadata by its ID, and the order
     * count.
     */
    private BaseRow constructARow(DVDateTime dvFrom, DVDateTime dvTo, long state, long num, String desc, String version) {
        
        BaseRow baseRow = new BaseRow(); 
        
        baseRow.addRowElement(new BaseRowElement(dvFrom));
        baseRow.addRowElement(new BaseRowElement(dvTo));
        baseRow.addRowElement(new BaseRowElement(desc));
        baseRow.addRowElement(new BaseRowElement(version));
        baseRow.addRowElement(new BaseRowElement(getMetaData().getState(state)));
        baseRow.addRowElement(new BaseRowElement(new Long(num)));
        
        return baseRow;
    }
    
    /**
     * Advances both cursors together and keeps reading the longer set after the shorter one runs
     * out, so every row is shown. When both sets are empty, zero-count placeholder rows for states 1
     * and 4 are added, so that every interval still appears.
     */
    private void constructIntervalRows(ResultSet rsr, ResultSet rsc, DVDateTime dvFrom, DVDateTime dvTo) throws OMSException, SQLException {
        
        // Column 1 of each cursor holds the cartridge ID and column 2 the order total.
        final int CARTRIDGE_ID = 1;
        final int TOTAL = 2;
        
        long num = 0;
        CartridgeDef cart = null;
        BaseRow baseRow = null;
        boolean hasValue = false;
       
        MetaData metaData = getMetaData();
        // Each pass adds up to one row from each cursor, the state-1 row first; three rows from
        // rsr and one from rsc are added as R, C, R, R.
        boolean moreR = rsr.next();
        boolean moreC = rsc.next();
        while (moreR || moreC) {
            if (moreR) {
                // The cursor's cartridge ID is resolved through metadata to the description and
                // version shown in the row.
                cart = metaData.getCartridge(rsr.getLong(CARTRIDGE_ID));
                num = rsr.getLong(TOTAL);
                baseRow = constructARow(dvFrom, dvTo, 1, num, cart.getDescription(), cart.getVersion());
                orderVolumeTable.addRow(baseRow);
                moreR = rsr.next();
            }
            if (moreC) {
                cart = metaData.getCartridge(rsc.getLong(CARTRIDGE_ID));
                num = rsc.getLong(TOTAL);
                baseRow = constructARow(dvFrom, dvTo, 4, num, cart.getDescription(), cart.getVersion());
                orderVolumeTable.addRow(baseRow);
                moreC = rsc.next();
            }
                // Set on any pass, so it is true whenever either cursor returned at least one row.
                hasValue = true;
        }
        // The placeholder rows carry an empty description and version and a count of 0.
        if(!hasValue) {
            baseRow = constructARow(dvFrom, dvTo, 1, 0, "", "");
            orderVolumeTable.addRow(baseRow);
            baseRow = constructARow(dvFrom, dvTo, 4, 0, "", "");
            orderVolumeTable.addRow(baseRow);
        }
   }
    
}
