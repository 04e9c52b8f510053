/*
 * Base response labelled DELETE_ATTACHMENT_RESPONSE that adds no parameters of its own.
 */
package com.brivanex.oms.response;

public class DeleteAttachmentResponse extends BaseResponse
{
    public DeleteAttachmentResponse() { super( "DELETE_ATTACHMENT_RESPONSE" ); }
}
