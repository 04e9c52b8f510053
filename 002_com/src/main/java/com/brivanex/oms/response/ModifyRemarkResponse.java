/*
 * Remark response labelled MODIFY_REMARK_RESPONSE with nothing added to its parent.
 */
package com.brivanex.oms.response;

public class ModifyRemarkResponse  extends RemarkBaseResponse
{
    public ModifyRemarkResponse() { super( "MODIFY_REMARK_RESPONSE" ); }
}
