/*
 * Turns a date pattern into a string of percent tokens. As DateFormatParser feeds it sections,
 * each one appends one token or, for literals, its own text to the result builder, so
 * "yyyy'-'MM'-'dd" yields "%Y-%m-%d". Pattern letters without a token mapping abort the walk with
 * a RuntimeException.
 */
package oracle.communications.ordermanagement.util.date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZapatecDateFormatVisitor implements DateFormatVisitor {

  Log log = LogFactory.getLog(ZapatecDateFormatVisitor.class);
  /**
   * Output buffer shared by all callbacks; nothing here resets it between formats, so reusing a
   * visitor appends to earlier output.
   */
  private StringBuilder result;

  public ZapatecDateFormatVisitor() {
    this(new StringBuilder());
  }

  /**
   * A caller-supplied builder keeps its existing content; tokens are appended after it.
   */
  public ZapatecDateFormatVisitor(StringBuilder appendTo) {
    setResult(appendTo);
  }

  @Override
  public void beginFormat(String format) {
    if (log.isTraceEnabled())
      log.trace("startFormatParse[" + format + "]");
  }

  @Override
  public void endFormat(String format) {
    if (log.isDebugEnabled()) {
      log.trace("finishFormatParse[" + format + "]\nResult[" + getResult() + "]");
    }
  }

  @Override
  public void processSection(String dateFormat, SectionType sectionType, String section) {
    if (log.isTraceEnabled()) {
      log.trace("section dateFormat[" + dateFormat + "] sectionType[" + sectionType + "] section[" + section + "]");
    }

    switch (sectionType) {
      // The run length picks the token: "yy" gives "%y", "yyyy" gives "%Y".
      case Year:
        if (section.length() <= 2)
          getResult().append("%y"); // y
        else
          getResult().append("%Y");
        break;

      case MonthInYear:
        if (section.length() <= 2)
          getResult().append("%m"); // M
        else if (section.length() == 3)
          getResult().append("%b"); // MMM
        else
          getResult().append("%B"); // MMMM
        break;

      case WeekInYear:
        getResult().append("%U");
        break;

      case DayInYear:
        getResult().append("%j"); // D
        break;

      // Any run longer than one 'd', such as "ddd", also maps to "%d".
      case DayInMonth:
        if (section.length() == 1)
          getResult().append("%e"); // d
        else
          getResult().append("%d"); // dd
        break;
      case DayInWeek:
    	  // Up to three 'E' characters give the abbreviated weekday (%a); longer runs give the
    	  // full weekday name (%A).
    	  if (section.length() <= 3)
              getResult().append("%a"); // EEE
    	  else
              getResult().append("%A"); // EEEE
        break;
      case AmPm:
        getResult().append("%p");
        break;

      case HourInDayZeroToTwentyThree:
        getResult().append("%k");
        break;

      case HourInDayOneToTwelve:
        getResult().append("%l");
        break;

      case MinuteInHour:
        getResult().append("%M");
        break;

      case SecondInMinute:
        getResult().append("%S");
        break;

      // Era, the hour letters 'k' and 'K', milliseconds, both time zone letters and the
      // week-in-month and day-of-week-in-month letters have no mapping; the whole conversion stops
      // at the first of them.
      case Era:

      case WeekInMonth:
      case DayOfWeekInMonth:
      case HourInDayOneToTwentyFour:
      case HourInDayZeroToEleven:
      case Millisecond:
      case TimeZoneGeneral:
      case TimeZoneRFC822:
        throw new RuntimeException("Unsupported character in date/time format char[" +
            section.charAt(0) + "] format[" + dateFormat + "]");

      // Only Literal reaches the default, since every other type has its own case; its text, e.g.
      // "-" or ":", is copied unchanged.
      default:
        getResult().append(section);// Literal
    }
  }

  protected void setResult(StringBuilder result) {
    this.result = result;
  }

  public StringBuilder getResult() {
    return result;
  }

  
}
