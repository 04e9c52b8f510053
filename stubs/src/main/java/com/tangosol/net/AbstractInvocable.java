// Stand-in for the cache grid's AbstractInvocable: base of invocation tasks, keeping the result
// they set.
package com.tangosol.net;

public abstract class AbstractInvocable implements Invocable {

  private static final long serialVersionUID = 1L;

  private Object result;

  protected void setResult(Object result) {
    this.result = result;
  }

  @Override
  public Object getResult() {
    return result;
  }

  /** The priority the task asks to be run at; 0 is normal. */
  public int getSchedulingPriority() {
    return 0;
  }
}
