package oracle.communications.ordermanagement.model.workgroup;

import java.util.Set;

import oracle.communications.ordermanagement.model.order.IDEntity;

/**
 * A Workweek is an ID entity that owns a set of non-overlapping work shifts. NO_ID marks an
 * instance that has not been persisted yet, and implementations treat such instances as equal only
 * to themselves.
 */
public interface Workweek
  extends IDEntity {

  /**
   * Constant for the unpersisted ID value.
   */
  public static final long NO_ID = -1L;

  /**
   * Sets the persistent ID of this Workweek
   */
  public void setID(
    long ID);

  /**
   * Sets the mnemonic of this Workweek
   *
   * @throws NullPointerException
   *           if an invalid mnemonic is specified
   * @throws IllegalArgumentException
   *           if the mnemonic is invalid
   */
  public void setMnemonic(
    String mnemonic);

  /**
   * Sets the description of this Workweek
   *
   * @throws NullPointerException
   *           if an invalid description is specified
   * @throws IllegalArgumentException
   *           if the description is invalid
   */
  public void setDescription(
    String description);

  /**
   * Sets the documentation for this Workweek
   */
  public void setDocumentation(
    String documentation);

  /**
   * Returns this Workweek's documentation string
   */
  public String getDocumentation();

  /**
   * Adds a work shift to this Workweek
   *
   * @return true if the new work shift is successfully added, false if the new
   *         work shift is null or already in the work week
   * @throws IllegalArgumentException
   *           if the new work shift overlaps with an existing work shift
   *           already assigned to this Workweek
   */
  public boolean addWorkShift(
    WorkShift workShift);

  /**
   * Removes a work shift from this Workweek
   *
   * @return true if the work shift is successfully removed, false if the work
   *         shift is null or is not in the work week
   */
  public boolean removeWorkShift(
    WorkShift workShift);

  /**
   * Returns an immutable view of the work shifts in this Workweek
   */
  public Set<WorkShift> getWorkShifts();

}
