/*
 * Records which execution modes are allowed for one task in a workgroup. It decodes a bit mask
 * into six flags and a list of one-letter mode codes. All decoding happens in the constructor, so
 * the flags are fixed afterwards, although the code list is returned live. isAllowed answers for
 * each mode from the flags, while getSQLExecutionModeCodes renders the codes as a quoted,
 * comma-separated list for SQL.
 */
package com.brivanex.oms.model.workgroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

/**
 * Class to store information about tasks contained in workgroups
 */
public class WorkgroupTask implements Serializable {
    private static final long serialVersionUID = 3157143152808448981L;
    /**
     * Codes placed in modes; each amend code is added together with its plain counterpart, because
     * amend has no bit of its own.
     */
    public static final String DO_CODE = "D";
    public static final String REDO_CODE = "R";
    public static final String UNDO_CODE = "U";
    public static final String AMEND_DO_CODE = "A";
    public static final String FAILED_DO_CODE = "E";
    public static final String FAILED_REDO_CODE = "S";
    public static final String FAILED_UNDO_CODE = "V";
    public static final String FAILED_AMEND_DO_CODE = "B";
    /**
     * Bit values for the executionModes mask; for example, 5 (DO plus UNDO) allows do and undo.
     */
    private static final int DO = 1;
    private static final int REDO = 2;
    private static final int UNDO = 4;
    private static final int FAILED_DO = 8;
    private static final int FAILED_REDO = 16;
    private static final int FAILED_UNDO = 32;
    private final Task task;
    private boolean redoAllowed = false;
    private boolean undoAllowed = false;
    private boolean doAllowed = false;
    private boolean failedRedoAllowed = false;
    private boolean failedUndoAllowed = false;
    private boolean failedDoAllowed = false;
    /**
     * Filled once by the constructor in a fixed order (D, A, R, U, E, B, S, V), keeping only the
     * codes whose flags are set.
     */
    private final Collection<String> modes = new ArrayList<String>();
    private final Workgroup workgroup;

    /**
     * WorkgroupTask constructor
     *
     * @param workgroup      owning workgroup
     * @param task           the task
     * @param executionModes redo/undo/do allowed
     */
    public WorkgroupTask(Workgroup workgroup, Task task, int executionModes) {
        // Only the reference is stored; the task is not added to the workgroup here, so
        // Workgroup.addTask is a separate call.
        this.workgroup = workgroup;
        this.task = task;
        // Each bit is tested separately, and bits above 32 are ignored. For example, 13 = 1+4+8
        // sets do, undo and failed-do.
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
        // Do enables both the D and A codes, so a mask of 1 yields modes [D, A].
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
        // Failed-do likewise enables both E and B.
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
     * get method
     */
    public Task getTask() {
        return this.task;
    }

    /**
     * get method
     */
    public boolean isDoAllowed() {
        return this.doAllowed;
    }

    /**
     * get method
     */
    private boolean isRedoAllowed() {
        return this.redoAllowed;
    }

    /**
     * get method
     */
    private boolean isUndoAllowed() {
        return this.undoAllowed;
    }

    /**
     * get method
     */
    private boolean isFailedDoAllowed() {
        return this.failedDoAllowed;
    }

    /**
     * get method
     */
    private boolean isFailedRedoAllowed() {
        return this.failedRedoAllowed;
    }

    /**
     * get method
     */
    private boolean isFailedUndoAllowed() {
        return this.failedUndoAllowed;
    }

    /**
     * Retrieves the collection of execution modes allowed for the task.
     *
     * @return the collection of execution modes allowed for the task.
     */
    public Collection<String> getExecutionModeCodes() {
        return this.modes;
    }

    public String getSQLExecutionModeCodes() {
        StringBuffer codes = new StringBuffer();
        final Collection<String> executionModeCodes = this.getExecutionModeCodes();
        for (final String code : executionModeCodes) {
            // Each code becomes 'X' followed by a comma.
            codes.append("\'" + code + "\',");
        }
        // Drops the trailing comma, so modes [D, A] give 'D','A'. When no mode is allowed the
        // buffer is empty and substring(0, -1) throws StringIndexOutOfBoundsException.
        return (codes.substring(0, codes.length() - 1));
    }

    /**
     * Check if execution in a specific mode is allowed.
     *
     * @param mode execection mode to check
     * @return true if execution in a specics mode allowed.
     */
    public boolean isAllowed(TaskExecutionMode.Type mode) {
        switch (mode) {
            // The amend types share the do flags, which agrees with the constructor adding A
            // alongside D and B alongside E.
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
            // Any other mode type is reported as not allowed.
            default:
                return false;
        }
    }

    public Workgroup getWorkgroup() {
        return this.workgroup;
    }
}
