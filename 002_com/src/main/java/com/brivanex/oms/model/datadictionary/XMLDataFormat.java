package com.brivanex.oms.model.datadictionary;

/**
 * Extends com.brivanex.oms.model.datadictionary.DataFormat for XML. In XML,
 * escaping is not necessary for some types of data value, but for others it
 * is. Therefore in each subclass we have the freedom to decide whether to
 * escape or not.
 */
public abstract class XMLDataFormat extends DataFormat
{
    /**
     * A null-valued DataValue formats as the empty string; this does not escape, subclasses decide
     * that in formatAndEscape.
     */
    @Override
    public String format(DataValue dataValue)
    {
        return !dataValue.isNull() ? dataValue.toString() : "";
    }

    /**
     * 
     * @return True, if no escaping is performed by the formatAndEscape
     *         methods, false otherwise.
     */
    public abstract boolean formatsWithoutEscapes();

    /**
     * Formats value with the proper escaping characters (only escapes the
     * reserved characters, not attribute names and such).
     * 
     * @param value
     *            A value that can be formatted. See
     *            {@link DataValue#toString()} for more information.
     * @return The formatted value.
     */
    public abstract String formatAndEscape(Object value);

    /**
     * Formats value with the proper escaping characters. This is done onto the
     * toAppendTo "stream" (or to some buffer on the receiving side).
     * 
     * @param value
     *            A value that can be formatted. See
     *            {@link DataValue#toString()} for more information.
     * @param toAppendTo
     *            The destination for the formatted value.
     */
    public abstract void formatAndEscape(Object value, Appendable toAppendTo);
}
