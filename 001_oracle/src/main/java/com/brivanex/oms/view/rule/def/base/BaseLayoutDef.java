/*
 * Collects a layout's page names, its page descriptions by language, and a table definition. Pages
 * keep insertion order and ignore duplicates. Descriptions are nested as page name to language to
 * text, both levels in insertion order. Description lookups fall back to the page name. equals and
 * hashCode combine all three parts, and equals compares against any LayoutDef through its getters.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.LayoutDef;
import com.brivanex.oms.view.rule.def.TableDef;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.rule.def.impl.BaseXMLRuleDefInstanceContainer;

public class BaseLayoutDef implements LayoutDef{
	
	/**
	 * The outer key is the page name and the inner key the language string exactly as passed, with
	 * no lower-casing here.
	 */
	private final Map<String, Map<String, String>> pageDescriptions = new LinkedHashMap<String, Map<String, String>>();

	private final Set<String> pages = new LinkedHashSet<String>();
	
	/**
	 * There is no setter, so the table is always the BaseTableDef instance created with this
	 * layout.
	 */
	private final TableDef table = new BaseTableDef();

	public BaseLayoutDef(){
	}

	public void addPage(String name){
		pages.add(name);
	}
	
	public Set<String> getPages(){
		return Collections.unmodifiableSet(pages);
	}

	/**
	 * A page may get descriptions without being in pages. A later description for the same page
	 * and language replaces the earlier one.
	 */
	public void addPageDescription(String language, String name, String description){
		Map<String,String> descriptionsForLocale = pageDescriptions.get(name);
		if (descriptionsForLocale == null) {
			descriptionsForLocale = new LinkedHashMap<String,String>();
			pageDescriptions.put(name, descriptionsForLocale);
		}
		
		descriptionsForLocale.put(language, description);		
	}
	
    /**
     * Returns the name when the page has no description map, or when the static lookup finds
     * nothing for the locale. For example, getPageDescription(locale, "summary") with no
     * descriptions returns "summary".
     */
    public String getPageDescription(Locale locale, String name) {
        String description = name;
        Map<String,String> descriptionsForName = pageDescriptions.get(name);

        if (descriptionsForName != null) {
            description = (String) BaseXMLRuleDefInstanceContainer.getLocalizedValue(descriptionsForName, locale);
            if (description == null) {
            //if there is no localized description, the default description is the page name
                return name;
            }
        }
        return description;
    }
    
    public Map<String, Map<String, String>> getPageDescriptions(){
        return Collections.unmodifiableMap(pageDescriptions);
    }
    
    public TableDef getTable(){
        return table;
    }
    
    public boolean equals(Object o){
        if (this == o)
            return true; 
        if (!(o instanceof LayoutDef))
            return false;
        
        LayoutDef other = (LayoutDef)o;
        // Comparing through the getters lets this layout equal another LayoutDef implementation
        // that has the same pages, descriptions and table.
        return (pages.equals(other.getPages()) && pageDescriptions.equals(other.getPageDescriptions()) && table.equals(other.getTable()));
    }
    
    public int hashCode(){
        // Combines the same three fields that equals compares, starting from 17 and multiplying by
        // 37 before adding each field's hash.
        int result = 17;
        result = 37 * result + pages.hashCode();
        result = 37 * result + pageDescriptions.hashCode();
        result = 37 * result + table.hashCode();
        
        return result;
    }
}
