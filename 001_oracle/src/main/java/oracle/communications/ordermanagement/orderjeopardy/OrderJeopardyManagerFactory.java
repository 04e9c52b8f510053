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

/**
 * This factory is responsible for creating the order jeopardy manager
 */
public final class OrderJeopardyManagerFactory {

	static final Log LOG = LogFactory
			.getLog(OrderJeopardyManagerFactory.class);

	// Disable the timer cleanup.
	private static final boolean DISABLE_ORDER_JEOPARDY_TIMER_CLEANUP_FEATURE = true;

	private static final String ORDER_JEOPARDY_TIMER_CLEANUP_ID = "OrderJeopardyCleanupTimer";

	public static final String ORDER_JEOPARDY_TIMER_MAX_DELAY = "oracle.communications.ordermanagement.scheduler.MaxDelay.OrderJeopardyTimer";
	public static final String ORDER_JEOPARDY_TIMER_MAX_EVENT_COUNT = "oracle.communications.ordermanagement.scheduler.MaxEventCount.OrderJeopardyTimer";

	public static final String ORDER_JEOPARDY_TIMER_CLEANUP_MAX_DELAY = "oracle.communications.ordermanagement.scheduler.MaxDelay.OrderJeopardyTimerCleanup";

	// Specify in milliseconds how long before we want to clean up a paused
	// jeopardy definition.
	public static final String ORDER_JEOPARDY_TIMER_CLEANUP_MAX_PAUSED_TIME = "oracle.communications.ordermanagement.scheduler.MaxPausedTime.OrderJeopardyTimerCleanup";
	private static final String ORDER_JEOPARDY_TIMER_CLEANUP_ID_PREFIX = "OJCLEANUP-";
	private static final int ORDER_JEOPARDY_TIMER_CLEANUP_MAX_EVENT_COUNT = 10;
	private static final int ORDER_JEOPARDY_TIMER_CLEANUP_INITIAL_DELAY = 60000; // in
																			// milliseconds
	private static final int DEFAULT_MAX_PAUSED_TIME = 86400000; // 24 hours in
																	// milliseconds
	private static final int DEFAULT_ORDER_JEOPARDY_TIMER_CLEANUP_MAX_DELAY = 3600000; // 1
																						// hour
																						// in
																						// milliseconds

	/**
	 * The {@link #OrderJeopardyOrderDataProvider provider} used to create the
	 * manager
	 */
	private static OrderJeopardyOrderDataProvider dataProvider = null;

	/**
	 * The {@link #OrderJeopardyPersistenceProvider provider} used to create the
	 * manager
	 */
	static OrderJeopardyPersistenceProvider persistenceProvider = null;

	/**
	 * The {@link #MetadataProvider provider} used to create the manager
	 */
	private static MetadataProvider metadataProvider;

	private OrderJeopardyManagerFactory() {
	}

	/**
	 * This throws a NullPointerException if neither initialize() nor setMetaDataProvider() has set
	 * a provider.
	 */
	static MetaData getMetadData() {
		return metadataProvider.getMetaData();
	}

	/**
	 * Provides a {@link #MetadataProvider provider} to create the
	 * order jeopardy manager
	 * 
	 * @param provider
	 *            The {@link #MetadataProvider provider} used to
	 *            create the manager
	 */
	public static void setMetaDataProvider(MetadataProvider provider) {
		metadataProvider = provider;
	}

	/**
	 * Get the OrderJeopardyDefinitionModelFactory from metadata.
	 * 
	 * @return The model of Orderjeopardy which has already been parsed.
	 */
	private static OrderJeopardyDefinitionModelFactory getOrderJeopardyDefinitionModelFactory() {
		OrderJeopardyDefinitionModelFactory modelFactory = getMetadData()
				.getOrderJeopardyDefinitionModelFactory();
		return modelFactory;
	}

	/**
	 * Sets the {@link #OrderJeopardyOrderDataProvider provider} used to create
	 * the manager.
	 */
	public static void setOrderJeopardyOrderDataProvider(
			OrderJeopardyOrderDataProvider provider) {
		dataProvider = provider;
	}

	/**
	 * @see #setOrderJeopardyOrderDataProvider(OrderJeopardyOrderDataProvider)
	 */
	public static OrderJeopardyOrderDataProvider getOrderJeopardyOrderDataProvider() {
		return dataProvider;
	}

	/**
	 * Obtain a ready to use OrderJeopardyManager instance with the current
	 * state of the {@link #OrderJeopardyOrderDataProvider OrderJeopardyOrderDataProvider},
	 * {@link #OrderJeopardyPersistenceProvider OrderJeopardyPersistenceProvider},
	 * and {@link #MetadataProvider MetadataProvider}. If no {@link #OrderJeopardyOrderDataProvider OrderJeopardyOrderDataProvider}
	 * has been provided, the default implementation is used.
	 * 
	 * @return A {@link #OrderJeopardyManager OrderJeopardyManager}
	 */
	public static OrderJeopardyManager getInstance() {
		// The instance is created lazily on the first call, using whatever providers are set at
		// that moment; later calls to the setters do not affect it.
		return OrderJeopardyManagerCreator.instance;
	}

	private static class OrderJeopardyManagerCreator {
		/**
		 * The holder class is initialized once, on first access, so the metadata provider must
		 * already be set, or getMetadData() fails here.
		 */
		private static OrderJeopardyManager instance = new OrderJeopardyManager(
				getOrderJeopardyDefinitionModelFactory(),
				persistenceProvider,
				(dataProvider == null) ? new OrderJeopardyOrderDataProviderImpl()
						: dataProvider,
				new DefaultTimerServiceProvider(),
				new AppServerInternalEventRequestProvider(),
				new AppServerInternalEventMessageSender());
	}

	static class DefaultTimerServiceProvider implements GenericTimerProvider {
		@Override
		public GenericTimer getGenericTimer() {
			// This name must match the one that refreshTimers() cancels and schedules.
			return SchedulerService.getTimer("OrderJeopardyTimer");
		}
	}

	/**
	 * Sets up the providers, registers a refresh listener for the Order
	 * Jeopardy Timers and starts the timers.
	 */

	public static void initialize() {

		// Use metadata provided by MetaDataManager on the AppServer.
		metadataProvider = new MetadataProvider() {
			@Override
			public MetaData getMetaData() {
				return MetaDataManager.getMetaData();
			}
		};

		// This assignment affects the manager only if it happens before the first getInstance()
		// call.
		persistenceProvider = new OrderJeopardyPersistenceProviderImpl();

		// Add a listener so we refresh the timers when metadata is refreshed.
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory
				.getRefreshListenerRegistry();
		// Without a registry, the timers are built only once here and never follow later metadata
		// refreshes.
		if (refreshListenerRegistry != null) {
			refreshListenerRegistry.addListener(new RefreshListener() {
				@Override
				public void refresh() {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Refreshing Order Jeopardy Timers.");
					}
					refreshTimers();
					if (LOG.isDebugEnabled()) {
						LOG.debug("Order Jeopardy Timers refreshed.");
					}
				}
			});
		}

		// This runs after listener registration, so a refresh that fires during startup still
		// rebuilds the timers.
		refreshTimers();

		if (LOG.isInfoEnabled()) {
			LOG.info("OrderJeopardyManagement initialized.");
		}
	}

	private static void refreshTimers() {

		/*
		 * Cancel the existing timer as it may not be up to date as it may have
		 * been registered with old metadata etc. The timer will be restarted
		 * below.
		 */
		GenericTimer existingTimer = SchedulerService
				.getTimer("OrderJeopardyTimer");

		// A null result means no timer is registered yet, as on the first initialize(); scheduling
		// still goes ahead below.
		if (existingTimer != null) {
			try {
				existingTimer.cancel();
			} catch (SchedulerException e) {
				// A failed cancel is only logged, and a new timer of the same name is still
				// scheduled afterwards.
				LOG.error("Failed to cancel existing timer: OrderJeopardyTimer");
			}
		}

		// Register a timer.

		long maxDelay = getMetadData().getParameterAsInt(
				ORDER_JEOPARDY_TIMER_MAX_DELAY, 30 * 1000);
		int maxEventCount = getMetadData()
				.getParameterAsInt(ORDER_JEOPARDY_TIMER_MAX_EVENT_COUNT, 10);

		try {

			SchedulerService.scheduleTimer("OrderJeopardyTimer", maxDelay,
					maxEventCount, true, new OrderJeopardyTimerCallback(
							new AppServerOrderJeopardyNotificationManagerImpl()));
			// trigger the processing of all timers.
			getInstance().refresh();
		} catch (SchedulerException e) {
			// When scheduling fails, the old timer is already cancelled and no jeopardy timer runs
			// until the next refresh.
			LOG.error("Failed to create new OrderJeopardyTimer", e);
		}
	}
}
