/*
 * Declares a single operation that returns the next identifier as a string.
 */
package com.brivanex.oms.util;

public interface IDGenerator {

    String nextID();
}
