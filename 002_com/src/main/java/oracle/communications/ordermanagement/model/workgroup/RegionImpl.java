package oracle.communications.ordermanagement.model.workgroup;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Region implementation.
 *
 */
public class RegionImpl implements Region, Serializable {

  /**
   * Class serial UUID.
   */
  private static final long serialVersionUID = -8067486591294668477L;

  /**
   * Regional holidays.
   */
  private final Set<RegionalHoliday> holidays = Collections.newSetFromMap(new ConcurrentHashMap<RegionalHoliday, Boolean>());
  /**
   * This is a live read-only view, so callers see later additions without being able to change the
   * set.
   */
  private final Set<RegionalHoliday> roHolidays = Collections.unmodifiableSet(holidays);

  /**
   * Region children.
   */
  private final Set<Region> children = Collections.newSetFromMap(new ConcurrentHashMap<Region, Boolean>());
  /**
   * This is a live read-only view of the concurrent child set, safe to iterate while other threads
   * modify it.
   */
  private final Set<Region> roChildren = Collections.unmodifiableSet(children);

  /**
   * Entity configuration.
   */
  private final MutableEntityState config = new MutableEntityState();

  /**
   * Region's parent.
   */
  private Region parent;

  /**
   * Instantiate a new region by copying the configuration, parent hierarchy, children and holidays.
   * 
   * @param region The region to copy.
   */
  public RegionImpl(final Region region) {
    // The constructor deep-copies the source: the parent chain, siblings and descendants are all
    // rebuilt as new RegionImpl objects rather than shared.
    this(region.getID(), region.getMnemonic(), region.getDescription());
    setDocumentation(region.getDocumentation());
    // The source region is passed so that copying the parent's children does not copy this region
    // a second time.
    copyParent(region.getParent(), region);

    for (Region child : region.getChildren()) {
      copyChild(child);
    }
    copyHolidays(region);
  }

  /**
   * Instantiate a new region.
   *
   * @param mnemonic The region mnemonic.
   * @param description The region description.
   */
  public RegionImpl(final String mnemonic, final String description) {
    this(NO_ID, mnemonic, description);
  }

  /**
   * Instantiate a new region.
   *
   * @param id The region ID.
   * @param mnemonic The region mnemonic.
   * @param description The region description.
   */
  public RegionImpl(final long id, final String mnemonic, final String description) {
    // The id is set first because equals and hashCode depend on it.
    setID(id);
    setMnemonic(mnemonic);
    setDescription(description);
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#setID(long)
   */
  @Override
  public void setID(long id) {
    config.setID(id);
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#getID()
   */
  @Override
  public long getID() {
    return config.getID();
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#setMnemonic(java.lang.String)
   */
  @Override
  public void setMnemonic(final String mnemonic) throws NullPointerException, IllegalArgumentException {
    config.setMnemonic(mnemonic);
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#getMnemonic()
   */
  @Override
  public String getMnemonic() {
    return config.getMnemonic();
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#setDescription(java.lang.String)
   */
  @Override
  public void setDescription(final String description) throws NullPointerException, IllegalArgumentException {
    config.setDescription(description);
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#getDescription()
   */
  @Override
  public String getDescription() {
    return config.getDescription();
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#setDocumentation(java.lang.String)
   */
  @Override
  public void setDocumentation(final String documentation) {
    config.setDocumentation(documentation);
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#getDocumentation()
   */
  @Override
  public String getDocumentation() {
    return config.getDocumentation();
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#getParent()
   */
  @Override
  public Region getParent() {
    return parent;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#addChild(oracle.communications.ordermanagement.model.workgroup.Region)
   */
  @Override
  public boolean addChild(final Region child) {
    // Only a RegionImpl can be linked, because the parent field can only be set on that class; any
    // other Region returns false.
    if (child instanceof RegionImpl) {
      synchronized (child) {
        // Adding a region to itself, or to another region with the same set id, is refused.
        if (equals(child)) {
          return false; // Prevent continuous loop.
        } else if (child.getParent() == null) {
          ((RegionImpl) child).setParent(this);
          return children.add(child);
        } else if (equals(child.getParent())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#removeChild(oracle.communications.ordermanagement.model.workgroup.Region)
   */
  @Override
  public boolean removeChild(final Region child) {
    if (child != null) {
      synchronized (child) {
        if (children.remove(child)) {
          if (child instanceof RegionImpl) {
            ((RegionImpl) child).setParent(null);
          }
          return true;
        }
        return false;
      }
    }
    return false;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#removeChild(java.lang.String)
   */
  @Override
  public boolean removeChild(String mnemonic) {
    if (mnemonic != null) {
      boolean removed = false;
      Iterator<Region> i = children.iterator();

      // At most one child is removed, namely the first match found by iteration.
      while (!removed && i.hasNext()) {
        Region child = i.next();

        if (mnemonic.equals(child.getMnemonic())) {
          removed = true;
          i.remove();
          if (child instanceof RegionImpl) {
            synchronized (child) {
              ((RegionImpl) child).setParent(null);
            }
          }
        }
      }
      return removed;
    }
    return false;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#hasChild(java.lang.String)
   */
  @Override
  public boolean hasChild(final String mnemonic) {
    if (mnemonic != null) {
      return getChild(mnemonic) != null;
    }
    return false;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#getChildren()
   */
  @Override
  public Set<Region> getChildren() {
    return roChildren;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#getChild(java.lang.String)
   */
  @Override
  public Region getChild(String mnemonic) {
    if (mnemonic != null) {
      for (Region child : children) {
        if (mnemonic.equals(child.getMnemonic())) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#addHoliday(oracle.communications.ordermanagement.model.workgroup.RegionalHoliday)
   */
  @Override
  public boolean addHoliday(final RegionalHoliday holiday) {
    if (holiday != null) {
      return holidays.add(holiday);
    }
    return false;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#removeHoliday(oracle.communications.ordermanagement.model.workgroup.RegionalHoliday)
   */
  @Override
  public boolean removeHoliday(final RegionalHoliday holiday) {
    if (holiday != null) {
      return holidays.remove(holiday);
    }
    return false;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.Region#getHolidays()
   */
  @Override
  public Set<RegionalHoliday> getHolidays() {
    return roHolidays;
  }

  /**
   * Set the parent.
   *
   * @param parent Region's parent.
   */
  private void setParent(RegionImpl parent) {
    this.parent = parent;
  }

  /**
   * Copy the region's parent hierarchy.
   *
   * @param region The region with the parent hierarchy.
   * @param alreadyCopied Region that has be copied so that it can be excluded from copying again.
   */
  private void copyParent(final Region region, final Region alreadyCopied) {
    if (region != null) {
      // The parent is created without an id and the id is set afterwards, so the child is added
      // while the parent's equality is still identity-based.
      RegionImpl parent = new RegionImpl(region.getMnemonic(), region.getDescription());
      parent.addChild(this);
      parent.setID(region.getID());
      parent.copyHolidays(region);
      parent.copyParent(region.getParent(), region);
      for (Region child : region.getChildren()) {
        // Regions are compared by reference here, so an equal but different copy of the source
        // would be copied again.
        if (alreadyCopied != child) {
          parent.copyChild(child);
        }
      }
    }
  }

  /**
   * Copy a region's child hierarchy.
   *
   * @param region A region with the child hierarchy.
   */
  private void copyChild(final Region region) {
    // The copy is given its id before it is added, so the child set hashes it by id from the
    // start.
    RegionImpl child = new RegionImpl(region.getMnemonic(), region.getDescription());
    child.setID(region.getID());
    addChild(child);
    child.copyHolidays(region);
    for (Region grandchild : region.getChildren()) {
      child.copyChild(grandchild);
    }
  }

  /**
   * Copy the region's holidays.
   *
   * @param region The region with the holidays to copy.
   */
  private void copyHolidays(final Region region) {
    for (RegionalHoliday holiday : region.getHolidays()) {
      // A holiday is copied only through name and date; it must have both, or the constructor
      // throws.
      addHoliday(new RegionalHolidayImpl(holiday.getName(), holiday.getDate()));
    }
  }

  /**
   * Only compare the following items:
   * <ul>
   * <li>This object reference, or
   * <li>The ID, if the ID is set.
   * </ul>
   *
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    final long id = config.getID();

    // A region without an id equals only itself, even when another region has the same mnemonic.
    if (id == NO_ID) {
      return false;
    }

    if (!(o instanceof RegionImpl)) {
      return false;
    }

    RegionImpl other = (RegionImpl) o;

    return id == other.getID();
  }

  /**
   * Calculates the hash code key only using the ID, if set.
   *
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final long id = config.getID();

    // This identity hash keeps hashCode consistent with equals for regions without an id. If the
    // id changes after a region is placed in a set, that set can no longer find it.
    if (id == NO_ID) {
      return super.hashCode();
    }

    return new HashCodeBuilder().append(id).toHashCode();
  }
}
