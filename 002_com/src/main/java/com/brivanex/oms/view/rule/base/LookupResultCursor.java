/*
 * Exposes a lookup rule's definition and loads all its result rows, each as an Object array.
 */
package com.brivanex.oms.view.rule.base;

import com.brivanex.oms.view.rule.def.LookupRuleDef;

import java.util.List;

/**
 * Cursor for Lookup Rule results
 *   
 */

public interface LookupResultCursor
{
  public List<Object[]> retrieveAllLookupResults() throws Exception;

  public LookupRuleDef getLookupRuleDef();
}
