/*
 * Models a process with an ID, mnemonic, description and cartridge and, for workstreams, a flow
 * graph between task positions. Positions are registered with addPositionID and linked with
 * ProcessPosition.addNextPositionID or addProcessJump. createPositionFlow then walks from the
 * start position using the static traverse and records in positionFlow which type-1 task positions
 * follow which. getNextPositionsInWorkstream and printPositionFlow read that result. Equality and
 * hashing use only the ID.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.model.DuplicatedValue;
import com.brivanex.oms.model.HTMLOptionValue;
import com.brivanex.oms.model.IDEntity;
import com.brivanex.oms.model.MnemonicEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

public class Process implements MnemonicEntity, IDEntity, HTMLOptionValue, DuplicatedValue, Serializable {

    private final long id;
    private final String description;
    private final long cartridgeID;
    private final String mnemonic;
    private CartridgeDef cartridge;

    private long startPositionID;
    private boolean isWorkstream;
    //PositionID -> ProcessPosition
    private Map positionIDs;
    //Position flow in Workstreams - ProcessPosition -> Set of ProcessPosition
    private Map positionFlow;
    private List<ProcessException> processExceptions;

    public Process(long id, String description, long cartridgeID, String mnemonic) {
        // IDs below -1 are rejected; -1 itself is allowed.
        if (id < -1) {
            throw new IllegalArgumentException("ID cannot be < -1");
        }
        this.id = id;
        this.description = description;
        this.cartridgeID = cartridgeID;
        this.mnemonic = mnemonic;
    }

    /**
     * Only this constructor creates positionIDs and positionFlow. On an object built with the
     * four-argument constructor, getPosition, addPositionID, addProcessJump with a non-null
     * target, and the flow-building methods throw NullPointerException. workstream must be
     * non-null, and only "Y", in any letter case, marks the process as a workstream.
     */
    public Process(long id, String description, long cartridgeID, String mnemonic,
	    String workstream, long startPositionID) {
        this(id, description, cartridgeID, mnemonic);
        isWorkstream = workstream.equalsIgnoreCase("Y");
        this.startPositionID = startPositionID;
        positionIDs = new HashMap();
        positionFlow = new HashMap();
    }

    @Override
    public long getID() {
        return id;
    }

    public long getCartridgeID() {
        return cartridgeID;
    }

    @Override
    public String getDescription(Locale locale) {
        return description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getValue() {
        return String.valueOf(getID());
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Process) {
            return ((Process) obj).getID() == getID();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the ID, which matches equals since equals compares IDs.
        return new Long(id).hashCode();
    }


    @Override
    public String getMnemonic() {
        return mnemonic;
    }

    @Override
    public String toString() {
        return "Process [" + getID() + ":" + getDescription() + ":" + getMnemonic() + ":" + getCartridgeID() + "]";
    }

    @Override
    public CartridgeDef getCartridge() {
        return cartridge;
    }

    @Override
    public void setCartridge(CartridgeDef c) {
        cartridge = c;
    }

    @Override
    public String getNamespace() {
        // Without a cartridge, the namespace is the string "-1".
        if(cartridge != null)
            return cartridge.getMnemonic();
        else
            return "-1";
    }

    public long getStartPosition() {
        return startPositionID;
    }

    public boolean isWorkstream() {
        return isWorkstream;
    }

    public ProcessPosition getPosition(long id) {
        return (ProcessPosition) positionIDs.get(new Long(id));
    }

    public void addPositionID(ProcessPosition pos) {
        positionIDs.put(new Long(pos.getID()), pos);
    }

    public boolean findPositionFlow(ProcessPosition fromPos, ProcessPosition toPos) {

        // Returns false when fromPos has no recorded edges yet.
        if (positionFlow.containsKey(fromPos)){
            Set toPosSet = (Set) positionFlow.get(fromPos);
            return toPosSet.contains(toPos);
        }
        return false;
    }

    public void addPositionFlow(ProcessPosition fromPos, ProcessPosition toPos) {
        Set toPosSet = null;

        // The first edge from fromPos creates its set. Putting an existing set back into the map
        // changes nothing.
        if (positionFlow.containsKey(fromPos)){

            toPosSet = (Set) positionFlow.get(fromPos);
        } else {
            toPosSet = new HashSet();
        }
        toPosSet.add(toPos);
        positionFlow.put(fromPos, toPosSet);
    }

    /**
     * Adds toPos as a next position of every position registered so far. Positions added later do
     * not get this link, so call this after all addPositionID calls. A null target is ignored.
     */
    public void addProcessJump(ProcessPosition toPos) {
        if (toPos == null) return;

        Iterator it = positionIDs.values().iterator();
        while (it.hasNext()) {
            ProcessPosition ppos = (ProcessPosition) it.next();
            ppos.addNextPositionID(toPos);
        }
    }

    /**
     * Depth-first walk that records flow edges. fromPos is the last type-1 task position seen on
     * this branch, or null before the first one, and path holds the positions along the current
     * branch. Revisiting a position marks a cycle, and a change of process between consecutive
     * positions marks a jump; while fromPos is null, either one ends the branch. At a type-1 task,
     * an edge already recorded from fromPos ends the branch; otherwise the edge is recorded, and
     * after a jump or cycle the branch stops there.
     */
    public static void traverse(ProcessPosition fromPos, ProcessPosition curPos, boolean jump,
	    boolean hadCycle, LinkedList path) {
        ProcessPosition manualFrom = fromPos;
        ProcessPosition prevPos = null;
        try {
            prevPos = (ProcessPosition) path.getLast();
        } catch (NoSuchElementException nse) {
            // empty path: there is no previous position
        }

        boolean cycleFlag = false;
        // contains uses ProcessPosition.equals, so a revisit means the same ID within an equal
        // process.
        if (path.contains(curPos)) {
            if (manualFrom == null) return;
            cycleFlag = true;
        }

        boolean jumpFlag = jump;
        if (prevPos != null && !curPos.getProcess().equals(prevPos.getProcess())) {
            if (manualFrom == null) return;
            jumpFlag = true;
        }

        if (curPos.getTask().isType(1)) {
            if (manualFrom != null) {
                if (manualFrom.getProcess().findPositionFlow(manualFrom, curPos)) return;

                manualFrom.getProcess().addPositionFlow(manualFrom, curPos);
                if (jumpFlag || hadCycle || cycleFlag) return;
            }
            manualFrom = curPos;
        }

        // A second cycle on a branch always stops it, even at a position that is not a type-1
        // task, and this is what ends the recursion.
        if (hadCycle && cycleFlag) return;

        Set nextPos = curPos.getNextPositionIDs();
        path.addLast(curPos);
        Iterator it = nextPos.iterator();
        while (it.hasNext()) {
            ProcessPosition tmpPos = (ProcessPosition) it.next();
            // After the first cycle, each successor starts on a fresh path holding only curPos,
            // with hadCycle set. The walk can go around once more, but reaching curPos again then
            // stops it.
            if (cycleFlag) {
                LinkedList newPathAfterCycle = new LinkedList();
                newPathAfterCycle.addLast(curPos); 

                traverse(manualFrom, tmpPos, jumpFlag, cycleFlag, newPathAfterCycle);
            } else
                traverse(manualFrom, tmpPos, jumpFlag, hadCycle, path);
        }
        // Pops curPos so the shared path matches the caller's branch again. This also runs after a
        // cycle, where curPos was appended a second time.
        path.removeLast();
    }

    /**
     * Builds the position flow by traversing from the start position.
     */
    public void createPositionFlow() {

        // getPosition must find the start position, or traverse throws NullPointerException on the
        // null position. For example, suppose A (type 1) leads to B (another type), B to C (type
        // 1), and C back to A, all in one process. A becomes fromPos; at C the edge A to C is
        // recorded and C becomes fromPos; reaching A again is a cycle, so the edge C to A is
        // recorded and that branch ends. The result is A→{C} and C→{A}.
        ProcessPosition ppos = getPosition(startPositionID);
        traverse(null, ppos, false, false, new LinkedList());

    }

    /**
     * @param pos
     * @return next positions in workstream flow
     */
    public Set getNextPositionsInWorkstream(ProcessPosition pos) {
        // Returns null both for a process that is not a workstream and for a position with no
        // recorded successors.
        if (!isWorkstream) return null;
        return (Set) positionFlow.get(pos);
    }

    public void addProcessException(ProcessException exception) {
        if (exception == null) {return;}
        // The list is created on the first non-null exception.
        if (this.processExceptions == null) {this.processExceptions = new ArrayList<ProcessException>();}
        this.processExceptions.add(exception);
    }

    public List<ProcessException> getProcessExceptions() {
        // Returns an immutable empty list when nothing was added; otherwise it returns the
        // internal list itself, so a caller's changes affect this process.
        if (this.processExceptions == null) {return Collections.emptyList();}
        return this.processExceptions;
    }

    public String printPositionFlow() {
        if (!isWorkstream) return "";

        StringBuffer buf = new StringBuffer();
        // HashMap order is unspecified, so the order of lines can vary between runs. Each line
        // looks like "[5] --> [7], [9], " and keeps the trailing separator.
        Iterator it = positionFlow.keySet().iterator();
        while (it.hasNext()) {
            ProcessPosition ppos = (ProcessPosition) it.next();
            buf.append("[" + ppos.getID() + "] --> ");

            Set nextPosList = (Set) positionFlow.get(ppos);
            Iterator it2 = nextPosList.iterator();
            while (it2.hasNext()) {
                ProcessPosition pposTo = (ProcessPosition) it2.next();
                buf.append("[" + pposTo.getID() + "], ");
            }
            buf.append("\n");
        }
        return buf.toString();
    }
}
