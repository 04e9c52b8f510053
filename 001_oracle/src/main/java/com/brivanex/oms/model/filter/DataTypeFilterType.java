/*
 * Converts filter values between locale-specific user text and the Operand text kept for one
 * data-dictionary DataType. parse reads input through a per-locale formatter, except for types 9
 * and 13, which it handles directly. For type 11 it stores the database factory's format of the
 * value, and for the other types the DataValue's toString. format goes the other way: it builds a
 * DataValue from the operand text and renders it with the locale formatter. Any failure in parse
 * becomes a localized FilterCreationException that names the label, the rejected input and the
 * expected mask.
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
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.util.I18NResources;

import java.util.Locale;
import java.util.TimeZone;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;

import org.apache.xmlbeans.GDuration;

public class DataTypeFilterType extends BaseFilterType {
    private static final long serialVersionUID = 96915354978425046L;

    private final DataType dataType;

    /**
     * Transient, so it is null after deserialization and after the label constructor; reaching it
     * through getDBFactory refills it on first use.
     */
    private transient DataBaseFormatFactory mdbFactory;

    private TimeZone requestZone = TimeZone.getDefault();

    public DataTypeFilterType(DataType type, String labelName, Header header) {
        super(labelName, header);
        this.dataType = type;
    }

    public DataTypeFilterType(DataType type, Header header, TimeZone dbTimeZone) {
        this(type, header.getDisplayName(), header);
        this.requestZone = dbTimeZone;
        mdbFactory = DataBaseFormatFactory.instance();
    }

    private DataBaseFormatFactory getDBFactory() {
        if (mdbFactory == null)
        {
            mdbFactory = DataBaseFormatFactory.instance();
        }
        return mdbFactory;
    }

    /**
     * Picks the DataValue class by type code. Types 3 and 11 are read with the database format,
     * which matches the form parse stores for type 11, and any unlisted code falls to DVText.
     */
    private DataValue getDataValue(String value, DataType type) {
        DataValue dataValue;
        switch (type.getType()) {
            case 6:
                dataValue = new DVNumeric(type,value);
                break;
            case 10:
                dataValue = new DVBoolean(type,value);
                break;
            case 3:
                dataValue= getDBFactory().createDataFormat(type).parse(value, type);
                break;
            case 11:
                dataValue = getDBFactory().createDataFormat(type).parse(value, type);
                break;
            case 2:
                dataValue= new DVCurrency(type,value);
                break;
            case 7:
                dataValue= new DVPhone(type,value);
                break;
			default:
				dataValue = new DVText(type,value);
				break;
		}
        return dataValue;
    }

    public String format(Operand operand, Locale locale) throws FilterCreationException {
        DataValue value = getDataValue(operand.getValue(),dataType);
        return getFormatter(locale).format(value);
    }

    public Operand parse(String value, Locale locale) throws FilterCreationException {
        try {

            // type 9 values are passed through unchanged
        	if (dataType.getType() == 9 )
			{
				return new Operand(value);
			} 
        	else if (dataType.getType() == 13 )
			{
				//value should be in this format P90D or P5M1DT12H1M
				if(value==null || "".equals(value))
				{
					// Null or empty input gives an Operand built with no value instead of raising
					// an error.
					return new Operand();
				}
				// Malformed duration text throws here, and the catch below turns it into a mask
				// message; the stored text is the GDuration's own string form.
				GDuration g1 = new GDuration(value); 
				return new Operand(g1.toString());
			}
            
            DataValue dataValue = getFormatter(locale).parse(value, dataType);
			
			if (dataType.isType(11))
			{
				// Format the value into format expected by SQL
				return new Operand(getDBFactory().createDataFormat(dataValue.getDataType()).format(dataValue));
			}
			else
			{
				return new Operand(dataValue.toString());
			}
        } catch (Exception pe) {
            String message = "";
            String mask = dataType.getMask();
            // Type 7 always reports this fixed mask in place of the type's own mask, so it never
            // gets a no-mask message.
            if (dataType.getType()==7) {
                mask = "(###)### ####";
            }
            if (mask == null) {
                if (dataType.getType() == 6) {
                    message = I18NResources.formatErrorMessage("filter.number.compare.no_mask", getLabelName(), value, locale );
                } else {
                    message = I18NResources.formatErrorMessage("filter.compare.no_mask", getLabelName(), value, locale );
                }
            } else {
                // Types 3 and 11 show the locale's date or date-time input pattern in place of the
                // mask; for type 3 the params are the label, the date input format and the
                // rejected value.
                String[] params = null;
				if (dataType.getType() == 3) {
                    params = new String[] { getLabelName(),I18NResources.getDateInputFormat(locale), value };
				} else if (dataType.getType() == 11) {
					params = new String[] { getLabelName(),I18NResources.getDateTimeInputFormat(locale), value };
                } else {
                    params = new String[] { getLabelName(), mask, value };
                }
                if (dataType.getType() == 6) {
                    message = I18NResources.formatErrorMessage("filter.number.compare.mask", params, locale );
                } else {
                    message = I18NResources.formatErrorMessage("filter.compare.mask", params, locale );
                }
            }
            throw new FilterCreationException(message);
        }
    }

    /**
     * Builds a new factory and formatter on each call, so parse and format use exactly the locale
     * they are given.
     */
    private DataFormat getFormatter(Locale locale) {
        DataFormatFactory factory = new FormDataFormatFactory(locale);
        DataFormat formatter = factory.createDataFormat(dataType);
        return formatter;
    }


    public String toString() {
        return "DataTypeFilterType: " + getLabelName() + " allows range "
                + allowsRange();
    }

    public boolean allowsRange() {
        return true;
    }
}
