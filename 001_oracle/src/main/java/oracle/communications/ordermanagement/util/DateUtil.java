package oracle.communications.ordermanagement.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;

/**
 * DateUtil makes conversions between various DateTypes.
 *
 */
public class DateUtil {

    /**
     * A fixed epoch base, so adding a duration to it yields the duration in milliseconds.
     */
    private static Calendar baseCalendar = Calendar.getInstance();

	private static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static final ThreadLocal<SimpleDateFormat> threadLocalSimpleDateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(DATETIME_FORMAT);
		}
	};

	// Upper boundary for dates considered valid, in the year 9999
	static private final Date YEAR_9999_NOV_29_JUST_BEFORE_MIDNIGHT = new GregorianCalendar(9999,
		Calendar.DECEMBER, 29, 23, 59, 59).getTime();

    static {
        baseCalendar.setTimeInMillis(0L);
    }

	/**
	 * Don't let anyone instantiate this class.
	 */
    private DateUtil() {
		assert (false);
    }

	/**
	 * Convert GDuration into seconds.
	 *
	 * @param duration
	 *			GDuration to convert to seconds.
	 * @return long Number of seconds.
	 */
    public static long secondsFromDuration(GDuration duration) {
        return getDurationMillis(duration) / 1000L;
    }

	/**
	 * Convert GDuration into milliseconds.
	 *
	 * @param duration
	 *            GDuration to convert to milliseconds.
	 * @return long Number of milliseconds.
	 */
    public static long getDurationMillis (GDuration duration) {
        GDate base = new GDate(baseCalendar);
        GDate d = base.add(duration);
        // Month and year parts are added as calendar units from the epoch, so "P1M" gives 31 days'
        // worth of milliseconds.
        return d.getDate().getTime();
    }

    /**
	 * Convert seconds into GDuration.
     *
     * @param seconds
	 *			Number of seconds to convert to duration.
	 * @return GDuration The instance of GDuration that represents the number
	 *		   of seconds.
     */
    public static GDuration durationFromSeconds(long seconds) {
        // Negative seconds are clamped to zero; multiplication can overflow for very large inputs.
        return durationFromMillis(seconds <= 0 ? 0L: seconds * 1000L);
    }

	/**
	 * Convert the number of milliseconds to an instance of GDuration.
	 *
	 * @param durationMillis
	 *			Number of milliseconds to convert to instance of GDuration.
	 * @return GDuration The instance of GDuration that represents the number
	 *			 of milliseconds.
	 */
	public static GDuration durationFromMillis(long durationMillis) {
		assert (durationMillis >= 0L);
		String durationString = DurationFormatUtils.formatDurationISO(durationMillis);
		return new GDuration(durationString);
	}

	/**
	 * Get the GDuration between two dates.
	 *
	 * @param startDate
	 *			Start time in Date type.
	 * @param endDate
	 *			End time in Date type.
	 * @return GDuration representing the difference between two dates.
	 */
	public static GDuration getDuration(Date startDate, Date endDate) {
		long offsetMillis = endDate.getTime() - startDate.getTime();
		// Rounded to whole seconds: 1500 ms becomes 2 s, and a negative difference still gives a
		// positive sign, because the sign argument is fixed at 1.
		return new GDuration(1, 0, 0, 0, 0, 0, (int) Math.round((double) offsetMillis / 1000.0d), BigDecimal.ZERO);
    }

	/**
	 * Supports String to Date and Date to String type of conversions.
	 *
	 * @return SimpleDateFormat.
	 */
    public static SimpleDateFormat getSimpleDateFormat() {
		return threadLocalSimpleDateFormat.get();
    }

	/**
	 * Whether the provided date is a valid OMS date
	 * @param date
	 * @return true if valid OMS date, false otherwise.
	 */
	public static boolean isValidOMSDate(Date date) {
		return date != null && date.before(YEAR_9999_NOV_29_JUST_BEFORE_MIDNIGHT);
	}
}
