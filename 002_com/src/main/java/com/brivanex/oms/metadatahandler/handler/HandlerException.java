package com.brivanex.oms.metadatahandler.handler;

/**
 * Raised when the model handler cannot be set up or cannot complete its work.
 */
public class HandlerException extends Exception {

  private static final long serialVersionUID = -2876413512034687312L;

  /**
   * Wraps the failure that stopped the handler.
   *
   * @param cause the underlying failure
   */
  public HandlerException(Throwable cause) {
    // The message becomes the cause's toString(), or null when the cause is null.
    super(cause);
  }
}
