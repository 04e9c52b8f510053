/*
 * Pairs a FilterType with the Operation applied to it and a prompt-for-value flag, and treats all
 * three as the filter's value. equals and hashCode compare them together, so the same type and
 * operation with a different flag make two distinct filters.
 */
package com.brivanex.oms.model.filter;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Filter implements Serializable {

    private static final long serialVersionUID = 4128543241179102738L;

    private final Operation operation;

    private final FilterType filterType;

    private boolean pfvFilter=false;


    public Filter(FilterType filterType, Operation operation) {
        // Only the filter type is checked; a null operation is accepted and stored as is.
        Validate.notNull(filterType,
                "Filter type is null.");
        this.operation = operation;
        this.filterType = filterType;
    }

    public Operation getOperation() {
        return operation;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    //set if it filter for HeaderTable is filker for PromptForValue
    public void setPfvFilter(boolean pfv) {
    	 // The flag is part of hashCode, so changing it while the filter sits in a hash-based
    	 // collection changes its hash there.
    	 pfvFilter=pfv;
    }

    
    public boolean getPfvFilter() {
   	     return pfvFilter;
    }
    
    public String toString() {
        return "Filter: type " + getFilterType() + ", operation "
                + getOperation() + (getPfvFilter() ? ", prompt_for_value" : "");
    }

    /**
     * Includes pfvFilter in the hashcode.
     */
    @Override
    public int hashCode() {
    	return new HashCodeBuilder().append(this.filterType).append(this.operation).append(this.pfvFilter).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals a plain Filter.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Filter other = (Filter) obj;
        return new EqualsBuilder().append(this.filterType, other.filterType).append(this.operation, other.operation)
                .append(this.pfvFilter, other.pfvFilter).isEquals();
    }
}
