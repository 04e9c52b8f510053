/*
 * Pairs a lookup rule definition with a method returning its results as one list.
 */
package com.brivanex.oms.view.rule.base;

import com.brivanex.oms.view.rule.def.LookupRuleDef;

import java.util.List;

public interface LookupResultCursor {
    public List retrieveAllLookupResults() throws Exception;
    public LookupRuleDef getLookupRuleDef();
}
