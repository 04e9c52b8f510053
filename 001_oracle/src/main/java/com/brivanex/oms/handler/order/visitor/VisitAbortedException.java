package com.brivanex.oms.handler.order.visitor;

/**
 * Thrown when an order graph visit should be aborted Does not require to declared the throws VisitAbortedException in
 * throws clause
 */
public class VisitAbortedException extends RuntimeException {
  /**
   * Being a RuntimeException lets visitor callbacks throw this without declaring it.
   */
  private static final long serialVersionUID = 3258410642527433521L;

  /**
   * @param msg Detail message
   */
  public VisitAbortedException(String msg) {
    super(msg);
  }
  
  /** 
   * 
   * @param pMessage Detail message
   * @param pThrowable the cause
   */
  public VisitAbortedException(String pMessage, Throwable pThrowable) {
     // Keeps the cause so the reason for aborting the visit is not lost.
     super(pMessage, pThrowable);
  }
}
