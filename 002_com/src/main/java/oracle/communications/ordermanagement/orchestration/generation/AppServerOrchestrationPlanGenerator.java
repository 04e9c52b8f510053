/*
 * Builds an orchestration plan for an order and turns it into the runtime execution plan plus an
 * update of the order's control data. newOrchestrationPlan asks the plan generator for a plan from
 * the order DOM. It serializes that plan to DOM and parses it into an XMLBeans document. From that
 * document it copies order items, item hierarchies, order components, merged intra-order
 * dependencies and inter-order dependencies into the execution plan, then adds promised dates and
 * submits one UpdateOrderRequest. Items must be added before components and dependencies, because
 * those steps look items up by id. The static controlDataLocation is resolved on the first call
 * and later used to build data-change paths.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.jsp.xmlapi.UpdateOrderProcessor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.UpdateOrderRequest;
import com.brivanex.oms.response.UpdateOrderResponse;
import com.brivanex.oms.security.OMSSecurityException;
import com.oracle.xmlns.communications.ordermanagement.model.DataChangeOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.DecomposedFromOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.DependencyOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.DependsOnOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemDependencyOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemOutputType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.impl.OrchestrationProcessDefImpl;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent.DecompositionStage;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependencyItemDetail;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.CompletionDependencyItemDetailImpl;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.DependencyResolutionDelayFactory;
import oracle.communications.ordermanagement.orchestration.execution.impl.AbstractOrderComponentImpl;
import oracle.communications.ordermanagement.orchestration.execution.impl.OrderComponentFactory;
import oracle.communications.ordermanagement.orchestration.execution.impl.OrderItemImpl;
import oracle.communications.ordermanagement.orchestration.execution.impl.PromisedDateCalculator;
import oracle.communications.ordermanagement.orchestration.execution.impl.PromisedDateCalculator.DurationProvider;
import oracle.communications.ordermanagement.orchestration.execution.impl.PromisedDateCalculator.DurationType;
import oracle.communications.ordermanagement.orchestration.generation.dom.util.OrchPlanDOMUtil;
import oracle.communications.ordermanagement.orchestration.generation.impl.ComponentParameterSupportImpl;
import oracle.communications.ordermanagement.orchestration.generation.impl.OrchestrationPlanGeneratedResultImpl;
import oracle.communications.ordermanagement.request.GetOrchestrationPlanRequest;
import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.response.GetOrchestrationPlanResponse;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.configuration.ConfigurationProvider;
import oracle.communications.ordermanagement.util.date.DateTimeUtils;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.apache.xmlbeans.XmlCalendar;
import org.apache.xmlbeans.XmlException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Exposes only static methods; the private constructor keeps it from being instantiated, and all
 * per-call state travels through method parameters except the lazily resolved control data
 * location.
 */
public final class AppServerOrchestrationPlanGenerator 	{
	
	/** Logging and statistics objects */
	private static final ExecutionStatsCollector	STATS								= ExecutionStats.getCollector("orchestration", AppServerOrchestrationPlanGenerator.class);
	/**
	 * Metadata parameter read as a boolean, default false; when true, the serialized plan is
	 * written to a file even when debug logging is off.
	 */
	private static final String					DUMP_ORCHESTRATION_PLAN				= "oracle.communications.ordermanagement.orchestration.generation.DumpOrchestrationPlan";
	/**
	 * Configuration parameter naming where control data lives; read once through
	 * ConfigurationProvider in newOrchestrationPlan.
	 */
	private static final String					CONTROL_DATA_LOCATION_PARAMETER		= "oracle.communications.ordermanagement.orchestration.generation.ControlDataLocation";
	/**
	 * Fallback used when the configuration parameter is absent; it is also the prefix for
	 * data-change paths built without an explicit path.
	 */
	private static final String					CONTROL_DATA_LOCATION_DEFAULT		= "ControlData/OrderItem";
	/**
	 * Null until the first newOrchestrationPlan call resolves it; volatile so later calls on other
	 * threads see the resolved value and skip the lookup.
	 */
	private static volatile String				controlDataLocation					= null;
	/** Data used to build the XQuery string */
	private static Map<String, Object> 			xqueryParameters 					= new HashMap<String, Object>();
	
	/**
	 * No instances: every entry point is static.
	 */
	private AppServerOrchestrationPlanGenerator() {}
	
	/**
	 * Class for holding information on dependencies between order components 
	 */
	private static final class Dependency{
		/**
		 * Transition definition name taken from the DependsOn element; it is passed on as the
		 * dependency name only for data-change dependencies.
		 */
		private final String transitionName;
		private final long orderId;
		/**
		 * Id of the predecessor component, the one that must finish or change data first.
		 */
		private final long fromOrderComponentId;
		/**
		 * Id of the component that waits; it is also the last part of the map key, so dependencies
		 * of different components never collide.
		 */
		private final long toOrderComponentId;
		/**
		 * At most one of delayResolution and dateResolution is non-null: the constructors set one,
		 * and the merge in getComponentDependencies clears the delay when a date arrives and
		 * ignores delays once a date exists. Both are null when no DependsOn gave a delay
		 * resolution.
		 */
		private GDuration delayResolution;
		private Date dateResolution;
		/**
		 * The first DependsOn element seen for this key; when further DependsOn elements target
		 * the same predecessor, their dependency entries are appended into this element's array.
		 */
		private final DependsOnOutputType dependsOnSpec;
		/**
		 * Non-null makes addOrderComponents register a data-change dependency instead of a
		 * completion dependency; a later merge replaces it with the newest non-null value.
		 */
		private DataChangeOutputType dataChange;
		
		/**
		 * Constructor for a duration based dependency
		 * 
		 * @param transitionName
		 * @param orderId
		 * @param fromOrderComponentId
		 * @param toOrderComponentId
		 * @param delayResolution
		 * @param dependsOnSpec
		 * @param dataChange
		 */
		private Dependency(String transitionName, long orderId, long fromOrderComponentId, long toOrderComponentId, GDuration delayResolution, 
								DependsOnOutputType dependsOnSpec, DataChangeOutputType dataChange) {
			this.transitionName = transitionName;
			this.orderId = orderId;
			this.fromOrderComponentId = fromOrderComponentId;
			this.toOrderComponentId = toOrderComponentId;
			// dateResolution stays null, so hasDate() is false and a duration-based resolution
			// delay is built for this dependency.
			this.delayResolution = delayResolution;
			this.dependsOnSpec = dependsOnSpec;
			this.dataChange = dataChange;		}
		
		/**
		 * Constructor for a date based dependency
		 * @param transitionName
		 * @param orderId
		 * @param fromOrderComponentId
		 * @param toOrderComponentId
		 * @param dateResolution
		 * @param dependsOnSpec
		 * @param dataChange
		 */
		private Dependency(String transitionName, long orderId, long fromOrderComponentId, long toOrderComponentId, Date dateResolution, 
								DependsOnOutputType dependsOnSpec, DataChangeOutputType dataChange) {
			this.transitionName = transitionName;
			this.orderId = orderId;
			this.fromOrderComponentId = fromOrderComponentId;
			this.toOrderComponentId = toOrderComponentId;
			// delayResolution stays null; the date itself may be null when the DependsOn had no
			// delay resolution, which also makes hasDate() false.
			this.dateResolution = dateResolution;
			this.dependsOnSpec = dependsOnSpec;
			this.dataChange = dataChange;		}
		
		public String getName() {
			return transitionName;
		}
		private long getOrderId() {
			return orderId;
		}
		private long getFromOrderComponentId() {
			return fromOrderComponentId;
		}
		private long getToOrderComponentId() {
			return toOrderComponentId;
		}
		private GDuration getDelayResolution() {
			return delayResolution;
		}
		private Date getDateResolution() {
			return dateResolution;
		}
		/**
		 * Chooses which DependencyResolutionDelayFactory overload addOrderComponents uses, and
		 * whether calcExpectedStartDate considers the dependency at all.
		 */
		private boolean hasDate() {
			return dateResolution != null;
		}
		private DependsOnOutputType getDependsOnSpec() {
			return dependsOnSpec;
		}
		public DataChangeOutputType getDataChange() {
			return dataChange;
		}
		public void setDataChange(DataChangeOutputType dataChange) {
			this.dataChange = dataChange;
		}
		public void setDelayResolution(GDuration delayResolution) {
			this.delayResolution = delayResolution;
		}
		public void setDateResolution(Date dateResolution) {
			this.dateResolution = dateResolution;
		}
	}
	private static final Log LOG = LogFactory.getLog(AppServerOrchestrationPlanGenerator.class);

	
	/**
	 * Create an orchestration Plan to execute from an order and orchestration sequence
	 * Updates the order with the control data position of the created orchestration plan
	 * 
	 * @param opePlan
	 * @param userInfo
	 * @param order
	 * @param orchProcess
	 * @param baseOrderId
	 * @return the generated orchestration plan result
	 * @throws OrchestrationPlanGeneratorException
	 * @see OrchestrationPlanGenerator
	 */
	@SuppressWarnings("unchecked")
	public static OrchestrationPlanGeneratedResult newOrchestrationPlan(oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan opePlan, UserInfo userInfo, Order order, OrchestrationProcessDefImpl orchProcess, long baseOrderId) throws OrchestrationPlanGeneratorException {
		// The outer timer spans the whole call and is stopped in the final finally block. Each
		// phase gets its own timer named with the operation, a numbered phase label and the
		// sequence as {namespace}name, so the stats separate phases per sequence.
		final ExecutionStatsTimer timer = STATS.startTimer("newOrchestrationPlan");
		try {
			OrchestrationPlanDocument orchestrationPlanDoc;
			String sequenceNamespace = orchProcess.getOrchestrationNamespace();
			String sequenceName = orchProcess.getOrchestrationName();
	
			// Generate the orchestration plan
			ExecutionStatsTimer localTimer = STATS.startTimer(timer.getOperation() + "1-preCreateOrchPlan/{"+ sequenceNamespace + "}" + sequenceName);
			// The generator is obtained from the factory on every call; only the control data
			// location is cached.
			OrchestrationPlanGenerator generator = OrchestrationModelFactory.getOrchestrationPlanGenerator();
			// Resolve the control data location once
			if(controlDataLocation == null) {
				// The configured value wins; when it is absent the default is used. Because the
				// location is stored in xqueryParameters only here, that map gets its single entry
				// on the first call.
				controlDataLocation = ConfigurationProvider.getParameter(CONTROL_DATA_LOCATION_PARAMETER, null,
						String.class);
				if (controlDataLocation == null) {
					controlDataLocation = CONTROL_DATA_LOCATION_DEFAULT;
				}
				// Makes the resolved location available to query building under the key
				// controlDataLocation.
				xqueryParameters.put("controlDataLocation", controlDataLocation); 
			}
			// The order data as a DOM is the generator's input; at debug level it is
			// pretty-printed in full before generation.
			Document doc= order.getOrderDataAsDom();
			if(LOG.isDebugEnabled()) {
				LOG.debug(XMLHelper.prettyPrintXML(doc));
			}
			localTimer.stop();
			
			localTimer = STATS.startTimer(timer.getOperation() + "2-createOrchestrationPlan/{"+ sequenceNamespace + "}" + sequenceName);
			// The plan is built from the process definition's XML representation, the order DOM
			// and the base order id; the contingency is attached right after.
			OrchestrationPlan opgPlan = generator.createOrchestrationPlan(orchProcess.getXmlRepresentation(), doc, baseOrderId);
			// Contingency comes from metadata in minutes (default 0) and is converted to a
			// GDuration by getOrderContingency.
			opgPlan.setOrderContingency(getOrderContingency());

			localTimer.stop();
			
			// The start date may be null; the debug message is only written for a non-null date,
			// and only a date after the current time counts as a deferred start.
			Date startDate = opgPlan.getOrderStartDate();	
			OrchestrationSequenceRefType planName = OrchestrationSequenceRefType.Factory.newInstance();
			planName.setName(sequenceName);
			planName.setNamespace(sequenceNamespace);
			if(LOG.isDebugEnabled()) {
				if(startDate != null) {
					if(startDate.after(new Date())) {
						LOG.debug("Order to start at future date: " + startDate);
					} else {
						LOG.debug("Order to start immediately." );
					}					
				}
			}
			// The execution plan receives the start date to activate, a sequence reference built
			// from the process name and namespace, and a FulfillmentModeRef copied field by field
			// from the generated plan's mode.
			opePlan.setStartDateToActivate(startDate);
			opePlan.setPlanName(planName);
			FulfillmentModeRef fulfillmentMode = FulfillmentModeRef.Factory.newInstance();
			fulfillmentMode.setName(opgPlan.getFulfillmentMode().getName());
			fulfillmentMode.setNamespace(opgPlan.getFulfillmentMode().getNamespace());
			opePlan.setFulfillmentMode(fulfillmentMode);
			
			// Transform Orchestration Plan to XML
			localTimer = STATS.startTimer(timer.getOperation() + "3-serializeOrchPlan/{"+ sequenceNamespace + "}" + sequenceName);
			// The serializer turns the sequence, all items, transformed items, per-stage component
			// contents, the item hierarchy map, the physical hierarchy and the fulfillment mode
			// into one DOM element. That element feeds both the XMLBeans parse and the optional
			// dump file.
			OrchestrationPlanSerializer serializer = new OrchestrationPlanSerializer();
			Element orchestrationElement = serializer.toDom(opgPlan.getOrchestrationSequence(), opgPlan.getAllOrderItems(), opgPlan.getTransformedOrderItems(), opgPlan
					.getAllStagesOrderComponentContents(), opgPlan.getOrderItemHierarchyMap(), opgPlan.getPhysicalHierarchy(), opgPlan.getFulfillmentMode() );
			// A parse failure is logged and rethrown as OrchestrationPlanGeneratorException with
			// the same message; no later step runs without the parsed document.
			try {
				// Generate the beans from the XML
				orchestrationPlanDoc = OrchestrationPlanDocument.Factory.parse(orchestrationElement);
			} catch (XmlException e) {
				LOG.error(e);
				throw new OrchestrationPlanGeneratorException(e.getMessage(), e);
			}
			localTimer.stop();
			
			// Either debug logging or this flag triggers the dump below.
			boolean dumpPlan = MetaDataManager.getMetaData().getParameterAsBoolean(DUMP_ORCHESTRATION_PLAN, false);
			final boolean logPlanOutput = LOG.isDebugEnabled();
			
			// Writes the pretty-printed plan to <orderId>_<order type mnemonic>_<sequence
			// name>_orchestrationPlanOutput.xml. For example, order 1001 with mnemonic X and
			// sequence S gives 1001_X_S_orchestrationPlanOutput.xml.
			if(logPlanOutput || dumpPlan) {	
				Writer output = null;
				try {
					String fileName=
							order.getOrderId() 
							+ "_" + order.getOrderDefinition().getOrderType().getMnemonic()
							+ "_" + sequenceName
							+ "_orchestrationPlanOutput.xml";

					// A relative File resolves against the JVM's working directory; the absolute
					// path is only reported at debug level.
					File file = new File(fileName);
					output = new BufferedWriter(new FileWriter(file));
					output.append(XMLHelper.prettyPrintXML(orchestrationElement));
					LOG.debug("Orchestration Plan Output is available at: " + file.getAbsolutePath());

				} catch ( IOException e ) {
					// An I/O failure while dumping is only logged, so plan generation continues
					// without the file.
					LOG.error(e);
				} finally {
					// close the file
					if ( output != null ) {
						// Flush and close each sit in their own try, so a failed flush still lets
						// the writer be closed and neither failure aborts the method.
						try {
							output.flush();

						} catch ( IOException e ) {
							LOG.error(e);
						}

						try {
							output.close();
						} catch ( IOException e ) {
							LOG.error(e);
						}
					}
				}
			}
			
			// Expected completion is derived from the execution plan's start date and the
			// generated plan's pessimistic duration, and is then copied into the update request.
			opePlan.setExpectedOrderCompletionDate(opePlan.getStartDate(),opgPlan.getPessimisticDuration());
			
			// Build the request to update the order control data
			localTimer = STATS.startTimer(timer.getOperation() + "4-prepareUpdateOrderRequest/{"+ sequenceNamespace + "}" + sequenceName);
			// The update is sent as an XML client request under the caller's user name and
			// addresses the order by both order id and history id.
			UpdateOrderRequest request = new UpdateOrderRequest(Request.XML_CLIENT, userInfo.getName());
			request.setOrderID(order.getOrderId());
			request.setOrderHistID(order.getOrderHistId());
			// The request carries the expected completion date, requested delivery date, expected
			// start date and pessimistic duration alongside the node update.
			request.setExpectedOrderCompletionDate(opePlan.getExpectedOrderCompletionDate());
			request.setRequestedDeliveryDate(opgPlan.getRequestedDeliveryDate());
			request.setExpectedStartDate(opePlan.getExpectedStartDate());
			request.setExpectedDuration(opgPlan.getPessimisticDuration());
			
			// The control data generator works from the generated plan. It gets parameter support
			// built from the order definition, and its generate() result is the element added to
			// the order data.
			ControlDataGenerator controlDataGenerator = new ControlDataGenerator(opgPlan, MetaDataManager.getMetaData());
			ComponentParameterSupport parameterSupport = new ComponentParameterSupportImpl(order
					.getOrderDefinition(), MetaDataManager.getMetaData());
			controlDataGenerator.setComponentParameterSupport(parameterSupport);

			Element addElement = controlDataGenerator.generate();
			
			// Debug level only: the control data element goes to
			// <orderId>_<mnemonic>_<sequence>_orderDataUpdateOutput.xml, with the same error
			// handling as the plan dump.
			final boolean logDataUpdate = LOG.isDebugEnabled();
			if (logDataUpdate) {
				Writer output = null;
				try {
					String fileName =
							order.getOrderId()
							+ "_" + order.getOrderDefinition().getOrderType().getMnemonic()
							+ "_" + sequenceName
							+ "_orderDataUpdateOutput.xml";

							File file = new File(fileName);
							output = new BufferedWriter(new FileWriter(file));
							output.append(XMLHelper.prettyPrintXML(addElement));
							LOG.debug("Control data update output is available at: " + file.getAbsolutePath());

				} catch (IOException e) {
					LOG.error(e);
				} finally {
					// close the file
					if (output != null) {
						try {
							output.flush();

						} catch (IOException e) {
							LOG.error(e);
						}

						try {
							output.close();
						} catch (IOException e) {
							LOG.error(e);
						}
					}
				}
			}
			
			// The generated element becomes the request's only node modification, tied to the same
			// order id and history id as the request.
			OrderNodeModification onm = UpdateOrderProcessor.createOrderNodeUpdate(addElement, order.getOrderId(), order.getOrderHistId());
			
			List<OrderNodeModification> dataChangeList = new ArrayList<OrderNodeModification>();
			dataChangeList.add(onm);
			
			request.setNodeUpdates(dataChangeList);
			request.setRemark(new ArrayList<String>());
			// The request carries DO_NOT_REFORWARD_REQUEST set to true, with an empty remark list.
			request.setParameter("DO_NOT_REFORWARD_REQUEST", true);

			// Add the orchestration components
			try {
				
				// Builds the execution plan's items, hierarchies, components and intra-order
				// dependencies from the parsed document; an XmlException from this or the
				// inter-order step is rethrown wrapped.
				addOrderComponents(orchestrationPlanDoc, opePlan, opgPlan.getAllOrderItems().getOrderItems(), MetaDataManager.getMetaData(), order
						.getOrderDefinition().getCartridgeId(), order);
				// Runs after the items exist in the execution plan, since inter-order dependencies
				// reference this order's item ids.
				addInterOrderDependencies(orchestrationPlanDoc, opePlan, order.getOrderId(), userInfo);
			
			} catch (XmlException e) {
				throw new OrchestrationPlanGeneratorException("Error determining order component dependencies for control data", e);
			}
			localTimer.stop();
		
			// The phase timer is only created when statistics are running; the finally block below
			// checks for null before stopping it.
			if(STATS.isRunning()) {
				localTimer = STATS.startTimer(timer.getOperation() + "5-processUpdateOrderRequest/{"+ sequenceNamespace + "}" + sequenceName);
			} else {
				localTimer = null;
			}
			
			// Add the promised dates
			calculatePromisedDates(opePlan, opgPlan, orchestrationPlanDoc);

			// Process the request and get the response
			try
			{
				// The update is processed synchronously. Its response is only logged, and each of
				// the three checked failures is rethrown wrapped with the same message.
				UpdateOrderResponse response = (UpdateOrderResponse) RequestProcessorSupport.processRequest(request, userInfo);
				
				if(LOG.isDebugEnabled()) {
					LOG.debug("Received Response: " + response.toString());
				}
			}
			catch (RemoteException e)
			{
				throw new OrchestrationPlanGeneratorException("Error updating control data on order", e);
			}
			catch (OMSSecurityException e)
			{
				throw new OrchestrationPlanGeneratorException("Error updating control data on order", e);
			}
			catch (OMSException e)
			{
				throw new OrchestrationPlanGeneratorException("Error updating control data on order", e);
			} 
			finally
			{
				if (localTimer != null) {
					localTimer.stop();
				}
			}
			
			// The result pairs the execution plan with the XMLBeans plan, which by now also holds
			// promised completion dates and per-component promised durations and start dates.
			return new OrchestrationPlanGeneratedResultImpl(opePlan, orchestrationPlanDoc.getOrchestrationPlan());
		} finally {
			// Stops the outer timer on both normal return and any exception.
			timer.stop();
		}
	}

	
	/**
	 * Adds promised dates to the parsed plan: one calculator over the execution plan yields
	 * optimistic, expected and pessimistic completion dates, and each type also fills in
	 * per-component promised start dates.
	 */
	private static void calculatePromisedDates(oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan opePlan, final OrchestrationPlan opgPlan, OrchestrationPlanDocument orchestrationPlanDoc) {
		
		// Indexes the generated plan's components by id, so the duration provider below can answer
		// lookups in constant time.
		final Map<Long,OrderComponent> opgComponentById = new HashMap<Long, OrderComponent>();
		Collection<OrderComponent> opgComponents = opgPlan.getAllComponents();
		for(OrderComponent component : opgComponents) {
			opgComponentById.put(component.getId(), component);
		}
		
		final GDuration contingency = getOrderContingency();
		// Supplies durations from the generated components and the contingency, computed once
		// here, to the calculator.
		DurationProvider durationProvider = new DurationProvider() {
			
			@Override
			public GDuration getDuration(long componentId, DurationType type) {
				OrderComponent component = opgComponentById.get(componentId);
				if(component != null) {
					switch(type) {
					case OPTIMISITC:
						return component.getOptimisticDuration();
					case EXPECTED:
						return component.getExpectedDuration();
					case PESSIMISTIC:
						return component.getPessimisticDuration();
					}
				}
				// Returned for an id not in the generated plan and for any duration type not
				// matched above.
				return null;
			}
			
			@Override
			public GDuration getOrderContingency() {
				return contingency;
			}
		};

		
		// Components of the parsed document receive the per-component results; the execution
		// plan's start date anchors the calculation.
		OrderComponentOutputType[] ocArray = orchestrationPlanDoc.getOrchestrationPlan().getOrderComponentArray();
		Date startDate = opePlan.getStartDate();
		PromisedDateCalculator calc = new PromisedDateCalculator(startDate, opePlan, durationProvider);
		// Each type's promised date is requested, then that type's per-component start dates are
		// written, so after the three pairs every eligible component holds all three start dates.
		Date optimisticPromisedDate = calc.getPromisedDate(DurationType.OPTIMISITC);
		setPromisedStartDate(DurationType.OPTIMISITC, calc, ocArray, opePlan, durationProvider);
		Date expectedPromisedDate = calc.getPromisedDate(DurationType.EXPECTED);
		setPromisedStartDate(DurationType.EXPECTED, calc, ocArray, opePlan, durationProvider);
		Date pessimisticPromisedDate = calc.getPromisedDate(DurationType.PESSIMISTIC);
		setPromisedStartDate(DurationType.PESSIMISTIC, calc, ocArray, opePlan, durationProvider);

		// Now add the data to the Orchestration plan
		OrchestrationPlanOutputType.PromisedCompletionDates promisedCompletionDates = orchestrationPlanDoc.getOrchestrationPlan().addNewPromisedCompletionDates();
		// The three completion dates go into a newly added PromisedCompletionDates element of the
		// plan document.
		promisedCompletionDates.setOptimistic(dateToXmlCalendar(optimisticPromisedDate));
		promisedCompletionDates.setExpected(dateToXmlCalendar(expectedPromisedDate));
		promisedCompletionDates.setPessimistic(dateToXmlCalendar(pessimisticPromisedDate));
		if(LOG.isDebugEnabled()) {
			LOG.debug("Promised dates starting at " + startDate + " are: " + XMLHelper.prettyPrintXML(promisedCompletionDates.getDomNode()));
		}
	}

	
	/**
	 * One pass per duration type over the document's components. Missing promised durations are
	 * filled from the provider, but only for components the execution plan knows locally. A start
	 * date is written only when the calculator projects one and durations exist.
	 */
	private static void setPromisedStartDate(DurationType type, PromisedDateCalculator calc, OrderComponentOutputType[] ocArray, oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan opePlan, DurationProvider durationProvider) {
		for (OrderComponentOutputType oc : ocArray) {
			long ocId = oc.getId().longValue();
			OrderComponentOutputType.PromisedDurations ocPromisedDurations = oc.getPromisedDurations();
			// Durations already present in the document are kept; filling happens only in the
			// first pass that finds them absent.
			if(ocPromisedDurations == null) {
				// Fill in missing promised durations for components known to the execution plan
				oracle.communications.ordermanagement.orchestration.execution.OrderComponent opeComponent = opePlan.findLocalComponent(ocId);
				// Components unknown to the execution plan keep null durations and therefore never
				// receive promised start dates.
				if(opeComponent != null) {
					ocPromisedDurations = OrderComponentOutputType.PromisedDurations.Factory.newInstance();
					ocPromisedDurations.setOptimistic(durationProvider.getDuration(ocId, DurationType.OPTIMISITC));
					ocPromisedDurations.setExpected(durationProvider.getDuration(ocId, DurationType.EXPECTED));
					ocPromisedDurations.setPessimistic(durationProvider.getDuration(ocId, DurationType.PESSIMISTIC));
					oc.setPromisedDurations(ocPromisedDurations);
				}
			}
			// The projected start date comes from the calculator by component id; a null result
			// skips this component for this type.
			Date ocStartDate = calc.getOrderComponentProjectedStartDate(ocId);
			if (ocStartDate != null && ocPromisedDurations != null) {
				OrderComponentOutputType.PromisedStartDates ocPromisedStartDates = oc.getPromisedStartDates();
				// An existing PromisedStartDates element is reused, so values written by earlier
				// passes survive; for example, after the optimistic pass the expected pass adds
				// its field beside it.
				if (ocPromisedStartDates == null) {
					ocPromisedStartDates = OrderComponentOutputType.PromisedStartDates.Factory.newInstance();
				}
				// Any type other than optimistic or pessimistic is written as the expected start
				// date.
				if(type.equals(DurationType.OPTIMISITC)) {
					ocPromisedStartDates.setOptimistic(dateToXmlCalendar(ocStartDate));
				} else if(type.equals(DurationType.PESSIMISTIC)) {
					ocPromisedStartDates.setPessimistic(dateToXmlCalendar(ocStartDate));
				} else {
					ocPromisedStartDates.setExpected(dateToXmlCalendar(ocStartDate));
				}					
				// The element is set back on the component, which matters when it was newly
				// created above.
				oc.setPromisedStartDates(ocPromisedStartDates);
			}
		}
	}

	
	/**
	 * Lets each execution component write its own promised start dates into the given plan. The
	 * start date is the plan start, or the earliest component expected start date when the plan
	 * has none. Returns true if any component reported a change.
	 */
	public static boolean populateOrderComponentsPromisedDates(long orderId, oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan opePlan, OrchestrationPlanOutputType orchestrationPlan) throws IOException {
		boolean ret = false;
		Date startDate = (opePlan.getStartDate() != null)?opePlan.getStartDate(): opePlan.getEarliestComponentExpectedStartDate();
		for(oracle.communications.ordermanagement.orchestration.execution.OrderComponent orderComponent : opePlan.getOrderComponents()) {
			// The call comes before || ret so every component's setter runs; with ret first,
			// short-circuiting would skip components after the first true.
			ret = orderComponent.setPromisedStartDates(startDate, orchestrationPlan) || ret;
		}
		return ret;
	}

	
	/**
	 * Wraps a Date in an XmlCalendar instance for the XMLBeans date setters.
	 */
	private static Calendar dateToXmlCalendar(Date date) {
		Calendar result = XmlCalendar.getInstance();
		result.setTime(date);
		return result;
	}
	
	/** Get the contingency for the order */
	private static GDuration getOrderContingency(){
		// Minutes from metadata, default 0. For example, 90 becomes a 90-minute Duration, which
		// DateTimeUtils converts to a GDuration; both the generated plan and the promised-date
		// provider use this.
		int contingencyMins = MetaDataManager.getMetaData().getParameterAsInt("oracle.communications.ordermanagement.order.contingency", 0);
		Duration duration = Duration.ofMinutes(contingencyMins);
	    return DateTimeUtils.toGDuration(duration);
	}

	/**
	 * Copies the parsed plan into the execution plan in a fixed order: items, then physical
	 * parent-child links, then components with their start dates. Merged dependencies come last,
	 * as completion or data-change dependencies. Later steps look items up by id, so this order
	 * must hold.
	 */
	private static void addOrderComponents(OrchestrationPlanDocument orchestrationPlanDoc, oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan orchPlan, Collection<OrderItem> orchPlanOrderItems, MetaData metadata, long cartridgeId, Order order) throws XmlException,
			OrchestrationPlanGeneratorException {

		OrchestrationPlanOutputType plan = orchestrationPlanDoc.getOrchestrationPlan();
		OrderComponentOutputType[] orderComponents = plan.getOrderComponentArray();
		OrderItemOutputType[] orderItems = plan.getOrderItems().getOrderItemArray();
		// One shared instant, so every item's completion date is compared against the same time.
		Date now = new Date();

		// All items must exist before hierarchies and components are built, because both resolve
		// items through findOrderItem.
		for (OrderItemOutputType orderItem : orderItems) {
			addOrderItem(order.getOrderId(), orderItem, orchPlan, now);
		}
		// recreate hierarchies
		for (OrderItemOutputType orderItem : orderItems) {
			// Physical children are read from the plan document by parent item id, and each
			// resolved child is attached to the parent's OrderItemImpl.
			List<Long> childOrderItemIds = OrchPlanDOMUtil.getPhysicalChildren(plan, orderItem.getId().longValue());
			if (childOrderItemIds.size() > 0) {
				OrderItemImpl orderItemImpl = (OrderItemImpl) orchPlan.findOrderItem(order.getOrderId(), orderItem.getId().longValue());
				for (long childOrderItemId : childOrderItemIds.toArray(new Long[] {})) {
					OrderItemImpl childOrderItem = (OrderItemImpl) orchPlan.findOrderItem(order.getOrderId(), childOrderItemId);
					orderItemImpl.addChild(childOrderItem);
				}
			}
		}

		// Collects every component's dependencies under (orderId, predecessor id, successor id),
		// so each pair of components ends up with one merged Dependency.
		Map<MultiKey<?>, Dependency> dependsOn = new HashMap<MultiKey<?>, Dependency>();
		// Map to keep track of orderComponents with calculated start date.
		Map<Long, Date> calculatedStartDates = new HashMap<Long, Date>();
		// Components without an executing task are not turned into execution components and
		// contribute no dependencies.
		for (OrderComponentOutputType orderComponent : orderComponents) {
			if (orderComponent.getExecutedByTask() != null) {
				addOrderComponent(orderComponent, orchPlan, metadata, cartridgeId, order.getOrderId(), dependsOn, calculatedStartDates);
			}
		}
		
		// Put orderComponents with calculated start to orchestrationPlan
		orchPlan.setStartDependencies(calculatedStartDates);

		// Registration happens after all components exist, because a dependency can point at a
		// component added later in the loop.
		for (Dependency dependency : dependsOn.values()) {
			try {
				DependencyResolutionDelay dependencyResolutionDelay = null;
				// A date-based dependency resolves at a fixed time; otherwise a duration delay is
				// used, which may be null when no delay was given.
				if(dependency.hasDate()) {
					dependencyResolutionDelay = DependencyResolutionDelayFactory.newInstance(dependency.getDateResolution());
				} else {
					dependencyResolutionDelay = DependencyResolutionDelayFactory.newInstance(dependency.getDelayResolution());
				}

				DependencyOutputType[] dependencyList =
					dependency.getDependsOnSpec().getDependencyArray();

				// A TreeSet keeps item details in their natural order and collapses entries that
				// compare equal.
				Set<CompletionDependencyItemDetail> itemDetails = new TreeSet<CompletionDependencyItemDetail>();				
				for (DependencyOutputType dependencyOutput : dependencyList) {
					oracle.communications.ordermanagement.orchestration.execution.OrderItem predecessorItem = orchPlan.findOrderItem(order.getOrderId(), dependencyOutput.getFromOrderItemId().longValue());
					oracle.communications.ordermanagement.orchestration.execution.OrderItem successorItem = orchPlan.findOrderItem(order.getOrderId(), dependencyOutput.getToOrderItemId().longValue());
					// Every item pair named by the dependency must already be in the plan;
					// otherwise generation fails with the offending entry in the message.
					if (predecessorItem == null || successorItem == null) {
						throw new OrchestrationPlanGeneratorException("Could not find order items for " + dependencyOutput.toString());
					}
					itemDetails.add(new CompletionDependencyItemDetailImpl(predecessorItem, successorItem));
				}					

				// Without a data change the pair becomes a completion dependency; with one, it
				// becomes a data-change dependency bound to an order data path.
				if (dependency.getDataChange() == null) {
					orchPlan.addCompletionDependency(dependency.orderId, dependency.fromOrderComponentId, dependency.toOrderComponentId, itemDetails, dependencyResolutionDelay);
				} else {
					// The watched path is the explicit path or one built under
					// controlDataLocation, as getOrderItemPropertyPath describes.
					String path = getOrderItemPropertyPath(order.getOrderViewTemplate(), orchPlanOrderItems, dependency);
					ViewNode dataChangeNode = order.getOrderViewTemplate().findDescendant(MnemonicPath.buildFromString(path));
					// The path must resolve to a node in the order's view template, or generation
					// fails and reports the path.
					if(dataChangeNode == null) {
						throw new OrchestrationPlanGeneratorException("Could not find DataChange node in OrderTemplate. Path : " + path);
					}
					// The path is also resolved to a metadata id in the order's cartridge and
					// passed with the path itself.
					long pathId = MetaDataManager.getMetaData().getMnemonicPathId(path, cartridgeId);


					// Predecessor item indexes come from each dependency entry's from-item id, in
					// document order, duplicates included.
					List<Long> predecessorOrderItemIndexes = new ArrayList<Long>();
					for (DependencyOutputType dependencyOutput: dependencyList) {
						predecessorOrderItemIndexes.add(dependencyOutput.getFromOrderItemId().longValue());
					}

					// Registers the data-change dependency with the item details, predecessor
					// indexes, transition name, resolution delay and path.
					orchPlan.addDataChangeDependency(dependency.getFromOrderComponentId(), dependency.getToOrderComponentId(), 
							itemDetails, predecessorOrderItemIndexes, -1L, dependency.getName(), dependencyResolutionDelay, pathId, path );
				}
			} catch(IllegalArgumentException ex) {
				// Only IllegalArgumentException is caught here; it is logged with the order and
				// component ids and rethrown wrapped. The generator exceptions thrown above pass
				// through unchanged.
				LOG.error("Could not add dependency." +
						"OrderId: " + dependency.getOrderId() + 
						" From: " + dependency.getFromOrderComponentId() + 
						" To: " + dependency.getToOrderComponentId(), ex);
				throw new OrchestrationPlanGeneratorException("Could not create order control data", ex);
			}
		}
	}

	/**
	 * Creates the execution item from the document item with the plan's fulfillment mode and plan
	 * name.
	 */
	private static void addOrderItem(long orderId, OrderItemOutputType orderItem, oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan orchPlan, Date now) {
		Date completionDate = null;
		if (orderItem.isSetCalculatedCompletionDate()) {
			// A calculated completion date is kept only if it lies after now; for example, a date
			// an hour in the past becomes null.
			completionDate = orderItem.getCalculatedCompletionDate().getTime().after(now) ? orderItem.getCalculatedCompletionDate().getTime() : null;
		}
		oracle.communications.ordermanagement.orchestration.execution.OrderItem orchOrderItem = new OrderItemImpl(orchPlan, orderItem.getName(), orderId, orderItem.getId().longValue(), 
											orderItem.getOrderItemSpec(), orchPlan.getFulfillmentMode(), orderItem.getProductSpec(), orchPlan.getPlanName(), 
										completionDate);
		orchPlan.addOrderItem(orchOrderItem);
	}
	
	
	/**
	 * Returns the component's calculated start date and records it in componentStartDates only
	 * when all conditions below hold; otherwise it returns null and records nothing.
	 */
	private static Date getCalculatedComponentStartDate(OrderComponentOutputType orderComponent, Map<Long, Date> componentStartDates) {
		Date currentDate = new Date();
		Date calculatedStartDate = null;
		if (orderComponent.isSetExecutedByTask() && orderComponent.isSetCalculatedStartDate()) {
			// The XML date-time is re-parsed from its string form through XmlCalendar to get a
			// Date.
			Date componentStartDate = (new XmlCalendar(orderComponent.getCalculatedStartDate().toString())).getTime();
			if(LOG.isDebugEnabled()) {LOG.debug(" OrderComponent start date"+ orderComponent.getId().longValue()+" " + componentStartDate);}
			// Order component with a future calculated start date has no dependencies, or
			// calculated dates are to be honored, so add OrderComponent that have 
			// calculated start date to map e.g. <123, date>
			if (componentStartDate.after(currentDate) && (ArrayUtils.isEmpty(orderComponent.getDependsOnArray()) || orderComponent.getHonorCalculatedDates())) {
					// For example, component 123 with a calculated start tomorrow and no DependsOn
					// is stored as 123 → tomorrow; a date already past is neither stored nor
					// returned.
					componentStartDates.put(orderComponent.getId().longValue(), componentStartDate);
					calculatedStartDate = componentStartDate;
			}
		} 
		return calculatedStartDate;
	}
	
	/**
	 * Builds one execution component from a document component and adds it to the plan. As side
	 * effects, it merges its dependencies into allDependencies and may record its calculated start
	 * date.
	 */
	private static void addOrderComponent(
			OrderComponentOutputType orderComponent, oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan orchPlan,
			MetaData metadata, long cartridgeId, long orderId,
			Map<MultiKey<?>, Dependency> allDependencies, Map<Long, Date> componentStartDates) {
		// Entry keys end with this component's id, so putAll never overwrites another component's
		// entries.
		Map<MultiKey<?>, Dependency> componentDependencies = getComponentDependencies(orderComponent, orderId);
		allDependencies.putAll(componentDependencies);
		long index = orderComponent.getId().longValue();
		String executedByTask = orderComponent.getExecutedByTask().getName();
		// Each DecomposedFrom entry becomes a decomposition stage holding the stage and source
		// component.
		List<DecompositionStage> decompositionStages = new ArrayList<DecompositionStage>();
		for(DecomposedFromOutputType decomposedFrom : orderComponent.getDecomposedFromArray()) {
			decompositionStages.add(new AbstractOrderComponentImpl.DecompositionStageImpl(
					decomposedFrom.getStage(), decomposedFrom.getOrderComponent()));
		}
		// Computed before creation because the factory takes the expected start date as a
		// constructor argument.
		Date expectedStartDate = calcExpectedStartDate(componentDependencies, orderComponent, orchPlan, componentStartDates);
		
		// The component starts in CREATED state, with the task id resolved by the executing task's
		// name in the order's cartridge.
		oracle.communications.ordermanagement.orchestration.execution.OrderComponent loc = OrderComponentFactory
				.newInstance(orchPlan, decompositionStages,
						index, metadata.getTask(executedByTask, cartridgeId)
								.getID(), OrderComponentState.CREATED, expectedStartDate);

		// Primary items are added first, then associated items; both are resolved by id in this
		// order.
		for (BigInteger orderItemIndex : orderComponent.getOrderItemArray()) {
			oracle.communications.ordermanagement.orchestration.execution.OrderItem orchOrderItem = orchPlan.findOrderItem(orderId, orderItemIndex.longValue());
			loc.addOrderItem(orchOrderItem);
		}
		BigInteger[] associatedOrderItemList = orderComponent.getAssociatedOrderItemArray();
		// The associated item array is checked for null before iterating.
		if (null != associatedOrderItemList) {
			for (BigInteger orderItemIndex : associatedOrderItemList) {
				oracle.communications.ordermanagement.orchestration.execution.OrderItem orchOrderItem = orchPlan.findOrderItem(orderId, orderItemIndex.longValue());
				loc.addOrderItem(orchOrderItem);
			}
		}
		// Added only after all items are attached.
		orchPlan.addOrderComponent(loc);
	}
	
	/**
	 * Turns the component's DependsOn elements into Dependency objects, merging those that name
	 * the same predecessor. For example, two DependsOn elements on component 7 with delays PT5M
	 * and PT10M become one Dependency with both entry lists and PT10M.
	 */
	private static final Map<MultiKey<?>, Dependency> getComponentDependencies(OrderComponentOutputType orderComponent, long orderId) {
		long index = orderComponent.getId().longValue();
		Map<MultiKey<?>, Dependency> dependencies = new HashMap<MultiKey<?>, Dependency>();
	
		if(ArrayUtils.isNotEmpty(orderComponent.getDependsOnArray())) {
			for(DependsOnOutputType dependsOn : orderComponent.getDependsOnArray()) {
				Dependency existingDependency;
				String dependencyName = dependsOn.getTransitionDefinitionName();
				long orderComponentId = dependsOn.getOrderComponent().longValue();
				DataChangeOutputType dataChange = dependsOn.getDataChange();
				GDuration delayResolution = null;
				Date dateResolution = null;
				// A delay resolution holds either a date-time or a duration; the date-time form is
				// checked first.
				if(dependsOn.getDelayResolution() != null) {
					if(dependsOn.getDelayResolution().isSetDateTimeValue()) {
						dateResolution = dependsOn.getDelayResolution().getDateTimeValue().getTime();
					} else {
						delayResolution = dependsOn.getDelayResolution().getDurationValue(); 
					}
				}
				
				// Looks up an earlier DependsOn in this same component that targets the same
				// predecessor.
				existingDependency = dependencies.get(new MultiKey<Long>(orderId, orderComponentId, index));
				if(existingDependency != null) {
					// An empty new entry list leaves the existing list unchanged.
					DependencyOutputType[] newItems = dependsOn.getDependencyArray();
					if(ArrayUtils.isNotEmpty(newItems)) {
						DependencyOutputType[] existingItems = existingDependency.getDependsOnSpec().getDependencyArray();
						// Concatenates existing entries then new ones, and writes the result back
						// into the first DependsOn element of the plan document.
						DependencyOutputType[] merged = new DependencyOutputType[existingItems.length + newItems.length];
						int i=0;
						for(DependencyOutputType existingItem : existingItems) {
							merged[i] = existingItem;
							i++;
						}
						for(DependencyOutputType newItem : newItems) {
							merged[i] = newItem;
							i++;
						}
						existingDependency.getDependsOnSpec().setDependencyArray(merged);
					}
			
					// A later non-null data change replaces the earlier one; a null one keeps it.
					if (dataChange != null) {
						existingDependency.setDataChange(dataChange);
					}

					// A date always supersedes a duration, and of two dates the later is kept, so
					// the dependency resolves at the latest requested time.
					if (dateResolution != null) {
						// Nullify delay resolution
						if(existingDependency.getDelayResolution() != null) {
							existingDependency.setDelayResolution(null);
						}
						// For example, an existing date D1 and a new later date D2 leave D2.
						dateResolution = (existingDependency.getDateResolution() != null?(dateResolution.after(existingDependency.getDateResolution()) ? dateResolution : existingDependency.getDateResolution()):dateResolution);
						existingDependency.setDateResolution(dateResolution);
					} else if (delayResolution != null && existingDependency.getDateResolution() == null){
						// Only applied while no date exists; the new duration is kept when
						// compareToGDuration reports it equal or longer, so the longer delay wins.
						delayResolution = (existingDependency.getDelayResolution()!= null ? (delayResolution.compareToGDuration(existingDependency.delayResolution) >= 0 ? delayResolution : existingDependency.delayResolution):delayResolution);
						existingDependency.setDelayResolution(delayResolution);
					}
				} else {
					// The constructor follows which delay form was present; with neither, the date
					// constructor is used with a null date.
					if(delayResolution != null) {
						existingDependency =new Dependency(dependencyName, orderId, orderComponentId, index, delayResolution, dependsOn, dataChange);		
					} else {
						existingDependency =new Dependency(dependencyName, orderId, orderComponentId, index, dateResolution, dependsOn, dataChange);		
					}
				}
				// The dependency is stored on every pass; for a merged entry this puts back the
				// same object under an equal key.
				dependencies.put(new MultiKey<Long>(new Long(orderId), new Long(orderComponentId), new Long(index)), existingDependency);
			}

		}
	
		return dependencies;
	}
	
	/**
	 * Calculate expected start date of order component.
	 * This is the later of the latest date-based dependency after the plan start date and
	 * the calculated start date of the component. If neither applies and the component
	 * has no dependencies, the plan start date is used.
	 *
	 * @param componentDependencies
	 * 				Dependencies for the OrderComponent
	 * @param orderComponent
	 * 				orderComponent for which start date is calculated
	 * @param orchPlan
	 * 				orchestration plan that contains the OrderComponent 
	 * @param componentStartDates
	 * 				map containing order component id and start date of order components for which start date has been calculated
	 * @return Expected start  date of order component
	 */
	private static Date calcExpectedStartDate(Map<MultiKey<?>, Dependency> componentDependencies, OrderComponentOutputType orderComponent, oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan orchPlan, Map<Long, Date> componentStartDates) {
		// Check if order component has calculated start date and if start date should be honored
		Date calculatedStartDate = getCalculatedComponentStartDate(orderComponent, componentStartDates);
		Date expectedStartDate = null;
		// Set expected start date to the latest date dependency for this component if such a dependency exists	 
		for (Dependency dependency : componentDependencies.values()) {
			// Only date dependencies later than a non-null plan start date count; with a null plan
			// start, date dependencies never set the expected start.
			if(dependency.hasDate() && orchPlan.getStartDate() != null && dependency.getDateResolution().after(orchPlan.getStartDate())) {
				if(expectedStartDate==null) {
					expectedStartDate = dependency.getDateResolution();
				} else if(dependency.getDateResolution().after(expectedStartDate)) {
					expectedStartDate = dependency.getDateResolution();
				}
			}
		}

		// Set expected start date to max of (date dependency, calculated start date). 
		// If neither determined then use the order start date if available
		if(expectedStartDate != null && calculatedStartDate != null) {
			// For example, with plan start T, a dependency date of T+2h and a calculated start of
			// T+1h, the result is T+2h.
			expectedStartDate = expectedStartDate.after(calculatedStartDate) ? expectedStartDate : calculatedStartDate;
		} else if (calculatedStartDate != null) {
			expectedStartDate = calculatedStartDate;
		} else if(componentDependencies.isEmpty()) {
			// Only a component with no dependencies at all falls back to the plan start; one with
			// only duration or past-date dependencies gets null.
			expectedStartDate = orchPlan.getStartDate();
		}
		return expectedStartDate;
	}
	
	
	
	/**
	 * For each order item, reads its dependencies on items of other orders. It fetches each
	 * predecessor order's generated plan, without the runtime plan or enrichment, and registers a
	 * dependency from all child items of the predecessor item to this item.
	 */
	private static void addInterOrderDependencies(OrchestrationPlanDocument orchestrationPlanDoc, oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan orchPlan, long orderId, UserInfo userInfo) throws OrchestrationPlanGeneratorException {
		OrchestrationPlanOutputType plan = orchestrationPlanDoc.getOrchestrationPlan();
		// Loop over each order item
		
		for (OrderItemOutputType orderItem : plan.getOrderItems().getOrderItemArray()) {
			// Determine all the predecessors for this OrderItem, keep track of those orchestration plans that we have already retrieved
			Map<MultiKey<?>, Node> predecessorOrchestrationPlans = new HashMap<MultiKey<?>, Node>();
			// Fetch results are cached per order item only, since the map is recreated for each
			// item.
			for (OrderItemDependencyOutputType dependency : orderItem.getDependencyArray()) {
				long predecessorOrderId = dependency.getFromOrderId().longValue();
				long sucessorOrderId = orderId;

				// The successor is always just this order item of the current order.
				Collection<Long> sucessorOrderItemIds = Collections.singletonList(orderItem.getId().longValue());

				long predecessorOrderItemId = dependency.getFromOrderItemId().longValue();
				
				// The cache is keyed by predecessor order and predecessor item, not by order
				// alone.
				MultiKey<Long> predecessorKey = new MultiKey<Long>(predecessorOrderId, predecessorOrderItemId);
				Node orchPlanNode = predecessorOrchestrationPlans.get(predecessorKey);
				
				// A repeated (order, item) pair within one item's dependency list is skipped
				// entirely, including the registration, so it is added once.
				if (orchPlanNode == null) {
					// Fetch failures of any of the three checked kinds stop generation as
					// OrchestrationPlanGeneratorException.
					GetOrchestrationPlanRequest orchPlanRequest = new GetOrchestrationPlanRequest(userInfo.getName(), 0, predecessorOrderId);
					orchPlanRequest.setRuntimePlanRequired(false);
					orchPlanRequest.setEnrichPlan(false);
					try {
						GetOrchestrationPlanResponse orchPlanResponse = (GetOrchestrationPlanResponse) RequestProcessorSupport.processRequest(orchPlanRequest, userInfo);
						orchPlanNode = orchPlanResponse.getGeneratedOrchestrationPlan();
						predecessorOrchestrationPlans.put(predecessorKey, orchPlanNode);
					} catch (RemoteException e) {
						throw new OrchestrationPlanGeneratorException("Error creating Inter-Order Dependencies", e);
					} catch (OMSSecurityException e) {
						throw new OrchestrationPlanGeneratorException("Error creating Inter-Order Dependencies", e);
					} catch (OMSException e) {
						throw new OrchestrationPlanGeneratorException("Error creating Inter-Order Dependencies", e);
					}
					try {
						// The predecessor item is expanded to all its child item indexes in the
						// fetched plan, so the dependency covers the whole subtree.
						List<Long> predecessorOrderItemIds = OrchPlanDOMUtil.getAllChildOrderItemIndexes(orchPlanNode, predecessorOrderItemId);
						orchPlan.addOrderItemDependency(predecessorOrderId, sucessorOrderId, predecessorOrderItemIds, sucessorOrderItemIds);
						
					} catch (XmlException e) {
						throw new OrchestrationPlanGeneratorException("Error creating Inter-Order Dependencies", e);
					}
				}
			}
		}
	}

	/**
	 * calculate full path for the order item property from the node path 
	 * 
	 * @param dependency
	 */
	private static String getOrderItemPropertyPath(OrderViewTemplate orderViewTemplate, Collection<OrderItem> orchPlanOrderItems, Dependency dependency) {
		
		// An explicit path is used exactly as given. Otherwise the path is
		// controlDataLocation/fromOrderItemProperty with an optional /relativePath and a forced
		// leading slash; for example, property speed with relative path value under the default
		// gives /ControlData/OrderItem/speed/value.
		StringBuilder pathBuilder = new StringBuilder();
		// An empty or null explicit path counts as absent.
		if (StringUtils.isNotEmpty(dependency.getDataChange().getPath())) {
			// The path is specified so we use that
			pathBuilder.append(dependency.getDataChange().getPath());
		}
		else {
			// Set the path from the base control data location, item property name and optional relative path
			pathBuilder.append(String.format("%s/%s", controlDataLocation, dependency.getDataChange().getFromOrderItemProperty()));
			
			// The relative part is appended only when non-empty, so no trailing slash is added.
			if ( StringUtils.isNotEmpty(dependency.getDataChange().getRelativePath()) ) {
				pathBuilder.append("/").append( dependency.getDataChange().getRelativePath() );
			}
			
			// Make sure the path starts with a single forward slash
			if (!pathBuilder.toString().startsWith("/")) {
				// Only the built path gets a leading slash; an explicit path is returned exactly
				// as given.
				pathBuilder.insert(0, "/");
			}
		}

		// The caller resolves this string in the view template and in metadata, so both must
		// accept the same form.
		return pathBuilder.toString();
	}

}
