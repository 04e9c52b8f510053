/*
 * Runs a database stored procedure that returns, for one order id, a cursor of compensation rows
 * and a base order id, and turns each row into a CompensationRecord. The proxy binds the order id
 * and registers both outputs. When the outputs are read, it stores the base order id and the
 * cursor, then walks the cursor into a fresh list straight away. The cursor field is state shared
 * by retrieveOutputValues and loadCompensations, so the cursor must be stored before the list is
 * built. The static getCompensations wraps construct, execute and close into one call that returns
 * the list.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.order.CompensationType;

import oracle.jdbc.OracleTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderCompensationsProxy extends CallableProxy {

  private static final Log log = LogFactory.getLog(OrderCompensationsProxy.class);

  /**
   * The three placeholders are bound in Params order: order id in, cursor out, base order id out.
   */
  private static final String SQL =
    "begin om_compensation_api_pkg.get_order_compensations(?,?,? ); end;";

  /**
   * _dummy takes ordinal 0, so the real entries get the 1-based JDBC indexes: ORDER_ID is 1,
   * COMPENSATION_RESULT_SET is 2 and BASE_ORDER_ID is 3. Reordering the entries changes which
   * placeholder each value binds to.
   */
  private enum Params {
    _dummy, ORDER_ID, COMPENSATION_RESULT_SET, BASE_ORDER_ID
  };

  /**
   * The same 1-based scheme applies to cursor columns: COMPENSATION_ID is column 1 and VERSION is
   * column 8, so the entries must follow the procedure's column order.
   */
  public enum CompensationsColumns {
    _dummy, COMPENSATION_ID, COMPENSATION_TYPE, COMPENSATION_SUBMIT_DATE, COMPENSATION_START_DATE, COMPENSATION_COMPLETION_DATE, AMENDMENT_ORDER_ID, SKIPPED_AMENDING, VERSION
  };

  /**
   * A non-static inner class, so each record also holds a reference to the proxy that built it.
   */
  public class CompensationRecord {
    private long compensationId;
    private CompensationType.Type compensationType;
    private Timestamp submitTime;
    private Date startTime;
    private Date completionTime;

    private long amendmentOrderId;

    private boolean skippedAmending;
    private long version;
    /**
     * True when the VERSION column was SQL NULL, because version alone then reads 0 and cannot be
     * told apart from a real 0.
     */
    private boolean versionNull;

    CompensationRecord(long compensationId,
                       String compensationType,
                       Timestamp submitTime,
                       Date startTime,
                       Date completionTime,
                       long amendmentOrderId,
                       String skippedAmending,
                       long version,
                       boolean versionNull) {
      setCompensationId(compensationId);
      setCompensationType(compensationType);
      setSubmitTime(submitTime);
      setStartTime(startTime);
      setCompletionTime(completionTime);
      setAmendmentOrderId(amendmentOrderId);
      // Only the exact string "Y" gives true; null, "N", lowercase "y" or any other value gives
      // false.
      setSkippedAmending("Y".equals(skippedAmending));
      setVersion(version);
      setVersionNull(versionNull);
    }

    private void setCompensationId(long compensationId) {
      this.compensationId = compensationId;
    }

    public long getCompensationId() {
      return compensationId;
    }

    private void setCompensationType(String compensationType) {
      // Converts the database code into the enum through CompensationType.Type.valueOfDb.
      setCompensationType(CompensationType.Type.valueOfDb(compensationType));
    }

    private void setCompensationType(CompensationType.Type compensationType) {
      this.compensationType = compensationType;
    }

    public CompensationType.Type getCompensationType() {
      return compensationType;
    }

    private void setSubmitTime(Timestamp submitTime) {
      this.submitTime = submitTime;
    }

    public Timestamp getSubmitTime() {
      return submitTime;
    }

    private void setStartTime(Date startTime) {
      this.startTime = startTime;
    }

    public Date getStartTime() {
      return startTime;
    }

    private void setCompletionTime(Date completionTime) {
      this.completionTime = completionTime;
    }

    public Date getCompletionTime() {
      return completionTime;
    }

    private void setAmendmentOrderId(long amendmentOrderId) {
      this.amendmentOrderId = amendmentOrderId;
    }

    public long getAmendmentOrderId() {
      return amendmentOrderId;
    }

    private void setSkippedAmending(boolean skippedAmending) {
      this.skippedAmending = skippedAmending;
    }

    public boolean isSkippedAmending() {
      return skippedAmending;
    }

    public long getVersion() {
      return version;
    }

    private void setVersion(long version) {
      this.version = version;
    }

    public void setVersionNull(boolean versionNull) {
      this.versionNull = versionNull;
    }

    public boolean isVersionNull() {
      return versionNull;
    }
  }

  private long orderId;

  private ResultSet compensationsResultSet;

  private List<CompensationRecord> compensationList;

  private long baseOrderId;

  public OrderCompensationsProxy(long orderId) {
    setOrderId(orderId);
  }

  protected String formSQL() throws Exception {
    return SQL;
  }

  protected void prepareStatement(CallableStatement statement) throws SQLException {
    // Both out parameters must be registered before the call so that retrieveOutputValues can read
    // them back by the same indexes.
    statement.setLong(Params.ORDER_ID.ordinal(), orderId);
    statement.registerOutParameter(Params.COMPENSATION_RESULT_SET.ordinal(), OracleTypes.CURSOR);
    statement.registerOutParameter(Params.BASE_ORDER_ID.ordinal(), Types.BIGINT);
  }

  protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
    // Stores the base order id and the cursor, then builds the list at once. The method returns
    // null, and results are exposed through getCompensationList and getBaseOrderId instead.
    setBaseOrderId(statement.getLong(Params.BASE_ORDER_ID.ordinal()));
    setCompensationsResultSet((ResultSet)statement.getObject(Params.COMPENSATION_RESULT_SET.ordinal()));
    loadCompensations();
    return null;
  }

  private void setOrderId(long orderId) {
    this.orderId = orderId;
  }

  long getOrderId() {
    return orderId;
  }

  /**
   * Replaces any earlier list with a new one and fills it from the stored cursor, one record per
   * row in cursor order; when there are no rows the list is empty rather than null. The cursor
   * must already be stored, as retrieveOutputValues does.
   */
  public List<CompensationRecord> loadCompensations() throws SQLException {
    setCompensationList(new ArrayList<CompensationRecord>());

    DataBaseFormatFactory dbFormatFactory = DataBaseFormatFactory.instance();

    while (getCompensationsResultSet().next()) {
      // The submit date is read directly as a Timestamp, while the start and completion dates are
      // read as strings and converted by the factory's shiftTimestamp. Java evaluates arguments
      // left to right, so wasNull runs right after getLong on VERSION and reports whether that
      // column was NULL. Moving the VERSION argument, or adding a read after it, would make the
      // flag describe a different column.
      getCompensationList().add(new CompensationRecord(getCompensationsResultSet().getLong(CompensationsColumns.COMPENSATION_ID.ordinal()),
                                                       getCompensationsResultSet().getString(CompensationsColumns.COMPENSATION_TYPE.ordinal()),
                                                       getCompensationsResultSet().getTimestamp(CompensationsColumns.COMPENSATION_SUBMIT_DATE.ordinal()),
                                                       dbFormatFactory.shiftTimestamp(getCompensationsResultSet().getString(CompensationsColumns.COMPENSATION_START_DATE.ordinal())),
                                                       dbFormatFactory.shiftTimestamp(getCompensationsResultSet().getString(CompensationsColumns.COMPENSATION_COMPLETION_DATE.ordinal())),
                                                       getCompensationsResultSet().getLong(CompensationsColumns.AMENDMENT_ORDER_ID.ordinal()),
                                                       getCompensationsResultSet().getString(CompensationsColumns.SKIPPED_AMENDING.ordinal()),
                                                       getCompensationsResultSet().getLong(CompensationsColumns.VERSION.ordinal()),
                                                       getCompensationsResultSet().wasNull()
        )
      );
    }
    return getCompensationList();
  }

  /**
   * Builds a proxy for the order, runs it and attempts close in every case, even after a failure.
   * A ProxyException from execute becomes a RuntimeException, so the caller gets either the loaded
   * list or an exception. A failure in close is only logged and does not stop the list from being
   * returned.
   */
  public static List<CompensationRecord> getCompensations(long orderId) {
    OrderCompensationsProxy proxy = new OrderCompensationsProxy(orderId);
    try {
      proxy.execute();
    } catch (ProxyException x) {
      throw new RuntimeException("Error loading fallout instances.", x);
    } finally {
      try {
        proxy.close();
      } catch (ProxyException ex) {
        log.error("Error closing fallout instances proxy.", ex);
      }
    }
    // Runs after the finally block has closed the proxy. The records already hold their values, so
    // the returned list stays usable.
    return proxy.getCompensationList();
  }

  private void setCompensationsResultSet(ResultSet compensationsResultSet) {
    this.compensationsResultSet = compensationsResultSet;
  }

  private ResultSet getCompensationsResultSet() {
    return compensationsResultSet;
  }

  protected void setBaseOrderId(long baseOrderId) {
    this.baseOrderId = baseOrderId;
  }

  public long getBaseOrderId() {
    return baseOrderId;
  }

  protected void setCompensationList(List<CompensationRecord> compensationList) {
    this.compensationList = compensationList;
  }

  public List<CompensationRecord> getCompensationList() {
    return compensationList;
  }

}
