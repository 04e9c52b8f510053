/*
 * Wraps one of nine task execution modes, each tied to a one-letter database code and a lowercase
 * XML name. The normal modes DO, REDO, UNDO and AMEND_DO each have a failed twin. Static helpers
 * convert between these twins and classify modes, using either precomputed unmodifiable sets or
 * direct comparisons. Instances are built from database codes, default to DO, and compare and hash
 * by their wrapped Type. fromAutomationExecutionModes turns a collection of XML names into a
 * sorted set of Types.
 */
package oracle.communications.ordermanagement.model.order;

import com.brivanex.oms.OMSException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class TaskExecutionMode implements Serializable {

    private static final long serialVersionUID = -8532169052934802659L;
    /**
     * Each code must stay distinct, because valueOfDb returns the first constant whose code
     * matches.
     */
    public static final String DB_DO_MODE = "D";
    public static final String DB_FAILED_DO_MODE = "E";
    public static final String DB_REDO_MODE = "R";
    public static final String DB_FAILED_REDO_MODE = "S";
    public static final String DB_UNDO_MODE = "U";
    public static final String DB_FAILED_UNDO_MODE = "V";
    public static final String DB_AMEND_DO_MODE = "A";
    public static final String DB_FAILED_AMEND_DO_MODE = "B";
    public static final String DB_ITEM_UNDO_MODE = "I";

	/**
	 * List of supported execution modes.
	 * 
	 */
	public enum Type {

		/**
		 * Declaration order sets the natural ordering used by the TreeSet in
		 * fromAutomationExecutionModes, so reordering these constants changes the iteration order
		 * of its result.
		 */
		DO(DB_DO_MODE, "do"),
		REDO(DB_REDO_MODE, "redo"),
		UNDO(DB_UNDO_MODE, "undo"),
		AMEND_DO(DB_AMEND_DO_MODE, "amend_do"),
		FAILED_DO(DB_FAILED_DO_MODE, "failed_do"),
		FAILED_REDO(DB_FAILED_REDO_MODE, "failed_redo"),
		FAILED_UNDO(DB_FAILED_UNDO_MODE, "failed_undo"),
		FAILED_AMEND_DO(DB_FAILED_AMEND_DO_MODE, "failed_amend_do"),
		ITEM_UNDO(DB_ITEM_UNDO_MODE, "item_undo");

		private final String dbValue;
		private final String xmlValue;

		private Type(String dbValue, String xmlValue) {
			this.dbValue = dbValue;
			this.xmlValue = xmlValue;
		}

		public String dbValue() {
			return dbValue;
		}

		public String xmlValue() {
			return xmlValue;
		}

		/**
		 * Null or empty input becomes DO rather than being rejected; any other unknown code throws
		 * RuntimeException.
		 */
		public static Type valueOfDb(final String dbValue) {
			if (dbValue == null || dbValue.equals("")) {
				return DO;
			}
			if (DO.dbValue.equals(dbValue)) {
				return DO;
			} else if (REDO.dbValue.equals(dbValue)) {
				return REDO;
			} else if (UNDO.dbValue.equals(dbValue)) {
				return UNDO;
			} else if(AMEND_DO.dbValue.equals(dbValue)) {
				return AMEND_DO;
			} else if (FAILED_DO.dbValue.equals(dbValue)) {
				return FAILED_DO;
			} else if (FAILED_REDO.dbValue.equals(dbValue)) {
				return FAILED_REDO;
			} else if (FAILED_UNDO.dbValue.equals(dbValue)) {
				return FAILED_UNDO;
			} else if(FAILED_AMEND_DO.dbValue.equals(dbValue)) {
				return FAILED_AMEND_DO;
			} else if(ITEM_UNDO.dbValue.equals(dbValue)) {
				return ITEM_UNDO;
			}

			throw new RuntimeException("Invalid database value:" + dbValue
					+ " for enum " + Type.class);
		}

		/**
		 * Compares against the lowercase names exactly, so "DO" or null throws RuntimeException.
		 */
		public static Type valueOfXml(final String xmlValue) {
			if (DO.xmlValue().equals(xmlValue)) {
				return DO;
			} else if (REDO.xmlValue().equals(xmlValue)) {
				return REDO;
			} else if (UNDO.xmlValue().equals(xmlValue)) {
				return UNDO;
			} else if(AMEND_DO.xmlValue().equals(xmlValue)) {
				return AMEND_DO;
			} else if (FAILED_DO.xmlValue().equals(xmlValue)) {
				return FAILED_DO;
			} else if (FAILED_REDO.xmlValue().equals(xmlValue)) {
				return FAILED_REDO;
			} else if (FAILED_UNDO.xmlValue().equals(xmlValue)) {
				return FAILED_UNDO;
			} else if(FAILED_AMEND_DO.xmlValue().equals(xmlValue)) {
				return FAILED_AMEND_DO;
			} else if(ITEM_UNDO.xmlValue().equals(xmlValue)) {
				return ITEM_UNDO;
			}

			throw new RuntimeException("Invalid xml value:" + xmlValue
					+ " for enum " + Type.class);
		}

		/**
		 * Input must be in toString form, which here is the XML name, e.g. "failed_redo" gives
		 * "S".
		 */
		public static String dbValue(final String value) {
			if (DO.toString().equals(value)) {
				return DO.dbValue;
			} else if (REDO.toString().equals(value)) {
				return REDO.dbValue;
			} else if (UNDO.toString().equals(value)) {
				return UNDO.dbValue;
			} else if (AMEND_DO.toString().equals(value)) {
				return AMEND_DO.dbValue();
			} else if (FAILED_DO.toString().equals(value)) {
				return FAILED_DO.dbValue;
			} else if (FAILED_REDO.toString().equals(value)) {
				return FAILED_REDO.dbValue;
			} else if (FAILED_UNDO.toString().equals(value)) {
				return FAILED_UNDO.dbValue;
			} else if (FAILED_AMEND_DO.toString().equals(value)) {
				return FAILED_AMEND_DO.dbValue();
			} else if (ITEM_UNDO.toString().equals(value)) {
				return ITEM_UNDO.dbValue();
			}

			throw new RuntimeException("Invalid value:" + value
					+ " for enum " + Type.class);
		}

		@Override
		public String toString() {
			// Returning the XML name lets the output of toString feed straight into valueOfXml and
			// dbValue.
			return xmlValue();
		}
	}

	private final Type enumValue;
	/**
	 * Holds the four FAILED_ modes and is wrapped as unmodifiable, so callers of
	 * getAllFailedModeTypes cannot change it.
	 */
	private static final Set<Type> failedModeTypes;
	/**
	 * Holds the redo, undo and amend-do modes together with their failed twins, six in all; DO,
	 * FAILED_DO and ITEM_UNDO are left out.
	 */
	private static final Set<Type> COMPENSATION_MODES;

	static {
		//Failed modes
		HashSet<Type> tmpFailedNodeTypes = new HashSet<Type>(4);

		tmpFailedNodeTypes.add(Type.FAILED_DO);
		tmpFailedNodeTypes.add(Type.FAILED_UNDO);
		tmpFailedNodeTypes.add(Type.FAILED_REDO);
		tmpFailedNodeTypes.add(Type.FAILED_AMEND_DO);

		failedModeTypes = Collections.unmodifiableSet(tmpFailedNodeTypes);

		//Compensating modes
		HashSet<Type> tmpRedoModes = new HashSet<Type>(2);

		tmpRedoModes.add(Type.REDO);
		tmpRedoModes.add(Type.FAILED_REDO);

		tmpRedoModes.add(Type.UNDO);
		tmpRedoModes.add(Type.FAILED_UNDO);

		tmpRedoModes.add(Type.AMEND_DO);
		tmpRedoModes.add(Type.FAILED_AMEND_DO);

		COMPENSATION_MODES = Collections.unmodifiableSet(tmpRedoModes);
	}

	/**
	 * Creates the DO mode without reading any code.
	 */
	public TaskExecutionMode() throws OMSException {
		enumValue = Type.DO;
	}

	/**
	 * A null or empty code yields DO; an unknown code throws RuntimeException.
	 */
	public TaskExecutionMode(String dbValue) throws OMSException {
		this.enumValue = Type.valueOfDb(dbValue);
	}

	public String getValue() {
		return String.valueOf(getEnumValue());
	}
	
	@Override
	public boolean equals(final Object o) {
		if (o instanceof TaskExecutionMode) {
			return ((TaskExecutionMode)o).getEnumValue() == getEnumValue();
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return "TaskExecutionMode [" + getEnumValue() + "]";
	}
	
	@Override
	public int hashCode() {
		// Hashes the XML name, which stays consistent with equals comparing the wrapped Types.
		return getEnumValue().xmlValue().hashCode();
	}

	public Type getEnumValue() {
		return enumValue;
	}

	/**
	 * The result is sorted by declaration order and duplicates collapse, e.g. ["undo","do","undo"]
	 * gives [DO, UNDO]. Any unknown name throws and the partial result is discarded. A null
	 * collection throws NullPointerException.
	 */
	public static Collection<Type> fromAutomationExecutionModes(Collection<String> automationExecutionModes) {
		Collection<Type> result = new TreeSet<Type>();

		for (String automationExecutionMode : automationExecutionModes) {
			result.add(Type.valueOfXml(automationExecutionMode));
		}

		return result;
	}
	
	/**
	 * Strips the failed flag, so FAILED_REDO gives REDO, while normal modes and ITEM_UNDO come
	 * back unchanged; null throws NullPointerException.
	 */
	public static Type getNormalMode(Type mode) {
		if (mode.equals(Type.FAILED_DO)) {
			return Type.DO;
		} else if (mode.equals(Type.FAILED_REDO)) {
			return Type.REDO;
		} else if (mode.equals(Type.FAILED_UNDO)) {
			return Type.UNDO;
		} else if (mode.equals(Type.FAILED_AMEND_DO)){ 
			return Type.AMEND_DO;
		} else{
			return mode;
		}
	}
	
	/**
	 * Inverse of getNormalMode: DO gives FAILED_DO, while failed modes and ITEM_UNDO come back
	 * unchanged, so applying it twice gives the same result as once.
	 */
	public static Type getFailedMode(Type mode) {
		if (mode.equals(Type.DO)) {
			return Type.FAILED_DO;
		} else if (mode.equals(Type.REDO)) {
			return Type.FAILED_REDO;
		} else if (mode.equals(Type.UNDO)) {
			return Type.FAILED_UNDO;
		} else if (mode.equals(Type.AMEND_DO)){
			return Type.FAILED_AMEND_DO;
		} else{
			return mode;
		}
	}
	
	/**
	 * Covers the same four modes as getAllFailedModeTypes, but checks them by comparison instead
	 * of the set.
	 */
	public static boolean isFailedMode(final Type mode) {
		if (mode.equals(Type.FAILED_DO) ||
			mode.equals(Type.FAILED_REDO) ||
			mode.equals(Type.FAILED_UNDO) || 
			mode.equals(Type.FAILED_AMEND_DO)) {
			return true;
		}else{
			return false;
		}
	}
	
	public static Set<Type> getAllFailedModeTypes() {
		return failedModeTypes;
	}

	/**
	 * Check if executionMode is REDO or FAILED_REDO
	 * 
	 * @param executionMode
	 * @return true if executionMode is redo or failed redo
	 */
	public static boolean isRedoMode(Type executionMode) {
		return (executionMode == Type.REDO) || ( executionMode == Type.FAILED_REDO);
	}

	/**
	 * Check if executionMode is UNDO or FAILED_UNDO
	 * 
	 * @param executionMode
	 * @return true if executionMode is undo or failed undo
	 */
	public static boolean isUndoMode(Type executionMode) {
		return executionMode == Type.UNDO || executionMode == Type.FAILED_UNDO;
	}

	/**
	 * Check if mode is compensating (REDO/FAILED_REDO , UNDO/FAILED_UNDO , AMEND_DO/FAILED_AMEND_DO)
	 * 
	 * @param executionMode
	 * @return true if mode is compensating
	 */
	
	public static boolean isCompensationMode(Type executionMode){
		// A set lookup, so null returns false instead of throwing.
		return COMPENSATION_MODES.contains(executionMode);
	}

	/**
	 * Check if executionMode is AMEND_DO or FAILED_AMEND_DO
	 * 
	 * @param executionMode
	 * @return true if executionMode is amend_do or failed amend_do
	 */

	public static boolean isAmendDoMode(Type executionMode){
		return (executionMode == Type.AMEND_DO) || (executionMode == Type.FAILED_AMEND_DO);
	}
}
