package com.brivanex.oms.view.rule.def;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface LayoutDef {

    // get the named page definitions
    Set              getPages();
    /**
     * Returns the description of one named page for the given locale.
     */
    String           getPageDescription(Locale locale, String pageName);
    Map              getPageDescriptions();

    // get the table definitions
    TableDef         getTable();

    boolean          equals(Object o);
    int              hashCode();

}
