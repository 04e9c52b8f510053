/*
 * Supplies locale-specific formats for form input and display. Integer type keys get a number,
 * date-time or date format built from I18NResources patterns, and date-time formats also take the
 * calling thread's time zone. Input requests for any other key go to the parent factory.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.I18NResources;

import java.util.Locale;
import java.util.TimeZone;

public class FormDataFormatFactory extends DataFormatFactory
{
    public FormDataFormatFactory(Locale _locale)
    {
        super(_locale);
    }

    /**
     * Integer keys NUMERIC, DATETIME and DATE get input formats. Other keys, including non-Integer keys, fall
     * through to the parent factory.
     */
    protected DataFormat newDataFormat(Object key, Locale _locale)
    {
        if (key instanceof Integer)
        {
            int dateVt = ((Integer) key).intValue();

            switch (dateVt)
            {
            case DataType.NUMERIC:
                return new DVNumericFormFormat(_locale);

            case DataType.DATETIME:
            {
                // Uses the locale's input pattern and the thread-local time zone, so the same text
                // can parse differently on threads with different zones.
                DataFormat datetimeFormat = new DVDateTimeFormat(_locale, I18NResources.getDateTimeInputFormat(_locale));
                TimeZone tz = I18NResources.getThreadLocalTimeZone();
                ((DVDateTimeFormat)datetimeFormat).setTimeZone(tz);
                return datetimeFormat;
                }
            case DataType.DATE:
				return new DVDateFormat(_locale, I18NResources.getDateInputFormat(_locale));
            }
        }
        // Reached for non-Integer keys and for Integer keys other than NUMERIC, DATETIME and DATE.
        return super.newDataFormat(key, _locale);
    }

    /**
     * @see com.brivanex.oms.model.datadictionary.DataFormatFactory#newDisplayDataFormat(java.lang.Object, java.util.Locale)
     */
    protected DataFormat newDisplayDataFormat(Object key, Locale _locale) {
        // Only DATETIME and DATE get display formats here; NUMERIC has no case.
        if (key instanceof Integer) {
            int dateVt = ((Integer) key).intValue();

            switch (dateVt) {
            case DataType.DATETIME: {
                DataFormat datetimeFormat = new DVDateTimeFormat(_locale,
                        I18NResources.getDateTimeDisplayFormat(_locale));
                TimeZone tz = I18NResources.getThreadLocalTimeZone();
                ((DVDateTimeFormat) datetimeFormat).setTimeZone(tz);
                return datetimeFormat;
            }
            case DataType.DATE:
                return new DVDateFormat(_locale, I18NResources.getDateDisplayFormat(_locale));
            }
        }
        // Every other key, NUMERIC included, yields null instead of going to the parent factory.
        return null;
    }

}
