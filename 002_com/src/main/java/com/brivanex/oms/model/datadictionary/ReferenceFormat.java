/*
 * Recognises reference strings of the form {n} or {n,m}, where each part is one or more decimal
 * digits, and builds the single-index form {n}.
 */
package com.brivanex.oms.model.datadictionary;

import java.util.regex.Pattern;

public final class ReferenceFormat 
{
    private ReferenceFormat() {}
    
    public static final Pattern REF_INDEX_ONLY_PATTERN = Pattern.compile("^\\{(\\d+)\\}$");
    public static final Pattern REF_INDEX_AND_ORDER_ID_PATTERN = Pattern.compile("^\\{(\\d+),(\\d+)\\}$");
    
    /**
     * The argument must be non-null. Since matches() needs the whole string, " {5}" and "{5,}"
     * both fail.
     */
    public static boolean isValid(String referenceValue)
    {
        return REF_INDEX_ONLY_PATTERN.matcher(referenceValue).matches()
            || REF_INDEX_AND_ORDER_ID_PATTERN.matcher(referenceValue).matches();
    }

    public static String format(Long referencedIndex)
    {
        return "{" + referencedIndex + "}";
    }
}
