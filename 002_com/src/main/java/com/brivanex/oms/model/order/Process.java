/*
 * Process holds one process definition identified by its ID and, for workstream processes, a graph
 * of process positions. Positions are registered by ID with addPositionID and linked through their
 * own next-position sets. createPositionFlow then walks that graph from the start position and
 * records in positionTransitions which manual-task position can come next after each manual-task
 * position. getNextPositionsInWorkstream and printPositionFlow read those recorded transitions, so
 * they show flows only after createPositionFlow has run. Identity, equality and hashing rest on
 * the ID alone.
 */
package com.brivanex.oms.model.order;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.MnemonicEntity;
import oracle.communications.ordermanagement.model.order.IDEntity;

public class Process 
		implements MnemonicEntity, IDEntity, HTMLOptionValue, DuplicatedValue, Serializable {

	private static final long serialVersionUID = 8470942235057972208L;
	
	private final long                                 id;
    private final String                               description;
    private final String                               mnemonic;
    private       CartridgeDef                               cartridge;
	//workstream
	private       long									startPositionID;
	private		  boolean								isWorkstream;
	/**
	 * Positions keyed by ID; getPosition, addProcessJump and createPositionFlow all read this map.
	 */
	private 	  Map<Long, ProcessPosition>			processPositionsByID;
	/**
	 * Holds the manual-to-manual flows found by traverse. Each source position maps to its
	 * follow-on positions, and a position with no recorded flow has no key.
	 */
	private 	  Map<ProcessPosition, Set<ProcessPosition>>	positionTransitions;
	private		  List<ProcessException>	 			processExceptions;
	private final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor; 
	
    public Process(
    	final long id, 
    	final String description,
    	final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor,
    	final String mnemonic) {
    	// An ID of -1 is accepted; any lower value is rejected.
    	if (id < -1L) throw new IllegalArgumentException("ID cannot be < -1");
        this.id          = id;
        this.description = description;
        this.mnemonic    = mnemonic;
        this.cartridgeMetaDataAccessor = cartridgeMetaDataAccessor; 
    }
    
    public Process(final long id,
                   final String description,
                   final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor,
                   final String mnemonic,
                   final String workstream,
                   final long startPositionID) {
      this(id, description, cartridgeMetaDataAccessor, mnemonic);
      // Only this constructor creates the two position maps, and the position and flow methods
      // rely on them. The workstream flag is true for "Y" or "y" and false for any other text.
      isWorkstream = workstream.equalsIgnoreCase("Y");
      this.startPositionID = startPositionID;
      processPositionsByID = new HashMap<Long, ProcessPosition>();
      positionTransitions = new HashMap<ProcessPosition, Set<ProcessPosition>>();
    }
    
    public long getID() {
        return id;
    }

    public long getCartridgeID(){
        // The cartridge ID is resolved through the accessor on every call, not read from the
        // cartridge field set by setCartridge.
        return cartridgeMetaDataAccessor.resolve().getID();
    }

    public String getDescription(final Locale locale) {
        return description;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return String.valueOf(getID());
    }
    
    public boolean equals(final Object o) {
        if (o instanceof Process) {
            return ((Process)o).getID() == getID();
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        // Hashes the boxed ID, which matches equals because equals also compares only IDs.
        return ((Long)id).hashCode();
    }

    public String getMnemonic() {
        return mnemonic;
    }
    
    public String toString() {
        return "Process [" + getID() + ":" + getDescription() + ":" + getMnemonic() + ":" +getCartridgeID()+ "]";
    }

  public CartridgeDef getCartridge() {
    return cartridge;
  }

  public void setCartridge(final CartridgeDef c) {
    cartridge = c;
  }

	/**
	 * Returns the namespace for this mnemonic entity.  
	 * 
	 * @return the namespace for this mnemonic entity
	 */
	public String getNamespace(){
		if (cartridge != null){
			return cartridge.getMnemonic();
		} else {
			// Without a cartridge the namespace is the literal "-1".
			return "-1";
		}
	}
	  
  public long getStartPosition() {
	  return startPositionID;
  }

  public boolean isWorkstream() {
	  return isWorkstream;
  }

  public ProcessPosition getPosition(long id) {
	  return processPositionsByID.get(new Long(id));
  }
  
  public void addPositionID(ProcessPosition pos) {
	  processPositionsByID.put(new Long(pos.getID()), pos);
  }
  
  public boolean findPositionFlow(ProcessPosition fromPos, ProcessPosition toPos) {
	  if (positionTransitions.containsKey(fromPos)) {
		  return positionTransitions.get(fromPos).contains(toPos);
	  } else {
		  return false;
	  }
  }
  
  public void addPositionFlow(ProcessPosition fromPos, ProcessPosition toPos) {
	Set<ProcessPosition> toPosSet;
	  
	// Reuses this source's existing target set or starts a new one. Duplicate targets collapse
	// because it is a set.
	if (positionTransitions.containsKey(fromPos)) {
		 toPosSet = positionTransitions.get(fromPos);
	} else {
		 toPosSet = new HashSet<ProcessPosition>();
	}
	  
	toPosSet.add(toPos);
	positionTransitions.put(fromPos, toPosSet);
	  
  }
  
  public void addProcessJump(ProcessPosition toPos) {
	  if (toPos == null) return;
	  // Adds toPos as a next position of every registered position, including toPos itself when it
	  // is registered, so the walk can reach it from anywhere.
	  for (ProcessPosition position : processPositionsByID.values()) {
		  position.addNextPositionID(toPos);
	  }
  }
  
  /**
   * Depth-first walk over next positions. fromPos is the last manual-task position seen, or null
   * before any has been seen, and path is the current stack of visited positions. path is restored
   * to its entry state before returning, so sibling branches share it.
   */
  public static void traverse(ProcessPosition fromPos, //manual 
		  		ProcessPosition curPos, boolean jump, boolean hadCycle, LinkedList<ProcessPosition> path) {
	  
	  //used for nonstandard workstream
	  ProcessPosition manualFrom = fromPos;
	  
	  //get previous position
	  ProcessPosition prevPos = null;
	  // An empty path means curPos is the first position of the walk, so there is no previous
	  // position.
	  try {
		  prevPos = path.getLast();
	  } catch (NoSuchElementException nsee) {
	  }
	  
	  boolean cycleFlag = false;
	  // Revisiting a position already on the current path is a cycle. Before any manual task has
	  // been seen, the walk simply stops here.
	  if (path.contains(curPos)) {
		  if (manualFrom == null) {
			  //completely automatic workstream cannot be cyclic
			  return;
		  }
		  //manual workstream can be cyclic, creates a new flow from current position
		  cycleFlag = true;
	  }	  
	  
	  // Stepping into a position of another process, compared by process ID, counts as a jump. It
	  // ends the walk when no manual task has been seen yet.
	  boolean jumpFlag = jump;
	  //check if we jump to another workstream
	  if ((prevPos != null) && (!curPos.getProcess().equals(prevPos.getProcess()))) {
		  if (manualFrom == null) {
			  //completely automatic workstream cannot jump
			  return;
		  }
		  //manual workstream can jump to another workstream, creates a new flow from current position
		  jumpFlag = true;
	  }
	  
	  //task type 1: manual task
	  if (curPos.getTask().isType(1)) {
		  // Records the flow from the last manual position to this one in that source's own
		  // process. A flow recorded earlier stops the walk. After a jump or a cycle, the walk
		  // stops once the flow is recorded.
		  if (manualFrom != null) {
			  //add position flow
			  if (manualFrom.getProcess().findPositionFlow(manualFrom, curPos)) {
				  //position flow exists
				  return;
			  }
			  manualFrom.getProcess().addPositionFlow(manualFrom, curPos);
			  if (jumpFlag || hadCycle || cycleFlag) {
				  //after a cycle or a jump, stop following this flow
				  return;
			  }
		  }
		  //reset new manualFrom
		  manualFrom = curPos;
	  }
	  
	  // A second cycle after an earlier one ends this branch.
	  if (hadCycle && cycleFlag) {
		  return;
	  }
	  
	  //traverse through all next position
	  Set<ProcessPosition> nextPos = curPos.getNextPositionIDs();
	  //add position into path
	  path.addLast(curPos);

	  // After a cycle, each child starts a new path that holds only curPos and is told that a
	  // cycle has already happened.
	  for (ProcessPosition tmpPos : nextPos) {
		  
		  //new from position after cycle
		  if (cycleFlag) {
			  LinkedList<ProcessPosition> newPathAfterCycle = new LinkedList<ProcessPosition>();
			  newPathAfterCycle.addLast(curPos);
			  traverse(manualFrom, tmpPos, jumpFlag, cycleFlag, newPathAfterCycle);
		  } else {
			  traverse(manualFrom, tmpPos, jumpFlag, hadCycle, path);
		  }
	  }
	  
	  //remove position from path
	  path.removeLast();
  }
  
  /**
   * Starts from the start position with no manual source and an empty path, so positions and their
   * next links must be registered first. For example, S to A (manual) to B to C (manual) back to A
   * records A to {C} and C to {A}.
   */
  public void createPositionFlow() {
	  ProcessPosition ppos = getPosition(startPositionID);
	  boolean jump = false;
	  boolean hadCycle = false;
	  traverse(null, ppos, jump, hadCycle, new LinkedList<ProcessPosition>());
  }
  
  public Set<ProcessPosition> getNextPositionsInWorkstream(ProcessPosition pos) {
	  // Non-workstream processes return null, and so do positions with no recorded flow.
	  if (!isWorkstream) {
		  return null;
	  }
	  return positionTransitions.get(pos);
  }
  
  public void addProcessException(ProcessException exception) {
	  if (exception == null) return;
	  // The list is created when the first non-null exception arrives.
	  if (processExceptions == null) processExceptions = new ArrayList<ProcessException>();
	  processExceptions.add(exception);
  }
  
  public List<ProcessException> getProcessExceptions() {
	  
	  if (processExceptions == null) {
		  // Returns an immutable empty list when nothing was added; otherwise it returns the
		  // internal list itself.
		  return Collections.emptyList();
	  }
	  
	  return processExceptions;
  }
  
  public String printPositionFlow() {
	  // Each source prints as "[5] --> [7], [9], " followed by a newline. Sources and targets
	  // appear in hash order.
	  if (!isWorkstream) return "";
	  StringBuffer buf = new StringBuffer();
	  for (ProcessPosition ppos : positionTransitions.keySet()) {
		  buf.append("[" + ppos.getID() + "] --> ");
		  Set<ProcessPosition> nextPosList = positionTransitions.get(ppos);
		  for (ProcessPosition pposTo : nextPosList) {
			  buf.append("[" + pposTo.getID() + "], ");  
		  }
		  buf.append("\n");
	  }
	  return buf.toString();
  }
  
  public IDEntityMetaDataAccessor<CartridgeDef> getCartridgeMetaDataAccessor() {
	    return cartridgeMetaDataAccessor;
  } 

}
