/*
 * Builds a short relative-time phrase such as "5 minutes ago" from the gap between a timestamp and
 * the current clock. Each label and the prefix and suffix pairs are fields, loaded from Messages
 * when the object is built and replaceable through chained setters. The Date and long entry points
 * both reduce to time(), which picks one label from a ladder of thresholds, fills in a count with
 * MessageFormat where the label takes one, and hands the result to join() to add the prefix and
 * suffix.
 */
package oracle.communications.ordermanagement.util.timeago;

import java.text.MessageFormat;
import java.util.Date;

public class TimeAgo {

	private String prefixAgo = null;
	private String prefixFromNow = null;
	private String suffixAgo = Messages.getString("TimeAgo.AGO");
	private String suffixFromNow = Messages.getString("TimeAgo.SUFFIX_FROM_NOW");
	private String seconds = Messages.getString("TimeAgo.SECONDS");
	private String minute = Messages.getString("TimeAgo.MINUTE");
	private String minutes = Messages.getString("TimeAgo.MINUTES");
	private String hour = Messages.getString("TimeAgo.HOUR");
	private String hours = Messages.getString("TimeAgo.HOURS");
	private String day = Messages.getString("TimeAgo.DAY");
	private String days = Messages.getString("TimeAgo.DAYS");
	private String month = Messages.getString("TimeAgo.MONTH");
	private String months = Messages.getString("TimeAgo.MONTHS");
	private String year = Messages.getString("TimeAgo.YEAR");
	private String years = Messages.getString("TimeAgo.YEARS");

	public String timeUntil(Date date) {
		return timeUntil(date.getTime());
	}

	public String timeAgo(Date date) {
		return timeAgo(date.getTime());
	}

	/**
	 * The argument is an epoch time in milliseconds, not a length: now minus it is negative for a
	 * future time, which time() then reports with the from-now prefix and suffix.
	 */
	public String timeUntil(long duration) {
		return time(System.currentTimeMillis() - duration, true);
	}

	/**
	 * allowFuture is false here, so a future time keeps the ago prefix and suffix and its negative
	 * duration falls into the first (seconds) bucket.
	 */
	public String timeAgo(long duration) {
		return time(System.currentTimeMillis() - duration, false);
	}

	public String time(long duration, boolean allowFuture) {
		String timeAgo;
		String prefix;
		String suffix;
		if (allowFuture && duration < 0) {
			duration = Math.abs(duration);
			prefix = prefixFromNow;
			suffix = suffixFromNow;
		} else {
			prefix = prefixAgo;
			suffix = suffixAgo;

		}

		// duration / 1000 is long division done before widening, so seconds is always whole: 1999
		// ms gives 1.0, not 1.999.
		double seconds = duration / 1000;
		double minutes = seconds / 60;
		double hours = minutes / 60;
		double days = hours / 24;
		double years = days / 365;

		// Each step catches what the one above let through, so one label wins. For 100 seconds:
		// not under 90, minutes = 1.67 is under 45, giving the minutes label with Math.round = 2.
		if (seconds < 45) {
			timeAgo = this.seconds;
		} else if (seconds < (45 * 2)) {
			timeAgo = minute;
		} else if (minutes < 45) {
			timeAgo = MessageFormat.format(this.minutes, Math.round(minutes));
		} else if (minutes < (45 * 2)) {
			timeAgo = hour;
		} else if (hours < 24) {
			timeAgo = MessageFormat.format(this.hours, Math.round(hours));
		} else if (hours < (24 * 2)) {
			timeAgo = day;
		} else if (days < 30) {
			// Days and larger counts are floored, not rounded: 50 hours is 2.08 days, past the
			// 48-hour day label, so the count is 2.
			timeAgo = MessageFormat.format(this.days, Math.floor(days));
		} else if (days < (30 * 2)) {
			timeAgo = month;
		} else if (days < 365) {
			// Months are 30-day blocks: 200 days gives floor(6.67) = 6. From 365 days on, years
			// count applies: 400 days is 1.1 years (year label), 800 days gives 2.
			timeAgo = MessageFormat.format(months, Math.floor(days / 30));
		} else if (years < 2) {
			timeAgo = year;
		} else {
			timeAgo = MessageFormat.format(this.years, Math.floor(years));
		}
		return join(prefix, timeAgo, suffix);
	}

	/**
	 * A null or empty prefix or suffix is skipped along with its space, so the default null
	 * prefixes give just "label suffix".
	 */
	public String join(String prefix, String timeAgo, String suffix) {
		StringBuilder builder = new StringBuilder();
		if (prefix != null && prefix.length() > 0) {
			builder.append(prefix).append(' ');
		}
		builder.append(timeAgo);
		if (suffix != null && suffix.length() > 0) {
			builder.append(' ').append(suffix);
		}
		return builder.toString();
	}

	public String getPrefixAgo() {
		return prefixAgo;
	}

	/**
	 * Each setter returns this so calls can be chained after construction.
	 */
	public TimeAgo setPrefixAgo(String prefixAgo) {
		this.prefixAgo = prefixAgo;
		return this;
	}

	public String getPrefixFromNow() {
		return prefixFromNow;
	}

	public TimeAgo setPrefixFromNow(String prefixFromNow) {
		this.prefixFromNow = prefixFromNow;
		return this;
	}

	public String getSuffixAgo() {
		return suffixAgo;
	}

	public TimeAgo setSuffixAgo(String suffixAgo) {
		this.suffixAgo = suffixAgo;
		return this;
	}

	public String getSuffixFromNow() {
		return suffixFromNow;
	}

	public TimeAgo setSuffixFromNow(String suffixFromNow) {
		this.suffixFromNow = suffixFromNow;
		return this;
	}

	public String getSeconds() {
		return seconds;
	}

	public TimeAgo setSeconds(String seconds) {
		this.seconds = seconds;
		return this;
	}

	public String getMinute() {
		return minute;
	}

	public TimeAgo setMinute(String minute) {
		this.minute = minute;
		return this;
	}

	public String getMinutes() {
		return minutes;
	}

	public TimeAgo setMinutes(String minutes) {
		this.minutes = minutes;
		return this;
	}

	public String getHour() {
		return hour;
	}

	public TimeAgo setHour(String hour) {
		this.hour = hour;
		return this;
	}

	public String getHours() {
		return hours;
	}

	public TimeAgo setHours(String hours) {
		this.hours = hours;
		return this;
	}

	public String getDay() {
		return day;
	}

	public TimeAgo setDay(String day) {
		this.day = day;
		return this;
	}

	public String getDays() {
		return days;
	}

	public TimeAgo setDays(String days) {
		this.days = days;
		return this;
	}

	public String getMonth() {
		return month;
	}

	public TimeAgo setMonth(String month) {
		this.month = month;
		return this;
	}

	public String getMonths() {
		return months;
	}

	public TimeAgo setMonths(String months) {
		this.months = months;
		return this;
	}

	public String getYear() {
		return year;
	}

	public TimeAgo setYear(String year) {
		this.year = year;
		return this;
	}

	public String getYears() {
		return years;
	}

	public TimeAgo setYears(String years) {
		this.years = years;
		return this;
	}


}//TimeAgo
