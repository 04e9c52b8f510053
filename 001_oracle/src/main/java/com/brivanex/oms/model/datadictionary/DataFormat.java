/*
 * Base class for the data-dictionary formats, adapting java.text.Format to DataValue objects. The
 * final Object-based format and parseObject entry points route to the DataValue overloads. Those
 * end in the abstract format(DataValue) and parse(String, ParsePosition). Subclasses also supply
 * parse(String, DataType) for parsing driven by a data type.
 */
package com.brivanex.oms.model.datadictionary;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

public abstract class DataFormat extends Format implements Cloneable {
    /*
     * Constant for the final parse return value.
     */ 
    private final boolean returnNull = false;

	@Override
	public Object clone() {
		DataFormat other = (DataFormat) super.clone();
		return other;
	}

    @Override
	public boolean equals(Object obj) {
		boolean isEqual = false;

        // Equality is identity only, so two separate instances of the same format class are
        // unequal.
        if (this == obj) isEqual = true;
       
		return isEqual;
	}

    public abstract String format(DataValue dataValue);

    public StringBuffer format(DataValue dataValue, StringBuffer toAppendTo) {
        return toAppendTo.append(format(dataValue));
    }

    public StringBuffer format(DataValue dataValue, StringBuffer toAppendTo,
                               FieldPosition pos) {
        return format(dataValue, toAppendTo);
    }

    @Override
    public final StringBuffer format(Object obj, StringBuffer toAppendTo,
                               FieldPosition pos) {
        // The argument is cast, so anything that is not a DataValue causes ClassCastException.
        return format((DataValue)obj, toAppendTo, pos);
    }

    public DataValue parse(String text) throws ParseException {
        ParsePosition parsePosition = new ParsePosition(0);
        DataValue result = parse(text, parsePosition);
        // A parse that leaves the position at 0 counts as failure and becomes a ParseException at
        // offset 0.
        if (parsePosition.getIndex() == 0)
            throw new ParseException("Unparseable text: \"" + text + "\"", 0);
        return result;
    }

    public abstract DataValue parse(String text, ParsePosition parsePosition);

    public abstract DataValue parse(String text, DataType dataType);

    @Override
    public final Object parseObject(String source, ParsePosition parsePosition) {
        return parse(source, parsePosition);
    }

    /**
     * Returns the return value corresponding to a bad parse.
     *
     * @return null, if the returnNull constant is TRUE, "" (an empty string) otherwise.
     */
    protected String badParseReturn(){
        return returnNull ? null : "";
    }
}
