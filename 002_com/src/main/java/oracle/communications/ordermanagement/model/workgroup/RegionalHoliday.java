package oracle.communications.ordermanagement.model.workgroup;

import java.time.LocalDate;

/**
 * A holiday is a named date that belongs to a region.
 */
public interface RegionalHoliday {

  /**
   * Set the holiday's name.
   * 
   * @param name The holiday's name.
   */
  void setName(String name);

  /**
   * Get the holiday's name.
   * 
   * @return The holiday's name.
   */
  String getName();

  /**
   * Set the holiday's date.
   * 
   * @param date The holiday's date.
   */
  void setDate(LocalDate date);

  /**
   * Get the holiday's date.
   * 
   * @return The holiday's date.
   */
  LocalDate getDate();

}
