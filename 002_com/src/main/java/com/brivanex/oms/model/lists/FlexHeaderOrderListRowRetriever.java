/*
 * Loads flex header values for a batch of lazy order rows in a single database call by running a
 * GetFlexHeaderValuesProxy built with the stored user.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.util.Collection;

import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class retrieves flex header values in bulk for a number of order rows.
 * 
 */
public class FlexHeaderOrderListRowRetriever implements OrderListRowRetriever {
  private static final Log LOG = LogFactory.getLog(FlexHeaderOrderListRowRetriever.class);
  private final UserInfo userInfo;
  
  public FlexHeaderOrderListRowRetriever(UserInfo userInfo) {
	  this.userInfo = userInfo;
  }
  /**
   * Any failure while building or executing the proxy is rethrown unchecked with the original
   * exception as cause. Closing is attempted in the finally block, and a close failure is only
   * logged as a warning, so it does not replace the main outcome.
   */
  public void retrieveValuesRows(Collection<? extends LazyOrderListRow> rows) {
    GetFlexHeaderValuesProxy proxy = null;
    try {
      proxy = new GetFlexHeaderValuesProxy(userInfo, rows);
      proxy.execute();
    } catch (Exception x) {
      throw new RuntimeException(x.getMessage(), x);
    } finally {
      try {
        proxy.close();
      } catch (ProxyException ex) {
        LOG.warn("Cannot close proxy while reading flex header values for order list", ex);
      }
    }
  }
}
