/*
 * Parameter error type that always carries OMS error code 302, with or without a cause.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class ParameterException extends OMSException {
  public ParameterException(String msg) {
    super(302, msg);
  }

  public ParameterException(String msg, Throwable originException) {
    super(302, msg, originException);
  }

}
