/*
 * Holds one user's table layout: the headers that can be shown, keyed by mnemonic path; the
 * selected headers with their widths; and a sort order of SortedHeader entries.
 * setAvailableHeaders must run before setSelectedHeadersFromUserColumns, because saved columns are
 * resolved against that map and columns whose path is absent are dropped. Sort lookups return
 * placeholder entries with a null header labelled "(Default)" or "(None)" when the list is too
 * short. The notification factory returns a subclass whose selected headers fall back to the
 * default notification headers when none are given.
 */
package com.brivanex.oms.model.userinfo;

import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.datadictionary.SortedHeader;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class TablePreferences implements Serializable
{
	private static final long serialVersionUID = 4223364003744822912L;
	public static final int ASCENDING = 0;
	public static final int DESCENDING = 1;
	public static final int DEFAULT = -1;
	
	public static final String ASCENDING_STRING = "ASC";
	public static final String DESCENDING_STRING = "DESC";
	
	public static final String DEFAULT_SORT_STRING = "(Default)";
	public static final String DEFAULT_NONE_SORT_STRING = "(None)";
	public static final String DEFAULT_NOTIFICATIONS_SORT_STRING = "Notification Timestamp";

	/**
	 * Until setAvailableHeaders is called, every lookup here returns null, so any user column
	 * passed in is ignored.
	 */
	private Map<String, Header> availableHeaderList = Collections.emptyMap();
	private LinkedList<SortedHeader> sortOrder = new LinkedList<SortedHeader>();
	private List<Header> selectedHeaderList;
	private String prefName = "";
	private Map<Header,String> selectedHeadersWidth;

	public void setSelectedHeadersWidth(Map<Header,String> selectedHeadersWidth) {
		this.selectedHeadersWidth = selectedHeadersWidth; 
	}
	
	public Map<Header,String> getSelectedHeadersWidth() {
		return selectedHeadersWidth;
	}
	
	protected TablePreferences()
	{ 
	}

	/**
	 * Only this factory returns the subclass; the worklist and query factories build plain
	 * instances with no selected headers.
	 */
	public static TablePreferences createNLTablePreferences(){
		return  new NotificationTablePreferences();
	}
	
	public static TablePreferences createWLTablePreferences(){
		return  new TablePreferences();
	}
	
	public static TablePreferences createQLTablePreferences(){
		return  new TablePreferences();
	}
	
	public void setSelectedHeadersFromUserColumns(Set<UserListColumn> userListColumns)
	{
		List<Header> selectedHeaders = new ArrayList<Header>();
		LinkedList<SortedHeader> sortedHeaders = new LinkedList<SortedHeader>();
		userListColumnsToHeaders(userListColumns,selectedHeaders,sortedHeaders);
		
		setSelectedHeaders(selectedHeaders);
		setSortOrder(sortedHeaders);
	}

	/**
	 * Sortable columns with sort index 2 are appended and all other sortable columns are pushed to
	 * the front. So if several non-second columns are sortable, the last one in set iteration
	 * order becomes primary.
	 */
	private void userListColumnsToHeaders(Set<UserListColumn> sortedUserListCols, List<Header> selectedHeaders, LinkedList<SortedHeader> sortedHeaders)
	{
		boolean if2ndSort = false;
		
		selectedHeaders.clear();
		// The width map is replaced before the null check, so earlier widths are dropped even when
		// the input set is null.
		selectedHeadersWidth = new HashMap<Header,String>();
		sortedHeaders.clear();
		
		if(sortedUserListCols == null)
			return;
		
		for(UserListColumn nextULC : sortedUserListCols)
		{
			Header header = availableHeaderList.get(nextULC.getMnemonicPath());
			if(header != null){
				
				selectedHeaders.add(header);
				selectedHeadersWidth.put(header, nextULC.getWidth());
				// isSortable is true only for a non-null sort type, which keeps the equals calls
				// from failing; the match against "ASC" and "DESC" is case-sensitive.
				if(nextULC.isSortable() && (nextULC.getSortType().equals(ASCENDING_STRING) || nextULC.getSortType().equals(DESCENDING_STRING)))
				{
					SortedHeader sortedHeader = new SortedHeader(header, nextULC.getSortType());
					
					if(nextULC.getSortIndex() == 2)
					{
						sortedHeaders.addLast(sortedHeader);
						if2ndSort = true;
					}	
					else
						sortedHeaders.addFirst(sortedHeader);
				}	
			}
		}
		
		// A lone second-index sort gets a "(Default)" primary placed ahead of it. For example, [B
		// DESC] becomes [(Default), B DESC].
		if(if2ndSort && sortedHeaders.size() < 2)
			sortedHeaders.addFirst(new SortedHeader(null, DEFAULT_SORT_STRING));
			
		// With no sortable column, the result is [(Default), (None)], so two sort levels are
		// always present.
		if(sortedHeaders.size() == 0)
		{
			sortedHeaders.add(new SortedHeader(null, DEFAULT_SORT_STRING));
			sortedHeaders.add(new SortedHeader(null, DEFAULT_NONE_SORT_STRING));
		}
		
		if(sortedHeaders.size() == 1 && if2ndSort)
			sortedHeaders.add(new SortedHeader(null, DEFAULT_NONE_SORT_STRING));

	}

	public List<Header> getSelectedHeaders() {
		if (selectedHeaderList==null) 
			return Collections.emptyList(); 
		else
			return selectedHeaderList;
	}
	
	public List<Header> getAvailableHeaders()
	{
		// Keeps the insertion order of the map given to setAvailableHeaders, because that map is
		// copied into a LinkedHashMap.
		return new ArrayList<Header>(availableHeaderList.values());
	}

	public List<FixedHeader> getFixedHeaders()
	{
		LinkedList<FixedHeader> fixedHeaderList = new LinkedList<FixedHeader>();
		
		for(Header header : availableHeaderList.values()) {
			if(header instanceof FixedHeader)
				fixedHeaderList.add((FixedHeader)header);
		}
		return fixedHeaderList;
	}
		
	public List<FlexibleHeader> getFlexibleHeaders()
	{
		LinkedList<FlexibleHeader> flexibleHeaderList = new LinkedList<FlexibleHeader>();
		
		for(Header header : availableHeaderList.values())
			if(header instanceof FlexibleHeader)
				flexibleHeaderList.add((FlexibleHeader)header);
		
		return flexibleHeaderList;
	}
	
	public List<FlexibleHeader> getSortedFlexibleHeaders()
	{
		// getFlexibleHeaders builds a new list, so sorting it leaves the header map untouched. The
		// Collator uses the default locale.
		List<FlexibleHeader> sortedFlexibleHeaderList = getFlexibleHeaders();
		//orders the flexible headers by display name
		Comparator<FlexibleHeader> comparator = new Comparator<FlexibleHeader>()
		{
			private final Collator collator = Collator.getInstance();
			public int compare(FlexibleHeader o1, FlexibleHeader o2)
			{
				String string1 = o1.getDisplayName(); 
				String string2 = o2.getDisplayName();
		    	return collator.compare(string1, string2);
			}
			public boolean equals(Object o)
			{
				return super.equals(o);
			}
		};
		
		Collections.sort(sortedFlexibleHeaderList,comparator);
		
		return sortedFlexibleHeaderList;
	}
	
	/**
	 * Returns the live list, so callers' changes, clearSortOrder and addHeaderToSort all act on
	 * whatever list setSortOrder last installed.
	 */
	public LinkedList<SortedHeader> getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(LinkedList<SortedHeader> sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	public void clearSortOrder()
	{
		sortOrder.clear();
	}

	public String getPrefName() {
		return prefName;
	}

	public void setPrefName(String prefName) {
		this.prefName = prefName;
	}

	public void addHeaderToSort(SortedHeader sortedHeader)
	{
		sortOrder.add(sortedHeader);
	}
	
	public void setAvailableHeaders(Map<String,Header> allHeader)
	{
		availableHeaderList = new LinkedHashMap<String,Header>(allHeader);
	}
		
	/**
	 * Builds a fresh list in which the first occurrence of each header wins (by equals). A null
	 * argument leaves an empty selection.
	 */
	public void setSelectedHeaders(List<Header> selectedHeaders) 
	{
		selectedHeaderList = new ArrayList<Header>();
		
		if(selectedHeaders != null) {
			for(Header header : selectedHeaders)
			{
				if (!selectedHeaderList.contains(header))
					selectedHeaderList.add(header);
			}
		}
	}

	public boolean hasSortOrder()
	{
		if(sortOrder.size() > 0)
			return true;
		
		return false;
	}
	
	public SortedHeader getPrimarySortedHeader()
	{
		if(hasSortOrder())
			return sortOrder.getFirst();
	
		return new SortedHeader(null, DEFAULT_SORT_STRING);
	}
	
	/**
	 * index is 1-based. With one entry, index 1 returns it, while index 2 fails the size check (1
	 * > 1) and returns "(None)". With an empty list, index 1 returns "(Default)".
	 */
	public SortedHeader getNthSortedHeader(int index)
	{
		if(sortOrder.size() > index-1)
			return sortOrder.get(index-1);
		else {
			if(index <= 1)
				return new SortedHeader(null, DEFAULT_SORT_STRING);
			
			return new SortedHeader(null, DEFAULT_NONE_SORT_STRING);
		}
	}
	
	private static class NotificationTablePreferences extends TablePreferences{
		private static final long serialVersionUID = 9157408392795219226L;
		/**
		 * Copied once when the class loads and shared by every instance.
		 */
		private static final List<Header> DEFAULT_NOTIFICATION_HEADERS = new ArrayList<Header>(FixedHeader.getDefaultNotificationHeaders());
		
		protected NotificationTablePreferences(){ 
			super.setSelectedHeaders(DEFAULT_NOTIFICATION_HEADERS);
		}
		
		@Override
		public void setSelectedHeaders(List<Header> selectedHeaders) {
			// A null or empty list is replaced by the defaults, so the selection never stays
			// empty.
			if (CollectionUtils.isEmpty(selectedHeaders)){
				super.setSelectedHeaders(DEFAULT_NOTIFICATION_HEADERS);
			}else{
				super.setSelectedHeaders(selectedHeaders);
			}
		}
		

	}
}
