/*
 * Collects date and time helpers: month and weekday enums that convert to java.util.Calendar
 * numbering, a TimeUnit enum that converts values by way of milliseconds, validators for UTC
 * offsets given in seconds, and conversions between XMLBeans GDuration and java.time.Duration. The
 * offset limits are computed at class initialisation with TimeUnit.convert, so the validators
 * depend on that conversion being exact for whole hours and minutes.
 */
package oracle.communications.ordermanagement.util.date;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.GDuration;

public class DateTimeUtils {

  /**
   * Shared zero value: toDuration compares incoming values against it and toGDuration returns it
   * for a null Duration.
   */
  public static final GDuration ZERO_DURATION = new GDuration();

  public static final int MILLISECONDS_IN_SECOND = 1000;
  public static final int SECONDS_IN_MINUTE = 60;
  public static final int MINUTES_IN_HOUR = 60;
  public static final int HOURS_IN_DAY = 24;

  public static final int SECONDS_IN_HOUR = MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
  public static final int SECONDS_IN_DAY = HOURS_IN_DAY * SECONDS_IN_HOUR;

  public static enum Month {
    JANUARY(31),
    FEBRUARY(29), // leap year
    MARCH(31),
    APRIL(30),
    MAY(31),
    JUNE(30),
    JULY(31),
    AUGUST(31),
    SEPTEMBER(30),
    OCTOBER(31),
    NOVEMBER(30),
    DECEMBER(31);

    private final int days;
    private String toString;

    Month(int daysInMonth) {
      days = daysInMonth;
    }

    public int getDays() {
      return days;
    }

    /**
     * Ordinal order matches java.util.Calendar month numbering, where JANUARY is 0 and DECEMBER is
     * 11.
     */
    public int toCalendarConstant() {
      return ordinal();
    }

    /**
     * Both lookups index values() directly, so any argument outside 0 to 11 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Month fromOrdinal(int ordinal) {
      return Month.values()[ordinal];
    }

    public static Month fromCalendarConstant(int calendarConstant) {
      return Month.values()[calendarConstant];
    }

    @Override
    public String toString() {
      if (toString == null) {
        toString = StringUtils.capitalize(this.name().toLowerCase());
      }

      return toString;
    }
  }

  public static enum DayOfWeek {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY;

    private String toString;

    /**
     * Counts how many steps forward from startDay, wrapping after SUNDAY, it takes to reach this
     * day. For MONDAY.ordinal(SUNDAY) the loop checks SUNDAY (no match, count 1), then wraps to
     * MONDAY, giving 1; a day measured from itself gives 0.
     */
    public int ordinal(DayOfWeek startDay) {
      int ordinal = 0;
      DayOfWeek[] values = DayOfWeek.values();
      final int dayCount = DayOfWeek.values().length;
      int currentDayIndex = startDay.ordinal();

      while (values[currentDayIndex++ % dayCount] != this) {
        ordinal++;
      }

      return ordinal;

    }

    /**
     * Counting from SUNDAY and adding one yields java.util.Calendar numbering: SUNDAY is 1, MONDAY
     * 2, SATURDAY 7.
     */
    public int toCalendarConstant() {
      return ordinal(SUNDAY) + 1;
    }

    @Override
    public String toString() {
      if (toString == null) {
        toString = StringUtils.capitalize(this.name().toLowerCase());
      }

      return toString;
    }

    public DayOfWeek plusDays(int days) {
      final DayOfWeek[] weekDays = DayOfWeek.values();
      final int numDays = weekDays.length;
      DayOfWeek dayOfWeek;
      int index;

      if (days >= 0) {
        // Example: SATURDAY (ordinal 5) plus 3 gives 8 % 7 = 1, which is TUESDAY.
        index = (this.ordinal() + days) % numDays;
        dayOfWeek = weekDays[index];
      } else {
        // For a negative shift the copy from values() is reversed in place, SUNDAY first, so
        // stepping forward through it moves back in the week. Example: MONDAY minus 2 is reversed
        // index 6 plus 2, 8 % 7 = 1, which is SATURDAY.
        List<DayOfWeek> reversed = Arrays.asList(weekDays);

        Collections.reverse(reversed);
        index = (reversed.indexOf(this) + -days) % numDays;
        dayOfWeek = reversed.get(index);
      }

      return dayOfWeek;
    }

    public static DayOfWeek fromOrdinal(int ordinal) {
      return DayOfWeek.values()[ordinal];
    }

    /**
     * Searches linearly; only 1 to 7 match, so values like 0 or 8 reach the exception.
     */
    public static DayOfWeek fromCalendarConstant(int calendarConstant) {
      for (DayOfWeek day : DayOfWeek.values()) {
        if (calendarConstant == day.toCalendarConstant()) {
          return day;
        }
      }

      throw new IllegalArgumentException(calendarConstant + " is invalid.");
    }

    /**
     * Returns an array of DayOfWeek constant values with the first day being the startDay argument
     * and the subsequent days being offset by the correct number of days. Thus if startDay equals
     * MONDAY the array returned would be: MONDAY(0), TUESDAY(1),..., SUNDAY(6). If startDay equals
     * TUESDAY the array returned would be: TUESDAY(0), WEDNESDAY(1),..., MONDAY(6).
     * 
     * @param startDay
     * @return DayOfWeek array starting from startDay
     */
    public static DayOfWeek[] values(DayOfWeek startDay) {
      DayOfWeek[] values = DayOfWeek.values();

      // MONDAY already heads the natural order, so the values() copy is returned as is; for any
      // other start day each day is placed at its distance from startDay, e.g. from SUNDAY, MONDAY
      // lands at index 1.
      if (startDay == MONDAY) {
        return values;
      } else {
        DayOfWeek[] resultValues = new DayOfWeek[values.length];

        for (DayOfWeek day : values) {
          int ordinal = day.ordinal(startDay);

          resultValues[ordinal] = day;
        }

        return resultValues;
      }
    }

  }

  /**
   * Represents unit of Time
   * 
   */
  public static enum TimeUnit {
    /**
     * Each multiplier is the unit's length in milliseconds: SECOND 1000, MINUTE 60000, HOUR
     * 3600000, DAY 86400000. Each constant reads the one before it, so they must stay declared
     * smallest first.
     */
    MILLISECOND(1),
    SECOND(MILLISECOND.getMultiplier() * MILLISECONDS_IN_SECOND),
    MINUTE(SECOND.getMultiplier() * SECONDS_IN_MINUTE),
    HOUR(MINUTE.getMultiplier() * MINUTES_IN_HOUR),
    DAY(HOUR.getMultiplier() * HOURS_IN_DAY);

    private final double multiplier;

    TimeUnit(double mult) {
      multiplier = mult;
    }

    /**
     * Converts value from this unit into curUnit by scaling to milliseconds with this unit's
     * multiplier, then dividing down. Example: HOUR.convert(-12, SECOND) gives -12 * 3600000 =
     * -43200000 ms, then / 1000 = -43200.
     */
    public double convert(double value, TimeUnit curUnit) {
      double result;

      if (curUnit == TimeUnit.this) {
        result = value;
      }
      else {
        result = value * multiplier;

        // The cases fall through, so a larger target unit runs every smaller division below it;
        // MILLISECOND takes the default and keeps the millisecond value.
        switch (curUnit) {
          case DAY:
            result = result / HOURS_IN_DAY;
          case HOUR:
            result = result / MINUTES_IN_HOUR;
          case MINUTE:
            result = result / SECONDS_IN_MINUTE;
          case SECOND:
            result = result / MILLISECONDS_IN_SECOND;
            break;
          default:
            break;
        }
      }

      return result;
    }

    /**
     * Expresses value, given in this unit, in milliseconds and returns only the fromUnit component
     * of its day, hour, minute, second and millisecond breakdown. Example: HOUR.getUnitPart(25.5,
     * MINUTE) gives 91800000 ms; the hour remainder 1800000 yields 30 minutes.
     */
    public double getUnitPart(double value, TimeUnit fromUnit) {
      double result;

      double millis = convert(value, MILLISECOND);
      long numDays = (long) (millis / (DAY.getMultiplier()));

      if (DAY == fromUnit) {
        result = numDays;
      }
      else {
        double millisRemain = millis % DAY.getMultiplier();

        // When the remainder after whole days is zero, every smaller component is zero too, so any
        // non-DAY request returns 0 at once; the same shortcut repeats at each level below.
        if (millisRemain == 0) {
          result = 0;
        }
        else {
          long numHours = (long) (millisRemain / (HOUR.getMultiplier()));

          if (HOUR == fromUnit) {
            result = numHours;
          }
          else {
            millisRemain = millis % HOUR.getMultiplier();

            if (millisRemain == 0) {
              result = 0;
            }
            else {
              long numMins = (long) (millisRemain / (MINUTE.getMultiplier()));

              if (MINUTE == fromUnit) {
                result = numMins;
              }
              else {
                millisRemain = millis % MINUTE.getMultiplier();

                if (millisRemain == 0) {
                  result = 0;
                }
                else {
                  long numSecs = (long) (millisRemain / (SECOND.getMultiplier()));

                  if (SECOND == fromUnit) {
                    result = numSecs;
                  }
                  else {
                    // Only MILLISECOND reaches here, taking what is left below one second.
                    result = millisRemain % SECOND.getMultiplier();
                  }
                }
              }
            }
          }
        }
      }

      return result;
    }

    private double getMultiplier() {
      return multiplier;
    }
  }

  public static final int MIN_UTC_STD_OFFSET_HOURS = -12;
  /**
   * Derived values: standard offsets run from -43200 to 50400 seconds in steps of 900; daylight
   * saving offsets run from -39600 to 54000 in steps of 1800.
   */
  public static final int MIN_UTC_STD_OFFSET_SECONDS =
      (int) TimeUnit.HOUR.convert(MIN_UTC_STD_OFFSET_HOURS, TimeUnit.SECOND);
  public static final int MAX_UTC_STD_OFFSET_HOURS = 14;
  public static final int MAX_UTC_STD_OFFSET_SECONDS =
      (int) TimeUnit.HOUR.convert(MAX_UTC_STD_OFFSET_HOURS, TimeUnit.SECOND);
  public static final int UTC_STD_OFFSET_INCREMENT_MINUTES = 15;
  public static final int UTC_STD_OFFSET_INCREMENT_SECONDS =
      (int) TimeUnit.MINUTE.convert(UTC_STD_OFFSET_INCREMENT_MINUTES, TimeUnit.SECOND);

  public static final int MIN_UTC_DST_OFFSET_HOURS = -11;
  public static final int MIN_UTC_DST_OFFSET_SECONDS =
      (int) TimeUnit.HOUR.convert(MIN_UTC_DST_OFFSET_HOURS, TimeUnit.SECOND);
  public static final int MAX_UTC_DST_OFFSET_HOURS = 15;
  public static final int MAX_UTC_DST_OFFSET_SECONDS =
      (int) TimeUnit.HOUR.convert(MAX_UTC_DST_OFFSET_HOURS, TimeUnit.SECOND);
  public static final int UTC_DST_OFFSET_INCREMENT_MINUTES = 30;
  public static final int UTC_DST_OFFSET_INCREMENT_SECONDS =
      (int) TimeUnit.MINUTE.convert(UTC_DST_OFFSET_INCREMENT_MINUTES, TimeUnit.SECOND);

  /**
   * Minutes become seconds (times 60) before validation. Example: 345 minutes is 20700 seconds, a
   * multiple of 900 but not of 1800, so it passes as standard time and fails as daylight saving
   * time.
   */
  public static void validateUtcOffsetMinutes(int minutes, boolean daylightSavingTime) {
    long seconds = (int) TimeUnit.MINUTE.convert(minutes, TimeUnit.SECOND);

    validateUtcOffsetSeconds((int) seconds, daylightSavingTime);
  }

  public static void validateUtcOffsetSeconds(int seconds, boolean daylightSavingTime) {
    if (daylightSavingTime) {
      validateTzOffset("daylight saving time", seconds, MIN_UTC_DST_OFFSET_SECONDS,
          MAX_UTC_DST_OFFSET_SECONDS, UTC_DST_OFFSET_INCREMENT_SECONDS);
    }
    else {
      validateTzOffset("standard", seconds, MIN_UTC_STD_OFFSET_SECONDS, MAX_UTC_STD_OFFSET_SECONDS,
          UTC_STD_OFFSET_INCREMENT_SECONDS);
    }
  }

  private static void validateTzOffset(String type, int stdOffset, int minOffsetSecs,
      int maxOffsetSecs, int incrementSecs) {
    // Java's % keeps the sign of the dividend, so a negative offset such as -43200 still gives 0
    // when it lies on a step.
    if ((stdOffset < minOffsetSecs) || (stdOffset > maxOffsetSecs)
        || (stdOffset % incrementSecs != 0)) {
      String message =
          String.format(
              "Invalid %1s time zone offset %2$d seconds; must be between %3$d and %4$d in a %5$d second increment.",
              type, stdOffset, minOffsetSecs, maxOffsetSecs, incrementSecs);

      throw new IllegalArgumentException(message);
    }
  }

  public static Duration toDuration(GDuration value) {
    Duration result;

    if (value == null || value.compareToGDuration(ZERO_DURATION) == 0) {
      result = Duration.ZERO;
    }
    else {
      // Every field is added up, in the order day, year and month, hour, minute, second. For
      // example, P1DT2H gives one day and two hours.
      int days = value.getDay();

      result = Duration.ofDays(days);

      // A year is counted as twelve months.
      int months = value.getMonth() + value.getYear() * Month.values().length;

      if (months > 0) {
        // Each month counts as the 31 days of JANUARY, so P1Y2M becomes 14 months, or 434 days.
        int daysInMonth = Month.JANUARY.getDays();
        int monthDays = months * daysInMonth;

        result = result.plusDays(monthDays);
      }

      int hours = value.getHour();

      result = result.plusHours(hours);

      int minutes = value.getMinute();

      result = result.plusMinutes(minutes);

      int seconds = value.getSecond();

      result = result.plusSeconds(seconds);
    }

    return result;
  }

  public static GDuration toGDuration(Duration value) {
    GDuration result;

    if (value == null) {
      result = ZERO_DURATION;
    }
    else {
      int sign = 1;
      int years = 0;
      int months = 0;
      // Only whole seconds are split up, with years and months left at zero; e.g. 90061 seconds
      // becomes 1 day, 1 hour, 1 minute, 1 second.
      int days = (int) (value.getSeconds() / SECONDS_IN_DAY);
      int hours = (int) ((value.getSeconds() % SECONDS_IN_DAY) / SECONDS_IN_HOUR);
      int minutes = (int) ((value.getSeconds() % SECONDS_IN_HOUR) / SECONDS_IN_MINUTE);
      int seconds = (int) (value.getSeconds() % SECONDS_IN_MINUTE);
      // TODO: how to deal with subseconds?
      BigDecimal fractionalSeconds = null;

      result =
          new GDuration(sign, years, months, days, hours, minutes, seconds, fractionalSeconds);
    }

    return result;
  }
}
