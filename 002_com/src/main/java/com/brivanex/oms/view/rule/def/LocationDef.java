package com.brivanex.oms.view.rule.def;

/**
 * Where a field is placed: on a named page, optionally starting a new page.
 */
public interface LocationDef {
	
	/**
	 * @return a new page flag.
	 */
	boolean placeInNewPage();

	/**
	 * @return a page name.
	 */
	String getPageName();

	public boolean equals(Object obj);

	public int hashCode();
}
