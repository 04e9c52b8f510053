package com.brivanex.oms.model.order;

import com.brivanex.oms.model.workgroup.Task;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.MnemonicEntity;
import oracle.communications.ordermanagement.model.order.IDEntity;

/**
 * A step in a process: pairs a task with its process, lists the positions that may follow it and
 * the statuses that need a mandatory check. Identity is the ID together with the process.
 */
public class ProcessPosition implements MnemonicEntity,
                                        IDEntity,
                                        HTMLOptionValue,
                                        DuplicatedValue,
                                        Serializable
{
  private static final long serialVersionUID = 3312807873606315548L;
  private final    long     id;
  private final    String mnemonic; 
  private final    String description;
  private final    boolean showInProcessHistory;
  private final    IDEntityMetaDataAccessor<CartridgeDef>            cartridgeMetaDataAccessor;
  private final    Process  process;
  private final    Task     task;
  private final    Set<ProcessPosition>    nextPositionIDs;
  private final    Set<Status>             mandatoryCheckStatuses;
  /**
   * Transient, so it is rebuilt lazily after deserialization. The fields it uses are final, so the
   * cached text never goes stale.
   */
  private transient String                 toString; // The cached value of the toString() method.
  
  
  public ProcessPosition(  final long id, 
                           final String mnemonic,
                           final String description,
                           final IDEntityMetaDataAccessor<CartridgeDef>  cartridgeMetaDataAccessor,
                           final Process process,
                           final Task task,
                           final boolean showInHistory)
  {
    // IDs of -1 and up are accepted, so -1 is allowed alongside non-negative IDs; anything lower
    // is rejected.
    if (id < -1)
    {
      throw new IllegalArgumentException("ID cannot be < -1");
    }
    
    this.id = id;
    this.mnemonic = mnemonic;
    this.description = description;
    this.cartridgeMetaDataAccessor = cartridgeMetaDataAccessor;
    this.process = process;
    this.task = task;
    this.showInProcessHistory = showInHistory;
    // Both sets start empty and are filled after construction through addNextPositionID and
    // addMandatoryCheckStatus.
    this.nextPositionIDs = new HashSet<ProcessPosition>();
    this.mandatoryCheckStatuses = new HashSet<Status>();
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.order.IDEntity#getID()
   */
  @Override
  public long getID()
  {
    return id;
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.MnemonicEntity#getMnemonic()
   */
  @Override
  public String getMnemonic()
  {
    return mnemonic;
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.MnemonicEntity#getDescription()
   */
  @Override
  public String getDescription()
  {
    return description;
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.MnemonicEntity#getDescription(java.util.Locale)
   */
  @Override
  public String getDescription(Locale locale)
  {
    // The locale is ignored; every locale gets the same description.
    return description;
  }

  /**
   * <b>WARNING: Not supported. Will always throw an <code>UnsupportedOperationException</code>.</b>
   * 
   * @param c The cartridge.
   * @throws UnsupportedOperationException When called.
   */
  @Override
  public void setCartridge(CartridgeDef c) throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException(getClass() + ".setCartridge(Cartridge) is not supported." );
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.order.IDEntity#getCartridge()
   */
  @Override
  public CartridgeDef getCartridge() 
  {
    // Throws NullPointerException if the position was built with a null accessor, unlike
    // getNamespace, which checks for it.
    return cartridgeMetaDataAccessor.resolve();
  }

  /**
   * @return The process of this position.
   */
  public Process getProcess()
  {
    return process;
  }
  
  /**
   * @return The task at this position.
   */
  public Task getTask()
  {
    return task;
  }
  
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.DuplicatedValue#getNamespace()
   */
  @Override
  public String getNamespace()
  {
    // A null accessor gives the fixed namespace "-1" rather than an exception.
    if ( cartridgeMetaDataAccessor != null )
    {
      return cartridgeMetaDataAccessor.resolve().getMnemonic(); 
    }
    // Must be -1 if Cartridge is *NULL*
    return "-1";
  }

  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.HTMLOptionValue#getValue()
   */
  @Override
  public String getValue()
  {
    return String.valueOf( getID() );
  }

  public boolean showInProcessHistory()
  {
    return showInProcessHistory;
  }
  
  /**
   * Adds a position as legal next position from this position.
   * @param pos The legal next position.
   */
  public void addNextPositionID(ProcessPosition pos)
  {
    // The set relies on equals and hashCode, so adding a position with the same ID and process
    // again has no effect.
    nextPositionIDs.add(pos);
  }
  
  /**
   * Defines a status that requires a mandatory check (regardless of direction)
   * @param status A status.
   */
  public void addMandatoryCheckStatus(Status status)
  {
    // Rollback is filtered out here, so contains() never reports a rollback status unless the set
    // is changed some other way.
    if ( status.getID() != Status.STATUS_ROLLBACK )
    {
      // The rollback status never gets a mandatory check.
      mandatoryCheckStatuses.add(status);
    }
  }
  
  /**
   * Checks if this position can ever have mandatory checks.
   * @return <code>true</code> if mandatory checks may be required, <code>false</code> otherwise.
   */
  public boolean mandatoryCheckMayBeRequired()
  {
    // A task of type 0 may still need a check on submit even with no statuses registered, so both
    // conditions must fail before returning false.
    if ( mandatoryCheckStatuses.isEmpty() && ! task.isType(0) )
    {
      return false;
    }
    return true;
  }
  
  /**
   * Checks if a mandatory check is required for the target.
   * @param status The target status.
   * @return <code>true</code> if the target requires a mandatory check.
   */
  public boolean mandatoryCheckRequired(Status status)
  {
    // Type 0 plus submit returns true before the set is consulted, so it cannot be turned off by
    // the registered statuses.
    if ( task.isType(0) )
    {
      if ( status.getID() == Status.STATUS_SUBMIT )
      {
        // A task of type 0 always requires a mandatory check for submission
        return true;
      }
    }
    return mandatoryCheckStatuses.contains(status);
  }
  
  
  /**
   * Returns the legal next positions from this position.
   * @return The legal next positions.
   */
  public Set<ProcessPosition> getNextPositionIDs()
  {
    // A read-only view: callers see later additions but cannot change the set.
    return Collections.unmodifiableSet(nextPositionIDs);
  }

  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.order.IDEntity#getCartridgeMetaDataAccessor()
   */
  @Override
  public IDEntityMetaDataAccessor<CartridgeDef> getCartridgeMetaDataAccessor()
  {
    return cartridgeMetaDataAccessor;
  }

  /**
   * Checks if a <code>Position</code> has the same ID and Process as this object's ID.
   * 
   * @param o An object to compare <i>this</i> with.
   * @return <code>true</code> if the - <b>Process ID and position ID</b> combination matches otherwise <code>false</code>. 
   */
  @Override
  public boolean equals(Object o)
  {
    if ( o == this ) 
    {
      return true;
    }
    if ( ! (o instanceof ProcessPosition) ) 
    {
      return false;
    }
    ProcessPosition other = (ProcessPosition)o;
    // Process is compared null-safely, and two positions with the same ID in different processes
    // are not equal.
    return ( other.getID() == getID() && Objects.equals(process, other.getProcess()) );
  }
  
  /**
   * Overridden so the hash code reflects the position's ID and process, just as <code>equals()</code> does.
   */
  @Override
  public int hashCode()
  {
    int result = 17;
    // Folds the 64-bit ID into 32 bits, as Long.hashCode does; it must use the same fields as
    // equals.
    result = 37 * result + (int)(id ^ (id >>> 32));
    result = 37 * result + (process == null ? 0 : process.hashCode());
    return result;
  }
  
  /* (non-Javadoc)
   * 
   * Override of Object.toString. Returns the description, mnemonic and ID of the position.
   */
  @Override
  public String toString()
  {
    if ( toString == null )
    {
      // For example, description "Review", mnemonic "rev" and id 7 give "Review [rev (id=7)]". A
      // null description or mnemonic prints as "null".
      toString = description + " [" + mnemonic + " (id=" + id + ")]";
    }
    return toString;
  }
}
