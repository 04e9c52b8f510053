package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.I18NResources;

import java.util.Locale;
import java.util.TimeZone;

/**
 * <code>DataFormatFactory</code> that returns {@link DataFormat} objects suitable for use
 * in forms.
 */
public class FormDataFormatFactory extends DataFormatFactory {

    /** Creates a factory for the given locale.
     *
     * @param locale user's locale
     */
    public FormDataFormatFactory(Locale locale) {
        super(locale);
    }

    /**
     * Constructs a new <code>DataFormat</code> instance for the
     * specified <code>dataType</code> and <code>locale</code>.
     *
     * @param dataType Type of data for the <code>DataFormat</code> to format
     *		and parse.
     * @param locale Locale specifying the language and custom for the
     *		formatting.
     * @return The new <code>DataFormat</code> instance.
     */
    @Override
    protected DataFormat newDataFormat(Object dataType, Locale locale) {
        // Only Integer type ids get form-specific formats; anything else falls through to the
        // parent factory.
        if (dataType instanceof Integer) {
            int typeId = ((Integer) dataType).intValue();
            switch (typeId) {
                case 3: // date
                    // Dates are parsed with the locale's input pattern, not its display pattern.
                    return new DVDateFormat(locale,
                            I18NResources.getDateInputFormat(locale));
                case 6: // numeric
                    return new DVNumericFormFormat(locale);
                case 11: // date and time
                    DVDateTimeFormat dvdtf = new DVDateTimeFormat(locale,
                            I18NResources.getDateTimeInputFormat(locale));
                    // The time zone is taken from the calling thread, so the format reflects the
                    // user of that thread at creation time.
                    TimeZone tz = I18NResources.getThreadLocalTimeZone();
                    dvdtf.setTimeZone(tz);
                    return dvdtf;
                default:
            }
        }
        return super.newDataFormat(dataType, locale);
    }

    /**
     * Display formats exist only for date (3) and date-time (11); every other type, or a
     * non-Integer, yields null rather than a parent default.
     */
    protected DataFormat newDisplayDataFormat(Object dataType, Locale locale) {
        if (dataType instanceof Integer) {
            int typeId = ((Integer) dataType).intValue();
            switch (typeId) {
                case 3: // date
                    return new DVDateFormat(locale,
                            I18NResources.getDateDisplayFormat(locale));
                case 11: // date and time
                    DVDateTimeFormat dvdtf = new DVDateTimeFormat(locale,
                            I18NResources.getDateTimeDisplayFormat(locale));
                    TimeZone tz = I18NResources.getThreadLocalTimeZone();
                    dvdtf.setTimeZone(tz);
                    return dvdtf;
                default:
            }
        }
        return null;
    }
}
