package com.brivanex.oms.model.datadictionary;

import java.util.Locale;

/**
 * Form variant of the numeric format: a value without a mask is shown as a whole number instead of
 * in the locale number style.
 */
public class DVNumericFormFormat extends DVNumericFormat
{
	public DVNumericFormFormat(Locale locale)
	{
		super(locale);
	}

	public String format(DataValue dataValue)
	{
		String val = "";
		if (!dataValue.isNull())
		{
			DVNumeric theDVNum = (DVNumeric) dataValue;
			String mask = theDVNum.getDataType().getMask();

			//Without a mask, values that are not FixedHeaderDataType are shown as plain whole numbers.
			if (!(dataValue.getDataType() instanceof FixedHeaderDataType)
				&& (mask == null || mask.equals("")))
			{
				// getLong drops any fraction, so a stored 12.7 with no mask is shown only as its
				// whole part.
				val = String.valueOf(theDVNum.getLong());
			} else
			{
				val = super.format(dataValue);
			}
		}
		return val;
	}
}
