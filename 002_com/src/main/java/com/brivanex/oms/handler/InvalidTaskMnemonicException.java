/*
 * OMSException with code 257 for an invalid task mnemonic, with a message.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class InvalidTaskMnemonicException extends OMSException {
    public InvalidTaskMnemonicException(final String msg) {
        super(257, msg);
    }
}
