/*
 * Holds the HandlerFactory class that HandlerFactory instantiates on first use; registration must
 * come before that first use, and the class cannot be changed for the factory afterwards.
 */
package com.brivanex.oms.security;

public class HandlerFactoryRegistry {

	static Class<?> handlerFactoryClass;
	
	public static void registerHandlerFactory(Class<?> handlerFactoryClass)
	{
		HandlerFactoryRegistry.handlerFactoryClass = handlerFactoryClass;
	}

	public static Class<?> getHandlerFactory()
	{
		return handlerFactoryClass;
	}
	
}
