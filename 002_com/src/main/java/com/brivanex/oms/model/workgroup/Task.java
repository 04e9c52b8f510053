package com.brivanex.oms.model.workgroup;

import com.brivanex.oms.model.order.Fallout;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.MnemonicEntitySupport;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.ViewTemplate;

public class Task extends MnemonicEntitySupport implements HTMLOptionValue, DuplicatedValue {
	private static final long serialVersionUID = 4876756648347721429L;

	// Type is one of a number of task types - Automated, Creation, Delay, Manual, 
	//  Not applicable, Rule, or Sub Process.
	private final int type; 
	private final Map<OrderTypeNSource, ViewTemplate> views;

	//TODO: need to handle durationType is SCHEDULE better
	private String durationType = null;

	
	/**
	 * A list of behaviors based on processing point
	 */
	private final Map<String, Behavior> behaviors;
	private final Map<OrderTypeNSource, Map<String, Fallout>> falloutsMapByTypeNSource; 

	private short priorityOffset;
	private RollbackCompensationStrategy rollbackCompensationStrategy = RollbackCompensationStrategy.UNDO;
	private ReevaluateCompensationStrategy reevaluateCompensationStrategy = ReevaluateCompensationStrategy.REDO;

	private final Map<String, State> states = new HashMap<String, State>();
	private final Map<String, Status> statuses = new HashMap<String, Status>();

	
	private final boolean sequential;
	private final long pivotNodeId;
	private final String pivotNodeType;

	public static final int NO_ID = -1;
	public static final int CREATION_TYPE = 0;
	public static final int MANUAL_TYPE = 1;
	public static final int RULE_TYPE = 2;
	public static final int DELAY_TYPE = 3;
	public static final int SUB_PROCESS_TYPE = 4;
	public static final int AUTOMATED_TYPE = 5;
	public static final int NA_TYPE = 6;

	public enum RollbackCompensationStrategy {
		UNDO,
		IGNORE
	}
	
	public enum ReevaluateCompensationStrategy {
		REDO,
		UNDO,
		IGNORE
	}

	/**
	 * Indexed by the type constants, so the position of each entry must match CREATION_TYPE
	 * through NA_TYPE; typeCodeAsString and typeMnemonics follow the same order.
	 */
	private static final char[] typeCode = {'C', 'M', 'R', 'D', 'S', 'A', 'N'};
	private static final String[] typeCodeAsString = {"C", "M", "R", "D", "S", "A", "N"};

	public static final String CREATION = "creation";
	public static final String MANUAL = "manual";
	public static final String RULE = "rule";
	public static final String DELAY = "delay";
	public static final String SUB_PROCESS = "subprocess";
	public static final String AUTOMATED = "automated";
	public static final String NOT_APPLICABLE = "not_applicable";
	public static final String START1 = "start1";

	private static final String[] typeMnemonics = {CREATION, MANUAL, RULE, DELAY, SUB_PROCESS, AUTOMATED, NOT_APPLICABLE};
	
	/**
	 * Builds a task that is not multi-threaded: sequential false, pivotNodeId equal to NO_ID,
	 * pivot type not_applicable.
	 */
	public Task(long tid, String type, String description, String mnemonic, String durationType,
			IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor, short priorityOffset) {
		super(tid, mnemonic, description, cartridgeMetaDataAccessor);
		// An unrecognised type code maps to NA_TYPE rather than failing; a null code throws
		// NullPointerException.
		this.type = getType(type);
		views = new HashMap<OrderTypeNSource, ViewTemplate>();
		this.durationType = durationType;		
		behaviors = new HashMap<String, Behavior>();
		this.priorityOffset = priorityOffset;		
		falloutsMapByTypeNSource = new HashMap<OrderTypeNSource, Map<String, Fallout>>();
		
		// Not sequential and pivotNodeId -1 indicate no multi-threading;
		// pivotNodeType is "not_applicable".
		this.sequential = false;
		this.pivotNodeId = -1;
		this.pivotNodeType = NOT_APPLICABLE;
	}
	
	/**
	 * A pivotNodeId other than NO_ID makes isMultiThreadedTask return true.
	 */
	public Task(long tid, String type, String description, String mnemonic, String durationType,
			IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor, short priorityOffset,
			boolean sequential, long pivotNodeId, String pivotNodeType) {
		super(tid, mnemonic, description, cartridgeMetaDataAccessor);
		this.type = getType(type);
		views = new HashMap<OrderTypeNSource, ViewTemplate>();
		this.durationType = durationType;		
		behaviors = new HashMap<String, Behavior>();
		this.priorityOffset = priorityOffset;		
		falloutsMapByTypeNSource = new HashMap<OrderTypeNSource, Map<String, Fallout>>();
		this.sequential = sequential;
		this.pivotNodeId = pivotNodeId;
		this.pivotNodeType = pivotNodeType;
	}

	/**
     * Make sure that the given ID is a valid ID for this kind of entity.
     * @param id ID to check for validity.
     */
	@Override
    protected void checkIDIsValid(long id) throws IllegalArgumentException {
		//already constructed, and won't change, no need to check again
    }

	public int getType() {
		return type;
	}

	public boolean isType(int type) {
		return this.type == type;
	}

	/**
	 * Return the type as a single character code
	 * @return the type as an alphabet character constant
	 */
	public char getTypeCode() {
		return typeCode[type];
	}

	public String getTypeMnemonic() {
		return typeMnemonics[type];
	}

	/**
	 * Return the type as a single character code
	 * @return the type as an alphabet character constant in format of String
	 */
	public String getTypeCodeAsString() {
		return typeCodeAsString[type];
	}

	/**
	 * Codes are case-sensitive, so "c" becomes NA_TYPE.
	 */
	private int getType(String type) {
		if (type.equals("C")) return CREATION_TYPE;
		else if (type.equals("M")) return MANUAL_TYPE;
		else if (type.equals("A")) return AUTOMATED_TYPE;
		else if (type.equals("D")) return DELAY_TYPE;
		else if (type.equals("R")) return RULE_TYPE;
		else if (type.equals("S")) return SUB_PROCESS_TYPE;
		else return NA_TYPE;
	}

	public void setView(OrderTypeNSource typeNSource, ViewTemplate view) {
		views.put(typeNSource, view);
	}

	public ViewTemplate getView(OrderTypeNSource typeNSource) {
		return views.get(typeNSource);
	}

	/**
	 * Returns the first view whose order type and source mnemonics equal the arguments, or null
	 * for a null argument or no match.
	 */
	public ViewTemplate getViewFor(String type, String source) {
		if (type == null || source == null) return null;
		Set<OrderTypeNSource> keys = views.keySet();
		Iterator<OrderTypeNSource> iter = keys.iterator();
		while (iter.hasNext()) {
			OrderTypeNSource typensource = iter.next();
			ViewTemplate view = views.get(typensource);
			if (typensource.getOrderType().getMnemonic().equals(type) 
					&& typensource.getOrderSource().getMnemonic().equals(source))
				return view;
		}

		return null;
	}

	public Map<OrderTypeNSource, ViewTemplate> getViewMapping() {
		return Collections.unmodifiableMap(views);
	}
		
	public Set<OrderTypeNSource> getViewableOrderTypesNSources() {
		return getViewMapping().keySet();
	}
	
	public String getDurationType() {
		return durationType;
	}

	/**
	 * Only the exact, case-sensitive string "SCHEDULE" counts; a null duration type gives false.
	 */
	public boolean isScheduleBased() {
		return "SCHEDULE".equals(durationType);
	}


	@Override
	public String toString()
	{
		return getDescription() + " [" + getMnemonic() + " (id=" + getID() + ")]";
	}

	/**
	 * The JDK specification for equals(...) is as follows:
	 *<UL>
	 *<LI>It is <I>reflexive</I>:
	 *        for any reference value <CODE>x</CODE>,
	 *        <CODE>x.equals(x)</CODE> should return
	 *        <CODE>true</CODE>.
	 *<LI>It is <I>symmetric</I>:
	 *        for any reference values <CODE>x</CODE> and <CODE>y</CODE>,
	 *        <CODE>x.equals(y)</CODE> should return
	 *        <CODE>true</CODE> if and only if
	 *        <CODE>y.equals(x)</CODE> returns <CODE>true</CODE>.
	 *<LI>It is <I>transitive</I>:
	 *        for any reference values <CODE>x</CODE>,
	 *        <CODE>y</CODE>, and <CODE>z</CODE>, if
	 *        <CODE>x.equals(y)</CODE> returns
	 *        <CODE>true</CODE> and
	 *        <CODE>y.equals(z)</CODE> returns
	 *        <CODE>true</CODE>, then
	 *        <CODE>x.equals(z)</CODE> should return
	 *        <CODE>true</CODE>.
	 *<LI>It is <I>consistent</I>:
	 *        for any reference values <CODE>x</CODE> and <CODE>y</CODE>,
	 *        multiple invocations of <tt>x.equals(y)</tt> consistently
	 *        return <tt>true</tt> or consistently return <tt>false</tt>.
	 *<LI>For any non-null reference value <CODE>x</CODE>,
	 *        <CODE>x.equals(null)</CODE> should return
	 *        <CODE>false</CODE>.
	 *</UL>
	 */
	@Override
	public boolean equals(Object o) {
		// Equality uses the ID and type code only; hashCode is not overridden here, so hashed
		// collections rely on the inherited one.
		if (o instanceof Task) {
			Task compareTask = (Task) o;
			if (compareTask.getID() == getID() && compareTask.getTypeCode() == getTypeCode()) return true;
		}

		return false;
	}

	/**
	 * Returns null both for an unknown process point and for one mapped to null.
	 */
	public Behavior getBehaviorFor(String processPoint) {
		if (behaviors.get(processPoint) == null) return null;
		return behaviors.get(processPoint);
	}

	/**
	 * A second behavior for the same process point replaces the first.
	 */
	public void setBehavior(Behavior behavior, String processPoint) {
		behaviors.put(processPoint, behavior);
	}

	@Override
	public String getValue() {
			return String.valueOf(getID());
	}

	public void setPriorityOffset(short priorityOffset) {this.priorityOffset = priorityOffset;}
	public short getPriorityOffset() {return priorityOffset;}

	public void setRollbackCompensationStrategy(RollbackCompensationStrategy rollbackCompensationStrategy)
	{this.rollbackCompensationStrategy = rollbackCompensationStrategy;}
	public RollbackCompensationStrategy getRollbackCompensationStrategy() {return rollbackCompensationStrategy;}
	
	public void setReevaluateCompensationStrategy(ReevaluateCompensationStrategy reevaluateCompensationStrategy)
			{this.reevaluateCompensationStrategy = reevaluateCompensationStrategy;}
	public ReevaluateCompensationStrategy getReevaluateCompensationStrategy() {return reevaluateCompensationStrategy;}

	/**
	 * Fallouts are keyed by their mnemonic within each order type and source, so a duplicate
	 * mnemonic replaces the earlier fallout.
	 */
	public void addFallout(Fallout falloutDef, OrderTypeNSource typeNSource) {
		Map<String, Fallout> list = falloutsMapByTypeNSource.get(typeNSource);
		if (list == null) {
			list = new HashMap<String, Fallout>();
			this.falloutsMapByTypeNSource.put(typeNSource, list);
		}
		list.put(falloutDef.getMnemonic(), falloutDef);
	}

	public Fallout getFallout(OrderTypeNSource typeNSource, String mnemonic) {
		Map<String, Fallout> list = falloutsMapByTypeNSource.get(typeNSource);
		if (list == null) {
			return null;
		}
		return list.get(mnemonic);
	}

	/**
	 * Returns null, not an empty map, when no fallout was added for the key.
	 */
	public Map<String, Fallout> getFallouts(OrderTypeNSource typeNSource) {
		Map<String, Fallout> fallOutsMap = falloutsMapByTypeNSource.get(typeNSource);
		if (fallOutsMap != null) return Collections.unmodifiableMap(fallOutsMap);
		return null;
	}
	
	/**
	 * Keyed by mnemonic; null is ignored and a duplicate mnemonic replaces the earlier state.
	 */
	public void addState(State state){
		if (state!=null)
			states.put(state.getMnemonic(), state);
	}
	
	/**
	 * Linear scan over the values using State equality, not a lookup by mnemonic.
	 */
	public boolean declaresState(State state){
		return states.containsValue(state);
	}
	
	public State getState(String mnemonic){
		return states.get(mnemonic);
	}

	/**
	 * Keyed by mnemonic; null is ignored and a duplicate mnemonic replaces the earlier status.
	 */
	public void addStatus(Status status){
		if (status!=null)
			statuses.put(status.getMnemonic(), status);
	}
	
	public boolean declaresStatus(Status status){
		return statuses.containsValue(status);
	}

	public boolean isSubProcessType() {
		return getTypeMnemonic().equalsIgnoreCase(SUB_PROCESS);
	}
	
	public boolean isSequential(){
		return this.sequential;
	}
	
	public String getPivotNodeType(){
		return this.pivotNodeType;
	}
	
	public long getPivotNodeId(){
		return this.pivotNodeId;
	}
	
	public boolean isMultiThreadedTask(){
		return this.pivotNodeId != Task.NO_ID;
	}

	// A task is a valid option in a view drop down list unless it is of the
	// not applicable type, has no cartridge, or is "start1".
	public boolean isValidTaskOption(){
		// A cartridge ID of 0 is treated as having no cartridge.
		if(getType() == Task.NA_TYPE || getCartridgeID() == 0L || getMnemonic().equals(Task.START1)){
			return false;
		}
		
		return true;
	}

}
