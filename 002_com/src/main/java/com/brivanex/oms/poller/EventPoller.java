/*
 * Runs a singleton background poller. Once started, it schedules one repeating task per event kind
 * on a scheduled thread pool. Each task looks up the event dispatcher through JNDI and keeps
 * calling the matching dispatcher method until a result says its work is complete. Every call
 * bumps a per-kind invocation counter, and the per-status counts in each result are added to
 * per-kind result counters. A separate task renders those counters every 60 seconds as a text
 * table and logs it when the text differs from the last table logged. A refresh listener
 * registered at class load stops the executor and starts again with reloaded metadata; instance,
 * start and stopTimer all synchronize on the class object.
 */
package com.brivanex.oms.poller;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.eventengine.EventDispatcherLocal;
import oracle.communications.ordermanagement.eventengine.PollerListener;
import oracle.communications.ordermanagement.eventengine.PollerResult;
import oracle.communications.ordermanagement.eventengine.PollerResult.ResultStatus;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.util.GuardHelper;
import oracle.communications.ordermanagement.util.ResourceGuard;
import oracle.communications.ordermanagement.util.RunningCounter;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nocrala.tools.texttablefmt.BorderStyle;
import org.nocrala.tools.texttablefmt.CellStyle;
import org.nocrala.tools.texttablefmt.ShownBorders;
import org.nocrala.tools.texttablefmt.Table;

public class EventPoller {

	/**
	 * Used when metadata has no event_poller_interval; it is the fixed delay in milliseconds
	 * between the end of one poll and the start of the next.
	 */
	private static final int DEFAULT_EVENT_POLLER_INTERVAL = 5000; // 5 seconds

	private static final Log LOG = LogFactory.getLog(EventPoller.class);

	/**
	 * Replaced with a new pool on every start; stopTimer shuts down whichever pool is current.
	 */
	private ScheduledExecutorService executor = null;

	/** Stores single instance of the event poller */

	private static EventPoller pollerSingleton = null;

	/**
	 * Makes a second start without an intervening stopTimer do nothing; stopTimer clears it so the
	 * refresh listener can start again.
	 */
	private boolean started = false;

	/**
	 * Each constant except LogEventStatus gets its own polling task, while LogEventStatus only
	 * drives the statistics log; the description becomes the row label in that log.
	 */
	enum EventType {
		AutomationEvents("Automation (om_jms_event)"), 
		PendingStateEvents("Automation Pending (om_order_state_event_pending)"), 
		GracePeriodEvents("Grace Period (om_order_state_pending)"), 
		TaskAssignmentEvents("Task Assignment (om_jms_thread)"), 
		FailAutomationEvents("Poison Records"),
		LogEventStatus("Log Events");

		private String description;

		private EventType(String description) {
			this.description = description;
		}

		public String getDescription() {
			return this.description;
		}

	}

	/**
	 * Filled lazily by addPollerResult, so a kind appears in the statistics table only after it
	 * has returned at least one non-null result; cleared on every start.
	 */
	private final Map<EventType, Map<ResultStatus, RunningCounter>> runningResultCounter = new HashMap<EventType, Map<ResultStatus, RunningCounter>>();
	/**
	 * Rebuilt for every kind on each start and incremented once per dispatcher call, including
	 * each repeat within one run.
	 */
	private final Map<EventType, RunningCounter> runningInvocationCounter = new HashMap<EventType, RunningCounter>();

	private EventPoller() {
	}

	/**
	 * 
	 * @return instance of Event poller
	 */
	public static EventPoller instance() {
		synchronized (EventPoller.class) {
			if (pollerSingleton == null) {
				pollerSingleton = new EventPoller();
			}
			return pollerSingleton;
		}
	}

	/**
	 * start event poller.
	 * 
	 * This method will schedule the polling tasks for each event type and
	 * the periodic statistics logging.
	 * @param metaData 
	 * 
	 * @exception OMSException
	 *                if exceptions occur during start up
	 */
	public void start(MetaData metaData) throws OMSException {
		synchronized (EventPoller.class) {
			if (!started) {
				LOG.info("Initializing Event Poller - Running");

				int interval = metaData.getParameterAsInt("event_poller_interval", DEFAULT_EVENT_POLLER_INTERVAL);

				// Start event monitor
				try {
					// Any failure is wrapped in OMSException and started stays false, so a later
					// call tries again.
					startTimer(interval);

					started = true;
					pollerSingleton = this;

					LOG.info("Initializing Event Poller - Completed");
				} catch (Exception ex) {
					throw new OMSException("Initializing Event Poller - Failed", ex);
				}
			}
		}
	}

	/**
	 * Starts or restarts the polling timer.
	 * 
	 * @param interval
	 * @throws Exception
	 */
	private void startTimer(int interval) throws Exception {
		// The pool has one thread per event kind, which covers the five polling tasks plus the
		// statistics task.
		executor = Executors.newScheduledThreadPool(EventType.values().length);

		long initialDelay = 0;
		// The five polling tasks first run at 2000, 4000, 6000, 8000 and 10000 ms in declaration
		// order, then each repeats interval ms after its previous run ends.
		for (EventType eventType : EventType.values()) {
			if (eventType != EventType.LogEventStatus) {
				// stagger the start of each poller by 2 seconds
				initialDelay += 2000;
				executor.scheduleWithFixedDelay(new ProcessEventsRunnable(eventType), initialDelay, interval, TimeUnit.MILLISECONDS);
			}
			runningInvocationCounter.put(eventType, new RunningCounter(1, TimeUnit.DAYS, TimeUnit.MINUTES));
		}
		runningResultCounter.clear();
		// The statistics task first runs after 10 s, then 60 s after each run ends.
		executor.scheduleWithFixedDelay(new ProcessEventsRunnable(EventType.LogEventStatus), 10, 60, TimeUnit.SECONDS);
	}

	/**
	 * Each run does all of its work under the write lock that pollerGuard holds for this run's
	 * event kind.
	 */
	class ProcessEventsRunnable implements Runnable {

		private final EventType eventType;

		public ProcessEventsRunnable(EventType eventType) {
			this.eventType = eventType;
		}

		@Override
		public void run() {
			try {
				GuardHelper.lockAndRun(pollerGuard.getLock(eventType).writeLock(), new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						PollerListener eventDispatcher = null;

						try {
							// The dispatcher is looked up again on every run; if the lookup fails,
							// the catch below logs it and the next scheduled run tries again.
							eventDispatcher = (PollerListener) InitialContext.doLookup(EventDispatcherLocal.PORTABLE_JNDI_NAME);

							PollerResult result = null;

							// Repeats the same dispatcher call while the result is non-null and
							// reports incomplete work, so one run drains a backlog batch by batch.
							do {
								if (runningInvocationCounter.containsKey(eventType)) {
									runningInvocationCounter.get(eventType).incCurrentValue();
								}

								switch (eventType) {
								case AutomationEvents:
									result = eventDispatcher.processAutomationEvents();
									break;
								case FailAutomationEvents:
									result = eventDispatcher.failAutomationEvents();
									break;
								case TaskAssignmentEvents:
									result = eventDispatcher.processTaskAssignmentEvents();
									break;
								case GracePeriodEvents:
									result = eventDispatcher.processGracePeriodEvents();
									break;
								case PendingStateEvents:
									result = eventDispatcher.processPendingStateEvents();
									break;
								case LogEventStatus:
									// A null result makes the LogEventStatus run make exactly one
									// pass through the loop.
									result = null;		
									logEventStats();
									break;
								default:
									result = null;
									LOG.error("Unknown poller event type[" + eventType + "]");
									break;
								}

								if (result != null) {
									addPollerResult(eventType, result);
								}
							} while (result != null && !result.isWorkComplete());
						} catch (Exception x) {
							// Failures are logged here instead of escaping, because an exception
							// thrown out of a scheduleWithFixedDelay task cancels all of its later
							// runs.
							LOG.error("Failed to process events for event type[" + ObjectUtils.defaultIfNull(eventType,"null") + "]", x);
						}

						return null;
					}
				});
			} catch (Exception x) {
				// Catches failures from the locking step itself, for the same reason.
				LOG.error("Failed to process events for eventType[" + ObjectUtils.defaultIfNull(eventType,"null") + "]", x);
			}
		}
	}

	/**
	 * On the first result for a kind, creates one counter for every ResultStatus; after that, adds
	 * each status's count from the result's processing map, so a result reporting 3 for one status
	 * adds 3 to that status's counter.
	 */
	private void addPollerResult(EventType eventType, PollerResult result) {
		Map<ResultStatus, RunningCounter> currentResults = runningResultCounter.get(eventType);

		if (currentResults == null) {
			currentResults = new HashMap<ResultStatus, RunningCounter>();
			
			for (ResultStatus status : ResultStatus.values()) {
				currentResults.put(status, new RunningCounter());
			}

			runningResultCounter.put(eventType, currentResults);
		}

		for (ResultStatus status : ResultStatus.values()) {
			RunningCounter currentCounter = currentResults.get(status);
			currentCounter.incCurrentValue(result.getProcessingResults().get(status));
		}
	}

	/**
	 * Holds the text of the last table logged, so unchanged statistics are not logged again.
	 */
	private StringBuilder lastEventStatusLog = new StringBuilder(); 
	private void logEventStats() {
		CellStyle rightCellStyle = new CellStyle(CellStyle.HorizontalAlign.RIGHT);
		CellStyle centerCellStyle = new CellStyle(CellStyle.HorizontalAlign.CENTER);
		
		StringBuilder builder = new StringBuilder(SystemUtils.LINE_SEPARATOR + "Background Event Dispatch Statistics" + SystemUtils.LINE_SEPARATOR);
		
		// One label column plus three windows, each with a Runs column and one column per status;
		// with n statuses that is 1 + (n+1)*3, so 3 statuses would give 13 columns.
		Table t = new Table(1 + (ResultStatus.values().length + 1) * 3, BorderStyle.HORIZONTAL_ONLY, new ShownBorders(true, false, false, true, true, true, false, false, false, false));
		
		t.addCell("Event Type");
		// Each window header spans n+1 columns, covering that window's Runs column and its status
		// columns.
		t.addCell("<-----Avg Over Last Minute----->", centerCellStyle, ResultStatus.values().length + 1);
		t.addCell("<---Avg/Min Over Last 10 Minutes--->", centerCellStyle, ResultStatus.values().length + 1);
		t.addCell("<----Avg/Min Over Last Hour---->", centerCellStyle, ResultStatus.values().length + 1);

		// Blank cell under Event Type, so the second header row lines up with the columns below
		// it.
		t.addCell("");
		
		for (int counter=0; counter<3; counter++) {
			t.addCell("Runs");
			for (ResultStatus status : ResultStatus.values()) {
				t.addCell(WordUtils.capitalizeFully(status.toString()), rightCellStyle);
			}
		}
		
		// loop through each type and print statistics
		for (EventType eventType : EventType.values()) {
			Map<ResultStatus, RunningCounter> currentResults = runningResultCounter.get(eventType);
			
			// Kinds with no recorded results are left out of the table, and LogEventStatus is
			// always left out because it never records a result.
			if (currentResults != null) {
				t.addCell(WordUtils.capitalizeFully(eventType.getDescription()));

				// Each call adds one window's n+1 cells, each value being a per-minute average
				// over that window.
				addEventsToLogTable(rightCellStyle, t, eventType, currentResults, 1, TimeUnit.MINUTES);
				addEventsToLogTable(rightCellStyle, t, eventType, currentResults, 10, TimeUnit.MINUTES);
				addEventsToLogTable(rightCellStyle, t, eventType, currentResults, 1, TimeUnit.HOURS);
			}
		}

		builder.append(t.render());
		builder.append(SystemUtils.LINE_SEPARATOR);
		
		if ( ! builder.toString().equals(lastEventStatusLog.toString())) {
			LOG.info(builder.toString());
			lastEventStatusLog = builder;
		}
	}

	private void addEventsToLogTable(CellStyle rightCellStyle, Table t, EventType eventType, Map<ResultStatus, RunningCounter> currentResults, long windowDuration, TimeUnit windowUnits) {
		// The first cell is the kind's invocation average for the window; a status without a
		// counter prints 0.
		t.addCell("" + runningInvocationCounter.get(eventType).getAverageForLastDuration(windowDuration, windowUnits, 1, TimeUnit.MINUTES), rightCellStyle);
		
		for (ResultStatus status : ResultStatus.values()) {
			RunningCounter counter = currentResults.get(status);
			
			if (counter != null) {
				t.addCell("" + counter.getAverageForLastDuration(windowDuration, windowUnits, 1, TimeUnit.MINUTES), rightCellStyle);
			} else {
				t.addCell("0", rightCellStyle);
			}
		}
	}

	static {
		// Registered once when the class loads; if no registry is returned, a refresh never
		// restarts the poller.
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		if (refreshListenerRegistry != null) {
			refreshListenerRegistry.addListener(new RefreshListener() {
				public void refresh() {
					// Does nothing until instance() has created the poller; otherwise stopTimer
					// clears started so start builds a new executor from the reloaded metadata.
					if (pollerSingleton != null) {
						pollerSingleton.stopTimer();
						try {
							pollerSingleton.start(MetaDataManager.getMetaData());
						} catch (Exception x) {
							LOG.error("Failed to restart poller timer", x);
						}
					}
				}
			});
		}
	}
	
	/**
	 * One guard slot per event kind, taken by each polling run.
	 */
	private static ResourceGuard<EventType> pollerGuard = new ResourceGuard<EventType>(EventType.values().length);

	/**
	 * shutdown does not wait; a run in progress may finish, and under the default policy further
	 * periodic runs stop. The counters are left as they are.
	 */
	public void stopTimer() {
		synchronized (EventPoller.class) {
				LOG.info("Stopping Event Poller - Running");

				if (executor != null) {
					executor.shutdown();
				}

				LOG.info("Stopping Event Poller - Completed");

				started = false;
			}
		}

}
