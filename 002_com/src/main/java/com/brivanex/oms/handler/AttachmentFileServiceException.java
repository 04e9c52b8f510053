/*
 * InternalErrorException for attachment file service failures, built from a message only.
 */
package com.brivanex.oms.handler;

public class AttachmentFileServiceException extends InternalErrorException {
    public AttachmentFileServiceException(final String message) {
        super(message);
    }
}
