/*
 * Models one workflow task: a one-letter type code fixed at construction, views and fallouts per
 * order type and source, behaviors keyed by process point, declared states and statuses, a
 * priority offset, and strategies for rollback and reevaluation compensation. The type letter is
 * turned into an index that picks the matching entry from parallel arrays of codes, code strings
 * and mnemonics. Maps keyed by OrderTypeNSource rely on that class's type-plus-source equality, so
 * distinct instances for the same pair share one entry. The sequential flag and pivot node mark
 * multi-threaded tasks.
 */
package com.brivanex.oms.model.workgroup;

import com.brivanex.oms.model.DuplicatedValue;
import com.brivanex.oms.model.HTMLOptionValue;
import com.brivanex.oms.model.MnemonicEntity;
import com.brivanex.oms.model.MnemonicEntitySupport;
import com.brivanex.oms.model.order.Fallout;
import com.brivanex.oms.model.order.State;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.ViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Task extends MnemonicEntitySupport implements HTMLOptionValue, DuplicatedValue, Serializable, MnemonicEntity
{
	private static final long serialVersionUID = 4876756648347721429L;
	/**
	 * Index from 0 to 6; getType always returns one of the constants, falling back to NA_TYPE for
	 * unknown letters.
	 */
	private final int type;
	private final Map<OrderTypeNSource, ViewTemplate> views;
	private final Map<String,Behavior> behaviors;
    private final Map<OrderTypeNSource, Map<String,Fallout>> falloutsMapByTypeNSource;
    private short priorityOffset;
	/**
	 * Pivot node ID meaning none; isMultiThreadedTask tests against it.
	 */
	public static final int NO_ID = -1;
    
	/**
	 * These values double as indexes into typeCode, typeCodeAsString and typeMnemonics, so their
	 * order must match those arrays.
	 */
	public static final int CREATION_TYPE = 0;
	public static final int MANUAL_TYPE = 1;
	public static final int RULE_TYPE = 2;
	public static final int DELAY_TYPE = 3;
	public static final int SUB_PROCESS_TYPE = 4;
	public static final int AUTOMATED_TYPE = 5;
	public static final int NA_TYPE = 6;
	
	public enum RollbackCompensationStrategy
	{
		UNDO,
		IGNORE
	}
	
	public enum ReevaluateCompensationStrategy
	{
		REDO,
		UNDO,
		IGNORE
	}
	
	/**
	 * Parallel to the *_TYPE constants: index 4 (SUB_PROCESS_TYPE) yields 'S', "S" and
	 * "subprocess", so reordering any array or constant changes every lookup.
	 */
	private static final char[] typeCode = { 'C','M','R','D','S','A','N' };

	private static final String[] typeCodeAsString = { "C","M","R","D","S","A","N" };
	
	public static final String CREATION = "creation";
	public static final String MANUAL = "manual";
	public static final String RULE = "rule";
	public static final String DELAY = "delay";
	public static final String SUB_PROCESS = "subprocess";
	public static final String AUTOMATED = "automated";
	public static final String NOT_APPLICABLE = "not_applicable";

	private static final String[] typeMnemonics = {CREATION,	MANUAL,	RULE,	DELAY, SUB_PROCESS, AUTOMATED, NOT_APPLICABLE};

	private String durationType = null;
    /**
     * Defaults apply until the setters are called: rollback UNDO, reevaluate REDO.
     */
    private RollbackCompensationStrategy rollbackCompensationStrategy = RollbackCompensationStrategy.UNDO;
    private ReevaluateCompensationStrategy reevaluateCompensationStrategy = ReevaluateCompensationStrategy.REDO;
	
	/**
	 * Keyed by mnemonic, so a later entry with the same mnemonic replaces the earlier one.
	 */
	private final Map<String, State> states = new HashMap<String, State>();
	private final Map<String, Status> statuses = new HashMap<String, Status>();
	
	private final boolean sequential;
	private final long pivotNodeId;
    private final String pivotNodeType;
    
	public Task(
        long tid, 
        String type, 
        String description, 
        String mnemonic, 
        String durationType, 
        long cartridgeID, 
        short priorityOffset) throws IllegalArgumentException
	{
        super(tid, mnemonic, description, cartridgeID);

		this.type = getType(type);
        this.views = new HashMap<OrderTypeNSource, ViewTemplate>();
		this.durationType = durationType;
		this.behaviors = new HashMap<String,Behavior>();
        this.priorityOffset = priorityOffset;
        this.falloutsMapByTypeNSource = new HashMap<OrderTypeNSource, Map<String,Fallout>>();
        // This constructor sets no pivot node, so isMultiThreadedTask is false for tasks built
        // this way.
        this.sequential = false;
        this.pivotNodeId = NO_ID;
        this.pivotNodeType = NOT_APPLICABLE;
	}

	public Task(
	        long tid, 
	        String type, 
	        String description, 
	        String mnemonic, 
	        String durationType, 
	        long cartridgeID, 
	        short priorityOffset, 
	        boolean sequential, 
	        long pivotNodeId, 
	        String pivotNodeType) throws IllegalArgumentException
    {
	    super(tid, mnemonic, description, cartridgeID);

	    this.type = getType(type);
	    this.views = new HashMap<OrderTypeNSource, ViewTemplate>();
	    this.durationType = durationType;
	    this.behaviors = new HashMap<String,Behavior>();
	    this.priorityOffset = priorityOffset;
	    this.falloutsMapByTypeNSource = new HashMap<OrderTypeNSource, Map<String,Fallout>>();
	    this.sequential = sequential;
	    this.pivotNodeId = pivotNodeId;
	    this.pivotNodeType = pivotNodeType;
	}
	
    /**
     * Empty override, so this check rejects no task ID.
     */
    @Override
    protected void checkIDIsValid(long id) throws IllegalArgumentException
    {
    }
    
	public int getType()
	{
		return this.type;
	}

	public boolean isType(int type)
	{
		return (this.type == type);
	}
	
	public char getTypeCode()
	{
		// Direct array lookup; always in range because type comes from getType.
		return typeCode[type];
	}
	
	public String getTypeMnemonic()
	{
		return typeMnemonics[type];
	}
	
	public String getTypeCodeAsString()
	{
		return typeCodeAsString[type];
	}
	
	/**
	 * Exact, case-sensitive match: "s" falls through to NA_TYPE, and a null type throws
	 * NullPointerException on the first equals call.
	 */
	private int getType(String type)
	{
		if (type.equals("C"))
			return CREATION_TYPE;
		if (type.equals("M"))
			return MANUAL_TYPE;
		if (type.equals("A"))
			return AUTOMATED_TYPE;
		if (type.equals("D"))
			return DELAY_TYPE;
		if (type.equals("R"))
			return RULE_TYPE;
		if (type.equals("S"))
			return SUB_PROCESS_TYPE;
		// any unrecognised code maps to NOT_APPLICABLE
		return NA_TYPE;
	}
    
    public void setView( final OrderTypeNSource otns, final ViewTemplate t )
    {
        // A new template replaces any earlier one for an equal type-and-source pair.
        this.views.put( otns, t );
    }
    
    public ViewTemplate getView( final OrderTypeNSource otns )
    {
        return this.views.get( otns );
    }
    
    public ViewTemplate getViewFor( final String otMnemonic, final String orderSource )
    {
    	// Either mnemonic being null yields null without scanning.
    	if (otMnemonic==null || orderSource==null) 
        	return null;
    	
    	Set<OrderTypeNSource> keys = views.keySet();
        Iterator<OrderTypeNSource> iter = keys.iterator();
        while (iter.hasNext()) {
        	OrderTypeNSource typensource = iter.next();
        	ViewTemplate view = (ViewTemplate)views.get(typensource);           
        	// Matches on mnemonics rather than IDs, scanning in HashMap order and returning the
        	// first hit, or null when none matches.
        	if ( typensource.getOrderType().getMnemonic().equals(otMnemonic) &&  typensource.getOrderSource().getMnemonic().equals(orderSource)) {
                return view;
            }
        }
        return null;
    }

    public Map<OrderTypeNSource,ViewTemplate> getViewMapping()
    {
        // Read-only view that still shows later setView calls.
        return Collections.unmodifiableMap( views );
    }
    
	public Set<OrderTypeNSource> getViewableOrderTypesNSources()
	{
		return getViewMapping().keySet();
	}

	public String getDurationType() 
	{
		return durationType;
	}

	public boolean isScheduleBased() 
	{
		// Exact, case-sensitive comparison; a null duration type gives false.
		return "SCHEDULE".equals(this.durationType);
	}
		
    @Override
    public String toString()
    {
        return this.getDescription() + " [" + this.getMnemonic() + " (id=" + this.getID() + ")" + "]";
    }   

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof com.brivanex.oms.model.workgroup.Task)
		{
			Task compareTask = (Task)o;
			// Tasks are equal when both ID and type code match; description, mnemonic, views and
			// other settings are not compared.
			if ((compareTask.getID() == this.getID())&&(compareTask.getTypeCode() == this.getTypeCode()))
			{
				return true;
			}
		}
		return false;
	}
		
	public Behavior getBehaviorFor(String nodeName)
		{
		// Returns null for a process point never passed to setBehavior.
		if(behaviors.get(nodeName) == null){
			return null;
		}
		
		return (Behavior)behaviors.get(nodeName);
		}
	
	public void setBehavior(Behavior behavior, String fromProcessPoint){
		behaviors.put(fromProcessPoint, behavior);
	}

	@Override
	public String getValue()
	{
		// The option value is the task ID in decimal, for example 42 becomes "42".
		return String.valueOf(this.getID());
	}

    public void setPriorityOffset( final short priorityOffset )
    {
        this.priorityOffset = priorityOffset;
    }
    
    public short getPriorityOffset()
    {
        return this.priorityOffset;
    }
    
    public void setRollbackCompensationStrategy( final RollbackCompensationStrategy rollbackCompensationStrategy )
    {
    	this.rollbackCompensationStrategy = rollbackCompensationStrategy;
    }
    
    public RollbackCompensationStrategy getRollbackCompensationStrategy()
    {
    	return this.rollbackCompensationStrategy;
    }
    
    public void setReevaluateCompensationStrategy( final ReevaluateCompensationStrategy reevaluateCompensationStrategy )
    {
    	this.reevaluateCompensationStrategy = reevaluateCompensationStrategy;
    }
    
    public ReevaluateCompensationStrategy getReevaluateCompensationStrategy()
    {
    	return this.reevaluateCompensationStrategy;
    }
    
    public void addFallout( final Fallout falloutDef, final OrderTypeNSource otns )
    {
        // The inner map for a pair is created on its first fallout and is keyed by the fallout's
        // mnemonic.
        Map<String,Fallout> list = this.falloutsMapByTypeNSource.get( otns );
        if( list == null )
        {
            list = new HashMap<String,Fallout>();
            this.falloutsMapByTypeNSource.put( otns, list );
        }
        // A second fallout with the same mnemonic for the same pair replaces the first.
        list.put( falloutDef.getMnemonic(), falloutDef );
    }

    public Fallout getFallout( final OrderTypeNSource otns, final String mnemonic )
    {
        Map<String,Fallout> list = this.falloutsMapByTypeNSource.get( otns );
        if( list != null )
        {
            return list.get( mnemonic );
        }
        return null;
    }

    public Map<String,Fallout> getFallouts( final OrderTypeNSource typeNSource )
    {
    	Map<String,Fallout> fallOutsMap = this.falloutsMapByTypeNSource.get( typeNSource );
        // Returns null, not an empty map, for a pair that has no fallouts, so callers must check
        // before using it.
        return fallOutsMap != null ?
               Collections.unmodifiableMap( fallOutsMap ) : null;
    }
    
    public void addState( final State state )
    {
        if( state != null )
        {
        	// Null is ignored.
        	states.put( state.getMnemonic(), state );
        }
    }

    public boolean declaresState( final State state )
    {
        // Scans every declared value and relies on State.equals, not on the mnemonic key.
        return states.containsValue( state );
    }

    public State getState( final String mnemonic )
    {
        return states.get( mnemonic );
    }
	
    public void addStatus( final Status status )
    {
        if( status != null )
        {
        	statuses.put( status.getMnemonic(), status );
        }
    }
    
    public boolean declaresStatus( final Status status )
    {
        // Same value scan as declaresState, using Status.equals.
        return statuses.containsValue( status );
    }

    public boolean isSubProcessType()
    {
        // Compares the type mnemonic case-insensitively, which holds only for SUB_PROCESS_TYPE.
        return (this.getTypeMnemonic().equalsIgnoreCase(Task.SUB_PROCESS));
    }
    
	public boolean isSequential()
	{
		return sequential;
	}

	public String getPivotNodeType()
	{
		return pivotNodeType;
	}

	public long getPivotNodeId()
	{
		return pivotNodeId;
	}
	
	public boolean isMultiThreadedTask()
	{
		// True only when a pivot node ID other than NO_ID was supplied to the longer constructor.
		return pivotNodeId != NO_ID;
	}
}
