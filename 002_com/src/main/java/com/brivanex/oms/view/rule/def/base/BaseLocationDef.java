/*
 * Value object saying whether content goes on a new page and under which page name, with equality
 * and hash code over both fields; a null page name equals only another null.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.LocationDef;

/**
 * Implementation of the {@link LocationDef}.
 */
public class BaseLocationDef implements LocationDef
{
	boolean placeInNewPage = false;

	String pageName = null;

	public boolean placeInNewPage()
	{
		return placeInNewPage;
	}

	public void setPlaceInNewPage(boolean placeInNewPage)
	{
		this.placeInNewPage = placeInNewPage;
	}

	public String getPageName()
	{
		return pageName;
	}

	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof LocationDef))
			return false;
		final LocationDef other = (LocationDef) o;
		if (placeInNewPage != other.placeInNewPage())
			return false;
		if (pageName == null)
			return other.getPageName() == null;
		return pageName.equals(other.getPageName());
	}

	@Override
	public int hashCode()
	{
		int hashCode = 17;
		// False adds 1 and true adds 0, so two objects that differ only in this flag get different
		// hashes.
		hashCode = 37 * hashCode + (placeInNewPage ? 0 : 1);
		hashCode = 37 * hashCode + (pageName == null ? 0 : pageName.hashCode());
		return hashCode;
	}
}
