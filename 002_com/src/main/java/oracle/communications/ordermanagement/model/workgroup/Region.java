package oracle.communications.ordermanagement.model.workgroup;

import java.util.Set;

import oracle.communications.ordermanagement.model.order.IDEntity;

/**
 * Regions form a tree with at most one parent each, and each region carries its own set of
 * holidays.
 */
public interface Region extends IDEntity {

  /**
   * Used when a region has no ID.
   */
  public static final long NO_ID = -1;

  /**
   * Set the region's id.
   *
   * @param id The region's id, or {@link #NO_ID} if it has none.
   */
  void setID(long id);

  /**
   * Set the region's mnemonic.
   *
   * @param mnemonic Region mnemonic to set.
   * @throws NullPointerException If mnemonic is null.
   * @throws IllegalArgumentException If mnemonic is too long, too short or contains invalid characters.
   */
  void setMnemonic(String mnemonic);

  /**
   * Set the region's description.
   *
   * @param description The region's description to set.
   * @throws NullPointerException If description is null.
   * @throws IllegalArgumentException If description is too long, or too short.
   */
  void setDescription(String description);

  /**
   * Set the documentation.
   *
   * @param documentation Documentation to set.
   */
  void setDocumentation(String documentation);

  /**
   * Get the documentation.
   *
   * @return The documentation.
   */
  String getDocumentation();

  /**
   * Get the region's parent.
   *
   * @return The parent, or null if the region has none.
   */
  Region getParent();

  /**
   * Add the region's child.
   *
   * @param child The child to add.
   * @return True if the child has been added, otherwise false.
   */
  boolean addChild(Region child);

  /**
   * Remove the region's child.
   *
   * @param child The child to remove.
   * @return True if the child has been removed, otherwise false.
   */
  boolean removeChild(Region child);

  /**
   * Remove the region's child.
   *
   * @param mnemonic Child mnemonic to remove.
   * @return True if the child has been removed, otherwise false.
   */
  boolean removeChild(String mnemonic);

  /**
   * Determine if a child exists.
   *
   * @param mnemonic The child's mnemonic to check.
   * @return True if the child mnemonic exists, otherwise false.
   */
  boolean hasChild(String mnemonic);

  /**
   * Get the children.
   *
   * @return The child regions, can be empty.
   */
  Set<Region> getChildren();

  /**
   * Get the child with matching mnemonic.
   *
   * @param mnemonic The child's mnemonic marking its uniqueness.
   * @return The child or null if it cannot be found.
   */
  Region getChild(String mnemonic);

  /**
   * Add the region's regional holiday.
   *
   * @param holiday The regional holiday to add.
   * @return True if the holiday has been added, otherwise false.
   */
  boolean addHoliday(RegionalHoliday holiday);

  /**
   * Remove the region's regional holiday.
   *
   * @param holiday The regional holiday to remove.
   * @return True if the holiday has been removed, otherwise false.
   */
  boolean removeHoliday(RegionalHoliday holiday);

  /**
   * Get the regional holidays.
   *
   * @return The regional holidays, can be empty.
   */
  Set<RegionalHoliday> getHolidays();
}
