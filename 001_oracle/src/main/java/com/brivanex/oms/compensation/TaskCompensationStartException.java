package com.brivanex.oms.compensation;

import com.brivanex.oms.OMSException;

/**
 * Exception indicating that a task's compensation could not be 
 *   started (initiated).
 *   
 */
public class TaskCompensationStartException extends OMSException {

   private static final long serialVersionUID = 4278211286287024343L;

   /**
    * Creates a new TaskCompensationStartException.
    *
    * @param pMessage the detail message.
    */
   public TaskCompensationStartException(String pMessage) {
      // Passes 438 as the error code, so both constructors report the same code for this failure.
      super(438, pMessage);
   }

   /**
    * Creates a new TaskCompensationStartException.
    *
    * @param pThrowable the cause.
    */
   public TaskCompensationStartException(Throwable pThrowable) {
      // Uses an empty detail message so the cause alone carries the explanation.
      super(438, "", pThrowable);
   }
}
