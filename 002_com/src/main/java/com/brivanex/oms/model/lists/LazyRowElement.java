package com.brivanex.oms.model.lists;

import oracle.communications.ordermanagement.model.datadictionary.Header;

/**
 * Row element that only forwards its header and value to the parent constructor and adds no state
 * of its own.
 */
public class LazyRowElement
extends RowElement
{
   private static final long serialVersionUID = -8524299686519352199L;

   /**
    * Constructs new instance of the <code>LazyRowElement</code>
    * @param header header of a certain column to which the element belongs to.
    */
   public LazyRowElement(Header header, Object value)
   {
      super(header, value);
   }
}
