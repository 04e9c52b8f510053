/*
 * Orders Long ranges by maximum first and, when the maximums are equal, by minimum; ranges equal
 * in both compare as 0.
 */
package com.brivanex.oms.eventengine;

import java.util.Comparator;

import org.apache.commons.lang3.Range;

public class LongRangeComparator implements Comparator<Range<Long>> {
    public int compare(Range<Long> o1, Range<Long> o2) {
        int result = 0;
        if (o1.getMaximum() < o2.getMaximum()) {
            result = - 1;
        }
        else if (o1.getMaximum() > o2.getMaximum()) {
            result = 1;
        }
        else if (o1.getMinimum() < o2.getMinimum()) {
            result = - 1;
        }
        else if (o1.getMinimum() > o2.getMinimum()) {
            result = 1;
        }
        return result;
    }
}
