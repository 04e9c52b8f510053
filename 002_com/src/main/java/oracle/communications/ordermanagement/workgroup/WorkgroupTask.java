/*
 * Records which execution modes a workgroup may use for one task. The constructor decodes an
 * integer bit mask into six permission flags, then turns those flags into an ordered list of
 * one-letter mode codes. getSQLExecutionModeCodes joins that list into a quoted, comma-separated
 * string, and isAllowed checks a TaskExecutionMode type against the flags. Nothing here changes
 * the flags after construction, but getExecutionModeCodes hands out the mode list itself.
 */
package oracle.communications.ordermanagement.workgroup;

import com.brivanex.oms.model.workgroup.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class WorkgroupTask implements Serializable {
    
	private static final long serialVersionUID = 3157143152808448981L;

    public static final String DO_CODE = "D";

    public static final String REDO_CODE = "R";

    public static final String UNDO_CODE = "U";

    /**
     * The two amend codes have no bit of their own: A is added together with D, and B together
     * with E.
     */
    public static final String AMEND_DO_CODE = "A";

    public static final String FAILED_DO_CODE = "E";

    public static final String FAILED_REDO_CODE = "S";

    public static final String FAILED_UNDO_CODE = "V";

    public static final String FAILED_AMEND_DO_CODE = "B";

    /**
     * Bit values tested against the constructor's executionModes mask. Any bit above 0x20 is
     * ignored.
     */
    private static final int DO = 0x01;

    private static final int REDO = 0x02;

    private static final int UNDO = 0x04;

    private static final int FAILED_DO = 0x08;

    private static final int FAILED_REDO = 0x10;

    private static final int FAILED_UNDO = 0x20;

    private final Task task;

    /**
     * These flags start false and are set only in the constructor.
     */
    private boolean redoAllowed = false;

    private boolean undoAllowed = false;

    private boolean doAllowed = false;

    private boolean failedRedoAllowed = false;

    private boolean failedUndoAllowed = false;

    private boolean failedDoAllowed = false;

    /**
     * Filled once in the constructor. getExecutionModeCodes returns this same list, not a copy.
     */
    private final Collection<String> modes = new ArrayList<String>();

    /**
     * The constructor does not add this task to the workgroup's task set; Workgroup.addTask does
     * that separately.
     */
    private final Workgroup workgroup;

	/**
	 * Constructor 
	 */
	public WorkgroupTask(Workgroup workgroup, Task task, int executionModes) {
	    this.workgroup = workgroup;
		this.task = task;
		// Each test keeps a single bit, so the flags are independent. For example, executionModes
		// 0x0D (1+4+8) sets doAllowed, undoAllowed and failedDoAllowed and leaves the other three
		// false.
		if ((executionModes & DO) == DO) {
		    doAllowed = true;
		}
        if ((executionModes & REDO) == REDO) {
            redoAllowed = true;
        }
        if ((executionModes & UNDO) == UNDO) {
            undoAllowed = true;
        }
        if ((executionModes & FAILED_DO) == FAILED_DO) {
            failedDoAllowed = true;
        }
        if ((executionModes & FAILED_REDO) == FAILED_REDO) {
            failedRedoAllowed = true;
        }
        if ((executionModes & FAILED_UNDO) == FAILED_UNDO) {
            failedUndoAllowed = true;
        }
        
        // Codes are appended in this fixed order, so the mask 0x0D yields the list D, A, U, E, B.
        if (isDoAllowed()) {
            modes.add(DO_CODE);
            modes.add(AMEND_DO_CODE);
        }
        
        if (isRedoAllowed()) {
            modes.add(REDO_CODE);
        }
        
        if (isUndoAllowed()) {
            modes.add(UNDO_CODE);
        }
        
        if (isFailedDoAllowed()) {
            modes.add(FAILED_DO_CODE);
            modes.add(FAILED_AMEND_DO_CODE);
        }
        
        if (isFailedRedoAllowed()) {
            modes.add(FAILED_REDO_CODE);
        }
        
        if (isFailedUndoAllowed()) {
            modes.add(FAILED_UNDO_CODE);
        }
	}

	/**
	 * Returns the task.
	 *
	 * @return Task task.
	 */
	public Task getTask() {
		return task;
	}

    /**
     * Returns the doAllowed.
     *
     * @return boolean doAllowed.
     */
    public boolean isDoAllowed() {
        return doAllowed;
    }

    /**
     * Returns the redoAllowed.
     *
     * @return boolean redoAllowed.
     */
    private boolean isRedoAllowed() {
        return redoAllowed;
    }

    /**
     * Returns the undoAllowed.
     *
     * @return boolean undoAllowed.
     */
    private boolean isUndoAllowed() {
        return undoAllowed;
    }

    /**
     * Returns the failedDoAllowed.
     *
     * @return boolean failedDoAllowed.
     */
    private boolean isFailedDoAllowed() {
        return failedDoAllowed;
    }

    /**
     * Returns the failedRedoAllowed.
     *
     * @return boolean failedRedoAllowed.
     */
    private boolean isFailedRedoAllowed() {
        return failedRedoAllowed;
    }

    /**
     * Returns the failedUndoAllowed.
     *
     * @return boolean failedUndoAllowed.
     */
    private boolean isFailedUndoAllowed() {
        return failedUndoAllowed;
    }
    
    /**
     * Returns the modes.
     *
     * @return Collection modes.
     */
    public Collection<String> getExecutionModeCodes() {
        return modes;
    }
    
    /**
     * Wraps each code in single quotes followed by a comma, then drops the final character to
     * remove the trailing comma. For example, codes D and A give 'D','A'. This expects at least
     * one code to be present.
     */
    public String getSQLExecutionModeCodes() {
        StringBuffer codes = new StringBuffer();
        
        Collection<String> executionModeCodes = getExecutionModeCodes();
        Iterator<String> executionModeCodesIterator = executionModeCodes.iterator();
        String executionModeCode;
        while (executionModeCodesIterator.hasNext()) {
            executionModeCode = executionModeCodesIterator.next();
            codes.append("\'" + executionModeCode + "\',");
        }

        return codes.substring(0, codes.length() - 1);
    }

    /**
     * The amend types share the plain DO and FAILED_DO flags, which matches the constructor
     * listing A with D and B with E. Any type not listed returns false, and a null mode throws
     * NullPointerException in the switch.
     */
    public boolean isAllowed(TaskExecutionMode.Type mode) {
        switch (mode) {
            case AMEND_DO:
            case DO:
                return isDoAllowed();      
            case FAILED_AMEND_DO:
            case FAILED_DO:
                return isFailedDoAllowed();                
            case REDO:
                return isRedoAllowed();            
            case FAILED_REDO:
                return isFailedRedoAllowed();            
            case UNDO:
                return isUndoAllowed();                       
            case FAILED_UNDO:
                return isFailedUndoAllowed();            
            default:
                return false;
        }
    }
    
    /**
     * Returns the workgroup.
     *
     * @return Workgroup workgroup.
     */
    public Workgroup getWorkgroup() {
        return workgroup;
    }

}
