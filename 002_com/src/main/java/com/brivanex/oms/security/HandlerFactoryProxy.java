/*
 * Gives public access to the shared HandlerFactory instance, whose instance() method is protected.
 */
package com.brivanex.oms.security;

public class HandlerFactoryProxy {
        
    public static HandlerFactory getHandlerFactory()
    {        
        return HandlerFactory.instance();
    }   
    
}
