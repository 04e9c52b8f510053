/*
 * OMSException with code 254 for an invalid state mnemonic, taking a message only.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class InvalidStateMnemonicException extends OMSException {
    public InvalidStateMnemonicException(final String msg) {
        super(254, msg);
    }
}
