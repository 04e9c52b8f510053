package com.brivanex.oms.security;

/**
 * Marker / Context interface indicating implementer
 * is a registered callback.
 *
 */
public interface Callback {

}
