/*
 * Computes jeopardy threshold times: the end date of a duration, the fire time of a timer scaled
 * by offset and percent and shifted by paused time, a percent-scaled threshold in milliseconds,
 * and a duration built from a count and a unit. Each method is static and keeps no state. Several
 * return null when the effective span is zero or negative, so callers must treat null as no
 * threshold.
 */
package oracle.communications.ordermanagement.orderjeopardy.model;

import com.oracle.xmlns.communications.ordermanagement.model.DurationUnitType;

import java.util.Date;

import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimer;
import oracle.communications.ordermanagement.util.DateUtil;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;
import org.apache.xmlbeans.GDurationBuilder;

public final class OrderJeopardyPolicyThresholdDateUtil {

    /**
     * Divisor that turns a percent into a fraction of a span.
     */
    public static final int FULL_PERCENT = 100;
    public static final int NON_POSITIVE_VALUE = -1;

    private OrderJeopardyPolicyThresholdDateUtil() {
    }

    /**
     * A null start counts from the current time.
     */
    public static Date getEndDate(final Date startDate, final GDuration duration) {
        GDate endGDate;
        if (startDate == null) {
            endGDate = new GDate(new Date());
        } else {
            endGDate = new GDate(startDate);
        }
        return endGDate.add(duration).getDate();
    }

    /**
     * Returns null for a null start, or when the duration or the duration plus offset spans zero
     * or less from the start.
     */
    public static Date getTimerEndDate(final Date startDate,
                                       final GDuration duration,
                                       final GDuration offset, final int percent, final long pauseTotal) {
        if (startDate == null) {
            return null;
        }
        final long startTime = new GDate(startDate).getDate().getTime();
        // The span is measured from the start date, so months and years get their real calendar
        // length.
        final long dur = new GDate(startDate).add(duration).getDate().getTime() - startTime;
        if (dur <= 0) {
            return null;
        }
        // With no offset, the duration alone is scaled.
        final GDuration offsetDuration = (offset == null ? duration : new GDuration(duration).add(offset));
        final long offsetDur = new GDate(startDate).add(offsetDuration).getDate().getTime() - startTime;
        if (offsetDur <= 0) {
            return null;
        } else {
            // Example: duration 10 h, offset −2 h, percent 50, pauseTotal 60 gives offsetDur 8 h
            // and an end of start + 4 h + 60 s; pauseTotal is multiplied by 1000, so it is counted
            // in seconds.
            final long percentDuration = (offsetDur * percent) / FULL_PERCENT;
            return new Date(startTime + percentDuration + (pauseTotal * 1000));
        }
    }

    /**
     * Returns null for a null duration or for a non-positive span before or after the offset.
     */
    public static Long applyOffSetPercentageOnDuration(final OrderJeopardyTimer.ThresholdType thresholdType,
                                                       final GDuration duration,
                                                       final GDuration offset, final int percent) {
        if (duration == null) {
            return null;
        }
        final long now = System.currentTimeMillis();
        // For a date-time threshold, the current time is taken off before scaling and added back
        // after, so the percent applies only to the part still ahead; other types use base 0.
        final long base = (OrderJeopardyTimer.ThresholdType.DATETIME.equals(thresholdType) ? now
                : 0);
        final long durationMillis = DateUtil.getDurationMillis(duration) - base;
        if (durationMillis <= 0) {
            return null;
        }
        final long offsetMillis = (offset == null ? 0 : DateUtil.getDurationMillis(offset));
        final long durationMillisWithOffset = durationMillis + offsetMillis;
        if (durationMillisWithOffset <= 0) {
            return null;
        }
        // Example with base 0: durationMillis 10000, offset −2000, percent 50 gives 8000 × 50 /
        // 100 = 4000 ms.
        return (durationMillisWithOffset * percent) / FULL_PERCENT + base;
    }

    /**
     * A null date starts from now and a null unit means seconds; the count is cast to int, and the
     * result is the ISO period between the start and the shifted date.
     */
    public static GDuration applyUnitOnOrderDataDuration(final Date date, final long thresholdValue, final DurationUnitType.Enum unit) {

            Date startDate;
            Date endDate;
    		if (date == null) {
    			startDate = new Date();
    		} else {
    			startDate = date;
    		}
    		DurationUnitType.Enum durationUnit;
    		if (unit == null) {
    			durationUnit = DurationUnitType.SECONDS;
    		} else {
    			durationUnit = unit;
    		}

    		final long value = thresholdValue;
    		switch (durationUnit.intValue()) {
    		case DurationUnitType.INT_MONTHS:
    			endDate = DateUtils.addMonths(startDate, (int) value);
    			break;
    		case DurationUnitType.INT_WEEKS:
    			endDate = DateUtils.addWeeks(startDate, (int) value);
    			break;
    		case DurationUnitType.INT_DAYS:
    			endDate = DateUtils.addDays(startDate, (int) value);
    			break;
    		case DurationUnitType.INT_HOURS:
    			// Hours are split into whole days and leftover hours: 50 h adds 2 days and then 2
    			// h.
    			endDate = DateUtils.addDays(startDate, (int) (value / 24));
    			endDate = DateUtils.addHours(endDate, (int) (value % 24));
    			break;
    		case DurationUnitType.INT_MINUTES:
    			// Minutes split the same way: 1500 min adds 1 day and then 60 min.
    			endDate = DateUtils.addDays(startDate, (int) (value / (24 * 60)));
    			endDate = DateUtils.addMinutes(endDate, (int) (value % (24 * 60)));
    			break;
    		default:
    			// DurationUnitType.SECONDS
    			endDate = DateUtils
    					.addDays(startDate, (int) (value / (24 * 60 * 60)));
    			endDate = DateUtils.addSeconds(endDate, (int) (value % (24 * 60 * 60)));
    			break;
    		}
    		// The ISO period text from the start to the end date is parsed into a GDuration.
    		return new GDurationBuilder(
    				DurationFormatUtils
    						.formatPeriodISO(startDate.getTime(), endDate.getTime()))
    				.toGDuration();
    	}
}
