/*
 * Orders rows, each held as an Object array, by the value in a column chosen at construction. A
 * null value sorts after any non-null value. Two numbers compare by their double values, other
 * Comparable pairs by compareTo, and everything else by toString ignoring case.
 */
package com.brivanex.oms.jsp.util;

import java.util.Comparator;

public class ResultComparator implements Comparator {


    int sortColumn = 0;

    public ResultComparator(int sortColumn) {
        this.sortColumn = sortColumn;
    }

    @SuppressWarnings("rawtypes")
	public int compare(Object e1, Object e2) {

        int result = 0;

        // The same reference, including two null rows, compares as equal before any cast is made.
        if (e1 == e2) {
            return result;
        }

        Object [] col1=(Object []) e1;
        Object [] col2=(Object []) e2;
        Object obj1 = col1[sortColumn];
        Object obj2 = col2[sortColumn];
       
        // Gives 1 even when both values are null.
        if (obj1==null){
            result = 1;
        } else if (obj2==null){
            result = -1;
        } else if (obj1 instanceof Number && obj2 instanceof Number){
            double num1=((Number) obj1).doubleValue();
            double num2=((Number) obj2).doubleValue();          
            if (num1 < num2) {
                result = -1;
            } else if (num1 > num2) {
                result = 1;
            }else {
                result = 0;
            }
        } else if (obj1 instanceof Comparable && obj2 instanceof Comparable) {
            Comparable compObj1 = (Comparable) obj1;
            Comparable compObj2 = (Comparable) obj2;
            result = compObj1.compareTo(compObj2);
        } else {
            String val1 = obj1.toString();
            String val2 = obj2.toString();
            result = val1.compareToIgnoreCase(val2);
        }

        return result;

    }

}
