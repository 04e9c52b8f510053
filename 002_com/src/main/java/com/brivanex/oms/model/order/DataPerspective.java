package com.brivanex.oms.model.order;

import com.brivanex.oms.OMSException;

import java.util.Locale;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines a data perspective to be used for retrieval and creation of data instances. A DataPerspective can take up
 * one of three values, each having different semantics in terms of which version of the data is to be
 * retrieved/created:
 * <UL>
 * <LI>current: Retrieves/creates the latest data version</LI>
 * <LI>contemporary: Retrieves/creates latest data version with respect to arbitrary history ID</LI>
 * <LI>historical: Retrieves a data version that was valid with respect to arbitrary history ID</LI>
 * </UL>
 */

public final class DataPerspective implements HTMLOptionValue {

    private static final Log log = LogFactory.getLog(DataPerspective.class);

    /**
     * Each constant carries the lowercase string stored in the database. valueOfDb and toString
     * convert between the two, so renaming a value changes what is read and written.
     */
    public enum Type {
        CURRENT("current"),
        CONTEMPORARY("contemporary"),
        HISTORICAL("historical");

        private final String value;

        private Type(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }

        /**
         * Matching is exact and case-sensitive. "current" gives CURRENT, but "CURRENT", an unknown
         * string or null throws a RuntimeException.
         */
        public static Type valueOfDb(String dbValue) {
            if (CURRENT.getValue().equals(dbValue)) {
                return CURRENT;
            } else if (CONTEMPORARY.getValue().equals(dbValue)) {
                return CONTEMPORARY;
            } else if (HISTORICAL.getValue().equals(dbValue)) {
                return HISTORICAL;
            } else {
                throw new RuntimeException("Invalid value:"+dbValue+" for enum "+Type.class);
            }
        }

        /**
         * Returns the database string, so String.valueOf on a Type yields e.g. "historical", which
         * valueOfDb accepts back.
         */
        public String toString(){
            return getValue();
        }
    }

    /**
     * Constant containing the baseHistID when baseHistID is set to latest in History
     */
    public static final Long LATEST_IN_HISTORY = Long.MAX_VALUE;

    //Lazily created shared instances of the current, latest contemporary and dummy historical perspectives
    private static DataPerspective currentPerspective = null;
    /**
     * Like currentPerspective, these are created on first use and then returned to every caller,
     * so a setter call on one of them is seen by all later callers.
     */
    private static DataPerspective latestContemporary = null;
    private static DataPerspective dummyHistorical = null;

    private final Type enumValue;
    private Long baseHistID;
    private Long contextID;

    /**
     * Creates a new data perspective
     * @param value the dataperspective enum value
     * @param histID the base historyID of this perspective
     * @param contextID the context ID of this perspective
     */
    private DataPerspective(Type value, long histID, long contextID) {
        // Boxes both IDs and delegates, so every instance stores its IDs as Long.
        this(value, new Long(histID), new Long(contextID));
    }

    /**
     * Creates a new data perspective
     * @param value the dataperspective enum value
     * @param histID the base historyID of this perspective
     * @param contextID the context ID of this perspective
     */
    private DataPerspective(Type value, Long histID, Long contextID) {
        this.enumValue = value;
        setBaseHistID(histID);
        setContextID(contextID);
    }

    /**
     * Returns a data perspective for current perspective (historyID = LATEST_IN_HISTORY)
     */
    public static DataPerspective current(){
        if (null == currentPerspective){
            // Both IDs are LATEST_IN_HISTORY, selecting the newest version in both history and
            // context.
            currentPerspective = new DataPerspective(Type.CURRENT, LATEST_IN_HISTORY, LATEST_IN_HISTORY);
        }
        return currentPerspective;
    }

    /**
     *
     * @param dataPerspective
     * @return the type of the given dataperspective, or null if it is null
     */
    public static Type getType(DataPerspective dataPerspective){
        Type type = null;
        if(dataPerspective != null)
            type = dataPerspective.getEnumValue();
        return type;
    }

    /**
     * Returns a data perspective for some contemporary historyID.
     */
    public static DataPerspective contemporary(Long histID){
        // The context defaults to LATEST_IN_HISTORY here, while the historical factories default
        // it to 0.
        return new DataPerspective(Type.CONTEMPORARY, histID, LATEST_IN_HISTORY);
    }

    /**
     * Returns a data perspective for some contemporary historyID.
     */
    public static DataPerspective contemporary(Long histID, Long contextId){
        return new DataPerspective(Type.CONTEMPORARY, histID, contextId);
    }

    /**
     * Returns a singleton data perspective for the latest version of the data.
     */
    public static DataPerspective latestContemporary(){
        if (null == latestContemporary){
            // This instance equals every other contemporary perspective, since equals compares
            // only the Type.
            latestContemporary = contemporary(LATEST_IN_HISTORY);
        }
        return latestContemporary;
    }

    /**
     * Returns a dummy data perspective containing the root of an empty data tree.
     */
    public static DataPerspective dummyHistorical(){
        if (null == dummyHistorical){
            // With an int and a long literal, the (Type, long, long) constructor is chosen, giving
            // history ID -1 and context 0.
            dummyHistorical = new DataPerspective(Type.HISTORICAL, -1, 0L);
        }
        return dummyHistorical;
    }

    /**
     * Returns a data perspective for a specific historyID.
     */
    public static DataPerspective historical(long histID){
        return new DataPerspective(Type.HISTORICAL, histID, 0L);
    }

    /**
     * Returns a data perspective for a specific historyID.
     */
    public static DataPerspective historical(long histID, long contextID){
        return new DataPerspective(Type.HISTORICAL, histID, contextID);
    }   

    /**
     * Returns a data perspective for a specific historyID.
     */
    public static DataPerspective historical(DataPerspective dataPerspective){
        // Copies both IDs from the given perspective, whatever its type, and forces HISTORICAL. A
        // null argument throws NullPointerException.
        return new DataPerspective(Type.HISTORICAL, dataPerspective.getBaseHistID(), dataPerspective.getContextID());
    }

	/**
	 * Resolves a data perspective for a given execution mode and an optional
	 * operation history ID according to execution mode semantics:
	 * <UL>
	 * <LI>
	 * DO, FAILED_DO: act on latest valid order instance (perspective CURRENT)</LI>
	 * <LI>
	 * REDO, UNDO, AMEND_DO and their failed variants: act on latest valid order
	 * instance (perspective CONTEMPORARY) with respect to operation step</LI>
	 * </UL>
	 * 
	 * @param executionMode
	 *            the task execution mode
	 * @param operationHistID
	 *            the operation history ID to pin target instances to (only
	 *            required if the perspective is not CURRENT)
	 * @throws OMSException
	 */
    public static DataPerspective getDataPerspective(oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type executionMode, Long operationHistID) 
    	throws OMSException 
	{
		// historical has to be resolved from context, must be passed
		// explicitly by caller
		switch (executionMode) {
		// DO and FAILED_DO ignore operationHistID and return the shared current perspective. Every
		// other listed mode builds a new contemporary one pinned to operationHistID with context
		// LATEST_IN_HISTORY. HISTORICAL is never produced here.
		case DO:
			return current();
		case REDO:
			return contemporary(operationHistID);
		case UNDO:
			return contemporary(operationHistID);
		case AMEND_DO:
			return contemporary(operationHistID);


		case FAILED_DO:
			return current();
		case FAILED_REDO:       
			return contemporary(operationHistID);
		case FAILED_UNDO:
			return contemporary(operationHistID);
		case FAILED_AMEND_DO:
			return contemporary(operationHistID);
		default:
			// A mode not listed ends here with an unchecked RuntimeException, not OMSException. A
			// null mode throws NullPointerException at the switch.
			throw new RuntimeException("Unknown perspective for execution mode [" + executionMode
					+ "]");
		}
	}

    /**
     * Resolves a data perspective for a given execution mode, an optional operation history ID
     * and a context ID according to execution mode semantics:
     * <UL>
     * <LI>DO, FAILED_DO: act on latest valid order instance (perspective CURRENT)</LI>
     * <LI>REDO, UNDO, AMEND_DO and their failed variants: act on latest valid order instance
     * (perspective CONTEMPORARY) with respect to operation step and context</LI>
     * </UL>
     * @param executionMode the task execution mode
     * @param operationHistID the operation history ID to pin target instances to (only required if
     * the perspective is not CURRENT)
     * @param contextId the context ID for contemporary perspectives
     * @throws OMSException
     */
    public static DataPerspective getDataPerspective(oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type executionMode, Long operationHistID, long contextId) 
    	throws OMSException 
	{
		// historical has to be resolved from context, must be passed explicitly
		// by caller
		switch (executionMode) {
		// Same mapping as the two-argument overload, except that the contemporary perspectives
		// carry the given contextId.
		case DO:
			return current();
		case REDO:
			return contemporary(operationHistID, contextId);
		case UNDO:
			return contemporary(operationHistID, contextId);
		case AMEND_DO:
			return contemporary(operationHistID, contextId);

		case FAILED_DO:
			return current();
		case FAILED_REDO:
			return contemporary(operationHistID, contextId);
		case FAILED_UNDO:
			return contemporary(operationHistID, contextId);
		case FAILED_AMEND_DO:
			return contemporary(operationHistID, contextId);
		default:
			throw new RuntimeException("Unknown perspective for execution mode [" + executionMode
					+ "]");
		}
	}
    
    /**
     * Indexed by Type.ordinal(), so this order must match the declaration order CURRENT,
     * CONTEMPORARY, HISTORICAL.
     */
    private static final String[] MODE_DESCRIPTIONS = {
        "Current", "Contemporary", "Historical"
    };

    /**
     * The locale is not used, so the same English text is returned for every locale.
     */
    public String getDescription(final Locale locale) {
        return MODE_DESCRIPTIONS[getEnumValue().ordinal()];
    }

    public static String getDescription(final Locale locale, final Type dataPerspective) {
        return MODE_DESCRIPTIONS[dataPerspective.ordinal()];
    }

    public String getValue() {
        // Gives the Type's database string, e.g. "contemporary", not the enum constant name.
        return String.valueOf(getEnumValue());
    }

    /**
     * Only the Type is compared, so two perspectives with different history or context IDs are
     * equal if both are, say, CONTEMPORARY.
     */
    public boolean equals(Object o) {
        if (o instanceof DataPerspective) {
            return ((DataPerspective)o).getEnumValue() == getEnumValue();
        } else {
            return false;
        }
    }

    public String toString() {
        return "DataPerspective [" + getEnumValue() + "]";
    }

    public int hashCode() {
        // Hashes the same Type string that equals compares, so equal perspectives always share a
        // hash code.
        return getEnumValue().getValue().hashCode();
    }

    /**
     * Returns the enum domain of this data perspective object.
     * @return the enum value of this data perspective
     */
    public Type getEnumValue(){
        return enumValue;
    }
    
    /**
     * Sets the baseHistID of this DataPerspective object
     * @param histID the historyID
     */
    public void setBaseHistID(long histID) {
        setBaseHistID(new Long(histID));
    }

    /**
     * Sets the baseHistID of this DataPerspective object
     * @param histID the historyID
     */
    public void setBaseHistID(Long histID) {
        this.baseHistID = histID;
    }

    /**
     * Returns the base history ID for this data perspective
     * @return the base history ID (LATEST_IN_HISTORY for a current perspective)
     */
    public Long getBaseHistID() {
        return this.baseHistID;
    }

    /**
     * Sets the contextID of this DataPerspective object
     * @param contextID the context ID
     */
    public void setContextID(long contextID) {
        setContextID(new Long(contextID));
    }

    /**
     * Sets the contextID of this DataPerspective object
     * @param contextID the context ID
     */
    public void setContextID(Long contextID) {
        this.contextID = contextID;
    }

    /**
     * Returns the context ID for this data perspective
     * @return the context ID (LATEST_IN_HISTORY for a current perspective)
     */
    public Long getContextID() {
        return this.contextID;
    }
}
