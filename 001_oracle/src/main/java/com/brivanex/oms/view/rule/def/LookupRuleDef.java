/*
 * Declares the read-only definition of a lookup view rule on top of the inherited view rule
 * definition: an XPath that selects result nodes, the result column by name and number, per-column
 * descriptions, sort and visibility details, and an open-selection severity.
 */
package com.brivanex.oms.view.rule.def;

import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.rule.def.ViewRuleDef;

import org.jaxen.XPath;

public interface LookupRuleDef extends ViewRuleDef {

    XPath            getResultSelector();
    String           getResultColumnName();
    int              getResultColumnNum();
    int              getOpenSelectionSeverity();

    boolean          isResultColumnDisplayed();
    int              getDisplayedColumnCount();
    Map              getColumns();
    String           getColumnDescription(Locale locale, String columnName);
    String           getSortInfoByPosition(int position);
    boolean          isColumnHidden(String name);
    int              getSortColumnNum();

    int              getColumnPosByName(String columnName);
    int              getFirstVisibleColumnNum();
}
