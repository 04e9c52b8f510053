/*
 * ScheduleImpl holds one workgroup schedule: a required workweek and time zone, an optional
 * region, an inclusive start/end window, generation and expiry timestamps, and a set of mutually
 * non-overlapping exceptions. Dates arrive as ZonedDateTime but the window is stored as
 * LocalDateTime, so the zone is dropped. The start and end setters reject null, dates more than 24
 * hours old, and a start after the end. Exceptions are kept in a concurrent set that callers see
 * only through a read-only view, and addException refuses any exception that overlaps one already
 * held.
 */
package oracle.communications.ordermanagement.model.workgroup;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Implementation of a section of a calendar that provides scheduling information for a workgroup.
 */
public class ScheduleImpl
  implements Schedule, Serializable
{
  private static final long serialVersionUID = -8831596423890442514L;

  /**
   * The set is backed by a ConcurrentHashMap, so iterating it while another thread adds or removes
   * does not throw ConcurrentModificationException.
   */
  private final Set<ScheduleException> exceptions = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * This is a live view, so callers of getExceptions see later adds and removes but cannot modify
   * the set through it.
   */
  private final Set<ScheduleException> roExceptions = Collections.unmodifiableSet(exceptions);

  private Workweek workweek;
  private Region region;
  private ScheduleTimeZone timeZone;
  private LocalDateTime startDate;
  private LocalDateTime endDate;
  private ZonedDateTime generatedDate;
  private ZonedDateTime expiryDate;

  public ScheduleImpl()
  {
  }

  /**
   * Start is set before end: with no end yet, the start skips the sequence check, and the end is
   * then checked against the new start. Both dates go through the 24-hour age check, and a null
   * argument makes Validate.notNull throw NullPointerException.
   */
  public ScheduleImpl(Workweek workweek, ScheduleTimeZone timeZone, ZonedDateTime startDate, ZonedDateTime endDate)
  {
    setWorkweek(workweek);
    setTimeZone(timeZone);
    setStartDate(startDate);
    setEndDate(endDate);
  }

  /**
   * Convenience constructor that performs a deep copy of the schedule parameter, including its workweek, region,
   * time zone and exceptions.
   *
   * @param schedule If null, an empty schedule is created.
   */
  public ScheduleImpl(Schedule schedule)
  {
    if (schedule != null)
    {
      Workweek workweek = schedule.getWorkweek();
      if (workweek != null)
      {
        WorkweekImpl workweekCopy = new WorkweekImpl(workweek);
        // setWorkweek and setTimeZone reject null, which is why each copy is guarded by a null
        // check.
        setWorkweek(workweekCopy);
      }

      Region region = schedule.getRegion();
      if (region != null)
      {
        RegionImpl regionCopy = new RegionImpl(region);
        setRegion(regionCopy);
      }

      ScheduleTimeZone tz = schedule.getTimeZone();
      if (tz != null)
      {
        ScheduleTimeZoneImpl tzCopy = new ScheduleTimeZoneImpl(tz);

        setTimeZone(tzCopy);
      }
      LocalDateTime startDate = schedule.getStartDate();
      // The four dates are assigned straight to the fields, bypassing the age and sequence checks,
      // so a schedule whose dates are already more than 24 hours old can still be copied.
      this.startDate = startDate;
      LocalDateTime endDate = schedule.getEndDate();
      this.endDate = endDate;
      ZonedDateTime lastGeneratedDate = schedule.getLastGeneratedDate();
      this.generatedDate = lastGeneratedDate;
      ZonedDateTime expiryDate = schedule.getExpiryDate();
      this.expiryDate = expiryDate;

      // Each copied exception goes back through addException, so the overlap check runs again on
      // the copy.
      for (ScheduleException exception : schedule.getExceptions())
      {
        addException(new ScheduleExceptionImpl(exception));
      }
    }
  }

  @Override
  public void setWorkweek(Workweek workweek)
  {
    Validate.notNull(workweek, "Schedule workweek is null.");
    this.workweek = workweek;
  }

  @Override
  public Workweek getWorkweek()
  {
    return workweek;
  }

  @Override
  public void setRegion(Region region)
  {
    // Unlike the workweek and the time zone, a null region is accepted.
    this.region = region;
  }

  @Override
  public Region getRegion()
  {
    return region;
  }

  @Override
  public boolean addException(ScheduleException exception)
  {
    if (exception != null)
    {
      ScheduleException overlaps = getIntervalOverlap(exception);
      if (overlaps != null)
      {
        throw new IllegalArgumentException(
            "Schedule exception " + exception + " overlaps with existing schedule exception " + overlaps);
      }

      // Reached only when no held exception overlaps; Set.add returns false if an equal element is
      // already present.
      return exceptions.add(exception);
    }

    // A null exception is ignored rather than rejected.
    return false;
  }

  @Override
  public boolean removeException(ScheduleException exception)
  {
    if (exception != null)
    {
      return exceptions.remove(exception);
    }

    return false;
  }

  @Override
  public Set<ScheduleException> getExceptions()
  {
    return roExceptions;
  }

  @Override
  public void setTimeZone(ScheduleTimeZone timeZone)
  {
    Validate.notNull(timeZone, "Schedule time zone is null.");
    this.timeZone = timeZone;
  }

  /**
   * Gets the UTC offset and DST/STD (standard time) transition rules.
   *
   * @return Null if undefined.
   */
  @Override
  public ScheduleTimeZone getTimeZone()
  {
    return timeZone;
  }

  @Override
  public void setStartDate(ZonedDateTime startDate)
  {
    setStartDate(startDate, true, true);
  }

  @Override
  public LocalDateTime getStartDate()
  {
    return startDate;
  }

  @Override
  public void setEndDate(ZonedDateTime endDate)
  {
    setEndDate(endDate, true, true);
  }

  @Override
  public LocalDateTime getEndDate()
  {
    return endDate;
  }

  @Override
  public ZonedDateTime getLastGeneratedDate()
  {
    return generatedDate;
  }

  @Override
  public ZonedDateTime getExpiryDate()
  {
    return expiryDate;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof ScheduleImpl))
      return false;

    ScheduleImpl other = (ScheduleImpl)o;

    // Workweek and region are compared by mnemonic, not by object, so two schedules whose
    // workweeks share a mnemonic match. The generated and expiry dates take no part in equality.
    String thisWorkweekName = workweek != null ? workweek.getMnemonic() : null;
    String otherWorkweekName = (other.getWorkweek() != null ? other.getWorkweek().getMnemonic() : null);

    String thisRegionName = region != null ? region.getMnemonic() : null;
    String otherRegionName = (other.getRegion() != null ? other.getRegion().getMnemonic() : null);
    return new EqualsBuilder().append(thisWorkweekName, otherWorkweekName).append(thisRegionName, otherRegionName)
        .append(getExceptions(), other.getExceptions()).append(startDate, other.getStartDate())
        .append(endDate, other.getEndDate()).append(timeZone, other.getTimeZone()).isEquals();
  }

  @Override
  public int hashCode()
  {
    String workweekName = workweek != null ? workweek.getMnemonic() : null;
    String regionName = region != null ? region.getMnemonic() : null;
    // Uses the same mnemonic-based fields as equals, so equal schedules produce equal hash codes.
    return new HashCodeBuilder().append(workweekName).append(regionName).append(getExceptions()).append(startDate)
        .append(endDate).append(timeZone).toHashCode();
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this).append("workweek", getWorkweek()).append("region", getRegion())
        .append("time zone", getTimeZone()).append("start", getStartDate()).append("end", getEndDate())
        .append("exceptions", getExceptions()).toString();
  }

  /**
   * A convenience method.  This performs all of the same validation that would be performed by both
   * {@link #setStartDate(ZonedDateTime)} and {@link #setEndDate(ZonedDateTime)}.
   *
   * @param startDate Inclusive
   * @param endDate Inclusive
   */
  @Override
  public void setDateRange(ZonedDateTime startDate, ZonedDateTime endDate)
  {
    // The sequence is checked once against both new values, and the setters then skip their own
    // sequence checks. Otherwise, moving the window from Jan 1–2 to Jan 5–6 would fail, because
    // the new start Jan 5 would first be compared with the old end Jan 2.
    validateDateSequence(startDate.toLocalDateTime(), endDate.toLocalDateTime(), true);

    setStartDate(startDate, true, false);
    setEndDate(endDate, true, false);
  }

  public void setStartDate(ZonedDateTime startDate, boolean validateAge, boolean validateSequence)
  {
    Validate.notNull(startDate, "Schedule start date is null.");

    LocalDateTime localStartDate = startDate.toLocalDateTime();

    // An unchanged local value skips all validation, so resetting an old start does not fail the
    // age check. Only the wall-clock value is compared, so the same local time in another zone
    // counts as unchanged.
    if (!localStartDate.equals(this.startDate))
    {
      if (validateAge)
      {
        validateDateAge(startDate, "start");
      }
      if (validateSequence)
      {
        // While the end field is still null, validateDateSequence skips the comparison.
        validateDateSequence(localStartDate, endDate, true);
      }

      this.startDate = localStartDate;
    }
  }

  public void setEndDate(ZonedDateTime endDate, boolean validateAge, boolean validateSequence)
  {
    Validate.notNull(endDate, "Schedule end date is null.");

    LocalDateTime localEndDate = endDate.toLocalDateTime();

    if (!localEndDate.equals(this.endDate))
    {
      if (validateAge)
      {
        validateDateAge(endDate, "end");
      }
      if (validateSequence)
      {
        // false makes the error message read as the end being before the start.
        validateDateSequence(startDate, localEndDate, false);
      }

      this.endDate = localEndDate;
    }
  }

  /**
   * Unlike the start and end setters, no age check is applied here.
   */
  public void setLastGeneratedDate(ZonedDateTime generatedDate)
  {
    Validate.notNull(generatedDate, "Schedule last generated date is null.");
    this.generatedDate = generatedDate;
  }

  public void setExpiryDate(ZonedDateTime expiryDate)
  {
    Validate.notNull(expiryDate, "Schedule expiry date is null.");
    this.expiryDate = expiryDate;
  }

  private void validateDateAge(ZonedDateTime date, String type)
  {
    final int hourCutoff = 24;

    ZonedDateTime now = ZonedDateTime.now();

    // Example: if now is 10:00 on day 5, the cutoff is 10:00 on day 4. A date at 09:59 on day 4
    // throws, while exactly 10:00 passes, because isAfter is strict. The comparison uses instants,
    // so the date's zone is respected.
    if (now.minusHours(hourCutoff).isAfter(date))
    {
      throw new ScheduleDateException(String.format("Schedule %s date/time %tc is more than %d hours in the past.", type,
          date, hourCutoff), ScheduleDateException.Context.DATE_AGE);
    }
  }

  private void validateDateSequence(LocalDateTime startDate, LocalDateTime endDate, boolean validateStart)
  {
    if (startDate != null && endDate != null)
    {
      // Equal start and end pass, which matches the inclusive range.
      if (startDate.isAfter(endDate))
      {
        StringBuilder buf = new StringBuilder();

        if (validateStart)
        {
          buf.append("Schedule start date/time ").append(startDate).append(" is after end date/time ").append(endDate);
        }
        else
        {
          buf.append("Schedule end date/time ").append(endDate).append(" is before start date/time ").append(startDate);
        }

        throw new ScheduleDateException(buf.toString(), ScheduleDateException.Context.DATE_SEQUENCE);
      }
    }
  }

  private ScheduleException getIntervalOverlap(ScheduleException exception)
  {
    ScheduleException overlaps = null;
    if (!exceptions.isEmpty())
    {
      // The loop stops at the first overlap found. Which exception gets reported depends on the
      // set's iteration order, and ScheduleException.overlaps decides what counts as an overlap.
      for (Iterator<ScheduleException> i = exceptions.iterator(); overlaps == null && i.hasNext();)
      {
        ScheduleException test = i.next();
        if (exception.overlaps(test))
        {
          overlaps = test;
        }
      }
    }
    return overlaps;
  }
}
