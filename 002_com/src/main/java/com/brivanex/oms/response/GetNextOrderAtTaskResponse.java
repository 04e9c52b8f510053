/*
 * Order-processing response for fetching the next order at a task. It adds a message-body flag and
 * overrides the cartridge accessors to use the CARTRIDGE parameter.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

public class GetNextOrderAtTaskResponse extends OrderProcessingResponse
{
    public GetNextOrderAtTaskResponse() { super("NEXT_ORDER_AT_TASK_RESPONSE"); }
    
    public void setMessageBody(boolean b) { setParameter("MESSAGE_BODY", new Boolean(b)); }
    /**
     * Returns the stored Boolean flag, not the message body itself.
     */
    public Boolean hasMessageBody() throws BadParameterException { return getParameterAsBoolean("MESSAGE_BODY"); }
    
    @Override
    public CartridgeDef getCartridge() throws BadParameterException { return getParameterAsCartridge("CARTRIDGE"); }
    @Override
    public void setCartridge(CartridgeDef value) { setParameter("CARTRIDGE", value); }
}
