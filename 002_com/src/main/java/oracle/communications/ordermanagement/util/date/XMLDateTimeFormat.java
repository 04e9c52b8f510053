package oracle.communications.ordermanagement.util.date;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import oracle.communications.ordermanagement.util.locale.I18NResources;
import oracle.communications.ordermanagement.util.validation.exception.InvalidDataValueException;

import org.apache.xmlbeans.GDate;

/**
 * Formatter that parses XML Schema DateTimes and Dates.
 */
public class XMLDateTimeFormat extends XMLDateFormat {

  // DateTimeFormat strings
  // Time
  private static final String TIME_FORMAT = "'T'" + "HH':'mm':'ss" + "' '" + "z";

  private static final String DATE_TIME_FORMAT = DATE_FORMAT + TIME_FORMAT;

  private static final String SCHEMA_DATE_TIME_FORMAT = DATE_TIME_FORMAT + TZ_FORMAT;

  private TimeZone getTimeZone() {
    return I18NResources.getThreadLocalTimeZone();
  }

  @Override
  protected DateFormat getXmlDateFormat() {
    // The parse uses the calling thread's time zone, so results depend on the thread.
    return I18NResources.getDateFormat(DATE_TIME_FORMAT, true, this.getTimeZone());
  }

  @Override
  protected Date parseSchemaDate(String value) {
    // Date/Time Builtin value may not have a valid Time Offset.
    Date date;
    GDate gDate = new GDate(value);

    if (!gDate.isValid()) {
      throw new InvalidDataValueException("Invalid value[" + value + "]. " + "Expected value in the format "
          + SCHEMA_DATE_TIME_FORMAT);
    } else if (!gDate.hasTimeZone()) { // time zone missing
      // create calendar with thread's time zone
      Calendar cal = Calendar.getInstance(getTimeZone());
      // clear() zeroes the milliseconds and the other fields, so the resulting Date holds only the
      // parsed fields.
      cal.clear();

      // GDate months start at 1, while Calendar months start at 0, so 1 is subtracted.
      cal.set(gDate.getYear(), gDate.getMonth() - 1, gDate.getDay(),
          gDate.getHour(), gDate.getMinute(), gDate.getSecond());

      date = cal.getTime();
    } else {
      // time zone present; delegate to XMLBeans.
      date = gDate.getDate();
    }

    return date;
  }

  /**
   * @see XMLDateFormat#toPattern()
   */
  @Override
  public String toPattern() {
    return DATE_TIME_FORMAT.replace("'", "");
  }
}
