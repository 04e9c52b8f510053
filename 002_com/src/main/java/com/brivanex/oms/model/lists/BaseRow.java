/*
 * Ordered list of cells for one table row, addressed by zero-based index.
 */
package com.brivanex.oms.model.lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseRow implements Serializable {
	private static final long serialVersionUID = -8334995523902002255L;
	protected List<BaseRowElement> rowElements = null;
	
	public BaseRow(){
		this.rowElements = new ArrayList<BaseRowElement>();			
	}		

	/**
	 * Stores the caller's list itself, not a copy, so later changes on either side are shared.
	 */
	public BaseRow(List<BaseRowElement> elements){
		this.rowElements = elements;
	}
	
	public void addRowElement(BaseRowElement element){
		rowElements.add(element);
	}
	
	/**
	 * Shifts later elements one place to the right; the index must lie between 0 and the current
	 * size.
	 */
	public void addRowElementAt(int index,BaseRowElement element){
		rowElements.add(index,element);
	}
	
	public BaseRowElement getElementAt(int index){
		return rowElements.get(index);		
	}
	
	public void setElements(List<BaseRowElement> elements){
		this.rowElements = elements;
	}
	
	/**
	 * Returns the live list, or a new empty read-only list when no list is set.
	 */
	public List<BaseRowElement> getElements(){
		if (rowElements == null)
			return Collections.unmodifiableList(new ArrayList<BaseRowElement>());
		else
			return rowElements;
	}
}
