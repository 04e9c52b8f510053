/*
 * Extends Task so a creation task keeps a list of view templates for each order type and source
 * pair instead of a single view. addView appends to a pair's list, setViews replaces it, and
 * getViewsFor looks a list up by the two mnemonics. The override of getViewableOrderTypesNSources
 * reports these list keys, not the single-view keys that Task keeps.
 */
package com.brivanex.oms.model.workgroup;

import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.MnemonicEntity;
import oracle.communications.ordermanagement.model.order.ViewTemplate;

public class CreationTask extends Task implements HTMLOptionValue, DuplicatedValue, Serializable, MnemonicEntity { 
	private static final long serialVersionUID = 6973787211862631368L;

	private final Map<OrderTypeNSource, List<ViewTemplate>> creationViews = new HashMap<OrderTypeNSource, List<ViewTemplate>>();

	public CreationTask(long tid, String type, String description, String mnemonic, String durationType,
			IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor, short priorityOffset) {
		super(tid, type, description, mnemonic, durationType, cartridgeMetaDataAccessor, priorityOffset);
	}

	/**
	 * When the key has no list yet, a new ArrayList is created and stored. Adding the same view
	 * twice keeps both entries.
	 */
	public void addView(OrderTypeNSource typeNSource, ViewTemplate view) {
		List<ViewTemplate> viewLists = creationViews.get(typeNSource); 
		if(viewLists == null) viewLists = new ArrayList<ViewTemplate>();
		viewLists.add(view);
		creationViews.put(typeNSource, viewLists);
	}

	/**
	 * Stores the caller's list object itself, so later addView calls for this key append to that
	 * same list.
	 */
	public void setViews(OrderTypeNSource typeNSource, List<ViewTemplate> views) {
		creationViews.put(typeNSource, views);
	}

	public List<ViewTemplate> getViews(OrderTypeNSource typeNSource) {
		return creationViews.get(typeNSource);
	}

	/**
	 * Scans every key and compares the mnemonics of its order type and source. It returns the
	 * first match in HashMap iteration order, or null when either argument is null or nothing
	 * matches.
	 */
	public List<ViewTemplate> getViewsFor(String type, String source) {
		if (type == null || source == null) return null;
		Set<OrderTypeNSource> keys = creationViews.keySet();
		Iterator<OrderTypeNSource> iter = keys.iterator();
		while (iter.hasNext()) {
			OrderTypeNSource typensource = iter.next();
			List<ViewTemplate> views = creationViews.get(typensource);
			if (typensource.getOrderType().getMnemonic().equals(type) 
					&& typensource.getOrderSource().getMnemonic().equals(source))
				return views;
		}

		return null;
	}
	
	/**
	 * The map is read-only, but the lists inside it can still be changed through it.
	 */
	public Map<OrderTypeNSource, List<ViewTemplate>> getViewMappings() {
		return Collections.unmodifiableMap(creationViews);
	}
		
	@Override
	public Set<OrderTypeNSource> getViewableOrderTypesNSources() {
		return getViewMappings().keySet();
	}
}
