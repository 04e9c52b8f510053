/*
 * Runs one anonymous PL/SQL block that reads an order's process status, its header row, and its
 * view, data and compensation details for a given task, then holds the results for callers. The
 * block text is built once in the static initializer. prepareStatement binds the inputs and
 * registers every output at the position the Params enum gives. After the statement executes,
 * retrieveOutputValues copies the outputs into fields and superclass setters. The header cursor is
 * read and closed at once, while the data and state-history cursors are kept open and handed out
 * through getters.
 */
package com.brivanex.oms.handler.getorderattask;

import com.brivanex.oms.handler.getorder.OrderViewAndDataProxy;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import oracle.communications.ordermanagement.order.cache.compensation.CompensationContext;
import oracle.communications.ordermanagement.util.DateUtil;

import org.apache.xmlbeans.GDuration;

public class GetOrderAtTaskProxyCached extends GetOrderAtTaskProxy {
	
	/**
	 * Built once at class load and shared by every instance; formSQL returns it unchanged.
	 */
	private final static String SQL;
	private boolean	getData;
	private String	reference;
	private long	newOrderHistID;
	private long	orderSourceID;
	private long	orderTypeID;
	private long	stateID;
	
	/**
	 * Declaration order must match the order of the ? placeholders in SQL, because bindPosition is
	 * derived from the ordinal, so inserting or moving a constant shifts every later bind. For
	 * example ORDER_HEADER_CURSOR has ordinal 3, so it binds to the fourth placeholder, the target
	 * of ? := x.
	 */
	private static enum Params {
	    ORDER_SEQ_ID,
	    PROCESS_STATUS,
	    ORDER_ID_HEADER,
	    ORDER_HEADER_CURSOR,
	    DATA_CURSOR,
	    ORDER_ID,
	    TASK_ID,
	    TASK_TYPE,
	    USER_NAME,
	    SOURCE_ID,
	    TYPE_ID,
	    STATE_ID,
	    PROCESS_ID,
	    PROCESS_POSITION_ID,
	    NEW_HIST_ID,
	    REFERENCE,
	    NUM_REMARKS,
	    PRIORITY,
	    ORD_STATE_ID,
	    ORD_TARGET_STATE_ID,
	    ORDER_VIEW_SEQ_ID,
	    PIVOT_NODE_ID,
	    PIVOT_NODE_INDEX,
	    EXECUTION_MODE,
	    COMPENSATED_HIST_ID,
	    BASE_HIST_ID,
	    COMPENSATION_DATA,
	    ORDER_STATE_HISTORY_CURSOR,
	    DOMAIN_ID;
	    
	    /**
	     * JDBC parameter indexes start at 1 while ordinals start at 0, hence the plus one.
	     */
	    int bindPosition() {
	        return ordinal() + 1;
	    }
	};
	
	static {
		StringBuilder s = new StringBuilder();
		
		s.append ("declare");
		// The header cursor is opened into a local variable and only then assigned to an out
		// placeholder, so the exception handler can still close it if a later call fails.
		s.append ("  x om_const_pkg.genericcur;"); //ORDER_HEADER_CURSOR
		s.append ("begin");
		s.append ("  OM_HANDLER_PKG.get_process_status(?,?);");
		s.append ("  OM_HANDLER_PKG.GET_ORDER_HEADER_DATA(?, x);");
		s.append ("  ? := x;");
		// Takes 25 placeholders, positions 5 to 29, from DATA_CURSOR through DOMAIN_ID.
		s.append ("  OM_HANDLER_PKG.CORDER_VIEW_AND_DATA_BY_TASKID(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
		s.append ("exception");
		// Closes the header cursor only if it was opened, then re-raises so the error still
		// reaches the JDBC caller.
		s.append ("  when others then");
		s.append ("    if x%isopen then");
		s.append ("      close x;");
		s.append ("    end if;"); 
		s.append ("    raise;");	
		s.append ("end;");	

		SQL = s.toString();
	}

	/**
	 * Resulting cursor containing order data
	 */
	private ResultSet dataCursor = null;
	private long numberRemarks;

	private long viewID;
	private long processId;
	private String process_status;
	private long processPositionId;
	/**
	 * Filled from the two pivot arrays returned by the block; null until retrieveOutputValues
	 * runs.
	 */
	private Map<Long, Collection<Long>> pivotNodes;

	@Override
	protected String formSQL() {
		return SQL;
	}

	public GetOrderAtTaskProxyCached( long orderID, long taskId, char taskTypeCode, String userName, boolean getData ) {
		super(orderID, taskId, taskTypeCode, userName);
		setGetData(getData);
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
	    // The order ID is bound three times, once for each procedure call in the block, because
	    // each call has its own placeholder.
	    statement.setLong(Params.ORDER_SEQ_ID.bindPosition(), getOrderID());
        statement.registerOutParameter(Params.PROCESS_STATUS.bindPosition(), java.sql.Types.VARCHAR);
        statement.setLong(Params.ORDER_ID_HEADER.bindPosition(), getOrderID());
        statement.registerOutParameter(Params.ORDER_HEADER_CURSOR.bindPosition(), oracle.jdbc.OracleTypes.CURSOR);
        statement.setLong(Params.ORDER_ID.bindPosition(), getOrderID());
        statement.setLong(Params.TASK_ID.bindPosition(), getTaskId());
        // The one-character task type code is sent as a string.
        statement.setString(Params.TASK_TYPE.bindPosition(), new Character(getTaskTypeCode()).toString());
        statement.setString(Params.USER_NAME.bindPosition(), getUserName());
        statement.registerOutParameter(Params.DATA_CURSOR.bindPosition(), oracle.jdbc.OracleTypes.CURSOR);
        // USER_NAME is both set above and registered here, making it an in/out parameter.
        statement.registerOutParameter(Params.USER_NAME.bindPosition(), java.sql.Types.VARCHAR);
        statement.registerOutParameter(Params.SOURCE_ID.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter(Params.TYPE_ID.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter(Params.STATE_ID.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter(Params.PROCESS_ID.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter(Params.PROCESS_POSITION_ID.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter( Params.NEW_HIST_ID.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter(Params.REFERENCE.bindPosition(), java.sql.Types.VARCHAR);
        statement.registerOutParameter(Params.NUM_REMARKS.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter(Params.PRIORITY.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter(Params.ORD_STATE_ID.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter(Params.ORD_TARGET_STATE_ID.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter(Params.ORDER_VIEW_SEQ_ID.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter(Params.PIVOT_NODE_ID.bindPosition(), java.sql.Types.ARRAY, "OM_T_NUMBERS");
        statement.registerOutParameter(Params.PIVOT_NODE_INDEX.bindPosition(), java.sql.Types.ARRAY, "OM_T_NUMBERS");
        statement.registerOutParameter(Params.EXECUTION_MODE.bindPosition(), java.sql.Types.VARCHAR);
        statement.registerOutParameter(Params.COMPENSATED_HIST_ID.bindPosition(), java.sql.Types.INTEGER);
        statement.registerOutParameter(Params.BASE_HIST_ID.bindPosition(), java.sql.Types.INTEGER);
		// Runs just before the STRUCT registration, whose SQL type name comes from
		// CompensationContext.
		cleanTypeMapIfNeeded(statement);
        statement.registerOutParameter(Params.COMPENSATION_DATA.bindPosition(), java.sql.Types.STRUCT, CompensationContext.getSQLType());
        statement.registerOutParameter(Params.ORDER_STATE_HISTORY_CURSOR.bindPosition(), oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(Params.DOMAIN_ID.bindPosition(), java.sql.Types.INTEGER);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // Must be called after the statement executes; reads scalar outputs at the same enum
        // positions used when binding.
        orderSourceID = statement.getLong(Params.SOURCE_ID.bindPosition());
        orderTypeID = statement.getLong(Params.TYPE_ID.bindPosition());
        stateID = statement.getLong(Params.STATE_ID.bindPosition());
        newOrderHistID = statement.getLong(Params.NEW_HIST_ID.bindPosition());
        reference = statement.getString(Params.REFERENCE.bindPosition());
        // The data cursor is not closed here; it stays open and is exposed through
        // getDataResultSet.
        dataCursor = (ResultSet) statement.getObject(Params.DATA_CURSOR.bindPosition());
        numberRemarks = statement.getLong(Params.NUM_REMARKS.bindPosition());
        setPriority(statement.getShort(Params.PRIORITY.bindPosition()));
        setOrderState(statement.getShort(Params.ORD_STATE_ID.bindPosition()));
        setOrderTargetState(statement.getShort(Params.ORD_TARGET_STATE_ID.bindPosition()));

		ResultSet orderHeader = null;
		try {
		    // Only the first header row is read: columns 1 to 6 are the creation, expected
		    // delivery, requested delivery and expected start dates, the expected duration in
		    // seconds, and the start date.
		    orderHeader = (ResultSet) statement.getObject(Params.ORDER_HEADER_CURSOR.bindPosition());
			if (orderHeader.next()) {
			    setCreationDate(orderHeader.getTimestamp(1));
                setExpectedOrderDeliveryDate(orderHeader.getTimestamp(2));
                setRequestedDeliveryDate(orderHeader.getTimestamp(3));
                setExpectedStartDate(orderHeader.getTimestamp(4));
				Long expectedDuration = orderHeader.getLong(5);
				// getLong returns 0 for SQL NULL, so wasNull keeps a missing duration from being
				// stored as zero; a value of 3600 would be converted from seconds through
				// DateUtil.
				if ( !orderHeader.wasNull() ) {
					setExpectedDuration(DateUtil.durationFromSeconds(expectedDuration));
				}
				setStartDate(orderHeader.getTimestamp(6));
			}
		} finally {
			// The header cursor is closed in finally, even when reading a column throws.
			if ( orderHeader != null ) {
				orderHeader.close();
			}
		}
        viewID = statement.getLong(Params.ORDER_VIEW_SEQ_ID.bindPosition());
        processId = statement.getLong(Params.PROCESS_ID.bindPosition());			
        process_status = statement.getString(Params.PROCESS_STATUS.bindPosition());
        processPositionId = statement.getLong(Params.PROCESS_POSITION_ID.bindPosition());		

        // Node IDs and indexes come back as two parallel OM_T_NUMBERS arrays, which are passed
        // together to build the pivot node map.
        BigDecimal[] nodeIds = (BigDecimal[]) statement.getArray(Params.PIVOT_NODE_ID.bindPosition()).getArray();
        BigDecimal[] nodeIndexes = (BigDecimal[]) statement.getArray(Params.PIVOT_NODE_INDEX.bindPosition()).getArray();
        pivotNodes = OrderViewAndDataProxy.pivotNodeArraysToMap(nodeIds, nodeIndexes);
        setExecutionMode(statement.getString(Params.EXECUTION_MODE.bindPosition()));
        setCompensatedHistID(statement.getLong(Params.COMPENSATED_HIST_ID.bindPosition()));
        setCompensationContext(statement, Params.COMPENSATION_DATA.bindPosition());
        // This cursor is also kept open for callers.
        setOrderStateHistoryResultSet((ResultSet) statement.getObject(Params.ORDER_STATE_HISTORY_CURSOR.bindPosition()));
        setDomainId(statement.getInt(Params.DOMAIN_ID.bindPosition()));

        // Returns null because all outputs, including the data cursor, are exposed through getters
        // instead of a returned result set.
        return null;
	}

    private void setCreationDate(Date value) {
        this.creationDate = value;
    }

    private void setExpectedDuration(GDuration value) {
        this.expectedDuration = value;
    }

    private void setExpectedStartDate(Date value) {
        this.expectedStartDate = value;
    }

    private void setRequestedDeliveryDate(Date value) {
        this.requestedDeliveryDate = value;
    }

    private void setStartDate(Date value) {
        this.startDate = value;
    }

    public long getProcessId() {
		return processId;
	}

	public String getProcessStatus() {
		return process_status;
	}

	public long getProcessPositionId() {
		return processPositionId;
	}

	public Map<Long, Collection<Long>> getPivotNodes() {
		return pivotNodes;
	}

	public void setGetData(boolean getData) {
		this.getData = getData;
	}
	
	public boolean isGetData() {
		return getData;
	}

	@Override
	public ResultSet getDataResultSet() {
		return dataCursor;
	}

	@Override
	public long getOrderSourceID() {
		return orderSourceID;
	}

	@Override
	public long getOrderTypeID() {
		return orderTypeID;
	}

	@Override
	public long getNewOrderHistID() {
		return newOrderHistID;
	}

	@Override
	public long getStateID() {
		return stateID;
	}

	@Override
	public String getReference() {
		return reference;
	}

	@Override
	public long getNumRemarks() {
		return numberRemarks;
	}

	@Override
	public long getOutputViewID() {
		return viewID;
	}

	/**
	 * Header dates and duration, filled only when the header cursor returns a row; otherwise they
	 * stay null.
	 */
	private Date creationDate;
    private Date expectedOrderDeliveryDate;
    private Date requestedDeliveryDate;
    private Date expectedStartDate;
    private Date startDate;
    private GDuration expectedDuration;

    private ResultSet orderStateHistoryCursor = null;

    void setExpectedOrderDeliveryDate(Date expectedOrderDeliveryDate) {
        this.expectedOrderDeliveryDate = expectedOrderDeliveryDate;
    }

    public Date getCreationDate() {
		return creationDate;
	}

    public Date getStartDate() {
    	return startDate;
	}
    
    public Date getExpectedOrderDeliveryDate() {
		return expectedOrderDeliveryDate;
	}

	public Date getRequestedDeliveryDate() {
		return requestedDeliveryDate;
	}

	public Date getExpectedStartDate() {
		return expectedStartDate;
	}

	public GDuration getExpectedDuration() {
		return expectedDuration;
	}

    public ResultSet getOrderStateHistoryResultSet() {
        return orderStateHistoryCursor;
    }

    void setOrderStateHistoryResultSet(ResultSet orderStateHistoryCursor) {
        this.orderStateHistoryCursor = orderStateHistoryCursor;
    }
}
