package com.brivanex.oms.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;

/** @deprecated This class has been replaced by
 * oracle.communications.ordermanagement.util.DateUtil.
 * 
 */
@Deprecated
public final class DateUtil {               
	private static final Date MAX_OMS_DATE;	
	private static int NO_OF_SECONDS_IN_A_DAY = 86400;
	private static int NO_OF_SECONDS_IN_AN_HOUR = 3600;
	private static int NO_OF_SECONDS_IN_A_MINUTE = 60;
	private static Calendar baseCalendar = Calendar.getInstance();
	static{
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so 11 is December; the date uses the default time zone.
		cal.set(9999,Calendar.DECEMBER,29,23,59,59);
		MAX_OMS_DATE = cal.getTime();
		// Epoch base for turning GDurations into seconds by adding them to this date.
		baseCalendar.setTimeInMillis(0);
	}	
	
	private DateUtil() {
	}	
	
	/** 
	 * checks if a date is within valid range
	 * @param d the input date
	 * @return true if d is within valid range 
	 */
	public static boolean isValidOMSDate(Date d) {
		// Null and dates at or after the maximum are invalid.
		return (d != null && d.before(MAX_OMS_DATE));
	}
        
	/** 
	 * @param localeString the locale string from which the Locale will be 
	 * generated
	 * @return Locale made from localeString
	 */
	public static Locale createLocale(String localeString) {
                if (localeString == null || localeString.length() == 0)
                {
                       return Locale.getDefault();
                }

                String language = "";
                String country = "";
                String variant = "";
                Locale locale = null;

                // Expects "ll", "ll_CC" or "ll_CC_variant" with fixed offsets; a string of 1
                // character, or of 3 or 4, throws StringIndexOutOfBoundsException.
                language = localeString.substring(0,2);
                if(localeString.length() > 2 ){
                    country = localeString.substring(3,5);
                }
                if(localeString.length() > 6){
                    variant = localeString.substring(6,localeString.length());
                }
                locale = new Locale(language, country, variant);
                return locale;
	}
	
	/** 
	 * Creates a Date from a string like 2004-07-26T12:00:00.000+05:00.
	 * @param utcDate a String in the format described above
	 * @return a Date generated from the String.
	 */
	public static Date getDateFromUTCString(String utcDate) throws ParseException {
		// remove the ':' in the zone offset before parsing
		return oracle.communications.ordermanagement.util.locale.I18NResources.
				getDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", true).parse(getUTCString(utcDate));
	}

	private static String getUTCString(String utcString) {
		// Removes the character at index 26, the offset colon, e.g.
		// "2004-07-26T12:00:00.000+05:00" (29 chars) becomes "...+0500", which the Z pattern
		// parses.
		if(utcString.length() > 28)
			return utcString.substring(0, 26) + utcString.substring(27);
		return utcString;
	}

	/**
	 * convert a Date to  a Calendar instance in current timezone
	 * @param aDate
	 * @return equivalent Calendar instance
	 */
	public static Calendar dateToCalendarInstance(Date aDate){
		Calendar c = Calendar.getInstance();
		c.setTime(aDate);
		return c;
	}

	public static String parseAndFormatGDuration(String durationStr, Locale loc) {
		// Seconds since the epoch after adding the duration give its length, e.g. "P1DT2H" gives
		// 93600.
		GDate base = new GDate(baseCalendar);
		GDuration duration = new GDuration(durationStr);
		GDate d = base.add(duration);
		if (null == loc)
			return formatDuration(d.getDate().getTime()/1000, Locale.getDefault(), true);
		else
			return formatDuration(d.getDate().getTime()/1000, loc, true);
	}

	// value is a duration in seconds
	public static String formatDuration(long value, Locale loc, boolean isSystemTask) {
		int remainder = 0;
		String days = oracle.communications.ordermanagement.util.locale.I18NResources.getText("oh.days", loc);
		// Days are split off only for system tasks; otherwise all time is shown as hours, e.g.
		// 93600 gives "26 working hours 0 minutes 0 seconds".
		if (value / NO_OF_SECONDS_IN_A_DAY >= 1 && isSystemTask) {
			remainder = (int)(value % NO_OF_SECONDS_IN_A_DAY);
			return String.valueOf((value - remainder) / NO_OF_SECONDS_IN_A_DAY) +
				" " + days + getHours(remainder, loc, isSystemTask);
		} else {
			// The int cast overflows for values over about 68 years of seconds.
			return getHours((int)value, loc, isSystemTask);
		}
	}

	private static String getHours(int value, Locale loc, boolean isSystemTask) {
        int remainder = 0;
		String working = oracle.communications.ordermanagement.util.locale.I18NResources.getText("oh.working", loc);
		String hours = oracle.communications.ordermanagement.util.locale.I18NResources.getText("oh.hours", loc);
		if (value / NO_OF_SECONDS_IN_AN_HOUR >= 1) {
			remainder = value % NO_OF_SECONDS_IN_AN_HOUR;
			return String.valueOf((value - remainder ) / NO_OF_SECONDS_IN_AN_HOUR) +
				(isSystemTask ? "" : " " + working) + " " + hours + getMinutes(remainder, loc);
		} else {
			remainder = value % NO_OF_SECONDS_IN_AN_HOUR;
			return getMinutes(remainder, loc);
		}
	}

	private static String getMinutes(int value, Locale loc) {
		int remainder = 0;
		String minutes = oracle.communications.ordermanagement.util.locale.I18NResources.getText("oh.minutes", loc);
		if (value / NO_OF_SECONDS_IN_A_MINUTE >= 1) {
			remainder = value % NO_OF_SECONDS_IN_A_MINUTE;
			return String.valueOf((value - remainder) / NO_OF_SECONDS_IN_A_MINUTE) +
				" " + minutes + getSeconds(remainder, loc);
		} else {
			remainder = value % NO_OF_SECONDS_IN_A_MINUTE;
			return getSeconds(remainder, loc);
		}
	}

	private static String getSeconds(int value, Locale loc) {
		String seconds = oracle.communications.ordermanagement.util.locale.I18NResources.getText("oh.seconds", loc);
		// Seconds are always appended, even when zero.
		return String.valueOf(value) + " " + seconds;
	}        
	/**
	 * Converts an Xmlbeans Duration into a number of seconds
	 * @param duration An Xmlbeans duration
	 * @return the duration in seconds
	 * @deprecated use oracle.communications.ordermanagement.util.DateUtil.secondsFromDuration
	 */
	@Deprecated
	public static long secondsFromDuration(GDuration duration) {
		return oracle.communications.ordermanagement.util.DateUtil.secondsFromDuration(duration);
	}
	/**
	 * Converts a number of seconds into an Xmlbeans Duration
	 * @param seconds
	 * @return an Xmlbeans <code>GDuration</code>
	 */
	public static GDuration durationFromSeconds(long seconds) {
		return oracle.communications.ordermanagement.util.DateUtil.durationFromSeconds(seconds);
	}
	public static Date getMaxOMSDate() {
		return MAX_OMS_DATE;
	}
}
