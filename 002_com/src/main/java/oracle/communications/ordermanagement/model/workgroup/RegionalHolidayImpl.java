package oracle.communications.ordermanagement.model.workgroup;

import java.io.Serializable;
import java.time.LocalDate;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Regional holiday implementation.
 *
 */
public class RegionalHolidayImpl implements RegionalHoliday, Serializable {

  /**
   * Class's serial UUID.
   */
  private static final long serialVersionUID = 739433341654420936L;

  /**
   * Holiday name.
   */
  private String name;

  /**
   * Holiday date.
   */
  private LocalDate date;

  /**
   * The toString value.
   */
  private transient String toString;

  /**
   * The hash code value.
   */
  private transient int hashCode;

  /**
   * Instantiate a new regional holiday.
   */
  public RegionalHolidayImpl() {
    // Does nothing.
  }

  /**
   * Instantiate a new regional holiday.
   *
   * @param name A non-null holiday name.
   * @param date A non-null holiday date.
   */
  public RegionalHolidayImpl(final String name, final LocalDate date) {
    // Both values must be non-null; a null name or null date throws NullPointerException.
    setName(name);
    setDate(date);
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.RegionalHoliday#setName(java.lang.String)
   */
  @Override
  public void setName(final String name) {
    Validate.notNull(name, "Regional holiday name is null.");
    this.name = name;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.RegionalHoliday#getName()
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.RegionalHoliday#setDate(java.time.LocalDate)
   */
  @Override
  public void setDate(final LocalDate date) {
    Validate.notNull(date, "Regional holiday date is null.");
    this.date = date;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.RegionalHoliday#getDate()
   */
  @Override
  public LocalDate getDate() {
    return date;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // The string is cached on first use and not refreshed, so after a later setName or setDate it
    // still shows the old values.
    if (toString == null) {
      toString = new ToStringBuilder(this).append("name", name).append("date", date).toString();
    }
    return toString;
  }
}
