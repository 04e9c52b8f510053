/*
 * OMSException with code 180 for a configuration parameter that cannot be found; both constructors
 * use this code, and one also keeps a cause.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class ConfigurationParameterNotFoundException extends OMSException {
    public ConfigurationParameterNotFoundException(final String msg) {
        super(180, msg);
    }

    public ConfigurationParameterNotFoundException(final String msg, final Throwable cause) {
        super(180, msg, cause);
    }
}
