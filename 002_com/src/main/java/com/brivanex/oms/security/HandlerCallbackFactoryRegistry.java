/*
 * Holds the factory class that HandlerCallbackFactory instantiates; each registration replaces the
 * previous one.
 */
package com.brivanex.oms.security;

public class HandlerCallbackFactoryRegistry {

    static Class handlerCallbackFactoryClass;

    public static void registerHandlerFactory(Class handlerFactoryClass) {
        HandlerCallbackFactoryRegistry.handlerCallbackFactoryClass = handlerFactoryClass;
    }

    public static Class getHandlerCallbackFactory() {
        return HandlerCallbackFactoryRegistry.handlerCallbackFactoryClass;
    }
}
