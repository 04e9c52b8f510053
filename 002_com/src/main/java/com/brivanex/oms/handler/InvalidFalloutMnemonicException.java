/*
 * OMSException with code 439 for an invalid fallout mnemonic, taking a message only.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class InvalidFalloutMnemonicException extends OMSException {
    public InvalidFalloutMnemonicException(final String msg) {
        super(439, msg);
    }
}
