/*
 * Builds a graph of task occurrences from position history records. Tasks at the same level are
 * joined by next and previous links, and subprocess tasks are joined to their children by parent
 * and child links. histRecordTask decides which task a record belongs to: a new root, a new child,
 * a new successor, or the same unfinished task. linkTask then repeats that three-way test on the
 * same previous task, either attaching the new task or folding the record into the current task's
 * history. The ordered hist id map drives completion, equality and hashing. The load methods walk
 * next and child links to collect tasks that are not to be compensated.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.TaskType;
import com.brivanex.oms.util.DateUtil;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.OrderedMap;
import org.apache.commons.collections4.OrderedMapIterator;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ProcessFlowTask {
	
	private static final Log	log	= LogFactory.getLog(ProcessFlowTask.class);
 
	private long taskId;
	private String taskName;
	private TaskType taskType;
	private Date startDate;
	private Date endDate;
	private Duration actualDuration;
	private Date expectedCompletionDate;
	private String userName;
	private String filteredNode;
	private final long srvDBTimeDiff;

	private boolean sequentailSubProcess;
	private boolean multiThreadedTask;

	//*******It maps hist id -> hist state id **********
	private final OrderedMap taskHistory;

	private ProcessFlowCoordinator coordinator;
	private final List<ProcessFlowTask> previousTasks;
	private List<ProcessFlowTask> nextTasks;
	private ProcessFlowTask parentTask;
	/**
	 * Keyed by the child record's node index, so a second child with the same index replaces the
	 * first.
	 */
	private Map<Long, ProcessFlowTask> childTasks;
	private long nodeIndex;

	private TaskExecutionMode.Type executionMode;
	
	private long contextId;

	private long compensatorHistId;
	private TaskExecutionMode.Type compensatorExecutionMode;
	private long compensatorStateId;

	/**
	 * Name, sequential flag and multi-threaded flag come from a metadata lookup by task id;
	 * everything else is copied from the record.
	 */
	private ProcessFlowTask(ProcessFlowCoordinator coordinator, PositionHistoryRecord histRecord) {
		this.srvDBTimeDiff = MetaDataManager.getMetaData().getSrvDBTimeDiff();
		this.setTaskId(histRecord.getTaskId());
		this.setTaskName(MetaDataManager.getMetaData().getTask(this.getTaskId()).getMnemonic());
		this.setTaskType(TaskType.valueOfDb(histRecord.getTaskType()));
		this.setSequentailSubProcess(MetaDataManager.getMetaData().getTask(this.getTaskId()).isSequential());
		this.setMultiThreadedTask(MetaDataManager.getMetaData().getTask(this.getTaskId()).isMultiThreadedTask());
		this.setStartDate(histRecord.getStartDate());
		this.setEndDate(histRecord.getEndDate());
		this.setExpectedCompletionDate(histRecord.getExpectedCompletionDate());
		this.setUserName(histRecord.getUserName());
		// Stays null when the node id is 0, the node type is null, or the template has no such
		// node.
		this.setFilteredNode(getNodePath(histRecord.getNodeId(), histRecord.getNodeType()));
		this.taskHistory = new ListOrderedMap();
		// Every history entry, the first included, keeps the record's own state.
		this.addTaskHistory(new Long(histRecord.getHistId()), new Long(histRecord.getStateId()), histRecord.getStartDate(), histRecord.getEndDate());
		this.setCoordinator(coordinator);
		this.previousTasks = new LinkedList<ProcessFlowTask>();
		this.setNextTasks(new LinkedList<ProcessFlowTask>());
		this.setChildTasks(new HashMap<Long, ProcessFlowTask>());
		this.setExecutionMode(histRecord.getExecutionMode());
		this.setContextId(histRecord.getContextId());
		this.setNodeIndex(histRecord.getNodeIndex());
	}

	public void setCoordinator(ProcessFlowCoordinator coordinator) {
		this.coordinator = coordinator;
	}

	ProcessFlowCoordinator getCoordinator() {
		return this.coordinator;
	}

	/**
	 * Unboxes the id of the record that created this task; histRecordTask and linkTask compare it
	 * with a record's parent hist id.
	 */
	public long getFirstHistIdValue() {
		return getFirstHistId().longValue();
	}

	private Long getFirstHistId() {
		return (Long) this.taskHistory.firstKey();
	}

	public Long getLastHistId() {
		return (Long) this.taskHistory.lastKey();
	}

	/**
	 * A subprocess is identified by its opening record, and any other task by its latest record.
	 */
	Long getCompensateeHistID() {
		return this.getTaskType() == TaskType.SUBPROCESS ? this.getFirstHistId() : this.getLastHistId();
	}

	/**
	 * False for an unknown id; stored states are never null because every put boxes a long.
	 */
	public boolean hasHistId(Long histId) {
		return this.taskHistory.get(histId) != null;
	}

	// state id 4 marks a completed task
	boolean isTaskCompleted() {
		// Only the latest state counts. A task whose history ends in any other state is treated as
		// still running, even if an earlier entry was 4.
		return ((Long) this.taskHistory.get(this.taskHistory.lastKey())).longValue() == 4L;
	}

	public boolean isNodeVisible(long orderNodeId, long orderNodeIndex) {
		return getCoordinator().isNodeVisible(orderNodeId, orderNodeIndex);
	}

	/**
	 * For example, two parallel branches that both link to this task give it two previous tasks.
	 */
	public boolean isMergeTask() {
		return this.getPreviousTasks().size() > 1;
	}

	/**
	 * Unlike nextTask, a child gets its own coordinator, built from this task's coordinator and
	 * the record's node, index, coordinator set and hist id.
	 */
	private ProcessFlowTask childTask(PositionHistoryRecord histRecord) {
		ProcessFlowCoordinator coordinator =
			ProcessFlowCoordinator.getInstance(
				this.getCoordinator(),
				histRecord.getNodeId(),
				histRecord.getNodeIndex(),
				histRecord.getCoordSetId(),
				histRecord.getHistId());
		return new ProcessFlowTask(coordinator, histRecord);
	}

	private static ProcessFlowTask firstTask(PositionHistoryRecord histRecord) {
		return new ProcessFlowTask(ProcessFlowCoordinator.getNullInstance(), histRecord);
	}

	private ProcessFlowTask nextTask(PositionHistoryRecord histRecord) {
		return new ProcessFlowTask(this.getCoordinator(), histRecord);
	}

	private void addTaskHistory(Long histID, Long stateId, Date startDate, Date endDate) {
		this.setStartDate(startDate);
		this.setEndDate(endDate);
		this.taskHistory.put(histID, stateId);
	}

	public void addPreviousTaskReference(ProcessFlowTask previousTask) {
		this.previousTasks.add(previousTask);
	}

	/**
	 * Links both directions and copies this task's parent to the successor, so every task in a
	 * chain shares one parent. This task's parent must therefore be set before its successors are
	 * added.
	 */
	public void addNextTaskReference(ProcessFlowTask nextTask) {
		this.getNextTasks().add(nextTask);
		nextTask.addPreviousTaskReference(this);
		nextTask.setParentTask(this.getParentTask());
	}

	/**
	 * Keys the child by node index and makes this task its parent; successors of this child later
	 * inherit that parent through addNextTaskReference.
	 */
	public void addChildTaskReference(Long nodeIndex, ProcessFlowTask childTask) {
		this.getChildTasks().put(nodeIndex, childTask);
		childTask.setParentTask(this);
	}

	/**
	 * Example: if prevTask was created by hist 100 and the record's parent hist id is 100, a child
	 * is made. Otherwise, if prevTask's latest state is 4, a successor sharing its coordinator is
	 * made. Otherwise the record belongs to prevTask, which is returned unchanged.
	 */
	static ProcessFlowTask histRecordTask(
		ProcessFlowTask prevTask,
		PositionHistoryRecord histRecord) {
		if (prevTask == null) {
			return firstTask(histRecord);
		} else if (prevTask.getFirstHistIdValue() == histRecord.getParentHistId()) {
			return prevTask.childTask(histRecord);
		} else if (prevTask.isTaskCompleted()) {
			return prevTask.nextTask(histRecord);
		} else {
			return prevTask;
		}
	}

	/**
	 * Must be called before prevTask's history changes; otherwise the completion test could pick a
	 * different branch than histRecordTask did.
	 */
	void linkTask(ProcessFlowTask task, PositionHistoryRecord histRecord) {
		if (this.getFirstHistIdValue() == histRecord.getParentHistId()) {
			this.addChildTaskReference(new Long(histRecord.getNodeIndex()), task);
		} else if (this.isTaskCompleted()) {
			this.addNextTaskReference(task);
		} else {
			// This branch is reached when histRecordTask returned this same task, so the record
			// extends its history and can only widen its dates.
			this.addTaskHistory(
				new Long(histRecord.getHistId()),
				new Long(histRecord.getStateId()),
				histRecord.getStartDate(),
				histRecord.getEndDate());

			//-- set compensation recovery info against ProcessFlowTask object 
			//that was created for order template node completed record
			if (histRecord.getStateId() == 4L) {
				this.setCompensatorHistId(histRecord.getCompensatorHistId());
				this.setCompensatorExecutionMode(histRecord.getCompensatorExecutionMode());
				this.setCompensatorStateId(histRecord.getCompensatorStateId());
			}
		}
	}

	public void setParentTask(ProcessFlowTask parentTask) {
		this.parentTask = parentTask;
	}

	boolean hasParent() {
		return this.getParentTask() != null;
	}

	public boolean hasChildren() {
		return this.getChildTasks().size() > 0;
	}

	ProcessFlowTask getParentTask() {
		return this.parentTask;
	}

	List<ProcessFlowTask> getPreviousTasks() {
		return this.previousTasks;
	}

	/**
	 * Recurses to the topmost parent first, so the set holds this task and every parent up to the
	 * root.
	 */
	Set<ProcessFlowTask> taskCompensationAncestry(TaskExecutionMode.Type executionMode) {
		Set<ProcessFlowTask> compensationAncestry =
			hasParent() ? this.getParentTask().taskCompensationAncestry(executionMode)
					: new HashSet<ProcessFlowTask>();
		compensationAncestry.add(this);
		return compensationAncestry;
	}

	public void log() {
		ProcessFlowTask.log.info("task[" + new Long(this.getTaskId()) + "]");
		// The map iterator's next returns the key, so each logged value is a hist id.
		for (OrderedMapIterator it = this.taskHistory.mapIterator(); it.hasNext();) {
			ProcessFlowTask.log.info("histID[" + it.next() + "]");
		}
		ProcessFlowTask.log.info("Previous tasks size=" + new Integer(this.previousTasks.size()));
		for (ProcessFlowTask previousTask: this.previousTasks) {
			ProcessFlowTask.log.info("Previous task " + new Long(previousTask.getTaskId()));
		}
	}

	void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public long getTaskId() {
		return this.taskId;
	}

	boolean hasPreviousTasks() {
		return this.getPreviousTasks().size() > 0;
	}

	/**
	 * True when the ancestry lists this task with either UNDO or FAILED_UNDO.
	 */
	boolean isSelfPendingUndo(CompensationAncestry compensationAncestry) {
		return compensationAncestry.hasElement(this, TaskExecutionMode.Type.UNDO)
				|| compensationAncestry.hasElement(this, TaskExecutionMode.Type.FAILED_UNDO);
	}

	/**
	 * Searches predecessors first and climbs to the parent only when this task opens its chain.
	 * For example, with parent P and chain A then B, B checks A, and A checks P's predecessors.
	 */
	boolean hasAncestorsInSet(Set<ProcessFlowTask> taskSet) {
		if (hasPreviousTasks()) {
			for (ProcessFlowTask prevTask: this.getPreviousTasks()) {
				if (taskSet.contains(prevTask) || prevTask.hasAncestorsInSet(taskSet)) {
					return true;
				}
			}
		} else if (hasParent()) {
			if (this.getParentTask().hasAncestorsInSet(taskSet)) {
				return true;
			}
		}
		return false;
	}

	// not including ancestors
	public void loadDependent(
		Collection<ProcessFlowTask> tasksNotInCompensationPlan,
		CompensationAncestry compensationAncestry,
		Collection<TaskType> taskTypes) {
		// Skips this task itself but collects its successors, its children and everything below
		// them.
		loadRightDownCascadingRightDown(tasksNotInCompensationPlan, compensationAncestry, taskTypes, false);

		ProcessFlowTask ancestorTask = this;
		// For each enclosing subprocess, collects only what follows it at its own level. The
		// parent itself and its other children are left out.
		while ((ancestorTask = ancestorTask.getParentTask()) != null) {
			ancestorTask.loadRightCascadingRightDown(tasksNotInCompensationPlan, compensationAncestry, taskTypes);
		}
	}

	public void loadRightDownCascadingRightDown(
		Collection<ProcessFlowTask> tasksNotInCompensationPlan,
		CompensationAncestry compensationAncestry,
		Collection<TaskType> taskTypes,
		boolean includeSelf) {

		// False lets loadDependent exclude the starting task while still walking from it.
		if (includeSelf) {
			loadSelf(tasksNotInCompensationPlan, compensationAncestry, taskTypes);
		}

		loadRightCascadingRightDown(tasksNotInCompensationPlan, compensationAncestry, taskTypes);

		loadDownCascadingRightDown(tasksNotInCompensationPlan, compensationAncestry, taskTypes);
	}

	public void loadDownCascadingRightDown(
		Collection<ProcessFlowTask> tasksNotInCompensationPlan,
		CompensationAncestry compensationAncestry,
		Collection<TaskType> taskTypes) {
		// Each child is loaded with includeSelf true, then its own successors and children follow
		// recursively.
		for (ProcessFlowTask childTask: this.getChildTasks().values()) {
			childTask.loadRightDownCascadingRightDown(
				tasksNotInCompensationPlan,
				compensationAncestry,
				taskTypes,
				true);
		}
	}

	public void loadRightCascadingRightDown(
		Collection<ProcessFlowTask> tasksNotInCompensationPlan,
		CompensationAncestry compensationAncestry,
		Collection<TaskType> taskTypes) {
		// A merge task is reached once per predecessor, so it can be added more than once unless
		// the collection removes duplicates.
		for (ProcessFlowTask nextTask: this.getNextTasks()) {
			nextTask.loadRightDownCascadingRightDown(
				tasksNotInCompensationPlan,
				compensationAncestry,
				taskTypes,
				true);
		}
	}

	public void loadSelf(
		Collection<ProcessFlowTask> tasksNotInCompensationPlan,
		CompensationAncestry compensationAncestry,
		Collection<TaskType> taskTypes) {
		// A null taskTypes filter admits every type; otherwise the task's type must be listed.
		if (!compensationAncestry.isTaskToBeCompensated(this)
				&& (taskTypes == null || taskTypes.contains(this.getTaskType()))) {
			tasksNotInCompensationPlan.add(this);
		}
	}

	@Override
	public String toString() {
		// The parent prints its own parent in turn, so the output repeats the chain up to the
		// root.
		return new ToStringBuilder(this)
			.append("taskName", this.getTaskName())
			.append("taskId", this.getTaskId())
			.append("histIds", this.taskHistory.keySet())
			.append("parent", this.getParentTask())
			.append("coordinator", this.getCoordinator())
			.toString();
	}

	void setNextTasks(List<ProcessFlowTask> nextTasks) {
		this.nextTasks = nextTasks;
	}

	public List<ProcessFlowTask> getNextTasks() {
		return this.nextTasks;
	}

	private void setChildTasks(Map<Long, ProcessFlowTask> childTasks) {
		this.childTasks = childTasks;
	}

	public Map<Long, ProcessFlowTask> getChildTasks() {
		return this.childTasks;
	}

	private void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	public TaskType getTaskType() {
		return this.taskType;
	}

	public Date getStartDate() {
		return this.startDate;
	}

	/**
	 * Keeps the earliest non-null date. For example, 10:05 then 10:00 leaves 10:00, and a later
	 * null leaves it unchanged.
	 */
	public void setStartDate(Date startDate) {
		if (startDate != null) {
			if (this.startDate == null || startDate.before(this.startDate)) {
				this.startDate = startDate;
			}
		}
	}

	public Date getEndDate() {
		return this.endDate;
	}

	public void setEndDate(Date endDate) {
		/* It can happen that in some cases OMS does not properly update positionHistory record corresponding to the task_completed state.
		 * In such case we want to set 'system time' as endDate.
		*/
		if (endDate != null) {
			Date validEndDate;
			// Keeps the latest date. For example, 11:00 then 10:30 leaves 11:00; an invalid date
			// is replaced by the current time before the comparison.
			if (DateUtil.isValidOMSDate(endDate)) {
				validEndDate = endDate;
			} else {
				validEndDate = new Date();
			}
			if (this.endDate == null || validEndDate.after(this.endDate)) {
				this.endDate = validEndDate;
			}
		}
	}

	private void setExecutionMode(TaskExecutionMode.Type executionMode) {
		this.executionMode = executionMode;
	}

	public TaskExecutionMode.Type getExecutionMode() {
		return this.executionMode;
	}

	private void setContextId(long contextId) {
		this.contextId = contextId;
	}

	public long getContextId() {
		return contextId;
	}

	private void setNodeIndex(long nodeIndex) {
		this.nodeIndex = nodeIndex;
	}

	public long getNodeIndex() {
		return nodeIndex;
	}

	private void setCompensatorHistId(long compensatorHistId) {
		this.compensatorHistId = compensatorHistId;
	}

	public long getCompensatorHistId() {
		return compensatorHistId;
	}

	private void setCompensatorExecutionMode(TaskExecutionMode.Type compensatorExecutionMode) {
		this.compensatorExecutionMode = compensatorExecutionMode;
	}

	public TaskExecutionMode.Type getCompensatorExecutionMode() {
		return compensatorExecutionMode;
	}

	private void setCompensatorStateId(long compensatorStateId) {
		this.compensatorStateId = compensatorStateId;
	}

	public long getCompensatorStateId() {
		return compensatorStateId;
	}

	public Date getExpectedCompletionDate() {
		return expectedCompletionDate;
	}

	public void setExpectedCompletionDate(Date expectedCompletionDate) {
		this.expectedCompletionDate = expectedCompletionDate;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFilteredNode() {
		return filteredNode;
	}

	public void setFilteredNode(String filteredNode) {
		this.filteredNode = filteredNode;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	// mnemonic path of the master order template node for the given node id and type, or null
	private String getNodePath(long nodeId, String nodeType) {

		// A node id of 0 or a missing type means the record has no template node.
		if (nodeId == 0L || nodeType == null) {
			return null;
		} else {

			MasterOrderTemplateNode node =
				MetaDataManager
					.getMetaData()
					.getMasterOrderTemplate()
					.findMasterOrderTemplateNode(nodeId, nodeType);

			if (node == null) {
				return null;
			} else {

				return node.getMnemonicPath().toString(); // Return path to the node
			}
		}
	}

	public Duration getActualDuration() {
		// Computed once and cached, so later date changes do not refresh it. A negative gap is
		// clamped to zero; for example, a start of 10:00 and an end of 10:01:30 gives 90000 ms. If
		// the factory fails, the value stays null and is retried on the next call.
		if (actualDuration == null && startDate != null && endDate != null) {
			long durationInMillis = endDate.getTime() - startDate.getTime();
			durationInMillis = Math.max(0, durationInMillis);
			try {
				actualDuration = DatatypeFactory.newInstance().newDuration(durationInMillis);
			} catch (DatatypeConfigurationException dce) {
				log.error("Error creating javax.xml.datatype.Duration", dce);
			}
		}
		return actualDuration;
	}

	public boolean isMultiThreadedTask() {
		return multiThreadedTask;
	}

	public void setMultiThreadedTask(boolean multiThreadedTask) {
		this.multiThreadedTask = multiThreadedTask;
	}

	public void setSequentailSubProcess(boolean sequentailSubProcess) {
		this.sequentailSubProcess = sequentailSubProcess;
	}

	boolean isSequentailSubProcess() {
		return sequentailSubProcess;
	}
	
	
	
	private static boolean isInSequentailThreadContext(ProcessFlowTask task){
		
		// Climbs parent links until one is sequential; a task whose chain reaches the root without
		// one gets false.
		if(!(task.getParentTask() != null)){
			
			return false;
		}
		
		if(task.getParentTask().isSequentailSubProcess()){
			
			return true;
		}
		else{
			return isInSequentailThreadContext(task.getParentTask());
		}
	}
	
	boolean isInSequentailThreadContext() {
		return isInSequentailThreadContext(this);
	}
	
	/*
	 * Returns the task directly under the closest sequential subprocess ancestor,
	 * or null when the task is not in a sequential thread context.
	 */
	ProcessFlowTask getSequentialProcessFlowIfApplicable(){
		
		// Delegates to the static helper, which first checks the sequential context and only then
		// climbs the parents.
		return getFirstSequentialProcessFlowIfApplicable(this);
	}
	
	
	/**
	 * The result holds every chain end reachable through next links, or just this task when it has
	 * no successors.
	 */
	Set<ProcessFlowTask> getLastProcessFlowTasksAtSameLevel(){
		
		Set<ProcessFlowTask> lastTasks = new HashSet<ProcessFlowTask>();
		getLastProcessFlowTasksAtSameLevel(this, lastTasks);
		return lastTasks;
	}

	
	private static ProcessFlowTask getFirstSequentialProcessFlowIfApplicable(ProcessFlowTask processFlowTask){
		
		if(!processFlowTask.isInSequentailThreadContext())
			return null;
		
		// When the direct parent is sequential, this task is the answer; otherwise the search
		// continues from the parent.
		if(processFlowTask.getParentTask().isSequentailSubProcess())
			return processFlowTask;
		
		return getClosestAnscestorSequentialProcessFlow(processFlowTask.getParentTask());
		
	}
	
	private static ProcessFlowTask getClosestAnscestorSequentialProcessFlow(ProcessFlowTask processFlowTask){
		
		// Called only after the sequential-context check succeeded, so a sequential ancestor
		// exists before the parent chain ends.
		if(processFlowTask.getParentTask().isSequentailSubProcess())
			return processFlowTask;
		
		return getClosestAnscestorSequentialProcessFlow(processFlowTask.getParentTask());
		
	}
	
	private static void getLastProcessFlowTasksAtSameLevel(ProcessFlowTask flowTask, Set<ProcessFlowTask> lastTasks){
		
		
		
		// Recurses only through tasks that have successors; the set keeps a chain end reached by
		// two paths just once.
		if (CollectionUtils.isNotEmpty(flowTask.getNextTasks())){
			
			for(ProcessFlowTask nextTask : flowTask.getNextTasks()){
				
				if(CollectionUtils.isEmpty(nextTask.getNextTasks())){
					
					lastTasks.add(nextTask);
				}
				else{
					
					 getLastProcessFlowTasksAtSameLevel(nextTask, lastTasks);
				}
			}
		} else {
			
			lastTasks.add(flowTask);
		}
		
	}

	
	@Override
    public boolean equals(Object obj) {
		ProcessFlowTask that = (ProcessFlowTask) obj;
        // The last hist id grows as records are folded in, so a task held in a hashed set or map
        // key must not receive more history.
        return new EqualsBuilder()
            .append(this.getTaskId(), that.getTaskId())
            .append(this.getFirstHistId(), that.getFirstHistId())
            .append(this.getLastHistId(), that.getLastHistId())
            .isEquals();
    }
	

	@Override
    public int hashCode() {
		// Uses the same three values as equals, so equal tasks hash alike.
		return new HashCodeBuilder()
	         .append(this.getTaskId())
	         .append(this.getFirstHistId())
	         .append(this.getLastHistId())
	         .toHashCode();
	}
}
