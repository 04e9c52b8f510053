/*
 * Represents one task position inside a process: its identity, cartridge, owning Process and Task,
 * the positions that follow it, and the statuses that require a mandatory check. Process.traverse
 * walks the successor links and uses this class's equality to detect cycles. The two
 * mandatory-check methods combine the recorded statuses with the task type. Apart from the two
 * sets, every field is final and set in the constructor.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.model.DuplicatedValue;
import com.brivanex.oms.model.HTMLOptionValue;
import com.brivanex.oms.model.IDEntity;
import com.brivanex.oms.model.MnemonicEntity;
import com.brivanex.oms.model.workgroup.Task;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

import org.apache.commons.lang3.ObjectUtils;

public class ProcessPosition implements MnemonicEntity, IDEntity, HTMLOptionValue, DuplicatedValue, Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String mnemonic;
    private final String description;
    private final boolean showInProcessHistory;

    private final CartridgeDef cartridge;

    private final Process process;
    private final Task task;
    /**
     * Successor positions, filled by addNextPositionID, which is also called from
     * Process.addProcessJump, and walked by Process.traverse.
     */
    private final Set<ProcessPosition> nextPositionIDs;
    private final Set<Status> mandatoryCheckStatuses;

    /**
     * Cached toString text. It is transient, so it is rebuilt on the first call after
     * deserialization, and caching works because the fields it reads are final.
     */
    private transient String toString;

    public ProcessPosition(long id, String mnemonic, String description, CartridgeDef cartridge, 
	    Process process, Task task, boolean showInHistory) {
        if (id < -1) {
            throw new IllegalArgumentException("ID cannot be < -1");
        }
        this.id = id;
        this.mnemonic = mnemonic;
        this.description = description;
        this.cartridge = cartridge;
        this.process = process;
        this.task = task;
        this.showInProcessHistory = showInHistory;
        this.nextPositionIDs = new HashSet<>();
        this.mandatoryCheckStatuses = new HashSet<>();        
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getMnemonic() {
        return mnemonic;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getDescription(Locale locale) {
        return description;
    }

    @Override
    public void setCartridge(CartridgeDef c) throws UnsupportedOperationException {
        // The cartridge is fixed at construction, so this method always throws.
        throw new UnsupportedOperationException(getClass() + ".setCartridge(Cartridge) is not supported.");
    }

    @Override
    public CartridgeDef getCartridge() {
        return cartridge;
    }

    public Process getProcess(){
        return process;
    }

    public Task getTask(){
        return task;
    }

    @Override
    public String getNamespace() {
        if (cartridge != null) {
            return cartridge.getMnemonic();
        } else {
            return "-1";
        }
    }

    @Override
    public String getValue() {
        return String.valueOf(getID());
    }

    public boolean showInProcessHistory(){
        return showInProcessHistory;
    }

    public void addNextPositionID(ProcessPosition pos){
        nextPositionIDs.add(pos);
    }

    /**
     * status must be non-null, because its ID is read before anything else.
     */
    public void addMandatoryCheckStatus(Status status){
    	// status ID 9 is never recorded as needing a mandatory check
    	if (status.getID() != 9L) {
    		mandatoryCheckStatuses.add(status);
    	}
    }

    /**
     * @return	whether this position may require a mandatory check
     */
    public boolean mandatoryCheckMayBeRequired(){
        // Returns true when any status was recorded or when the task is of type 0, because
        // mandatoryCheckRequired can then return true. For example, no recorded statuses and a
        // task of another type give false.
        if (mandatoryCheckStatuses.isEmpty() && !task.isType(0)) {
            return false;
        }
        return true;
    }

    /**
     * @return	whether a mandatory check is required for the given status
     */
    public boolean mandatoryCheckRequired(Status status) {
        // A type-0 task always requires the check for status ID 3, whether or not that status was
        // recorded. In every other case, membership in the recorded set decides, using Status
        // equality.
        if (task.isType(0) && status.getID() == 3L) {
            return true;
        }
        return mandatoryCheckStatuses.contains(status);
    }

    public Set<ProcessPosition> getNextPositionIDs(){
        // Read-only view; callers cannot add successors through it, but they see links added
        // later.
        return Collections.unmodifiableSet(nextPositionIDs);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if(!(obj instanceof ProcessPosition)){
            return false;
        }
        
        ProcessPosition other = (ProcessPosition) obj;

        // Two positions are equal only when they share an ID and have equal processes, where
        // Process equality compares IDs. ObjectUtils.equals treats two null processes as equal.
        return other.getID() == this.getID() && ObjectUtils.equals(process, other.getProcess());
    }

    @Override
    public int hashCode() {    	
        int hash = 17;
        // Standard 17/37 scheme: folds the 64-bit ID into an int, then mixes in the process hash
        // (0 when there is no process), so equal positions hash alike.
        hash = (37 * hash) + ((int) (id ^ (id >>> 32)));
        hash = (37 * hash) + (process == null ? 0 : process.hashCode());

        return hash;
    }
    
    @Override
    public String toString() {
    	// built lazily and cached
    	if (toString == null) {
    		toString = description + " [" + mnemonic + " (id=" + id + ")]";
    	}
    	return toString;
    }
}
