package com.brivanex.oms.util;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.collections4.keyvalue.MultiKey;

/**
 * A comparator implementation for MultiKey objects.  
 * Takes the keys in order and compares the next key if the previous keys are equal.
 */

public class MultiKeyComparator implements Comparator<MultiKey>, Serializable {
	
	private static final long serialVersionUID = 2813723480845471744L;
	private static final MultiKeyComparator instance = new MultiKeyComparator();
	
	public static MultiKeyComparator getInstance() {
		return instance;
	}
	
   	/**
   	 * Compares the keys position by position; the first unequal pair decides.
   	 */
   	public int compare(MultiKey o1MultiKey, MultiKey o2MultiKey) {
   		int result;
   		
   		if (o1MultiKey == o2MultiKey) {
   			return 0;
   		}
		
    	// Iterates over the first key's length; a shorter second key throws
    	// ArrayIndexOutOfBoundsException, and elements must be Comparable and non-null.
    	for (int counter = 0; counter < o1MultiKey.getKeys().length; counter++) {
			//The comparator may only be used on comparables of the same type
    		result = ((Comparable)o1MultiKey.getKeys()[counter]).
    				compareTo(o2MultiKey.getKeys()[counter]);
    		if (result != 0) {
    			return result;
    		}
    	}
    	return 0;
	}

}
