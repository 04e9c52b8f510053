/*
 * Builds a request for the given user that reuses the worklist request name and a fixed client
 * type of 1.
 */
package com.brivanex.oms.request;

public class WorklistCancelRequest extends BaseRequest
{

	private static final long serialVersionUID = 1L;

	public WorklistCancelRequest( String userName )
    {
        super( RequestNameKeys.WORKLIST_REQUEST, userName, 1 );
    }    
}
