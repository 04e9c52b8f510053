package oracle.communications.ordermanagement.orchestration.execution.dependency;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Enumeration holding the states NO_STATE, CREATED, DELAYED, RESOLVED and DELETED of an
 * {@link OrchestrationDependency} and the possible transitions between them.
 */
public enum OrchestrationDependencyState {

  /**
   * Indicates that this dependency is not in a valid state.
   */
  NO_STATE("NO_STATE", "no_state") {
    // Returns an empty list, so no transition out of NO_STATE is valid and isValidStateTransition
    // is always false for it.
    @Override
    Collection<OrchestrationDependencyState> initValidStatesToTransition() {
      return Arrays.asList();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidState() {
      // NO_STATE is the one state that is not valid for an existing dependency, yet it is accepted
      // as a target state, which is the default target the dependency constructor uses.
      return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidTargetState() {
      // Allowing dependencies to be created with a target state of NO_STATE
      return true;
    }
  },
  
  /**
   * Indicates that this dependency has just been created and has not yet been released.
   */
  CREATED("CREATED", "created") {
    @Override
    Collection<OrchestrationDependencyState> initValidStatesToTransition() {
      // From CREATED a dependency may go straight to RESOLVED without passing through DELAYED.
      return Arrays.asList(DELAYED, DELETED, RESOLVED);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidState() {
      return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidTargetState() {
      // Only NO_STATE and RESOLVED return true for isValidTargetState.
      return false;
    }
  },
  
  /**
   * Indicates that this dependency is being held by a delay but will be released on processing of
   * that delay.
   */
  DELAYED("DELAYED", "delayed") {
    @Override
    Collection<OrchestrationDependencyState> initValidStatesToTransition() {
      // DELAYED cannot return to CREATED; it may only be resolved or deleted.
      return Arrays.asList(RESOLVED, DELETED);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidState() {
      return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidTargetState() {
      return false;
    }
  },
  
  /**
   * Indicates that this dependency has been resolved. It can only be deleted afterwards.
   */
  RESOLVED("RESOLVED", "resolved") {
    @Override
    Collection<OrchestrationDependencyState> initValidStatesToTransition() {
      // RESOLVED leads only to DELETED.
      return Arrays.asList(DELETED);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidState() {
      return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidTargetState() {
      return true;
    }
  },
  
  /**
   * Indicates that this dependency has either been deleted or is 
   * about to be deleted.
   */
  DELETED("DELETED", "deleted") {
    @Override
    Collection<OrchestrationDependencyState> initValidStatesToTransition() {
      // DELETED is terminal: nothing is a valid next state.
      return Collections.emptyList();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidState() {
      return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidTargetState() {
      return false;
    }
  },

  // Names used by older serialized data; kept so that it can still be deserialized, and mapped
  // onto the named constants by the readers of that data.
  a("NO_STATE", "no_state") {
    @Override
    Collection<OrchestrationDependencyState> initValidStatesToTransition() {
      return NO_STATE.initValidStatesToTransition();
    }

    @Override
    public boolean isValidState() {
      return NO_STATE.isValidState();
    }

    @Override
    public boolean isValidTargetState() {
      return NO_STATE.isValidTargetState();
    }
  },
  b("CREATED", "created") {
    @Override
    Collection<OrchestrationDependencyState> initValidStatesToTransition() {
      return CREATED.initValidStatesToTransition();
    }

    @Override
    public boolean isValidState() {
      return CREATED.isValidState();
    }

    @Override
    public boolean isValidTargetState() {
      return CREATED.isValidTargetState();
    }
  },
  c("DELAYED", "delayed") {
    @Override
    Collection<OrchestrationDependencyState> initValidStatesToTransition() {
      return DELAYED.initValidStatesToTransition();
    }

    @Override
    public boolean isValidState() {
      return DELAYED.isValidState();
    }

    @Override
    public boolean isValidTargetState() {
      return DELAYED.isValidTargetState();
    }
  },
  d("RESOLVED", "resolved") {
    @Override
    Collection<OrchestrationDependencyState> initValidStatesToTransition() {
      return RESOLVED.initValidStatesToTransition();
    }

    @Override
    public boolean isValidState() {
      return RESOLVED.isValidState();
    }

    @Override
    public boolean isValidTargetState() {
      return RESOLVED.isValidTargetState();
    }
  },
  e("DELETED", "deleted") {
    @Override
    Collection<OrchestrationDependencyState> initValidStatesToTransition() {
      return DELETED.initValidStatesToTransition();
    }

    @Override
    public boolean isValidState() {
      return DELETED.isValidState();
    }

    @Override
    public boolean isValidTargetState() {
      return DELETED.isValidTargetState();
    }
  };

  /**
   * dbValue is the upper case name and xmlValue the lower case name; toString returns xmlValue,
   * not the constant name.
   */
  private final String dbValue;
  private final String xmlValue;
  /**
   * Volatile so that a list written by one thread is seen whole by other threads; two threads may
   * both initialize it, which is harmless because each builds an equal list.
   */
  private volatile Collection<OrchestrationDependencyState> validStatesToTransition;

  private OrchestrationDependencyState(String dbValue, String xmlValue) {
    this.dbValue = dbValue;
    this.xmlValue = xmlValue;
  }

  /**
   * The database value of this enumeration.
   * 
   * @return The database value for this enum.
   */
  public String dbValue() {
    return dbValue;
  }

  /**
   * The xml value of this enumeration.
   * 
   * @return The xml value for this enum.
   */
  public String xmlValue() {
    return xmlValue;
  }

  /**
   * Returns the <code>OrchestrationDependencyState</code> value for the specified database value.
   * 
   * @param dbValue
   *          The database value of this enum to be returned.
   * @return The <code>OrchestrationDependencyState</code> value.
   */
  public static OrchestrationDependencyState valueOfDb(final String dbValue) {
    // Matching is exact and case sensitive, so "created" does not match here; null or any unknown
    // value falls through to the RuntimeException.
    if (NO_STATE.dbValue.equals(dbValue)) { 
      return NO_STATE;
    }
    if (CREATED.dbValue.equals(dbValue)) {
      return CREATED;
    }
    if (DELAYED.dbValue.equals(dbValue)) {
      return DELAYED;
    }
    if (RESOLVED.dbValue.equals(dbValue)) {
      return RESOLVED;
    }
    if (DELETED.dbValue.equals(dbValue)) {
      return DELETED;
    }
    
    throw new RuntimeException("Invalid database value:" + dbValue + " for enum " + OrchestrationDependencyState.class);
  }
  
  /**
   * Returns the <code>OrchestrationDependencyState</code> value for the specified xml value.
   * 
   * @param xmlValue
   *          The xml value of this enum to be returned.
   * @return The <code>OrchestrationDependencyState</code> value.
   */
  public static OrchestrationDependencyState valueOfXml(final String xmlValue) {
    // Compares against the lower case xml values; an upper case or null input throws.
    if (NO_STATE.xmlValue().equals(xmlValue)) { 
      return NO_STATE;
    }
    if (CREATED.xmlValue().equals(xmlValue)) {
      return CREATED;
    }
    if (DELAYED.xmlValue().equals(xmlValue)) {
      return DELAYED;
    }
    if (RESOLVED.xmlValue().equals(xmlValue)) {
      return RESOLVED;
    }
    if (DELETED.xmlValue().equals(xmlValue)) {
      return DELETED;
    }
    throw new RuntimeException("Invalid xml value:" + xmlValue + " for enum " + OrchestrationDependencyState.class);
  }

  /**
   * Gets the database value for the specified value.
   * 
   * @param value
   *          The <code>OrchestrationDependencyState</code> enum value for which to retrieve the internal (database)
   *          value.
   * @return The database value for the specified <code>OrchestrationDependencyState</code> value.
   */
  public static String dbValue(final String value) {
    // toString returns the xml value, so this takes the lower case name, e.g. "delayed" gives
    // "DELAYED", and the constant name "DELAYED" throws IllegalArgumentException.
    if (NO_STATE.toString().equals(value)) {
      return NO_STATE.dbValue;
    }
    if (CREATED.toString().equals(value)) {
      return CREATED.dbValue;
    }
    if (DELAYED.toString().equals(value)) {
      return DELAYED.dbValue;
    }
    if (RESOLVED.toString().equals(value)) {
      return RESOLVED.dbValue;
    }
    if (DELETED.toString().equals(value)) {
      return DELETED.dbValue;
    }
    throw new IllegalArgumentException("Invalid value:" + value + " for enum " + OrchestrationDependencyState.class);

  }

  /**
   * Initialize the {@link #validStatesToTransition} field.
   * 
   * @return Initialize the {@link #validStatesToTransition} field. should be treated as immutable
   *         and be wrapped in {@code Collections.unmodifiableCollection(collection)}
   */
  abstract Collection<OrchestrationDependencyState> initValidStatesToTransition();

  /**
   * Gets the valid {@link OrchestrationDependencyState}'s to which the current {@link OrchestrationDependencyState} can be
   * transitioned.
   * 
   * @return The valid {@link OrchestrationDependencyState}'s to which the current
   *         {@link OrchestrationDependencyState} can be transitioned.
   */
  public Collection<OrchestrationDependencyState> getValidStatesToTransition() {

    if (validStatesToTransition == null) {
      // Allow benign race condition for lazy-initialization
      validStatesToTransition = initValidStatesToTransition();
    }
    // The stored list is wrapped on every call, so callers cannot change the shared transition
    // table.
    return Collections.unmodifiableCollection(validStatesToTransition);
  }

  /**
   * Checks whether the specified next dependency state is a valid state to transition to.
   * 
   * @param nextState
   *          The next state of an {@link OrchestrationDependency}.
   * @return Whether the specified next dependency state is a valid state to transition to.
   */
  public boolean isValidStateTransition(OrchestrationDependencyState nextState) {
    // A null nextState gives false, because none of the lists contain null.
    return getValidStatesToTransition().contains(nextState);
  }
  
  /**Checks if this {@link OrchestrationDependencyState}
   * is a valid state for an {@link OrchestrationDependency}
   * to be in on after {@link OrchestrationDependency} creation. 
   * @return Whether this {@link OrchestrationDependencyState}
   * is a valid state for an {@link OrchestrationDependency}
   * to be in on after {@link OrchestrationDependency} creation. 
   */
  public abstract boolean isValidState();
  
  /**Checks if this {@link OrchestrationDependencyState}
   * is a valid target state for an {@link OrchestrationDependency}.
   * @return Whether this {@link OrchestrationDependencyState}
   * is a valid target state for an {@link OrchestrationDependency}.
   */
  public abstract boolean isValidTargetState();

  @Override
  public String toString() {
    return xmlValue();
  }

}
