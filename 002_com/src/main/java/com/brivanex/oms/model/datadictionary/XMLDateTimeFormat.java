/*
 * Extends the date format to full date-times. It keeps the parent's parse and format flow but
 * supplies a date-time pattern, DVDateTime values and a schema fallback that accepts a time. A
 * timezone set on the instance overrides the thread's timezone, both in the formatting pattern and
 * when parsing schema values that carry no zone. When it is null, the thread-local timezone is
 * used.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.I18NResources;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDate;

public class XMLDateTimeFormat extends XMLDateFormat {

    private static final String TIME_FORMAT = "'T'HH':'mm':'ss' 'z";
    private static final Log LOG = LogFactory.getLog(XMLDateTimeFormat.class);

    private final static long serialVersionUID = -3150268820896450247L;
    private static final String DATE_TIME_FORMAT = DATE_FORMAT + TIME_FORMAT;
    private static final String SCHEMA_DATE_TIME_FORMAT = DATE_FORMAT + TIME_FORMAT
            + TZ_FORMAT;

    private TimeZone tz;

    /**
     * The value stays on the instance until it is changed. The factory passes null each time it
     * hands this instance out.
     */
    public void setTimeZone(TimeZone tz) {
        this.tz = tz;
    }

    /**
     * Reads the thread-local zone on every call rather than caching it.
     */
    private TimeZone getTimeZone() {
        TimeZone result;
        if (tz == null) {
            // The timezone may have changed since previous use.
            result = I18NResources.getThreadLocalTimeZone();
        } else {
            result = tz;
        }
        return result;
    }

    /**
     * The inherited parse and format methods call this, so the timezone choice applies to both.
     */
    protected DateFormat getXmlDateFormat() {
        if (tz == null) {
            return I18NResources.getDateFormat(DATE_TIME_FORMAT, true);
        } else {
            return I18NResources.getDateFormat(DATE_TIME_FORMAT, true, tz);
        }
    }

    protected DataValue createDataValue(DataType dataType, Date date) {
        return new DVDateTime(dataType, date);
    }

    protected DataValue createDataValue(DataType dataType, String date) {
        return new DVDateTime(dataType, date);
    }

    protected Date parseSchemaDate(String text)
    {
        try {
            GDate date = new GDate(text);

            // An InvalidDataValue thrown here is caught below and wrapped in a RuntimeException,
            // like any other failure.
            if (!date.isValid()) {
                throw new InvalidDataValue("Invalid value[" + text
                        + "]. Expected value in the format "
                        + SCHEMA_DATE_TIME_FORMAT);
            } else if (!date.hasTimeZone()) {
                /* Currently, there is no support to specify the
                 * timezone in parse(text, dataformat). we may ask the caller to
                 * explicitly set timezone by using 'Z'. If we can find a better
                 * way to support regional aware date time, this part would be up for
                 * improvement.
                 */
                Calendar c = Calendar.getInstance(getTimeZone());
                // GDate months run from 1 to 12 while Calendar months start at 0, so month 3 in
                // the text becomes Calendar index 2. The fields are read as wall-clock time in the
                // chosen zone.
                c.set(date.getYear(), date.getMonth() - 1, date.getDay(),
                        date.getHour(), date.getMinute(), date.getSecond());
                return c.getTime();
            } else {
                // A value that carries its own zone or 'Z' ignores both the instance timezone and
                // the thread timezone.
                return date.getDate();
            }
        } catch (Exception x) {
            LOG.error("Failed to parseSchemaDate", x);
            throw new RuntimeException(x);
        }

    }
}
