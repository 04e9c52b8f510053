/*
 * Order transition request carrying a fallout mnemonic under FALLOUT and a reason under REASON,
 * both read back as strings.
 */
package com.brivanex.oms.request;

public class FalloutOrderRequest extends OrderTransitionRequest{

	private static final long serialVersionUID = 0L;

	public FalloutOrderRequest(int clientType, String userID){
        super(RequestNameKeys.FALLOUT_REQUEST, clientType, userID);
    }

    public void setFalloutMnemonic(String fallout){
        setParameter("FALLOUT", fallout);
    }

    public void setReason(String reason){
        setParameter("REASON", reason);
    }

    public String getFalloutMnemonic() throws BadParameterException{
        return(getParameterAsString("FALLOUT"));
    }

    /**
     * No presence check is made here, so a missing reason goes straight to getParameterAsString
     * rather than returning null.
     */
    public String getReason() throws BadParameterException{
        return(getParameterAsString("REASON"));
    }
}
