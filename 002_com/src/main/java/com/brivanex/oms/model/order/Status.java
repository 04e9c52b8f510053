package com.brivanex.oms.model.order;

import java.io.Serializable;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.MnemonicEntitySupport;

/**
 * Task status.
 */
public class Status extends MnemonicEntitySupport implements HTMLOptionValue, DuplicatedValue, Serializable
{
  private static final long serialVersionUID = -762400986802718921L;

  /**
   * ID meaning "no status".
   */
  public static final long NO_STATUS_ID = -2;

  /**
   * ID of the delete status.
   */
  public static final long STATUS_DELETE = 4;
  
  /**
   * ID of the submit status.
   */
  public static final long STATUS_SUBMIT = 3;
  
  /**
   * ID of the rollback status.
   */
  public static final long STATUS_ROLLBACK = 9;
  
  /**
   * Violations at or below this severity do not block submission. Both constructors that take no
   * severity use 500.
   */
  private final long allowableConstraintViolationSeverity;

/**
   * Creates a new empty instance of <code>Status</code>.
   */
  public Status()
  {
    // Only the ID-free constructor reaches here, so the superclass fields take their defaults.
    allowableConstraintViolationSeverity = 500L;
  }
  
  /**
   * Creates a new instance of <code>Status</code> with the default allowable constraint violation severity.
   * @param id   ID of the status. Must be unique. 
   * @param mnemonic The mnemonic.
   * @param description The description.
   * @param cartridgeMetaDataAccessor The cartridge accessor.
   */
  public Status(  final long id, 
                  final String mnemonic,
                  final String description,
                  final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor )
  {
    super(id, mnemonic, description, cartridgeMetaDataAccessor);
    this.allowableConstraintViolationSeverity = 500L;
  }
  
  /**
   * Creates a new instance of <code>Status</code>.
   * @param id   ID of the status. Must be unique. 
   * @param mnemonic The mnemonic.
   * @param description The description.
   * @param cartridgeMetaDataAccessor The cartridge accessor.
   * @param allowableConstraintViolationSeverity Severity level of task constraint violations that are ignored (i.e. not blocking the submission of a task).
   */
  public Status(  final long id, 
                  final String mnemonic,
                  final String description,
                  final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor,
                  final long allowableConstraintViolationSeverity )
  {
    super(id, mnemonic, description, cartridgeMetaDataAccessor);
    this.allowableConstraintViolationSeverity = allowableConstraintViolationSeverity;
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.HTMLOptionValue#getValue()
   */
  @Override
  public String getValue()
  {
    return String.valueOf( getID() );
  }

  /**
   * Equality is by ID alone, so statuses from different cartridges that share an ID are equal in
   * sets such as mandatoryCheckStatuses.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof Status) 
    {
      return ((Status)o).getID() == getID();
    }
    else
    {
      return false;
    }
  }
    
  @Override
  public String toString()
  {
    return getDescription() + "[" + getMnemonic() + "(" + getID() + ")]";
  }
  
  /**
   * Uses the same ID folding as Long.hashCode, matching equals.
   */
  @Override
  public int hashCode()
  {
    long id = getID();
    return (int)(id ^ (id >>> 32));
  }

  
  /**
   * Gets the severity level of task constraint violations that are ignored (i.e. not blocking the submission of a task)
   * @return The severity level of ignored constraint violations.
   */
  public long getAllowableConstraintViolationSeverity()
  {
    return allowableConstraintViolationSeverity;
  }
}
