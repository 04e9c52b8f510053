package com.brivanex.oms.handler.processexception;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

/**
 * Calls the GET_JUMP_INFO procedure for one order history entry. After execution it holds two
 * cursors and three scalar out values until the caller reads them.
 */
public class ProcessExceptionProxy extends CallableProxy {
	private static final String SQL = "BEGIN OM_WF_API.GET_JUMP_INFO(?,?,?,?,?,?,?,?); END;";
    private final long orderID;
    private final long orderHistoryID;
    private final String user;
    
    private String reference;
    private long orderTypeID;
    private long orderSourceID;
    private ResultSet processExceptionsResultSet;
    private ResultSet activeTasksResultSet;
    // ссылка на множество таблиц pe н task-ов
    private static final int PROCESS_EXCEPTIONS_CURSOR = 1;
    // ссылка на множество активных task-ов
    private static final int ACTIVE_TASKS_CURSOR = 2;
    // orderID входной параметр для PROCEDURE GET_JUMP_INFO
    private static final int ORDER_ID = 3;
    // orderHistoryID входной параметр для PROCEDURE GET_JUMP_INFO
    private static final int ORDER_HISTORY_ID = 4;
    // ссылка на String
    private static final int REFERENCE = 5;
    // ссылка на строку Integer
    private static final int ORDER_TYPE_ID = 6;
    // ссылка на строку Integer
    private static final int ORDER_SOURCE_ID = 7;
    // входной параметр для PROCEDURE GET_JUMP_INFO
    private static final int USER_NAME = 8;
    
    // referencing columns names from processExceptionsResultSet
    public static final int STATUS_ID = 1;
    public static final int PROCESS_ID = 2;
    public static final int TASK_ID = 3;
    public static final int TASK_TYPE = 4;
    //	referencing columns names from activeTasksResultSet
    public static final int ACTIVE_TASK_ID = 1;
    public static final int ACTIVE_TASK_TYPE = 2;
    public static final int STATE_ID = 3;
    public static final int USER = 4;
    
    
	public ProcessExceptionProxy(long orderID, long orderHistoryID, String user) {
		this.orderID = orderID;
        this.orderHistoryID = orderHistoryID;
        this.user = user;
	}
    
    /**
     * Реализует низлежащий метод базового класса, формируя
     * SQL, име¤щее следующий формат:
     * <br>
     * &nbsp;&nbsp;&nbsp;&nbsp;<code>BEGIN OM_WF_API.GET_JUMP_INFO(?,?,?,?,?,?,?,?); END;</code><br>
     * 
     * @return String SQL выражение
     */
    @Override
    protected String formSQL() {
        return SQL;
    }

    /**
     * Реализует низлежащий метод базового класса, подготавлива¤ 
     * SQL боевые операторы
     * 
     * @param  aCallStatement  вычислительный оператор 
     * @throws SQLException    при неуспешных операци¤х с БД
     */
    @Override
    public void prepareStatement(CallableStatement aCallStatement) throws SQLException {
        aCallStatement.setLong(ORDER_ID, orderID);
        aCallStatement.setLong(ORDER_HISTORY_ID, orderHistoryID);
        aCallStatement.setString(USER_NAME, user);
        // The cursors are registered with the Oracle-specific CURSOR type, so getObject later
        // returns a ResultSet for each.
        aCallStatement.registerOutParameter(PROCESS_EXCEPTIONS_CURSOR, OracleTypes.CURSOR);
        aCallStatement.registerOutParameter(ACTIVE_TASKS_CURSOR, OracleTypes.CURSOR);
        aCallStatement.registerOutParameter(REFERENCE, Types.VARCHAR);
        // Registered as INTEGER but read with getLong; values outside the int range are not
        // expected here.
        aCallStatement.registerOutParameter(ORDER_TYPE_ID, Types.INTEGER);
        aCallStatement.registerOutParameter(ORDER_SOURCE_ID, Types.INTEGER);
    }


    /**
     * Считывает выходные параметры процедуры в поля прокси.
     * 
     * @param  aCallStatement    вычислительный оператор 
     * @return null
     * @throws SQLException  при неуспешных операци¤х с БД
     */
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement aCallStatement)
        throws SQLException {
        
        // The cursors are kept open and handed to the caller, who must close them along with this
        // proxy.
        processExceptionsResultSet = (ResultSet)aCallStatement.getObject(PROCESS_EXCEPTIONS_CURSOR);
        activeTasksResultSet = (ResultSet)aCallStatement.getObject(ACTIVE_TASKS_CURSOR);
        reference = aCallStatement.getString(REFERENCE);
        orderTypeID = aCallStatement.getLong(ORDER_TYPE_ID);
        orderSourceID = aCallStatement.getLong(ORDER_SOURCE_ID);

        // Always null; callers take the results from the getters instead.
        return null;
    }
	
	public String getReference() {
		return reference;
	}
	
	public ResultSet getProcessExceptionsResultSet() {
		return processExceptionsResultSet;
	}
	
	public ResultSet getActiveTasksResultSet() {
		return activeTasksResultSet;
	}

    public long getOrderTypeID() {
        return orderTypeID;
    }

    public long getOrderSourceID() {
        return orderSourceID;
    }

    
}
