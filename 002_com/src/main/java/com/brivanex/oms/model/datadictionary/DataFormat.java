/*
 * Adapts java.text.Format to DataValue. Every format overload funnels into the abstract
 * format(DataValue), and parseObject routes to the position-based parse. Subclasses supply both
 * parse variants, and parse(String) treats a position left unmoved as a failure.
 */
package com.brivanex.oms.model.datadictionary;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

public abstract class DataFormat
    extends Format
    implements Cloneable {

    private static final long serialVersionUID = 4839935188147969745L;

    /**
     * Because this is fixed at false, badParseReturn always gives "", and callers detect a failed
     * mask by comparing with "".
     */
    private final boolean returnNull = false;

    /**
     * Creates a copy of this <code>DataFormat</code>.
     *
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        return super.clone();
    }

    /**
     * Overrides equals; only the same instance is equal.
     */
    public boolean equals(Object obj) {
        boolean isEqual = false;
        // Equality is by identity only, so two formatters of the same kind are never equal.
        if (this == obj) {
            isEqual = true;
        }
        return isEqual;
    }

    public abstract String format(DataValue dataValue);

    public StringBuffer format(DataValue dataValue, StringBuffer toAppendTo) {
        return toAppendTo.append(format(dataValue));
    }

    public StringBuffer format(DataValue dataValue, StringBuffer toAppendTo, FieldPosition pos) {
        return format(dataValue, toAppendTo);
    }

    /**
     * Any argument that is not a DataValue fails the cast with ClassCastException.
     */
    public final StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        return format((DataValue) obj, toAppendTo, pos);
    }
    
    public DataValue parse(String text)
        throws ParseException {
        ParsePosition parsePosition = new ParsePosition(0);
        DataValue result = parse(text, parsePosition);
        // An index still at 0 means no text was consumed, and this is reported as a ParseException
        // at offset 0.
        if (parsePosition.getIndex() == 0) {
            throw new ParseException("Unparseable text: \"" + text + "\"", 0);
        }
        return result;
    }

    public abstract DataValue parse(String text, ParsePosition parsePosition);

    public abstract DataValue parse(String text, DataType dataType);

    public final Object parseObject(String source, ParsePosition parsePosition) {
        return parse(source, parsePosition);
    }

    protected String badParseReturn() {
        return returnNull ? null: "";
    }
}
