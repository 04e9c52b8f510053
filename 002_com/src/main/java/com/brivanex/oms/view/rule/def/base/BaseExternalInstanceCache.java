/*
 * addCachedExternalInstance stores an element under a key and getCachedExternalInstance reads it
 * back; lookups rely on the key's own equals and hashCode.
 */
package com.brivanex.oms.view.rule.def.base;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.rule.def.ExternalInstanceCache;

import org.w3c.dom.Element;

/**
 * Lazily created cache of external instance elements by key.
 */

public class BaseExternalInstanceCache implements ExternalInstanceCache {

	private Map<Object, Element> nodeScopeExternalInstanceCache = null;
	
	@Override
	public Element addCachedExternalInstance(Object key, Element value) {
		
		// Created on the first add, so an instance never used for caching holds no map.
		if (nodeScopeExternalInstanceCache == null) {
			nodeScopeExternalInstanceCache = new HashMap<Object, Element>();
		}
		
		// Returns the element previously cached under the key, or null when there was none.
		return nodeScopeExternalInstanceCache.put(key, value);
		
	}
	
	@Override
	public Element getCachedExternalInstance(Object key) {

		// A lookup before any add returns null without creating the map.
		if (nodeScopeExternalInstanceCache != null) {
			return nodeScopeExternalInstanceCache.get(key);
		}

		return null;
		
	}
	
}
