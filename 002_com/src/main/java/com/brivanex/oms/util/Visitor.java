package com.brivanex.oms.util;

/**
 * This interface describes how a visitor behaves.
 * This interface is a marker interface, and must be extended by providing
 * methods that the Visitable structure calls
 */
public interface Visitor {

}
