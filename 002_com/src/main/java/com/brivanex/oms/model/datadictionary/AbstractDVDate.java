/*
 * Base for date-valued data values: it stores one java.util.Date, or marks the value null, and
 * leaves the DateFormat to subclasses through an abstract getter and setter. String input first
 * passes through getOMSDateFromDefault. That method turns an ISO zoned date-time or a "sysdate"
 * expression into text in the subclass's pattern, which the same formatter then parses. toString
 * formats the stored date with that formatter, and equality and hash code depend only on the
 * stored date.
 */
package com.brivanex.oms.model.datadictionary;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class AbstractDVDate extends DataValue {
    private static final long serialVersionUID = 2932021054928756336L;
    private static final int DAY_LOCATION = 0;
    private static final int HOUR_LOCATION = 1;
    private static final int MINUTE_LOCATION = 2;
    private static final int SECONDS_LOCATION = 3;
    public static final String STANDARD_DATE_TIME_FORMAT = "yyyy.MM.dd.HH:mm:ss";

    private Date value;

    public AbstractDVDate(DataType dataType, Date value) {
        super(dataType);
        // A null date marks the value null and leaves value null, so toString then returns an
        // empty string.
        if (value == null)
            setNull(true);
        this.value = value;
    }

    public AbstractDVDate(DataType dataType, Date value, SimpleDateFormatFactory simpleDateFormat) {
        this(dataType, value);
        setFormatter(simpleDateFormat.getSimpleDateFormat());
    }

    public AbstractDVDate(DataType dataType, String value, SimpleDateFormatFactory simpleDateFormat) {
        super(dataType);
        // The formatter must be set before parseValue, because parsing reads it through
        // getFormatter.
        setFormatter(simpleDateFormat.getSimpleDateFormat());
        parseValue(value);
    }

    public AbstractDVDate(DataType dataType, String value) {
        super(dataType);
        // No formatter has been set here, so the subclass must supply a usable default formatter
        // by this point.
        parseValue(value);
    }

    private void parseValue(String value) {
        if (value == null)
            setNull(true);
        else
            try {
                // ISO and sysdate forms are first rewritten in the formatter's pattern; any other
                // text is parsed as given, and a mismatch becomes InvalidDataValue.
                this.value = this.getFormatter().parse(getOMSDateFromDefault(value));
            } catch (ParseException ex) {
                throw new InvalidDataValue("value: " + value + " does not match format.");
            }
    }

    protected abstract DateFormat getFormatter();

    protected abstract void setFormatter(DateFormat formatter);

    protected abstract String getStandardFormat();

    public Date getValue() {
        return value;
    }

    @Override
    public String toString() {
        if (this.isNull())
            return "";
        else
            return this.getFormatter().format(this.value);
    }

    public String getOMSDateFromDefault(String theDate) {
        String resultTime;
        Date sysDate;
        String op = ""; //+ or -
        Calendar calendar;

        if (theDate == null) {
            return "";
        }
        DateFormat formatter = getFormatter();
        resultTime = "";
        calendar = Calendar.getInstance();

        // For anything but DVDateTime the base time is moved to midnight of the current day, so
        // date-only values relative to sysdate carry no time of day.
        if (!(this instanceof DVDateTime)) {
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0 , 0);
        }
        sysDate = calendar.getTime();

        //Check sysdate +/-
        if (theDate.indexOf("sysdate") < 0) {
            // sysdate not found, parse as a zoned date-time; otherwise leave it for the formatter.
            try {
                // A string without "sysdate" that parses as an ISO zoned date-time is reformatted
                // in this type's pattern; any other such string is returned unchanged for the
                // caller's parse.
                ZonedDateTime defaultDate = ZonedDateTime.parse(theDate);
                return formatter.format(Date.from(defaultDate.toInstant()));
            } catch (DateTimeParseException ex) {
                return theDate;
            }
        }
        // The sign is sought only after position 0, and "+" is checked first, so a string holding
        // both signs uses "+".
        if (theDate.indexOf("+") > 0) {
            op = "+";
        } else if (theDate.indexOf("-") > 0) {
            op = "-";
        }
        if (op.equals("")) {
            // we just have sysdate.
            resultTime = formatter.format(sysDate);
        } else {
            long fVal = 0;
            List<Integer> result = retrieveDayHourMinSec(theDate);
            int iDay = result.get(DAY_LOCATION);
            int iHour = result.get(HOUR_LOCATION);
            int iMin = result.get(MINUTE_LOCATION);
            int iSec = result.get(SECONDS_LOCATION);

            // Offsets are summed in seconds: "sysdate+1" gives 1 day = 86400 seconds, applied as
            // 86,400,000 milliseconds to the base time.
            fVal = (iDay * 24 * 60 * 60) + (iHour * 60 * 60) + (iMin * 60) + iSec;
            long time = 0;
            if (op.equals("+")) {
                time = sysDate.getTime() + (fVal * 1000);
            } else {
                time = sysDate.getTime() - (fVal * 1000);
            }
            Timestamp resultTIme = new Timestamp(time);
            resultTime = formatter.format(resultTIme);
        }
        return resultTime;
    }

    /**
     * Reads the day, hour, minute and second offsets from the text after the first sign,
     * defaulting each to zero. A bare number becomes the day count, so "sysdate+3" yields [3, 0,
     * 0, 0]. If a second sign follows, the text before it is the day count. The hour then ends at
     * the next '/', and 4 characters are skipped, counting that slash. The minute then ends at the
     * next '/', and 9 characters are skipped before the second, which also ends at a '/'.
     */
    private static List<Integer> retrieveDayHourMinSec(String AInput) {

        int iPos = 0;
        int iPos2 = 0;
        String sLeft = "";
        Integer iDay = new Integer(0), iHour = new Integer(0), iMin = new Integer(0), iSec = new Integer(0);

        iPos = AInput.indexOf("+");
        iPos2 = AInput.indexOf("-");

        if (iPos > 0 || iPos2 > 0) { // we have sysdate +/- something
            if (iPos2 > 0 && iPos < 0) { // find - and no +
                iPos = iPos2;
            }
            sLeft = AInput.substring(iPos + 1);
            iPos = sLeft.indexOf("+");
            iPos2 = sLeft.indexOf("-");
            //now do the same thing to get the part starting with + or -
            if (iPos <= 0 && iPos2 < 0) {
                // just number
                iDay = new Integer(sLeft);
            } else {
                if (iPos2 > 0 && iPos < 0) {
                    iPos = iPos2;
                } //end of day
                iDay = new Integer(sLeft.substring(0, iPos));

                // now parse the hour, minute and second parts
                sLeft = sLeft.substring(iPos + 1);
                iPos = sLeft.indexOf("/");
                iHour = new Integer(sLeft.substring(0, iPos));

                sLeft = sLeft.substring(iPos + 3 + 1);
                iPos = sLeft.indexOf("/");
                iMin = new Integer(sLeft.substring(0, iPos));

                sLeft = sLeft.substring(iPos + 3 + 5 + 1);
                iPos = sLeft.indexOf("/");
                iSec = new Integer(sLeft.substring(0, iPos));
            }
        }
        return Arrays.asList(iDay, iHour, iMin, iSec);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractDVDate)) return false;

        AbstractDVDate other = (AbstractDVDate) o;
        // Only the stored dates are compared, so values of different subclasses holding the same
        // instant are equal, consistent with hashCode.
        return value == null ? other.value == null : value.equals(other.value);
    }
    public int hashCode() {
        int result = 17;
        result = 37 * result + (value == null ? 0 : value.hashCode());
        return result;
    }
}
