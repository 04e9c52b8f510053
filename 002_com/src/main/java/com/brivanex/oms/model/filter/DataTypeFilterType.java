/*
 * Converts filter values between text typed in a locale's form format and the operand strings that
 * filters store, choosing the conversion by the filter's DataType. parse turns input into an
 * Operand: TEXT is kept as typed, DURATION is normalized through GDuration, DATETIME is rewritten
 * in the database format, and other types are stored as the parsed value's toString. Any failure
 * becomes a FilterCreationException with a localized message that reflects the mask. format
 * reverses the process by rebuilding a DataValue from the operand and rendering it with the
 * locale's formatter.
 */
package com.brivanex.oms.model.filter;

import com.brivanex.oms.model.datadictionary.DVBoolean;
import com.brivanex.oms.model.datadictionary.DVCurrency;
import com.brivanex.oms.model.datadictionary.DVNumeric;
import com.brivanex.oms.model.datadictionary.DVPhone;
import com.brivanex.oms.model.datadictionary.DVText;
import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.FormDataFormatFactory;
import com.brivanex.oms.util.I18NResources;

import java.util.Locale;
import java.util.TimeZone;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.FilterCreationException;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;

import org.apache.xmlbeans.GDuration;

/**
 * A filter type to allow filtering against OMS Data Types.
 * <p>
 * This class provides parsing and formatting of filter values based on the
 * <code>DataType</code> of the filter.
 */
public class DataTypeFilterType extends BaseFilterType {

    private static final long serialVersionUID = 96915354978425046L;
	private final DataType dataType;
    /**
     * Transient, so it is null after deserialization, and the first constructor also leaves it
     * null; getDBFactory recreates it when needed.
     */
    private transient DataBaseFormatFactory mdbFactory;
    /**
     * The first constructor sets this to the JVM default zone, and the second overwrites it with
     * the zone passed in.
     */
    private TimeZone requestZone;

    public DataTypeFilterType(DataType type, String labelName, Header header) {
        super(labelName, header);
        requestZone = TimeZone.getDefault();
        dataType = type;
    }

    /**
     * Uses the header's display name as the label and fetches the database format factory at once.
     */
    public DataTypeFilterType(DataType type, Header header, TimeZone dbTimeZone) {
        this(type, header.getDisplayName(), header);
        requestZone = dbTimeZone;
        mdbFactory = DataBaseFormatFactory.instance();
    }


	private DataBaseFormatFactory getDBFactory() {
		if(mdbFactory == null){
			mdbFactory = DataBaseFormatFactory.instance();
		}

		return mdbFactory;
	}

    /**
     * Rebuilds a DataValue from a stored operand string. DATE and DATETIME go through the database
     * format because parse stores date-times in that form; the other listed types get their own
     * value class, and any other type becomes DVText.
     */
    private DataValue getDataValue(String value, DataType type) {

        switch (type.getType()) {
            case DataType.CURRENCY: return new DVCurrency(type, value); // currency
            case DataType.BOOLEAN: return new DVBoolean(type, value); // boolean
            case DataType.DATE: return getDBFactory().createDataFormat(type).parse(value, type); // date
            case DataType.DATETIME: return getDBFactory().createDataFormat(type).parse(value, type); // date and time
            case DataType.NUMERIC: return new DVNumeric(type, value); // numeric
            case DataType.PHONE: return new DVPhone(type, value); // phone

            default: return new DVText(type, value);
        }
    }

    public String format(Operand operand, Locale locale) throws FilterCreationException {

    	// getDataValue expects the operand in the stored form that parse writes, not in the user's
    	// locale format.
    	DataValue value = getDataValue(operand.getValue(), dataType);
        return getFormatter(locale).format(value);
    }

    public Operand parse(String value, Locale locale) throws FilterCreationException {

        try {
            // long text
            if (dataType.getType() == DataType.TEXT) {
                // Text bypasses the formatter entirely, so no input is rejected for this type.
                return new OperandImpl(value);
            }

            // duration
            if (dataType.getType() == DataType.DURATION) {
                // Null or empty input gives an operand built with no value, not an error.
                if ((value == null) || "".equals(value)) {
                    return new OperandImpl();
                }
                // GDuration accepts XML Schema duration text such as P1DT2H; anything else throws
                // and is handled by the catch block below.
                GDuration duration = new GDuration(value);
                return new OperandImpl(duration.toString());
            }

            DataValue dataValue = getFormatter(locale).parse(value, dataType);
            if (dataType.isType(DataType.DATETIME)) {
                // Date-times are re-rendered in the database format so that stored operands do not
                // depend on the user's locale, and getDataValue reads them back the same way.
                return new OperandImpl(getDBFactory().createDataFormat(dataValue.getDataType()).format(dataValue));
            }

            return new OperandImpl(dataValue.toString());
        } catch (Exception pe) {
            String message = "";
            String mask = dataType.getMask();

            if (dataType.getType() == DataType.PHONE) {
                // Phone messages always show this fixed mask in place of the data type's own mask.
                mask = "(###)### ####";
            }

            // Without a mask, the message names only the label and the value, and numeric types
            // get a number-specific key.
            if (mask == null) {
            	
                if (dataType.getType() == DataType.NUMERIC) {
                    message = I18NResources.formatErrorMessage("filter.number.compare.no_mask", getLabelName(), value,
                            locale);
                } else {
                    message = I18NResources.formatErrorMessage("filter.compare.no_mask", getLabelName(), value,
                            locale);
                }
            } else {
                String[] params = null;
                // Date and date-time messages show the locale's input pattern in place of the
                // mask.
                if (dataType.getType() == DataType.DATE) {
                    params = new String[] { getLabelName(), I18NResources.getDateInputFormat(locale), value };
                } else if (dataType.getType() == DataType.DATETIME) {
                    params = new String[] { getLabelName(), I18NResources.getDateTimeInputFormat(locale), value };
                } else {
                    params = new String[] { getLabelName(), mask, value };
                }

                if (dataType.getType() == DataType.NUMERIC) {
                    message = I18NResources.formatErrorMessage("filter.number.compare.mask", params, locale);
                } else {
                	message = I18NResources.formatErrorMessage("filter.compare.mask", params, locale);
                }
            }

            throw new FilterCreationException(message);
        }
    }
    
    /**
     * Creates a data format based on relevant fields of this class
     * and the passed-in Locale parameter.
     */
    private DataFormat getFormatter(Locale locale){
    	
    	// A new factory is built on every call, so the format always follows the locale passed in.
    	DataFormatFactory factory = new FormDataFormatFactory(locale);
        return factory.createDataFormat(dataType);
    }

    public boolean allowsRange() {
        return true;
    }

    public String toString() {
        return "DataTypeFilterType: " + getLabelName() + " allows range " + allowsRange(); 
    }
}
