/*
 * Builds the option lists and filter types that query screens offer for each header, and holds the
 * wildcard tests used on filter text. getFilterTypeForHeader picks the filter type: order ID and
 * reference number headers get their own types, headers with a limited value set get a lookup
 * filter whose options come from getValidHTMLOptionValuesWithNulls, and all others get a data-type
 * filter. Option lists are drawn from the user's metadata and queryable sets, then narrowed by
 * removeFilterOption, removeDuplicatedOptions, removeDuplicatedNamespace and
 * removeOptionsWithNoPermissions before being returned read-only. The shared Yes/No option set is
 * filled once in the static block and copied into each result that needs it.
 */
package com.brivanex.oms.model.filter;

import com.brivanex.oms.model.Cartridge;
import com.brivanex.oms.model.CartridgeDependentValueComparator;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.FaultSourceType;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateImpl;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.model.workgroup.UserName;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.order.QueryCriterionHeader;

import org.apache.commons.lang3.StringUtils;

/**
 * Only static members and nested classes are declared here; the unchecked suppression covers the
 * raw Set and Collection types used throughout.
 */
@SuppressWarnings("unchecked")
public abstract class FilterUtil
{

    
    /**
     * Option whose stored value is "none" and whose shown text is looked up from the resource key
     * each time getDescription is called.
     */
    public static final BasicHTMLOptionValue DISPLAY_NONE = new BasicHTMLOptionValue("none", "prefs.lookup.none");
    
    /**
     * Shared Yes/No options filled by the static block; every branch that offers them copies this
     * set first, so the shared set itself is not handed out.
     */
    private static Set<BasicHTMLOptionValue> validBooleanValues = new HashSet<BasicHTMLOptionValue>();
    private static char[] OMS_WILD_CARDS = {'*', '?'};
    /**
     * SQL LIKE wildcards, percent and underscore.
     */
    private static char[] ORACLE_WILD_CARDS = {'%', '_'};
    /**
     * OMS wildcards plus the apostrophe; only containsOMSWilcard reads this array.
     */
    private static char[] OMS_REF_WILD_CARDS = {'*', '?', '\''};
    
    public static final String BOOLEAN_CHOICE_NO  = "No";
    public static final String BOOLEAN_CHOICE_YES = "Yes";

    static 
    {
        // The first argument is the stored Yes/No text, the second the resource key for the label
        // shown to the user.
        validBooleanValues.add(new BasicHTMLOptionValue(BOOLEAN_CHOICE_NO, "boolean.no"));
        validBooleanValues.add(new BasicHTMLOptionValue(BOOLEAN_CHOICE_YES, "boolean.yes"));
    }
    
    public static boolean containsOMSWilcard(String checkString)
    {
        // True when any character is '*', '?' or an apostrophe, e.g. "AB*1" gives true; a null
        // string gives false because indexOfAny returns -1.
        return StringUtils.indexOfAny(checkString, OMS_REF_WILD_CARDS) >= 0;
    }
    
    public final static boolean isOMSWildcard(char checkChar)
    {
        return isWildcardCharacter(checkChar, OMS_WILD_CARDS);
    }
    
    public final static boolean isOMSWildcard(String checkString)
    {
        return isWildcardString(checkString, OMS_WILD_CARDS);
    }

    private final static boolean isWildcardCharacter(char checkCharacter, char[] wildcards)
    {
        // Plain linear scan; the arrays hold only two or three characters.
        for (char wildcard : wildcards)
            if (wildcard == checkCharacter)
                return true;
        return false;
    }

    private final static boolean isWildcardString(String checkString, char[] wildcards)
    {
        // containsOnly is true only when every character is in the given set, so "**?" counts as
        // all OMS wildcards but "*a" does not; a null string gives false.
        return StringUtils.containsOnly(checkString, wildcards);
    }

    public final static boolean isOMSAllWildcard(String checkString)
    {
        // Only '*' counts here, so "**" is true while "*?" is false.
        return isWildcardString(checkString, new char[] {'*'});
    }
    
    public final static boolean isOracleWildcard(char character)
    {
        return isWildcardCharacter(character, ORACLE_WILD_CARDS);
    }
    
    public static boolean isOracleWildcard(String checkString)
    {
        return isWildcardString(checkString, ORACLE_WILD_CARDS);
    }
    
    
	/**
	 * Method getValidHTMLOptionValues
	 * Return a collection of option values that are valid for the given header.
	 * @param header
   *          the header
   * @param userInfo
   *          The user info
   * @param source
   *          the source of the request
	 * @return Collection collection of valid options for this header
	 */
	public static Collection getValidHTMLOptionValues(Header header, UserInfo userInfo, UserInfo.RequestSource source)
	{
	    // Set by exactly one branch below and wrapped read-only at the end.
	    Set returnSet = null;
        
	    // A null header yields an empty immutable set before any user data is read.
	    if (header == null)
	        return Collections.EMPTY_SET;
	    
	    if (header instanceof FixedHeader)
	    {
            FixedHeader head = (FixedHeader) header;
            // The options depend on the fixed header type code
            switch (head.getFixedType())
            {
            	case 5:
            		// Order of steps: the "-1" entry is dropped first, then duplicates are
            		// collapsed per mnemonic and cartridge mnemonic, then options from cartridges
            		// the user cannot query are removed.
            		returnSet = removeOptionsWithNoPermissions(userInfo, removeDuplicatedOptions(removeFilterOption("-1", userInfo.getMetaData().getProcesses().values())), source);
            		break;
            	case 6:
            		returnSet = removeOptionsWithNoPermissions(userInfo, removeDuplicatedOptions(userInfo.getMetaData().getStatuses()), source);
            		break;
            	case 9:
            		// Sources and types come already limited to what the user may query for this
            		// source, so only duplicates are collapsed and no permission pass follows.
            		returnSet = removeDuplicatedOptions(userInfo.getQueryableOrderSources(source));
            		break;
            	case 10:
            		returnSet = removeDuplicatedOptions(userInfo.getQueryableOrderTypes(source));
            		break;
            	case 11:
            		returnSet = removeOptionsWithNoPermissions(userInfo, removeDuplicatedOptions(removeFilterOption("0", userInfo.getMetaData().getStates())), source);
            		break;
            	case 13:
            		returnSet = removeOptionsWithNoPermissions(userInfo, removeDuplicatedOptions(removeFilterOption("n/a", userInfo.getMetaData().getTaskOptions())), source);
            		break;
            	case 14:
            	    if (!userInfo.hasGlobalQueryAccess()) 
            	    {
            	      // A HashSet merges users who belong to more than one of this user's
            	      // workgroups.
            	      Set<UserName> users = new HashSet<UserName>();
            	      // Add all users for all workgroups this user belongs to
            	      for (Workgroup workgroup : userInfo.getWorkgroups())
            	        users.addAll(userInfo.getMetaData().getWorkgroupManager().getWorkgroupUsers(workgroup.getID()));

            	      returnSet = users;
            	    }
            	    else
            	      returnSet = userInfo.getMetaData().getUsernames();
            	    break;
            	case 21:
            		// Namespace header: after the "0" entry is dropped, cartridges are collapsed
            		// to one per mnemonic, unlike case 22 which keeps every version.
            		returnSet = removeDuplicatedNamespace(removeFilterOption("0", userInfo.getQueryableCartridges(source)));
            		break;
            	case 22:
            	    returnSet = removeFilterOption("0", userInfo.getQueryableCartridges(source));
            	    break;
            	case 23:
            		// Order states without the no-state entry; case 24 keeps that entry but gives
            		// it its own label.
            		returnSet = removeFilterOption(String.valueOf(OrderState.Type.NO_STATE.value()),userInfo.getMetaData()
                      .getOrderStates());
						break;
                case 24:
                    returnSet = getTargetOrderStateOptions(userInfo);
                    break;
            	case 25:
            		// Copied into a fresh set so the result does not wrap the collection returned
            		// by getExecutionModes.
            		returnSet = new HashSet<TaskExecutionMode>(TaskExecutionMode.getExecutionModes());
            		break;
            	case 33:
                  // if the user has global Access, then they can search any workgroup ...
                  if (userInfo.hasGlobalQueryAccess()) 
                  {
                      Set<Workgroup> workgroups = new HashSet<Workgroup>();
                      // Copies the values of the manager's workgroup map into a new set.
                      workgroups.addAll(userInfo.getMetaData().getWorkgroupManager().getWorkgroups().values());
                      returnSet = workgroups;
                  }
                  // .. otherwise, just the ones they have access to
                  else
                      returnSet = userInfo.getWorkgroups();
                  break;
    	case 35:
    	    returnSet = FaultSourceType.getSelectableOptions();
      break;
            	case 39:
            	  // Copy of the shared Yes/No options.
            	  returnSet = new HashSet<BasicHTMLOptionValue>(validBooleanValues);
            	  break;
            	default:
            		returnSet = Collections.EMPTY_SET;
            }
	    }
	    else if (header instanceof FlexibleHeader)
	    {
	        FlexibleHeader head = (FlexibleHeader) header;
            // The flexible header type decides the options: type 5 offers its own lookups, type 10
            // the Yes/No pair, and any other type none.
            if (head.isType(5))
            {
                // Lookup attributes offer the lookups of their own field
                returnSet = head.getLookups();                
            }
            else if (head.isType(10))
            {
              returnSet = new HashSet<BasicHTMLOptionValue>(validBooleanValues);
            }
            else
                returnSet = Collections.EMPTY_SET;
        }
	    else if (header instanceof QueryCriterionHeader)
	    {
	        QueryCriterionHeader queryCriterionHeader = (QueryCriterionHeader) header;
	        // Data type 10 also maps to the Yes/No options, matching flexible type 10 and fixed
	        // type 39.
	        if (queryCriterionHeader.getDataType().getType() == 10)
	          returnSet = new HashSet<BasicHTMLOptionValue>(validBooleanValues);
	        else
	            returnSet = new HashSet(queryCriterionHeader.getLookups(userInfo));
	    }
		// Every returned set is a read-only view, so callers that need to add entries copy it
		// first, as the WithNulls methods do.
		return Collections.unmodifiableSet(returnSet);
	}
	
	/**
	 * Keeps one cartridge per mnemonic. Each incoming cartridge is compared with the kept one of
	 * the same mnemonic: it replaces it when it is the default version, or when it is newer and
	 * the kept one is not default; otherwise it is dropped. Example in input order: v1 (time 1),
	 * v2 default (time 2), v3 (time 3) gives v1 kept, then v2 replaces v1, then v3 is newer but v2
	 * is default so v3 is dropped, leaving {v2}. With two defaults of one mnemonic, the later one
	 * seen wins.
	 */
	public static Set removeDuplicatedNamespace(Set values)
	{
        Set parsedValues = new HashSet();
        CartridgeDef value2 = null;
        Iterator iter2 = null;
        boolean keep = true;
        
        for (Iterator iterate = values.iterator(); iterate.hasNext();)
        {
        	keep = true;
        	CartridgeDef value1 = (CartridgeDef)iterate.next();
        	
        	for (iter2 = parsedValues.iterator(); iter2.hasNext();)
        	{
        		value2 = (CartridgeDef) iter2.next();
                if (value2.getMnemonic().equals(value1.getMnemonic()))
                {
                     if (value1.isDefaultVersion() ||
              		    (value1.getTimeStamp().compareTo(value2.getTimeStamp()) > 0 && !value2.isDefaultVersion()))
                       {
                    	   // The loop breaks right after this removal, so the iterator is never
                    	   // advanced over the changed set and no ConcurrentModificationException
                    	   // is raised.
                    	   parsedValues.remove(value2);
                       }
                     else    	// value1 is old - do not add
                    	 keep = false;
                    
                     break;
                 }
        	}
        	// keep is still true when no kept cartridge shares the mnemonic or when the older one
        	// was just removed.
        	if (keep) parsedValues.add(value1);
        }
		return Collections.unmodifiableSet(parsedValues);
	}

	
	/**
	 * Method removeOptionsWithNoPermissions
	 * Removes lookup values that a user does not have permission to see
	 *
	 * @param userInfo
   *          the user info
	 * @param options
   *          the values to check
   * @param source The source of the request
	 * @return Set
	 */
	private static Set<DuplicatedValue> removeOptionsWithNoPermissions(UserInfo userInfo, Collection options, UserInfo.RequestSource source)
	{
	  // Cartridges the user may query for this request source, with default versions included.
	  Collection visibleCartridges = userInfo.getQueryableCartridgesWithDefaults(source);
	      
	  Set<DuplicatedValue> result = new HashSet<DuplicatedValue>();     
	  
	  for (Object option : options)
	  {
	    DuplicatedValue duplicatedValue = (DuplicatedValue)option;
	    // An option survives only when its cartridge is in that collection; the result is a
	    // HashSet, so input order is not kept.
	    if (visibleCartridges.contains(duplicatedValue.getCartridge()))
	      result.add(duplicatedValue);
	  }
	  return result;
	} 
	
 
  /**
	 * Method removeDuplicatedOptions
	 * 
	 * Sorts the values and keeps, of each run of values sharing the same mnemonic and
	 * cartridge mnemonic, only the last one.
	 * 
	 * @param values
	 * @return
	 */
	public static Set<DuplicatedValue> removeDuplicatedOptions(Collection values)
	{
	  // The TreeSet both orders the values with the comparator and drops any value the comparator
	  // calls equal to one already added, so runs of duplicates end up adjacent in the array
	  // below.
	  Set<DuplicatedValue> sortedValues = new TreeSet<DuplicatedValue>(new CartridgeDependentValueComparator());
		Set<DuplicatedValue> parsedValues = new HashSet<DuplicatedValue>();
		DuplicatedValue value2 = null;
		
		sortedValues.addAll(values);
        Object[] valuesA = sortedValues.toArray();
		
        for (int i = 0; i < valuesA.length; i++) 
        {
        	DuplicatedValue value1 = (DuplicatedValue)valuesA[i];
        	// The last element has no successor, so it is always kept and becomes the survivor of
        	// its run; an empty input skips the loop and returns an empty set.
        	if (i == valuesA.length-1) {
                parsedValues.add(value1); /* Last element */
                continue;
        	}
        	
        	value2 = (DuplicatedValue) valuesA[i+1];
        	String mn1 = value1.getMnemonic();
        	String mn2 = value2.getMnemonic();
        	CartridgeDef c1 = value1.getCartridge();
        	CartridgeDef c2 = value2.getCartridge();
        	
			// value1 is kept only when the next value differs in mnemonic or in cartridge
			// mnemonic, so in each run only the last one survives. Example: sorted [X in cartridge
			// c at version a, X in c at version b, Y in c] skips the first X and keeps the second
			// X and Y.
			if (!mn1.equals(mn2) || !c1.getMnemonic().equals(c2.getMnemonic()))
				parsedValues.add(value1);   // not duplicate - add
              
		}    
		return Collections.unmodifiableSet(parsedValues);
	}
	
	
	/**
	 * Method removeDuplicatedOptions
	 * 
	 * Starts from the selected values and adds, of each run of sorted values sharing the same
	 * mnemonic and cartridge mnemonic, only the last one.
	 * 
	 * @param allValues
	 * @param selectedValues
	 * @return
	 */
	public static Set removeDuplicatedOptions(Collection allValues, Set selectedValues)
	{
		Set sortedValues = new TreeSet<DuplicatedValue>(new CartridgeDependentValueComparator());
		Set parsedValues = new HashSet();
		DuplicatedValue value2 = null;
		
        // Selected values go in first and are never removed, so they stay even when the loop skips
        // them as non-last in their run; e.g. selected {X@a} with sorted [X@a, X@b] gives {X@a,
        // X@b}.
        parsedValues.addAll(selectedValues);
        sortedValues.addAll(allValues);
        Object[] valuesA = sortedValues.toArray();
		
        for (int i = 0; i < valuesA.length; i++) 
        {
        	DuplicatedValue value1 = (DuplicatedValue)valuesA[i];
        	if (i == valuesA.length-1) {
                parsedValues.add(value1); /* Last element */
                continue;
        	}
        	
        	value2 = (DuplicatedValue) valuesA[i+1];
        	String mn1 = value1.getMnemonic();
        	String mn2 = value2.getMnemonic();
        	// Each cartridge is cast to Cartridge, so every value in allValues must hold a
        	// Cartridge or a ClassCastException is thrown.
        	Cartridge c1 = (Cartridge)value1.getCartridge();
        	Cartridge c2 = (Cartridge)value2.getCartridge();
        	
			if (!mn1.equals(mn2) || !c1.getMnemonic().equals(c2.getMnemonic()))
				parsedValues.add(value1);   // not duplicate - add
              
		}    
		return Collections.unmodifiableSet(parsedValues);
	}
	
	/**
	 * Method removeDuplicatedOptions_old
	 * @param values
	 * @return 
	 */
	public static Set removeDuplicatedOptions_old(Collection values)
	{
		Set parsedValues = new HashSet();
		DuplicatedValue value2 = null;
		Iterator iter2 = null;
		boolean keep = true;
		
		for (Iterator iterate = values.iterator(); iterate.hasNext();)
		{
			keep = true;
			DuplicatedValue value1 = (DuplicatedValue)iterate.next();
			
			for (iter2 = parsedValues.iterator(); iter2.hasNext();)
			{
			  value2 = (DuplicatedValue)iter2.next();
			  /* compare mnemonics, and the mnemonics of the cartridges */
			  CartridgeDef c1 = value1.getCartridge();
			  CartridgeDef c2 = value2.getCartridge();
	      if (value2.getMnemonic().equals(value1.getMnemonic()) && c2.getMnemonic().equals(c1.getMnemonic())) 
				{ // match
				  if (c1.isDefaultVersion() ||
	              		    (c1.getTimeStamp().compareTo(c2.getTimeStamp()) > 0 && !c2.isDefaultVersion()))
				  {
					  // The break that follows stops the inner iteration right after the set
					  // changes.
					  parsedValues.remove(value2);  // old is in set - remove
                  }
                else	// value1 is old
					keep = false;		    
					
				 break;
			  }	  
			}
			if (keep)
				parsedValues.add(value1);   // add new or value
		}
		
		return Collections.unmodifiableSet(parsedValues);
	}
    
    /**
     * Method removeFilterOption
     * @param value
     * @param values
     * @return Set
     */
    public static Set removeFilterOption(String value, Collection values)
    {
        // Works on a copy, so the caller's collection is left unchanged.
        Set parsedValues = new HashSet(values);
        
        for (Iterator iterate = parsedValues.iterator(); iterate.hasNext();)
        {
            HTMLOptionValue nextValue = (HTMLOptionValue)iterate.next();
            // Comparison ignores case, so "N/A" matches a value of "n/a"; only the first match is
            // removed, and the loop exits at once so the iterator is not advanced over the changed
            // set.
            if (value.equalsIgnoreCase(nextValue.getValue()))
            {
                parsedValues.remove(nextValue);
                break;
            }
        }
        
        return Collections.unmodifiableSet(parsedValues);
    }
    
    /**
     * Method getValidHTMLOptionValuesWithNulls
     * 
     * Acts the same as 'getValidHTMLOptionValues' however it adds a blank lookup for most fixed headers
     * and for flexible headers with a limited value set so that we can search on the null condition.
     * 
     * @param header
   *          the header
   * @param userInfo
   *          the user info
   * @param source
   *          the source of the request
     * @return Collection collection of valid options for this header
     */
    public static Collection getValidHTMLOptionValuesWithNulls(Header header, UserInfo userInfo, UserInfo.RequestSource source)
    {
        if (header instanceof FixedHeader) {
            // Copied out of the read-only result so a blank option can be added.
            Collection optionValues = new HashSet(getValidHTMLOptionValues(header, userInfo, source));
            int headerType = ((FixedHeader)header).getFixedType();
            
            // These header types get no blank option
            switch (headerType) {
            // These fixed types get no blank option; any other type, such as 39 with its Yes/No
            // options, also gets a blank with value " " and key " " so users can filter on the
            // null condition.
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 33:
            case 35:
              break;
          default:
            optionValues.add(new BasicHTMLOptionValue(" ", " "));
            }
            return Collections.unmodifiableCollection(optionValues);
        }
        else if (header instanceof FlexibleHeader) {
            // Only return if we need to.
            if (header.hasLimitedValueSet()) {
                Collection optionValues = new HashSet(getValidHTMLOptionValues(header, userInfo, source));

                optionValues.add(new BasicHTMLOptionValue(" ", " "));
                return Collections.unmodifiableCollection(optionValues);
            }
            else {
                return Collections.EMPTY_SET;
            }
        }
        else {
            // Any other header type gets the plain option list with no blank added.
            return getValidHTMLOptionValues(header, userInfo, source);
        }
    }
 
    
    /**
     * Method getValidHTMLOptionValuesWithNulls
     * @param header
   *          the header
   * @param metaData
   *          the metadata
   * @param userInfo
   *          the user info
   * @param source
   *          the source of the request
     * @return Collection collection of valid options for this header
     */
    public static Collection getValidHTMLOptionValuesWithNulls(Header header, MetaData metaData, UserInfo userInfo, UserInfo.RequestSource source)
    {
        // Same branches and blank rules as the three-argument overload, with options taken from
        // getValidHTMLOptionValues using the user info.
        if (header instanceof FixedHeader) {
            Collection optionValues = new HashSet(getValidHTMLOptionValues(header, userInfo, source));
            int headerType = ((FixedHeader)header).getFixedType();
            
            // These header types get no blank option
            switch (headerType) {
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 33:
            case 35:
              break;
          default:
            optionValues.add(new BasicHTMLOptionValue(" ", " "));
            }
            return Collections.unmodifiableCollection(optionValues);
        }
        else if (header instanceof FlexibleHeader) {
            // Only return if we need to.
            if (header.hasLimitedValueSet()) {
                Collection optionValues = new HashSet(getValidHTMLOptionValues(header, userInfo, source));

                optionValues.add(new BasicHTMLOptionValue(" ", " "));
                return Collections.unmodifiableCollection(optionValues);
            }
            else {
                return Collections.EMPTY_SET;
            }
        }
        else {
            return getValidHTMLOptionValues(header, userInfo, source);
        }
    }
    
    /**
     * Method getFilterTypeForHeader
     *
     * @param header
   *          the header
   * @param userInfo
   *          The User information
   * @param source
   *          the source of the request
     * @return FilterType
     */
    public final static FilterType getFilterTypeForHeader(Header header, UserInfo userInfo, UserInfo.RequestSource source)
    {
        // Each path below either returns early or assigns this, so it is not returned null.
        FilterType returnType = null;
        
        if (header instanceof FixedHeader)
        {
            FixedHeader fixedHeader = (FixedHeader)header;
            // Types 0 and 7 return their own filter types at once, even when the header also has a
            // limited value set.
            switch (fixedHeader.getFixedType())
            {
                case 0:
                    return new OrderIDFilterType(fixedHeader);
                case 7:
                    return new ReferenceNumberFilterType(fixedHeader);
                default:
                    // Ignore
            }
        }
        
        if (header.hasLimitedValueSet())
        {
            String displayName;
            if (header instanceof FixedHeader)
            {
                FixedHeader fixedHeader = (FixedHeader)header;
                // Type 22 is labelled with the type 21 header's name in front, so header names "N"
                // and "V" give "N / V".
                if (fixedHeader.getFixedType() == 22)
                {
                    FixedHeader namespace = FixedHeader.getFixedHeader(21);
                    displayName = namespace.getDisplayName() + " / " + header.getDisplayName();
                }
                else {
                    displayName = header.getDisplayName();
                }
            }
            else
                displayName = header.getDisplayName();
            
            // The lookup options include the blank entry where the header type gets one, so null
            // can be searched.
            returnType = new LookupFilterType(displayName, 
                                              getValidHTMLOptionValuesWithNulls(header, userInfo, source), 
                                              header);
        }
        else
        {
        	// Headers without a fixed value list get a filter built from their data type, with the
        	// database time zone taken from the user's metadata.
        	returnType =  new DataTypeFilterType(header.getDataType(), header, userInfo.getMetaData().getDBTimeZone());
        }
        
        return returnType;
    }
    
    /**
     * Method getTargetOrderStateOptions
     * @param userInfo
     * @return the order states with a 'No State' label in place of the no-state entry
     */
	private static Set<OrderState> getTargetOrderStateOptions(UserInfo userInfo)
	{
	  Collection<OrderState> states = userInfo.getMetaData().getOrderStates();
	  // The label is added first and then every state except NO_STATE, so the set holds exactly
	  // one no-state entry, the labelled one.
	  HashSet<OrderState> tweakedStates = new HashSet<OrderState>(states.size());
	  
	  NoStateOrderStateLabel replacementOrderState = new NoStateOrderStateLabel();
	  tweakedStates.add(replacementOrderState);
	  
      for(OrderState  orderState: states) 
      {
        if (orderState.getID() != OrderState.Type.NO_STATE)
          tweakedStates.add(orderState);
      }
	  
      return tweakedStates;
  }
    
    /**
     * BasicHTMLOptionValue: Simple class for HTMLOptionValue with a translated description
     */
    public static class BasicHTMLOptionValue implements HTMLOptionValue
    {
        private final String value;
        private final String descriptionKey;
        
        BasicHTMLOptionValue(String value, String descriptionKey)
        {
            this.value = value;
            this.descriptionKey = descriptionKey;
        }
        
        public String getDescription(Locale locale)
        {
            // An empty key is returned unchanged rather than looked up in the resources.
            if (StringUtil.isEmpty(descriptionKey))
                return descriptionKey;
            else
                return I18NResources.getText(descriptionKey, locale);
        }

        public String getValue()
        {
            return value;
        }
        
        public String toString()
        {
            // Debug text only, rendered in the default locale.
            return "HTMLOptionValue: " + getDescription(Locale.getDefault()) + " : " + getValue();
        }
    }
    
    /**
     * SimpleHTMLOptionValue: Simple class for HTMLOptionValue when the description is not going to be translated
     */
    public static class SimpleHTMLOptionValue implements HTMLOptionValue
    {
        private final String value;
        private final String description;
        
        SimpleHTMLOptionValue(String value, String description)
        {
            this.value = value;
            this.description = description;
        }
        
        public String getDescription(Locale locale)
        {
            // The stored text is returned for every locale, with no lookup.
            return description;
        }

        public String getValue()
        {
            return value;
        }
        
        public String toString()
        {
            return "HTMLOptionValue: " + getDescription(Locale.getDefault()) + " : " + getValue();
        }
    }
    
    
    /**
     * Class NoStateOrderStateLabel - a state label for showing 'No State' in the list of 
     * target order states
     */
    private static class NoStateOrderStateLabel extends OrderStateImpl
    {
      private static final String  NO_STATE_DESCRIPTION = "orderstate.no_state.htmloptiontext";

      public NoStateOrderStateLabel()
      {
        // The ID is set from the NO_STATE type's value.
        super(OrderState.Type.NO_STATE.value());
      }
      
      @Override
      public String getDescription(Locale locale) {
        // When the ID is NO_STATE the text comes from the resource key instead of the superclass
        // description.
        if(getID().equals(OrderState.Type.NO_STATE))
        {
          return I18NResources.getDescription(NO_STATE_DESCRIPTION, locale);
        }
        return super.getDescription(locale);
      }

      private static final long serialVersionUID = 2L;

      
    }
}
