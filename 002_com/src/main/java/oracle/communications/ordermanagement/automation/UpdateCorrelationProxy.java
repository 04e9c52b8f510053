package oracle.communications.ordermanagement.automation;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Updates historical correlation proxy to move from history identifier to another
 */
public class UpdateCorrelationProxy extends PreparedProxy
{
  private long newHistID;
  private long orderID;
  private long oldHistID;
  
  public UpdateCorrelationProxy(long newHistID, long orderID, long oldHistID)
  {
    this.newHistID = newHistID;
    this.orderID = orderID;
    this.oldHistID = oldHistID;
  }
  
  /**
   * Named parameters of the statement.
   */
  private enum Params
  {
    /** New HIST_SEQ_ID value */
    HIST_SEQ_ID,
    /** Order identifier to match */
    ORDER_SEQ_ID,
    /** Old HIST_SEQ_ID value */
    OLD_HIST_SEQ_ID;
    
    /**
     * JDBC placeholders start at 1, so the first constant binds to the first '?'. The constant
     * order must match the '?' order in formSQL.
     */
    int bindPosition()
    {
      return ordinal() + 1;
    }
  }
  
  @Override
  public void prepareStatement(PreparedStatement statement)
  throws SQLException
  {
    statement.setLong(Params.HIST_SEQ_ID.bindPosition(), newHistID);
    statement.setLong(Params.ORDER_SEQ_ID.bindPosition(), orderID);
    statement.setLong(Params.OLD_HIST_SEQ_ID.bindPosition(), oldHistID);
  }

  @Override
  protected String formSQL() throws Exception
  {
    // Only this order's rows that still hold the old history id are moved. If none match, the
    // update changes no rows.
    return "UPDATE OM_AUTOMATION_CTX SET HIST_SEQ_ID=? WHERE ORDER_SEQ_ID=? AND HIST_SEQ_ID=?";
  }
}
