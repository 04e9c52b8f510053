/*
 * Describes a table layout that can be switched on or off and holds named columns, each with a
 * path and a hidden flag.
 */
package com.brivanex.oms.view.rule.def;

import java.util.Set;

public interface TableDef {

    boolean          isEnabled();

    Set              getColumns();
    Column           getColumn(String name);


    boolean          equals(Object o);
    int              hashCode();

    interface Column {
        String           getPath();
        boolean          isHidden();

        boolean          equals(Object o);
        int              hashCode();
    }
}
