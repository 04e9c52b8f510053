package com.brivanex.oms.model.lists;

import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.lists.keys.RowKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.datadictionary.UserState;

/**
 * Base for one row of a list table: an ordered list of elements, each a header paired with a
 * value, plus order identity supplied by subclasses.
 */
public abstract class Row implements Serializable 
 {
    private List<RowElement> rowElements;

    /**
     * Starts with no backing list; reads see an empty list until setElements supplies one.
     */
    public Row() 
     {
        this(null);
    }

    public Row(List<RowElement> elements) 
     {
        this.rowElements = elements;
    }

    /**
     * Fails if no list was set, because getElements then returns the immutable empty list.
     */
    public void addRowElement(RowElement element) 
     {
        getElements().add(element);
    }

    /**
     * Index must lie in 0..size inclusive; an out-of-range index throws from the backing list.
     */
    public void addRowElementAt(int index, RowElement element) 
     {
        getElements().add(index, element);
    }

    public RowElement getElementAt(int index) 
     {
        return getElements().get(index);
    }

    /** 
     * Sets the row elements
     * @param elements a list of row elements
     */
    public void setElements(List<RowElement> elements) 
    {
        // Keeps the given list itself, so later changes by the caller show up in this row; null
        // resets the row to the empty view.
        rowElements = elements;
    }

    /** 
     * Returns the row elements
     * @return A list of row elements
     */
    public List<RowElement> getElements()
     {
        // A null list reads as an immutable empty list, so loops need no null check but add,
        // remove and clear throw.
        if (rowElements == null) 
        {
            return Collections.emptyList();
        } 
        else 
         {
            return rowElements;
        }
    }

    public abstract long getOrderID();

    public abstract long getOrderHistoryID();

    public abstract int getRemarksCount();

    public abstract UserState getUserState();

    public abstract RowKey getKey();

    /**
     * @param fixedHeaderType the fixed header type to look for
     * @return the row element corresponding to the requested type, or null if there is none
     */
    public RowElement getFixedHeaderRowElement(int fixedHeaderType) 
    {
        // Casts every header to FixedHeader, which holds because getFixedHeaderRowElements keeps
        // only FixedHeader elements.
        for (RowElement element : getFixedHeaderRowElements()) 
        {
            FixedHeader header = (FixedHeader) element.getHeader();

            if (header.isFixedType(fixedHeaderType)) 
             {
                return element;
            }
        }
        // Returns the first match in list order; null when none matches, including when the row is
        // empty.
        return null;
    }

    /** 
     * Gets the elements that represent information other than a fixed column
     * @return list of flexible elements
     */
    public List<RowElement> getFlexibleHeaderRowElements()
     {
            List<RowElement> elements = getElements();
            List<RowElement> flexRowElements = new ArrayList<RowElement>();

            for (RowElement row : elements) 
            {
                Header header = row.getHeader();

                // Elements whose header is neither flexible nor fixed, or is null, fall in neither
                // this list nor the fixed one.
                if (header instanceof FlexibleHeader) 
                 {
                    flexRowElements.add(row);
                }
            }

            // Returns a new list each call, so changing it does not change the row.
            return flexRowElements;
    }

    /** 
     * Gets the elements that represent builtin(fixed) data information
     * @return a List of elements that represent builtin fixed elements.
     */
    public List<RowElement> getFixedHeaderRowElements() 
    {
        List<RowElement> elements = getElements();
        List<RowElement> fixedRowElements = new ArrayList<RowElement>();

        for (RowElement row : elements) {
        Header header = row.getHeader();
        if (header instanceof FixedHeader) {
        fixedRowElements.add(row);
        }
        }

        return fixedRowElements;
    }

    /**
     * Removes the element at position index
     * @param index position of element to delete
     */
    public void removeElementAt(int index) 
    {
        getElements().remove(index);
    }

    /**
     * Removes all the elements
     */
    public void clearElements()   
    {
        getElements().clear();
    }
   
    
}
