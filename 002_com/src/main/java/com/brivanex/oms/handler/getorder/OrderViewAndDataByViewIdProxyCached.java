/*
 * Loads an order's header, state history and, optionally, its data in one database round trip
 * through a PL/SQL block that calls three handler package procedures. The getData flag chooses
 * between two blocks that differ only in whether the last three parameters are passed.
 * prepareStatement binds the inputs and registers the outputs in the order given by Params.
 * retrieveOutputValues then copies scalars into the inherited setters, reads and closes the header
 * cursor, and hands the state history cursor, the data cursor and the compensation context to the
 * parent. Accept, new history id and pivot nodes have fixed values here.
 */
package com.brivanex.oms.handler.getorder;

import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.util.DateUtil;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationContext;
import oracle.jdbc.OracleTypes;

public class OrderViewAndDataByViewIdProxyCached extends OrderViewAndDataByViewIdProxy implements CachedOrderViewAndDataProxy{
  /**
   * Used when getData is true: the view-and-data call takes 17 placeholders, giving 21 in total,
   * which covers every Params constant.
   */
  private static final String SQL;
  /**
   * Same block with 14 placeholders in the view-and-data call, giving 18 in total, ending at
   * DOMAIN_ID.
   */
  private static final String SQL_NO_DATA;
  
  static{
    StringBuilder s = new StringBuilder();
    s.append("declare");
    s.append("  x om_const_pkg.genericcur;");
    s.append("begin");
    s.append("  OM_HANDLER_PKG.get_process_status(?,?);");
    s.append("  OM_HANDLER_PKG.GET_ORDER_HEADER_DATA(?, x);");  
    s.append("  ? := x;");
    s.append("  OM_HANDLER_PKG.CORDER_VIEW_AND_DATA_BY_VIEWID(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
    // If any call fails, the header cursor x is closed when open and the error is raised again, so
    // a failure does not leave that cursor open.
    s.append("exception");
    s.append("  when others then");
    s.append("    if x%isopen then");
    s.append("      close x;");
    s.append("    end if;");
    s.append("    raise;");
    s.append("end;");
    
    SQL = s.toString();
    
    s = new StringBuilder();
    s.append("declare");
    s.append("  x om_const_pkg.genericcur;");
    s.append("begin");
    s.append("  OM_HANDLER_PKG.get_process_status(?,?);");
    s.append("  OM_HANDLER_PKG.GET_ORDER_HEADER_DATA(?, x);");  
    s.append("  ? := x;");
    s.append("  OM_HANDLER_PKG.CORDER_VIEW_AND_DATA_BY_VIEWID(?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
    s.append("exception");
    s.append("  when others then");
    s.append("    if x%isopen then");
    s.append("      close x;");
    s.append("    end if;");
    s.append("    raise;");
    s.append("end;");
    
    SQL_NO_DATA = s.toString();
  }

  private boolean getData;
  private DataPerspective dataPerspective;
  
  /**
   * The order of these constants must match the placeholder order in the SQL text, because each
   * bind position comes from the ordinal.
   */
  private enum Params {
    ORDER_SEQ_ID,
    PROCESS_STATUS,
    ORDER_ID_HEADER,
    HEADER_CURSOR,
    ORDER_ID,
    ORDER_VIEW_ID,
    HIST_ID,
    USER_NAME,
    SOURCE_ID,
    TYPE_ID,
    REFERENCE,
    NUM_REMARKS,
    PRIORITY,
    ORD_STATE_ID,
    ORD_TARGET_STATE_ID,
    BASE_HIST_ID,
    ORDER_STATE_HISTORY_CURSOR,
    DOMAIN_ID,
    COMPENSATION_DATA,  
    EXECUTION_MODE,
    DATA_CURSOR;
    
    int bindPosition(){
      // JDBC positions start at 1, so ORDER_SEQ_ID maps to 1 and HEADER_CURSOR (ordinal 3) maps to
      // 4.
      return ordinal() + 1;
    }
  }
 
  public OrderViewAndDataByViewIdProxyCached(long orderID, long orderViewID, String userName, boolean getData) {
    // A history id of -1 makes the parent treat the data as current and unversioned.
    this(orderID, orderViewID, -1, userName, getData);
  }

  public OrderViewAndDataByViewIdProxyCached(long orderID, long orderViewID, long orderHistID, String userName, boolean getData) {
    // The public constructors always start from the current perspective; getDataPerspective
    // replaces it whenever a history id other than -1 is set.
    this(orderID, orderViewID, orderHistID, userName, DataPerspective.current(), getData);
  }

  private OrderViewAndDataByViewIdProxyCached(long orderID, long orderViewID, long orderHistID, String userName, DataPerspective dataPerspective, boolean getData) {
    super(orderID, orderViewID, orderHistID, userName);
    setGetData(getData);
    setDataPerspective(dataPerspective);
  }
  
  @Override
  protected String formSQL() {
    if(isGetData()){
      return OrderViewAndDataByViewIdProxyCached.SQL;
    }
    return OrderViewAndDataByViewIdProxyCached.SQL_NO_DATA;
  }

  @Override
  protected void prepareStatement(CallableStatement statement) throws SQLException {
    statement.setLong(Params.ORDER_SEQ_ID.bindPosition(),getOrderID());
    statement.registerOutParameter(Params.PROCESS_STATUS.bindPosition(), Types.VARCHAR);
    statement.setLong(Params.ORDER_ID_HEADER.bindPosition(), getOrderID());
    statement.registerOutParameter(Params.HEADER_CURSOR.bindPosition(), OracleTypes.CURSOR);    
    statement.setLong(Params.ORDER_ID.bindPosition(), getOrderID());
    statement.setLong(Params.ORDER_VIEW_ID.bindPosition(), getOrderViewID());
    statement.setLong(Params.HIST_ID.bindPosition(), getOrderHistID());
    statement.setString(Params.USER_NAME.bindPosition(), getUserName());    
    statement.registerOutParameter(Params.SOURCE_ID.bindPosition(), Types.INTEGER);
    statement.registerOutParameter(Params.TYPE_ID.bindPosition(), Types.INTEGER);    
    statement.registerOutParameter(Params.REFERENCE.bindPosition(), Types.VARCHAR);
    statement.registerOutParameter(Params.NUM_REMARKS.bindPosition(), Types.INTEGER);
    statement.registerOutParameter(Params.PRIORITY.bindPosition(), Types.INTEGER);  
    statement.registerOutParameter(Params.ORD_STATE_ID.bindPosition(), Types.INTEGER);
    statement.registerOutParameter(Params.ORD_TARGET_STATE_ID.bindPosition(), Types.INTEGER);
    statement.registerOutParameter(Params.BASE_HIST_ID.bindPosition(), Types.INTEGER);
    statement.registerOutParameter(Params.ORDER_STATE_HISTORY_CURSOR.bindPosition(), OracleTypes.CURSOR);
    statement.registerOutParameter(Params.DOMAIN_ID.bindPosition(), Types.INTEGER);
    if(isGetData()){
      // Runs before the STRUCT out parameter is registered against the compensation SQL type, so
      // that type's entry in the connection type map is handled first.
      cleanTypeMapIfNeeded(statement);
      statement.registerOutParameter(Params.COMPENSATION_DATA.bindPosition(), Types.STRUCT, CompensationContext.getSQLType());
      // Sends DO only when getDataPerspective returns the same object as
      // DataPerspective.current(), which needs history id -1; any other history id yields a
      // contemporary perspective and sends REDO.
      statement.setString(Params.EXECUTION_MODE.bindPosition(), getDataPerspective() == DataPerspective.current() ? TaskExecutionMode.Type.DO.dbValue() : TaskExecutionMode.Type.REDO.dbValue());
      statement.registerOutParameter(Params.DATA_CURSOR.bindPosition(), OracleTypes.CURSOR);
    }
  }

  @Override
  protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
    setOrderSourceID(statement.getLong(Params.SOURCE_ID.bindPosition()));
    setOrderTypeID(statement.getLong(Params.TYPE_ID.bindPosition()));    
    setReference(statement.getString(Params.REFERENCE.bindPosition()));
    
    ResultSet orderHeader = null;
    
    try {
      // Only the first row of the header cursor is read, and its columns are read by position 1 to
      // 6.
      orderHeader = (ResultSet)statement.getObject(Params.HEADER_CURSOR.bindPosition());
      if(orderHeader.next()) {      
        setCreationDate(DataBaseFormatFactory.instance().shiftTimestamp(orderHeader.getString(1)));
        setExpectedOrderCompletionDate(DataBaseFormatFactory.instance().shiftTimestamp(orderHeader.getString(2)));
        setRequestedDeliveryDate(DataBaseFormatFactory.instance().shiftTimestamp(orderHeader.getString(3)));
        setExpectedStartDate(DataBaseFormatFactory.instance().shiftTimestamp(orderHeader.getString(4)));
        Long expectedDuration = orderHeader.getLong(5);
        // wasNull refers to the last column read, so it must be checked right after getLong(5) and
        // before column 6 is read.
        boolean expectedDurationNull = orderHeader.wasNull();
        setStartDate(DataBaseFormatFactory.instance().shiftTimestamp(orderHeader.getString(6)));      
        if(!expectedDurationNull) {
          // The duration column is treated as seconds; when it is SQL NULL, no expected duration
          // is set.
          setExpectedDuration(DateUtil.durationFromSeconds(expectedDuration));
        }
      }
    }finally {
        if(orderHeader != null) {
          orderHeader.close();
        }
    }    
    
    // This cursor is handed to the parent still open, unlike the header cursor closed above.
    setOrderStateHistoryResultSet((ResultSet)statement.getObject(Params.ORDER_STATE_HISTORY_CURSOR.bindPosition()));
    
    if(isGetData()){
      // Only registered when getData is true, so reading it outside this branch would fail.
      setCompensationContext(statement, Params.COMPENSATION_DATA.bindPosition());
      setDataResultSet((ResultSet)statement.getObject(OrderViewAndDataByViewIdProxyCached.Params.DATA_CURSOR.bindPosition()));
    }    
    
    setNumRemarks(statement.getLong(Params.NUM_REMARKS.bindPosition()));
    setPriority(statement.getShort(Params.PRIORITY.bindPosition()));  
    setOrderState(statement.getShort(Params.ORD_STATE_ID.bindPosition()));   
    setOrderTargetState(statement.getShort(Params.ORD_TARGET_STATE_ID.bindPosition()));    
    setBaseHistID(statement.getLong(Params.BASE_HIST_ID.bindPosition()));
    setProcessStatus(statement.getString(Params.PROCESS_STATUS.bindPosition()));
    setDomainID(statement.getInt(Params.DOMAIN_ID.bindPosition()));
    // Returns null because all results reach the object through setters instead of a returned
    // cursor.
    return null;
  }

  @Override
  public void setGetData(boolean getData) {
    this.getData = getData;
  }

  @Override
  public boolean isGetData() {
    return getData;
  }

  @Override
  public Map<Long, Collection<Long>> getPivotNodes() {
    // No pivot nodes are loaded by this query, so callers always get an empty, immutable map.
    return Collections.emptyMap();
  }

  @Override
  public boolean wasAccepted() {
    return false;
  }

  @Override
  public boolean getAccept() {
    return false;
  }

  @Override
  public long getNewOrderHistID() {
    return 0;
  }

  private void setDataPerspective(DataPerspective dataPerspective) {
    this.dataPerspective = dataPerspective;
  }

  @Override
  public DataPerspective getDataPerspective() {
    // With a history id set, the perspective always comes from the base history id returned by the
    // database, overriding the perspective stored at construction.
    return getOrderHistID() == -1 ? dataPerspective : DataPerspective.contemporary(new Long(getBaseHistID()));
  }  
}
