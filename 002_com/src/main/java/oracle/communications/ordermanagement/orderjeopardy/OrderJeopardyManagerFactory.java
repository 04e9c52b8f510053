/*
 * Holds the static wiring for order jeopardy management: metadata, persistence and order data
 * providers, plus a lazily built OrderJeopardyManager singleton. initialize must run first. It
 * installs a metadata provider backed by MetaDataManager and the persistence implementation,
 * registers a refresh listener, then calls refreshTimers. refreshTimers cancels and reschedules
 * "OrderJeopardyTimer" using metadata parameters, then refreshes the manager. The cleanup timer
 * branch is skipped because its guard flag is the constant true. Providers set after getInstance
 * first runs are not picked up by the singleton.
 */
package oracle.communications.ordermanagement.orderjeopardy;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import oracle.communications.ordermanagement.handler.internalevent.AppServerInternalEventMessageSender;
import oracle.communications.ordermanagement.handler.internalevent.AppServerInternalEventRequestProvider;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.model.provider.MetadataProvider;
import oracle.communications.ordermanagement.orderjeopardy.impl.AppServerOrderJeopardyNotificationManagerImpl;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModelFactory;
import oracle.communications.ordermanagement.scheduler.GenericTimer;
import oracle.communications.ordermanagement.scheduler.GenericTimerProvider;
import oracle.communications.ordermanagement.scheduler.SchedulerException;
import oracle.communications.ordermanagement.scheduler.SchedulerService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class OrderJeopardyManagerFactory {

	final static Log LOG = LogFactory.getLog(OrderJeopardyManagerFactory.class);
        
    /**
     * Because this is true, the cleanup timer block in refreshTimers never runs.
     */
    private static final boolean DISABLE_ORDER_JEOPARDY_TIMER_CLEANUP_FEATURE = true;

    private static final String ORDER_JEOPARDY_TIMER_CLEANUP_ID =
        "OrderJeopardyCleanupTimer";
        
	public static final String ORDER_JEOPARDY_TIMER_MAX_DELAY = "oracle.communications.ordermanagement.scheduler.MaxDelay.OrderJeopardyTimer";
	public static final String ORDER_JEOPARDY_TIMER_MAX_EVENT_COUNT = "oracle.communications.ordermanagement.scheduler.MaxEventCount.OrderJeopardyTimer";
    
    public static final String ORDER_JEOPARDY_TIMER_CLEANUP_MAX_DELAY = "oracle.communications.ordermanagement.scheduler.MaxDelay.OrderJeopardyTimerCleanup";
    public static final String ORDER_JEOPARDY_TIMER_CLEANUP_MAX_PAUSED_TIME = "oracle.communications.ordermanagement.scheduler.MaxPausedTime.OrderJeopardyTimerCleanup";

    private static final String ORDER_JEOPARDY_TIMER_CLEANUP_ID_PREFIX =
        "OJCLEANUP-";
    private static final int ORDER_JEOPARDY_TIMER_CLEANUP_MAX_EVENT_COUNT = 10;
    /**
     * 60000 ms, so the first cleanup event fires one minute after scheduling.
     */
    private static final int ORDER_JEOPARDY_TIMER_CLEANUP_INITIAL_DELAY = 60000;
    /**
     * 86400000 ms is 24 hours.
     */
    private static final int DEFAULT_MAX_PAUSED_TIME = 86400000;
    /**
     * 3600000 ms is one hour, used when the metadata has no cleanup max delay.
     */
    private static final int DEFAULT_ORDER_JEOPARDY_TIMER_CLEANUP_MAX_DELAY =
        3600000;

    private static OrderJeopardyOrderDataProvider dataProvider = null;
	static OrderJeopardyPersistenceProvider persistenceProvider = null;
	private static MetadataProvider metadataProvider;

	private OrderJeopardyManagerFactory() {
	}

	/**
	 * Throws NullPointerException if neither initialize nor setMetaDataProvider has run.
	 */
	static MetaData getMetadData() {
		return metadataProvider.getMetaData();
	}

	public static void setMetaDataProvider(MetadataProvider provider) {
		metadataProvider = provider;
	}

	private static OrderJeopardyDefinitionModelFactory getOrderJeopardyDefinitionModelFactory() {
		return getMetadData()
				.getOrderJeopardyDefinitionModelFactory();
	}

	public static void setOrderJeopardyOrderDataProvider(
			OrderJeopardyOrderDataProvider provider) {
		dataProvider = provider;
	}

	public static OrderJeopardyOrderDataProvider getOrderJeopardyOrderDataProvider() {
		return dataProvider;
	}

	public static OrderJeopardyManager getInstance() {
		return OrderJeopardyManagerCreator.instance;
	}

	/**
	 * Holder class: the instance is built on the first getInstance call. At that moment it reads
	 * the definition model factory and persistenceProvider, so these must be set beforehand. When
	 * no data provider was set, OrderJeopardyOrderDataProviderImpl is used instead.
	 */
	private static class OrderJeopardyManagerCreator  {
		private static OrderJeopardyManager instance = new OrderJeopardyManager(
				getOrderJeopardyDefinitionModelFactory(), persistenceProvider,
				(dataProvider == null) ? new OrderJeopardyOrderDataProviderImpl()
						: dataProvider, new DefaultTimerServiceProvider(),
				new AppServerInternalEventRequestProvider(),
				new AppServerInternalEventMessageSender());
	}

	static class DefaultTimerServiceProvider implements
			GenericTimerProvider {
		@Override
		public GenericTimer getGenericTimer() {
			// Looks up the timer by name on every call, so the manager always gets whichever timer
			// refreshTimers last scheduled.
			return SchedulerService.getTimer("OrderJeopardyTimer");
		}
	}

	/**
	 * Is called to initialize the OrderJeopardy Management, inject metadata,
	 * snapshot refreshes, setup a timer, etc.
	 */
	public static void initialize(){
		metadataProvider = new MetadataProvider(){
			public MetaData getMetaData() {
				return MetaDataManager.getMetaData();
			}
		};

		persistenceProvider = new OrderJeopardyPersistenceProviderImpl();

		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory
				.getRefreshListenerRegistry();

		// With no registry, timers are set up only by the call below and are never refreshed on
		// metadata refresh.
		if (refreshListenerRegistry != null) {
			refreshListenerRegistry.addListener(new RefreshListener() {

				public void refresh() {
					if (LOG.isDebugEnabled())
						LOG.debug("Refreshing Order Jeopardy Timers.");

					refreshTimers();

					if (LOG.isDebugEnabled())
						LOG.debug("Order Jeopardy Timers refreshed.");

				}
			});
		}

		// The first refresh also calls getInstance, so the singleton is created only after the
		// providers above are installed.
		refreshTimers();

		if (LOG.isInfoEnabled())
			LOG.info("OrderJeopardyManagement initialized.");
	}

	/*
	 * Set up or refresh timer for the order jeopardy from the SchedulerService.
	 */	
	private static void refreshTimers() {

		// Shutdown existing timer, if any
		GenericTimer existingTimer = SchedulerService
				.getTimer("OrderJeopardyTimer");

		// The old timer is cancelled before rescheduling under the same name. A failed cancel is
		// logged and scheduling still proceeds.
		if (existingTimer != null) {
			try {
				existingTimer.cancel();
			} catch (SchedulerException e) {
				LOG.error("Failed to cancel existing timer: " + "OrderJeopardyTimer");
			}
		}

		// Defaults: max delay 30000 ms and max event count 10 when the metadata lacks these
		// parameters.
		long maxDelay = getMetadData().getParameterAsInt(
				ORDER_JEOPARDY_TIMER_MAX_DELAY, 30000);
		int maxEventCount = getMetadData().getParameterAsInt(
				ORDER_JEOPARDY_TIMER_MAX_EVENT_COUNT, 10);

		try {

			SchedulerService.scheduleTimer("OrderJeopardyTimer",
					maxDelay, maxEventCount,true,
					new OrderJeopardyTimerCallback(
							new AppServerOrderJeopardyNotificationManagerImpl()));

			// Reached only when scheduling succeeded; a SchedulerException skips the manager
			// refresh.
			getInstance().refresh();
		} catch (SchedulerException e) {
			LOG.error("Failed to create new " + "OrderJeopardyTimer", e);
		}
        
        if (!DISABLE_ORDER_JEOPARDY_TIMER_CLEANUP_FEATURE) {
            // Shutdown existing timer, if any
            GenericTimer orderJeopardyCleanupTimer =
                SchedulerService.getTimer(ORDER_JEOPARDY_TIMER_CLEANUP_ID);

            if (orderJeopardyCleanupTimer != null) {
                try {
                    orderJeopardyCleanupTimer.cancel();
                } catch (SchedulerException e) {
                    LOG.error("Failed to cancel existing timer: " +
                              ORDER_JEOPARDY_TIMER_CLEANUP_ID);
                }
            }
            // Reuses maxDelay for the cleanup timer, defaulting to one hour.
            maxDelay =
 getMetadData().getParameterAsInt(ORDER_JEOPARDY_TIMER_CLEANUP_MAX_DELAY,
                                                  DEFAULT_ORDER_JEOPARDY_TIMER_CLEANUP_MAX_DELAY);
            long cleanupTimerTriggeredTime =
                System.currentTimeMillis() + ORDER_JEOPARDY_TIMER_CLEANUP_INITIAL_DELAY;
            try {
                orderJeopardyCleanupTimer =
                        SchedulerService.scheduleTimer(ORDER_JEOPARDY_TIMER_CLEANUP_ID,
                                                       maxDelay,
                                                       ORDER_JEOPARDY_TIMER_CLEANUP_MAX_EVENT_COUNT,
                                                       true,
                                                       new OrderJeopardyCleanupTimerCallback());
                // Queues the first cleanup event one minute ahead; the callback queues every later
                // one.
                orderJeopardyCleanupTimer.addEvent(ORDER_JEOPARDY_TIMER_CLEANUP_ID_PREFIX +
                                                   System.currentTimeMillis(), -1,
                                                   new java.util.Date(cleanupTimerTriggeredTime));

            } catch (SchedulerException e) {
                LOG.error("Failed to create new " + ORDER_JEOPARDY_TIMER_CLEANUP_ID,
                          e);
            }
        }
	}
}
