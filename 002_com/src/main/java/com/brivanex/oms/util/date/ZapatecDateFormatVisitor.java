/*
 * Translates the sections reported by DateFormatParser into a strftime-style pattern of percent
 * codes. Each translation is appended, in arrival order, to a StringBuilder that is either
 * supplied by the caller or created here. Letter counts choose between variants, and literal text
 * is copied unchanged. A letter with no mapping throws a RuntimeException, which stops the parse
 * and leaves a partial result in the builder.
 */
package com.brivanex.oms.util.date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZapatecDateFormatVisitor implements DateFormatVisitor {
    Log log = LogFactory.getLog(ZapatecDateFormatVisitor.class);

    private StringBuilder result;

    public ZapatecDateFormatVisitor() {
        this(new StringBuilder());
    }

    /**
     * The visitor keeps the given builder itself, so output is appended after any text the caller
     * has already put there.
     */
    public ZapatecDateFormatVisitor(StringBuilder appendTo) {
        setResult(appendTo);
    }

    public void beginFormat(String dateFormat) {
        if(log.isTraceEnabled()) {
            log.trace("startFormatParse[" + dateFormat + "]");
        }
    }

    public void endFormat(String dateFormat) {
        if(log.isDebugEnabled()) {
            log.trace("finishFormatParse[" + dateFormat + "]\nResult[" + getResult() + "]");
        }
    }

    public void processSection(String dateFormat, SectionType sectionType, String section) {

        if(log.isTraceEnabled()) {
            log.trace("section dateFormat[" + dateFormat + "] sectionType[" + sectionType + "] section[" + section + "]");
        }
        switch(sectionType) {
            case Literal:
                getResult().append(section);
                break;
            case Year:
                // y or yy gives the two-digit %y, and three or more letters give the four-digit
                // %Y.
                if(section.length() <=2) {
                    getResult().append("%y");
                }
                else {
                    getResult().append("%Y");
                }
                break;
            case MonthInYear:
                // M and MM give the numeric %m, MMM gives the abbreviated name %b, and four or
                // more letters give the full name %B.
                if(section.length() <=2) {
                    getResult().append("%m");
                }
                else if(section.length() == 3) {
                    getResult().append("%b");
                }
                else {
                    getResult().append("%B");
                }
                break;
            case WeekInYear:
                getResult().append("%U");
                break;
            case DayInYear:
                getResult().append("%j");
                break;
            case DayInMonth:
                // A single d maps to %e, which pads with a space, while dd or longer maps to the
                // zero-padded %d.
                if(section.length() == 1) {
                    getResult().append("%e");
                }
                else {
                    getResult().append("%d");
                }
                break;
            case DayInWeek:
                // Up to three E letters give an abbreviated weekday name, and four or more give the
                // full name.
                if(section.length() <= 3) {
                    getResult().append("%a");
                }
                else {
                    getResult().append("%A");
                }
                break;
            case AmPm:
                getResult().append("%p");
                break;
            // H covers hours 0 to 23, matching %k, while h covers hours 1 to 12 and maps to %l
            // below.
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
            // These letters have no translation here. The message names the first character of the
            // section and the whole pattern.
            case Era:
            case WeekInMonth:
            case DayOfWeekInMonth:
            case HourInDayOneToTwentyFour:
            case HourInDayZeroToEleven:
            case Millisecond:
            case TimeZoneGeneral:
            case TimeZoneRFC822:
                throw new RuntimeException("Unsupported character in date/time format char[" + section.charAt(0) + "] format[" + dateFormat + "]");
            // All twenty SectionType values have a case above, so this branch is not reached with
            // the current enum.
            default:
                getResult().append(section);
                break;
        }
    }

    protected void setResult(StringBuilder result) {
        this.result = result;
    }

    public StringBuilder getResult() {
        return result;
    }
}
