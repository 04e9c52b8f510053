package oracle.communications.ordermanagement.model.workgroup;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Implementation of the workweek interface that provides a simple wrapper for
 * work shifts.
 */
public class WorkweekImpl
  implements
  Workweek,
  Serializable {

  private static final long serialVersionUID = -3813426834608386512L;

  /**
   * The set is backed by a ConcurrentHashMap, so iterating it while another thread adds or removes
   * a shift does not throw ConcurrentModificationException. It does not reject null elements on
   * its own, which is why addWorkShift filters them out first.
   */
  private final Set<WorkShift> shifts = Collections
    .newSetFromMap(new ConcurrentHashMap<WorkShift, Boolean>());

  /**
   * This read-only view is created once and handed out by getWorkShifts. Callers see later
   * additions and removals through it, but cannot change the set themselves.
   */
  private final Set<WorkShift> roShifts = Collections.unmodifiableSet(shifts);

  private final MutableEntityState config = new MutableEntityState();

  /**
   * Creates an instance of WorkweekImpl using attributes from another workweek
   *
   * @param workweek
   *          The source workweek
   * @throws IllegalArgumentException
   *           If the mnemonic or description of the source workweek does not
   *           meet validation criteria
   */
  public WorkweekImpl(
    Workweek workweek) {

    // Validation of the mnemonic and description happens in the delegated constructor, so an
    // invalid source workweek fails here before any shifts are copied.
    this(workweek.getID(), workweek.getMnemonic(), workweek.getDescription());

    this.setDocumentation(workweek.getDocumentation());

    // Each shift is rebuilt as a new WorkShiftImpl from its day, start and end, so the copy does
    // not share shift objects with the source. Every copied shift still goes through the overlap
    // check.
    for (final WorkShift shift : workweek.getWorkShifts()) {
      addWorkShift(new WorkShiftImpl(shift.getDay(), shift.getStartTime(), shift
        .getEndTime()));
    }
  }

  /**
   * Creates an instance of WorkweekImpl using the specified mnemonic and
   * description. The work shift collection is empty and the ID is a placeholder
   * value.
   *
   * @param mnemonic
   *          The mnemonic for the workweek
   * @param description
   *          The description for the workweek
   * @throws NullPointerException
   *           If the mnemonic or description is null
   * @throws IllegalArgumentException
   *           If the mnemonic or description is invalid
   */
  public WorkweekImpl(
    String mnemonic,
    String description) {

    this(NO_ID, mnemonic, description);
  }

  /**
   * Creates an instance of WorkweekImpl using the specified ID, mnemonic, and
   * description. The work shift collection is empty.
   *
   * @param ID
   *          The ID for the workweek
   * @param mnemonic
   *          The mnemonic for the workweek
   * @param description
   *          The description for the workweek
   * @throws NullPointerException
   *           If the mnemonic or description is null
   * @throws IllegalArgumentException
   *           If the mnemonic or description is invalid
   */
  public WorkweekImpl(
    long ID,
    String mnemonic,
    String description) {

    super();

    // The ID is set before the mnemonic and description. If either of those throws, construction
    // fails and no partial object escapes.
    this.setID(ID);
    this.setMnemonic(mnemonic);
    this.setDescription(description);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setID(
    long ID) {

    config.setID(ID);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getID() {

    return config.getID();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setMnemonic(
    String mnemonic) throws NullPointerException, IllegalArgumentException {

    config.setMnemonic(mnemonic);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMnemonic() {

    return config.getMnemonic();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDescription(
    String description) throws NullPointerException, IllegalArgumentException {

    config.setDescription(description);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {

    return config.getDescription();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDocumentation(
    String documentation) {

    config.setDocumentation(documentation);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDocumentation() {

    return config.getDocumentation();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean addWorkShift(
    WorkShift workShift) {

    if (workShift != null) {
      // An equal shift already in the week would overlap itself, so it is reported as not added
      // before the overlap check runs.
      if (shifts.contains(workShift)) {
        return false;
      }

      // The overlap check and the add are two separate steps with no lock between them. Two
      // threads adding overlapping shifts at the same time could both pass the check.
      final WorkShift overlaps = getIntervalOverlap(workShift);
      if (overlaps != null) {
        throw new IllegalArgumentException("Work shift " + workShift
          + " overlaps with existing shift " + overlaps);
      }

      // Returns false when an equal shift is already present.
      return shifts.add(workShift);
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean removeWorkShift(
    WorkShift workShift) {

    if (workShift != null) {
      return shifts.remove(workShift);
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<WorkShift> getWorkShifts() {

    return roShifts;
  }

  /**
   * Uses the target work shift to locate an existing work shift that overlaps
   * the specified interval.
   *
   * @param workShift
   *          The work shift that identifies the interval to compare
   * @return The first overlapping work shift, or null if one cannot be found
   */
  private WorkShift getIntervalOverlap(
    WorkShift workShift) {

    WorkShift overlaps = null;

    // Scanning stops at the first overlapping shift found. Because the set has no order, which
    // shift is reported is not defined when several overlap.
    if (!shifts.isEmpty()) {
      final Iterator<WorkShift> i = shifts.iterator();
      while ((overlaps == null) && i.hasNext()) {
        final WorkShift test = i.next();
        if (workShift.overlaps(test)) {
          overlaps = test;
        }
      }
    }

    return overlaps;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(
    Object o) {

    if (this == o) {
      return true;

    } else if (!(o instanceof WorkweekImpl)) {
      return false;

    } else {
      final WorkweekImpl other = (WorkweekImpl) o;

      final long id = getID();
      // An unpersisted workweek (NO_ID) is equal only to itself, which the identity test above
      // already covers. Two unsaved copies are never equal, even when their contents match.
      if (id != Workweek.NO_ID) {
        return id == other.getID();
      } else {
        return false;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {

    final HashCodeBuilder hcb = new HashCodeBuilder();

    final long id = getID();
    // This matches equals. Persisted instances hash by ID, and unpersisted ones hash by identity
    // through Object.hashCode. Assigning an ID later changes the hash, so an instance should not
    // sit in a hash collection across setID.
    if (id != Workweek.NO_ID) {
      hcb.append(id);
    } else {
      hcb.appendSuper(super.hashCode());
    }

    return hcb.toHashCode();
  }

}
