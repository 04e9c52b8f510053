// Stand-in for the product's database aggregate function aggt_bitor (an Oracle user-defined
// aggregate), which can't be had: an aggregate of the embedded database.
package omsdb;

import java.sql.Connection;
import java.sql.Types;

import org.h2.api.AggregateFunction;

/** aggt_bitor: the bitwise or of the group's numbers (the worklist's execution modes of a task). */
public class AggtBitor implements AggregateFunction {

  private Long result;

  @Override
  public void init(Connection connection) {
  }

  @Override
  public int getType(int[] inputTypes) {
    return Types.BIGINT;
  }

  @Override
  public void add(Object value) {
    if (value != null) {
      result = (result == null ? 0 : result) | ((Number) value).longValue();
    }
  }

  @Override
  public Object getResult() {
    return result;
  }
}
