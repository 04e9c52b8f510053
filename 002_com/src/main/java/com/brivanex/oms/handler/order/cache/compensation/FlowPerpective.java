/*
 * Rebuilds an order's process flow as a graph of ProcessFlowTask objects keyed by history id, then
 * answers task lookups and compensation-ancestry queries on it. newInstance builds the object, and
 * load reads each history row from the proxy's node cursor, creating a task and linking the tasks
 * of its predecessor history ids to it. Rows whose predecessor or parent has no task yet fail with
 * FlowPerspectiveTaskNotFoundException and are retried in passes after the cursor is exhausted.
 * After loading, getCompensationAncestry gathers the ancestry of unfinished and started
 * compensation items into a CompensationAncestry.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class FlowPerpective {
	private static final Log log = LogFactory.getLog(FlowPerpective.class);

    /**
     * History id to task, filled only by histRecordTask during load. A ConcurrentHashMap rejects
     * null keys, so get with a null histId throws NullPointerException.
     */
    private final Map<Long, ProcessFlowTask> taskByHistIdMap = new ConcurrentHashMap<Long, ProcessFlowTask>();
    private volatile Long             orderId;
    private volatile Long		      amendmentId;
    /**
     * Set once at the end of load from the proxy; it is null if the proxy never recorded a first
     * id.
     */
    private volatile List<Long>       firstHistIdsInProcess;

    private FlowPerpective(final Long orderId, final Long amendmentId) {
        setAmendmentId(amendmentId);
        setOrderId(orderId);
    }

    static FlowPerpective newInstance(final FlowPerspectiveProxy proxy) {
        // The proxy's ids are boxed for the constructor; load may then replace the amendment id
        // with the proxy's value after it executes.
        final FlowPerpective flowPerspective = new FlowPerpective(new Long(proxy.getOrderId()), new Long(proxy.getAmendmentId()));
        flowPerspective.load(proxy);
        return flowPerspective;
    }

    public ProcessFlowTask getTaskByHistId(final Long histId) {
        final ProcessFlowTask task = getTaskByHistIdMap().get(histId);
        // A miss for a real id is an error, but a miss for the -1 sentinel returns null, which is
        // how a record with no predecessor gets a null previous task.
        if (task == null) {
            if (isRealHistId(histId)) {
                throw new FlowPerspectiveTaskNotFoundException("orderID[" + getOrderId() + "],histID[" + histId + "]", histId);
            }
        }
        return task;
    }

    public Collection<ProcessFlowTask> getAllTasks() {
        return getTaskByHistIdMap().values();
    }

    /**
     * Throws on the first id with no task; an id of -1 puts null into the set.
     */
    Set<ProcessFlowTask> getTaskSet(final Set<Long> histIDSet) {
        final Set<ProcessFlowTask> taskSet = new HashSet<ProcessFlowTask>();
        for (final Long histID : histIDSet) {
            taskSet.add(getTaskByHistId(histID));
        }
        return taskSet;
    }

    /**
     * Example: links [7, 4] give 7, the first in links-cursor order; an empty list gives -1.
     */
    Long getFirstHistIdFrom(final LinkedList<Long> histIdFromList) {
        if (histIdFromList.size() > 0) {
            return histIdFromList.getFirst();
        } else {
            return HistId.NO_HIST_ID.value();
        }
    }

    ProcessFlowTask getFirstPrevTask(final LinkedList<Long> histIdFromList) {
        return getTaskByHistId(getFirstHistIdFrom(histIdFromList));
    }

    /**
     * Builds the task from the first predecessor's task and stores it under the record's hist id,
     * replacing any earlier task for that id, before linkHistoryRecordTask links the predecessors
     * to it.
     */
    ProcessFlowTask histRecordTask(final LinkedList<Long> histIdFromList, final PositionHistoryRecord historyRecord) {
        final ProcessFlowTask currentRecordTask = ProcessFlowTask.histRecordTask(getFirstPrevTask(histIdFromList), historyRecord);
        getTaskByHistIdMap().put(new Long(historyRecord.getHistId()), currentRecordTask);
        return currentRecordTask;
    }

    private static boolean isRealHistId(final Long histId) {
        return !HistId.NO_HIST_ID.value().equals(histId);
    }

    /**
     * Reads the row the node cursor is on now, so it must run before the cursor advances; the
     * predecessor list comes from the link map the proxy built from its links cursor.
     */
    private void putHistoryRecordInTask(final FlowPerspectiveProxy proxy) throws SQLException {
        final PositionHistoryRecord historyRecord = proxy.getCurrentHistoryRecord();
        final LinkedList<Long> histIdFromList = proxy.getHistIdFromList(new Long(historyRecord.getHistId()));
        linkHistoryRecordTask(histIdFromList, historyRecord);
    }

    /**
     * Retries records whose lookups failed during load. Each pass takes the records left over from
     * the previous pass, or the whole list on the first pass, and records that fail again go back
     * to the pending list for another pass.
     */
    private void reprocessUnresolvedHistoryRecords(final List<PositionHistoryRecord> unresolvedHistoryRecords,final Map<Long, LinkedList<Long>> listMap) {
        if (CollectionUtils.isEmpty(unresolvedHistoryRecords)) {
            return;
        }
        // Sorting by history sequence links earlier records, which later ones may depend on,
        // first; the comparator is taken from the first element.
        final PositionHistoryRecord aRecord = unresolvedHistoryRecords.get(0);
        if (aRecord != null) {
            Collections.sort(unresolvedHistoryRecords,aRecord.getHistorySequenceIdComparator());
        }
        final List<PositionHistoryRecord> pendingUnreslovedHistories = new ArrayList<PositionHistoryRecord>();
        do {
        	final List<PositionHistoryRecord> historyRecordsForProcessing = new ArrayList<PositionHistoryRecord>();
            if (!CollectionUtils.isEmpty(pendingUnreslovedHistories)) {
                historyRecordsForProcessing.addAll(pendingUnreslovedHistories);
                pendingUnreslovedHistories.clear();
            } else {
                historyRecordsForProcessing.addAll(unresolvedHistoryRecords);
            }
            boolean anyHistoryResolved = false;
            LinkedList<Long> histIdFromList;
            for (final PositionHistoryRecord record : historyRecordsForProcessing) {
                histIdFromList = listMap.get(new Long(record.getHistId()));
                try {
                    linkHistoryRecordTask(histIdFromList, record);
                    anyHistoryResolved = true;
                } catch (final FlowPerspectiveTaskNotFoundException e) {
                	if (log.isDebugEnabled()) {
                		log.debug(
                				" Flow item not found : " + e.getMessage()
                						+ " - adding record for reprocessing...");
                	}
                    pendingUnreslovedHistories.add(record);
                }
            }
            // A pass that resolved nothing would repeat forever, so every record is linked again
            // without a catch and the first FlowPerspectiveTaskNotFoundException escapes to load's
            // caller.
            if (historyRecordsForProcessing.size() > 0 && !anyHistoryResolved) {
                for (final PositionHistoryRecord record : historyRecordsForProcessing) {
                    histIdFromList = listMap.get(new Long(record.getHistId()));
                    linkHistoryRecordTask(histIdFromList, record);
                }
            }
        } while (!pendingUnreslovedHistories.isEmpty());
    }

    /**
     * Throws FlowPerspectiveTaskNotFoundException when any real predecessor, or the parent of an
     * uncompleted amend-do task, has no task yet, so the caller can defer the record.
     */
    private void linkHistoryRecordTask(final LinkedList<Long> histIdFromList,final PositionHistoryRecord historyRecord) {
        final ProcessFlowTask currentRecordTask = histRecordTask(histIdFromList, historyRecord);
        for (final Iterator<Long> i = histIdFromList.iterator(); i.hasNext();) {
            final Long histIdFrom = i.next();
            // Entries of -1 in the link list stand for no predecessor and are skipped.
            if (isRealHistId(histIdFrom)) {
                getTaskByHistId(histIdFrom).linkTask(currentRecordTask, historyRecord);
            }
        }
        //
        // An uncompleted amend-do task is attached to its parent task and gets a coordinator if it has none.
        //
        if (!currentRecordTask.isTaskCompleted() && (currentRecordTask.getExecutionMode() == TaskExecutionMode.Type.AMEND_DO  || currentRecordTask.getExecutionMode() == TaskExecutionMode.Type.FAILED_AMEND_DO)) {
            // The parent must already be loaded; if not, the record is deferred like one with a
            // missing predecessor.
            if (getTaskByHistIdMap().get(historyRecord.getParentHistId()) == null) {
                throw new FlowPerspectiveTaskNotFoundException("Parent Task not found for the hist id", Long.valueOf(historyRecord.getParentHistId()));
            }
            currentRecordTask.setParentTask(getTaskByHistIdMap().get(historyRecord.getParentHistId()));
            currentRecordTask.getParentTask().addChildTaskReference(currentRecordTask.getNodeIndex(), currentRecordTask);
            if (currentRecordTask.getCoordinator() == ProcessFlowCoordinator.getNullInstance()) {
                setupAmendDoProcessCoordinator(currentRecordTask, historyRecord.getCoordSetId(), historyRecord.getNodeIndex(), historyRecord.getNodeId());
            }
        }
    }

    /**
     * Gives the task a coordinator of its own in place of the shared null coordinator, with the
     * parent task's coordinator as its parent, plus the record's coord set and pivot node. It acts
     * only while the task holds the null coordinator, and it needs the parent task to be set.
     */
    private void setupAmendDoProcessCoordinator(final ProcessFlowTask currentRecordTask, final long coordSetId,
                                                final long pivotNodeIndex, final long pivotNodeId) {
        currentRecordTask.getParentTask().addChildTaskReference(currentRecordTask.getNodeIndex(), currentRecordTask);
        if (currentRecordTask.getCoordinator() == ProcessFlowCoordinator.getNullInstance()) {
            currentRecordTask.setCoordinator(new ProcessFlowCoordinator(currentRecordTask.getParentTask().getCoordinator(),
                    pivotNodeId, pivotNodeIndex, coordSetId, 0));
        }
    }

    /**
     * Any SQLException or ProxyException is wrapped in RuntimeException, while a
     * FlowPerspectiveTaskNotFoundException from the last reprocessing pass propagates as is. The
     * proxy is closed in every case, and a failure to close is only logged.
     */
    private void load(final FlowPerspectiveProxy proxy) {
        try {
            proxy.execute();
            // Taken from the proxy after execute, replacing the value given to the constructor.
            setAmendmentId(proxy.getAmendmentId());
            final ResultSet posPrseencesCursor = proxy.getFlowHistoryNodesCursor();
            final List<PositionHistoryRecord> unresolvedHistoryRecords = new ArrayList<PositionHistoryRecord>();
            final Map<Long, LinkedList<Long>> listMap = new HashMap<Long, LinkedList<Long>>();
            while (posPrseencesCursor.next()) {
                try {
                    putHistoryRecordInTask(proxy);
                } catch (FlowPerspectiveTaskNotFoundException e) {
                	if (log.isDebugEnabled()) {
                		log.debug(
                				" Task not found : " + e.getMessage()
                						+ " - adding record for reprocessing...");
                	}
                    // The cursor has not moved, so the same row is read again; its predecessor
                    // list is kept in listMap because reprocessing runs after the cursor is
                    // exhausted.
                    PositionHistoryRecord record = proxy.getCurrentHistoryRecord();
                    unresolvedHistoryRecords.add(record);
                    long histId = record.getHistId();
                    listMap.put(new Long(histId), proxy.getHistIdFromList(new Long(histId)));
                }
            }
            if (!unresolvedHistoryRecords.isEmpty()) {
            	if (log.isDebugEnabled()) {
            		log.debug("reprocessing UnresolvedHistoryRecords - [ " + unresolvedHistoryRecords + " ]");
            	}
                reprocessUnresolvedHistoryRecords(unresolvedHistoryRecords, listMap);
            }
            // Read only after the whole node cursor has been walked.
            setFirstHistIdsInProcess(proxy.getFirstHistIdsInProcess());
        } catch (SQLException x) {
            throw new RuntimeException("Error loading flow history.", x);
        } catch (ProxyException x) {
            throw new RuntimeException("Error loading flow history.", x);
        } finally {
            try {
                proxy.close();
            } catch (ProxyException ex) {
                log.error("Error closing flow perspective proxy.", ex);
            }
        }
    }

    /**
     * A candidate id of -1 yields an empty ancestry instead of a lookup.
     */
    private Set<ProcessFlowTask> getCompCandidateAncestry(final UnfinishedCompensationItem compCandidate) {
        return isRealHistId(compCandidate.getHistId()) ? getTaskByHistId(compCandidate.getHistId()).taskCompensationAncestry(compCandidate.getExecutionMode()) : Collections.<ProcessFlowTask>emptySet();
    }
    
    private Set<ProcessFlowTask> getAmendDoCompAncestry(final ProcessFlowTask amendDoTask) {
    	return isRealHistId(amendDoTask.getLastHistId()) ? amendDoTask.taskCompensationAncestry(amendDoTask.getExecutionMode()) : Collections.<ProcessFlowTask>emptySet();
    }

    /**
     * Each unfinished candidate adds its ancestry and action; one with id -1 adds an empty
     * ancestry and stores its action against a null task. Started items count only when they are
     * amend-do or failed amend-do tasks in a sequential thread context, with action NONE stored
     * against their last history task.
     */
    CompensationAncestry getCompensationAncestry(final List<UnfinishedCompensationItem> compCandidateSet, final List<StartedCompensationItem> startedCompensationItems) {
        final CompensationAncestry compensationAncestry = new CompensationAncestry();
        for (final UnfinishedCompensationItem compCandidate : compCandidateSet) {
            compensationAncestry.addCompCandidateAncestry(getCompCandidateAncestry(compCandidate), compCandidate.getExecutionMode());
            compensationAncestry.storeCompensationAction(getTaskByHistId(compCandidate.getHistId()), compCandidate.getCompensationAction());
        }
        for (final StartedCompensationItem task : startedCompensationItems) {
        	// Read straight from the map, so an unknown id gives null here rather than an
        	// exception.
        	final ProcessFlowTask flowTask = taskByHistIdMap.get(task.getHistId());
        	if (task.getExecutionMode() == TaskExecutionMode.Type.AMEND_DO || task.getExecutionMode() == TaskExecutionMode.Type.FAILED_AMEND_DO) {
        		if( flowTask.isInSequentailThreadContext()) {
                    compensationAncestry.addCompCandidateAncestry(getAmendDoCompAncestry(flowTask), task.getExecutionMode());
                    compensationAncestry.storeCompensationAction(getTaskByHistId(flowTask.getLastHistId()), UnfinishedCompensationItem.CompensationAction.NONE);
        		}
        	}
        }
        return compensationAncestry;
    }

    private Map<Long, ProcessFlowTask> getTaskByHistIdMap() {
        return taskByHistIdMap;
    }

    private void setAmendmentId(final Long amendmentId) {
        this.amendmentId = amendmentId;
    }

    public Long getAmendmentId() {
        return this.amendmentId;
    }

    long getAmendmentIdValue() {
        return this.amendmentId.longValue();
    }

    private void setOrderId(final Long orderId) {
      this.orderId = orderId;
    }

    Long getOrderId() {
        return this.orderId;
    }

    private void setFirstHistIdsInProcess(final List<Long> firstHistIdsInProcess) {
        this.firstHistIdsInProcess = firstHistIdsInProcess;
    }

    public List<Long> getFirstHistIdsInProcess() {
        return firstHistIdsInProcess;
    }

    /**
     * Expects load to have stored a non-null list; each id must map to a task or the lookup
     * throws, and an id of -1 adds null.
     */
    public List<ProcessFlowTask> getFirstTasksInProcess() {
        final List<ProcessFlowTask> firstTasks = new ArrayList<ProcessFlowTask>();
        for (final Long histID : getFirstHistIdsInProcess()) {
            firstTasks.add(getTaskByHistId(histID));
        }
        return firstTasks;
    }
}
