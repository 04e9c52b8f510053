/*
 * Wraps a task as a selectable GUI option, taking its ID, mnemonic, description and cartridge ID
 * from the wrapped task on every call. The cartridge and its accessor are read from the task once,
 * at construction. setCartridge can later replace the held cartridge, which changes what
 * getCartridge and getNamespace report but leaves the accessor as the task's.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.model.workgroup.Task;

import java.io.Serializable;
import java.util.Locale;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.MnemonicEntity;

/**
 * GUI Option encapsulating a task.
 */
public class TaskOption implements DuplicatedValue, MnemonicEntity, HTMLOptionValue, Serializable
{
  private final Task task;
  /**
   * Not final: it starts as the task's cartridge and is overwritten by setCartridge.
   */
  private       CartridgeDef cartridge;
  private final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor;
  
  /**
   * Creates a new TaskOption instance.
   * @param task The underlying task.
   */
  public TaskOption(Task task)
  {
    this.task = task;
    // The task must be non-null, since it is dereferenced here.
    this.cartridge = task.getCartridge();
    this.cartridgeMetaDataAccessor = task.getCartridgeMetaDataAccessor();
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.HTMLOptionValue#getValue()
   */
  @Override
  public String getValue()
  {
    // The option's value is the task mnemonic rather than the numeric ID.
    return getMnemonic();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object object)
  {
    if ((object != null) && (object instanceof TaskOption))
    {
      // Two options are equal when their tasks have the same ID, whatever their mnemonics or
      // cartridges.
      return ((TaskOption)object).getID() == getID();
    }
    return false;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return "Task [" + getID() + ":" + getMnemonic() + ":" + getDescription() + ":" + getCartridgeID() + "]";
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // The hash is taken from the task mnemonic, so that mnemonic must be non-null.
    return getMnemonic().hashCode();
  }

  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.MnemonicEntity#getMnemonic()
   */
  @Override
  public String getMnemonic()
  {
    return task.getMnemonic();
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.MnemonicEntity#getID()
   */
  @Override
  public long getID()
  {
    return task.getID();
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.MnemonicEntity#getDescription(java.util.Locale)
   */
  @Override
  public String getDescription(Locale locale)
  {
    // The locale is ignored and the task's plain description is returned.
    return task.getDescription();
  }
  
  @Override
  public String getDescription()
  {
    return task.getDescription();
  }
  
  public long getCartridgeID()
  {
    return task.getCartridgeID();
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.MnemonicEntity#getCartridge()
   */
  @Override
  public CartridgeDef getCartridge()
  {
    // Returns the cartridge captured at construction or the last one set, without resolving
    // through the accessor.
    return cartridge;
  }

  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.MnemonicEntity#setCartridge(oracle.communications.ordermanagement.metadata.CartridgeDef)
   */
  @Override
  public void setCartridge(CartridgeDef c)
  {
    this.cartridge = c;
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.DuplicatedValue#getNamespace()
   */
  @Override
  public String getNamespace()
  {
    // With a held cartridge the namespace is its mnemonic; if the task had no cartridge and none
    // was set, it is "-1".
    if (cartridge != null)
    {
      return cartridge.getMnemonic();
    }
    else
    {
      return "-1";
    }
  }

  @Override
  public IDEntityMetaDataAccessor<CartridgeDef> getCartridgeMetaDataAccessor()
  {
    // Stays the task's accessor from construction, even after setCartridge.
    return cartridgeMetaDataAccessor;
  }

}
