/*
 * Loads one order's orchestration plan from a single stored-procedure call and rebuilds it as
 * in-memory objects. prepareStatement binds the order id and registers a STRUCT context, thirteen
 * cursors and five scalar OUT parameters. retrieveOutputValues stores them in fields that the
 * inner builder reads later. loadOrchestrationPlan adds JDBC type mappings, executes, runs
 * OrchestrationPlanBuilderFromDb.build and closes the proxy in a finally block. The builder first
 * indexes date resolutions, duration resolutions and dependency details by order and dependency
 * id. It then sets plan name, start date and mode, and adds components, items, dependencies,
 * component-item links, item hierarchy and item dependencies, each step looking up what earlier
 * steps added.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaDataManager;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKeyFactory;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependencyItemDetail;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.CompletionDependencyItemDetailImpl;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.DependencyResolutionDelayFactory;
import oracle.communications.ordermanagement.orchestration.execution.impl.AbstractOrderComponentImpl;
import oracle.communications.ordermanagement.orchestration.execution.impl.OrderComponentFactory;
import oracle.communications.ordermanagement.orchestration.execution.impl.OrderItemImpl;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;
import org.apache.xmlbeans.XmlOptions;

public abstract class AbstractLoadOrchestrationPlanProxy extends
        CallableProxy {

    private static final Log LOG
            = LogFactory.getLog(AbstractLoadOrchestrationPlanProxy.class);
    /**
     * Shared by every XMLBeans Factory.newInstance call in the builder. The load flags strip
     * comments and whitespace and trim text buffers. setUnsynchronized makes the created objects
     * carry no internal locking.
     */
    private static final XmlOptions XMLBEAN_PARSE_OPTIONS = 
              new XmlOptions().setLoadStripComments().setLoadTrimTextBuffer()
                               .setLoadStripWhitespace().setUnsynchronized();

    /**
     * Named parameters of the stored procedure. prepareStatement and retrieveOutputValues bind and
     * read by these names, so each must match a parameter the called procedure declares.
     */
    private static final String _ORDER_ID = "a_order_seq_id";
    private static final String _ORCH_PLAN_CONTEXT = "a_orch_plan_context";
    private static final String _ORDER_COMPONENTS = "a_order_components";
    private static final String _DECOMPOSITION_STAGES
            = "a_decomposition_stages";
    private static final String _COMPLETION_DEPENDENCIES
            = "a_compl_dependencies";
    private static final String _ORDER_ITEMS = "a_order_items";
    private static final String _ORDER_COMPONENT_ITEM_ASSOCS
            = "a_component_item_assocs";
    private static final String _ORDER_ITEM_HIERARCHY = "a_item_hier";
    private static final String _SUCC_ORDER_PRED_DEPENDENCIES
            = "a_succ_order_as_pred";
    private static final String _PRED_ITEM_PRED_DEPENDENCIES
            = "a_pred_item_as_pred";
    private static final String _PRED_ORDER_SUCC_DEPENDENCIES
            = "a_pred_order_as_succ";
    private static final String _SUCC_ITEM_SUCC_DEPENDENCIES
            = "a_succ_item_as_succ";

    private static final String _DATE_RESOLUTIONS
            = "a_date_resolutions";
    private static final String _DURATION_RESOLUTIONS
            = "a_duration_resolutions";
    private static final String _DEPENDENCY_DETAILS
            = "a_dependency_details";

    private static final String _SPEC_NAME = "a_spec_name";
    private static final String _SPEC_NAMESPACE = "a_spec_namespace";
    private static final String _MODE_NAME = "a_mode_name";
    private static final String _MODE_NAMESPACE = "a_mode_namespace";
    private static final String _START_DATE = "a_start_date";

    /**
     * Column labels of the order component cursor, read in loadComponents. The same
     * comp_node_index label also names the successor component in the completion-dependency
     * cursor.
     */
    private static final String _COMP_NODE_INDEX = "comp_node_index";
    private static final String _COMP_TASK_ID = "comp_task_id";
    private static final String _COMP_HIST_ID = "comp_hist_id";
    private static final String _COMP_STATE = "state";
    private static final String _BASE_COMP_NODE_INDEX = "base_comp_node_index";
    private static final String _EXPECTED_START_DATE = "expected_start_date";

    /**
     * Column labels of the decomposition stage cursor. comp_node_index is the key that groups
     * stages under the component with the same index.
     */
    private static final String _STAGE_COMP_NODE_INDEX = "comp_node_index";
    private static final String _STAGE = "stage";
    private static final String _STAGE_SPEC_NAME = "spec_name";
    private static final String _STAGE_SPEC_NAMESPACE = "spec_namespace";

    /**
     * Column labels of the order item cursor, read in loadItems.
     */
    private static final String _ITEM_NODE_INDEX = "item_node_index";
    private static final String _ITEM_NAME = "name";
    private static final String _ITEM_SPEC_NAME = "spec_name";;
    private static final String _ITEM_SPEC_NAMESPACE= "spec_namespace";
    private static final String _PRODUCT_SPEC_NAME = "product_spec_name";
    private static final String _PRODUCT_SPEC_NAMESPACE = "product_spec_namespace";
    private static final String _EXPECTED_COMPL_DATE = "expected_compl_date";

    /**
     * Column labels of the component-item association cursor; each row pairs a local component
     * with an item identified by order and node index.
     */
    private static final String _ASSOC_ORDER_SEQ_ID = "order_seq_id";
    private static final String _ASSOC_COMP_NODE_INDEX = "comp_node_index";
    private static final String _ASSOC_ITEM_NODE_INDEX = "item_node_index";

    /**
     * Column labels of the item hierarchy cursor; parent and child are looked up under the same
     * order id.
     */
    private static final String _ITEM_HIER_ORDER_SEQ_ID = "order_seq_id";
    private static final String _ITEM_HIER_PARENT_NODE_INDEX
            = "parent_node_index";
    private static final String _ITEM_HIER_CHILD_NODE_INDEX
            = "child_node_index";

    /*  this is SQL object tags */

    private static final String _ORDER_SEQ_ID = "ORDER_SEQ_ID";
    /**
     * Upper-case labels used by the completion-dependency and item-dependency cursors. JDBC
     * matches column labels case-insensitively, so the mix of cases across constants reads the
     * same columns either way.
     */
    private static final String _SUCCESSOR_ORDER_SEQ_ID = "SUCCESSOR_ORDER_SEQ_ID";
    private static final String _PREDECESSOR_ORDER_SEQ_ID = "PREDECESSOR_ORDER_SEQ_ID";
    private static final String _PREDECESSOR_COMP_NODE_INDEX = "PREDECESSOR_COMP_NODE_INDEX";
    private static final String _ORDER_ITEM_DETAILS = "ORDER_ITEM_DETAILS";

    /* node info for data change dependencies */
    private static final String _ORDER_NODE_ID = "ORDER_NODE_ID";
    private static final String _ORDER_NODE_PATH_ID = "PATH_ID";
    /**
     * Array column of the completion-dependency cursor, read only for rows that become data change
     * dependencies.
     */
    private static final String _BLOCKING_NODE_INDEXES = "blocking_node_indexes";
    private static final String _TRANSITION_NAME = "TRANSITION_NAME";


    /* result set column names for dependency resolutions and details */
    private static final String _DEPENDENCY_ID = "dependency_id";
    /**
     * Several of these share the same label text. Each group still belongs to its own cursor and
     * is read only there.
     */
    private static final String _DATE_RESOLUTION_DEPENDENCY_ID = "dependency_id";
    private static final String _DATE_RESOLUTION_ORDER_ID = "order_seq_id";
    private static final String _DATE_RESOLUTION_DELAY_UNTIL = "delay_until";
    private static final String _DATE_RESOLUTION_DURATION = "duration";
    private static final String _DURATION_RESOLUTION_DEPENDENCY_ID = "dependency_id";
    private static final String _DURATION_RESOLUTION_ORDER_ID = "order_seq_id";
    private static final String _DURATION_RESOLUTION_DURATION = "duration";
    private static final String _DETAILS_ORDER_ID = "order_seq_id";
    private static final String _DETAILS_DEPENDENCY_ID = "dependency_id";
    private static final String _DETAILS_STATE =  "state";
    private static final String _DETAILS_TARGET_STATE =  "target_state";
    private static final String _DETAILS_TARGET_STATE_EXPECTED_TIME =  "target_state_expected_time";

    /**
     * Scales the duration from the date resolution cursor before it is subtracted from the
     * millisecond ready time in getResolutionDelay.
     */
    private static final long MILLS = 1000;
    
    /**
     * Bound as the procedure input. It also serves as the owning order of every loaded item, the
     * successor side of item-dependency keys, and the order used for resolution and detail lookups
     * of completion dependencies.
     */
    private long orderId;
    
    /**
     * Compensation ID applied to the loaded orchestration plan database context.
     */
    private long compensationID;
    /**
     * Orchestration plan database context. Attributes of Orchestration plan database context
     * are initialized from <code>a_orch_plan_context</code> out parameter.<br>
     */
    OrchestrationProcessSQLData orchestrationPlanDatabaseContext;
    
    /**
     * Cursor for list of order components
     */
    private ResultSet orderComponentCursor;

    /**
     * Cursor for list of decomposition stages
     */
    private ResultSet decompositionStagesCursor;

    /**
     * Cursor for list of completion dependencies
     */
    private ResultSet completionDependenciesCursor;

    /**
     * Cursor for list of order items
     */    
    private ResultSet orderItemCursor;

    /**
     * Cursor for list of order component item associations
     */
    private ResultSet componentItemAssocsCursor;

    /**
     * Cursor for list of order item hierarchical references relative to
     * order
     */
    private ResultSet itemHierCursor;

    /**
     * Cursor for list of date resolutions
     */
    private ResultSet dateResolutionsCursor;

    /**
     * Cursor for list of duration resolutions
     */
    private ResultSet durationResolutionsCursor;

    /**
     * Cursor for list of dependency diagnostic details
     */
    private ResultSet dependencyDetailsCursor;

    /**
     * Cursor for list of dependencies where successor is another order
     * and predecessor is the order.
     */
    private ResultSet succOrderPredDependenciesCursor;

    /**
     * Cursor for list of dependencies where predecessor item is
     * child item of an order and predecessor is the order.
     */
    private ResultSet predItemPredDependenciesCursor;

    /**
     * Cursor for list of dependencies where predecessor item is
     * child item of another order and predecessor is another order.
     */
    private ResultSet predOrderSuccDependenciesCursor;

    /**
     * Cursor for list of dependencies where successor item is
     * child item of the order and successor is the order.
     */
    private ResultSet succItemSuccDependenciesCursor;

    private String specName;
    private String specNamespace;
    private String fulfillmentModeName;
    private String fulfillmentModeNamespace;
    /**
     * Milliseconds since the epoch as read from the OUT parameter. It is zero when the value is
     * SQL NULL, because getLong maps NULL to 0.
     */
    private long startDate;

    public static final String INDEX_SQL_TYPE = "OM_T_OM_LONGS";

    /**
     * Leaves compensationID at zero, the long default. retrieveOutputValues applies that value to
     * the plan context.
     */
    public AbstractLoadOrchestrationPlanProxy(long orderId) {
       setOrderId(orderId);
    }

    /**
     * Creates a proxy for the given order with the given compensation ID.
     * @param orderId
     * @param compensationID
     */
    public AbstractLoadOrchestrationPlanProxy(long orderId,long compensationID) {
       setOrderId(orderId);
       setCompensationID(compensationID);
    }

    /**
     * Subclasses return a new proxy of their own kind for the given order, with or without a
     * compensation ID.
     */
    abstract AbstractLoadOrchestrationPlanProxy getInstance(long orderId);
    abstract AbstractLoadOrchestrationPlanProxy getInstance(long orderId, long compensationID);

    /**
     * Registers every OUT parameter by name. The retrieval step can only read parameters that were
     * registered here, with matching SQL types.
     */
    @Override
    protected void prepareStatement(CallableStatement statement) 
        throws SQLException {

        // The only input parameter; all other parameters are outputs.
        statement.setLong(_ORDER_ID, orderId);

        // The plan context comes back as a STRUCT of the SQL type that OrchestrationProcessSQLData
        // reports. retrieveOutputValues maps that type to the class before reading it.
        statement.registerOutParameter(_ORCH_PLAN_CONTEXT, java.sql.Types.STRUCT, OrchestrationProcessSQLData.getSQLType());
        // Each cursor OUT parameter becomes a ResultSet that exactly one builder step reads once,
        // front to back.
        statement.registerOutParameter(_ORDER_COMPONENTS, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_DECOMPOSITION_STAGES, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_COMPLETION_DEPENDENCIES, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_ORDER_ITEMS, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_ORDER_COMPONENT_ITEM_ASSOCS, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_ORDER_ITEM_HIERARCHY, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_SUCC_ORDER_PRED_DEPENDENCIES, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_PRED_ITEM_PRED_DEPENDENCIES, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_PRED_ORDER_SUCC_DEPENDENCIES, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_SUCC_ITEM_SUCC_DEPENDENCIES, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_DATE_RESOLUTIONS, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_DURATION_RESOLUTIONS, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_DEPENDENCY_DETAILS, oracle.jdbc.OracleTypes.CURSOR);
        // The plan spec and fulfillment mode name pairs feed loadOrchestrationPlanDetails. A NULL
        // mode name means no fulfillment mode is set.
        statement.registerOutParameter(_SPEC_NAME, java.sql.Types.VARCHAR);
        statement.registerOutParameter(_SPEC_NAMESPACE, java.sql.Types.VARCHAR);
        statement.registerOutParameter(_MODE_NAME, java.sql.Types.VARCHAR);
        statement.registerOutParameter(_MODE_NAMESPACE, java.sql.Types.VARCHAR);
        // The start date is registered as BIGINT, read with getLong and used as milliseconds
        // for a Date.
        statement.registerOutParameter(_START_DATE, java.sql.Types.BIGINT);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) 
        throws SQLException {
        // Only references are kept here, and no row is read until the builder runs. These cursors
        // therefore have to stay open until build finishes, which loadOrchestrationPlan ensures by
        // closing only in its finally block.
        setOrderComponentCursor((ResultSet)statement.getObject(_ORDER_COMPONENTS));
        setDecompositionStagesCursor((ResultSet)statement.getObject(_DECOMPOSITION_STAGES));
        setCompletionDependenciesCursor((ResultSet)statement.getObject(_COMPLETION_DEPENDENCIES));
        setOrderItemCursor((ResultSet)statement.getObject(_ORDER_ITEMS));
        setComponentItemAssocsCursor((ResultSet)statement.getObject(_ORDER_COMPONENT_ITEM_ASSOCS));
        setItemHierCursor((ResultSet)statement.getObject(_ORDER_ITEM_HIERARCHY));
        setSuccOrderPredDependenciesCursor((ResultSet)statement.getObject(_SUCC_ORDER_PRED_DEPENDENCIES));
        setPredItemPredDependenciesCursor((ResultSet)statement.getObject(_PRED_ITEM_PRED_DEPENDENCIES));
        setPredOrderSuccDependenciesCursor((ResultSet)statement.getObject(_PRED_ORDER_SUCC_DEPENDENCIES));
        setSuccItemSuccDependenciesCursor((ResultSet)statement.getObject(_SUCC_ITEM_SUCC_DEPENDENCIES));
        setDateResolutionsCursor((ResultSet)statement.getObject(_DATE_RESOLUTIONS));
        setDurationResolutionsCursor((ResultSet)statement.getObject(_DURATION_RESOLUTIONS));
        setDependencyDetailsCursor((ResultSet)statement.getObject(_DEPENDENCY_DETAILS));
        setSpecName(statement.getString(_SPEC_NAME));
        setSpecNamespace(statement.getString(_SPEC_NAMESPACE));
        setFulfillmentModeName(statement.getString(_MODE_NAME));
        setFulfillmentModeNamespace(statement.getString(_MODE_NAMESPACE));
        // getLong returns 0 for a NULL start date, which later becomes a Date at the epoch.
        setStartDate(statement.getLong(_START_DATE));

        // getObject with a type map needs the STRUCT's SQL type mapped to
        // OrchestrationProcessSQLData. The entry is added only when it is missing or points to
        // another class. The map is written back because JDBC allows getTypeMap to return a copy.
        Map<String, Class<?>> map = statement.getConnection().getTypeMap();
        if (!OrchestrationProcessSQLData.class.equals(map.get(OrchestrationProcessSQLData.getSQLType())))
        {
            map.put(OrchestrationProcessSQLData.getSQLType(), OrchestrationProcessSQLData.class);
            statement.getConnection().setTypeMap(map);
        }
        // The cast depends on that mapping. Without it the driver returns a generic Struct and the
        // cast fails with ClassCastException.
        orchestrationPlanDatabaseContext = (OrchestrationProcessSQLData)statement.getObject(_ORCH_PLAN_CONTEXT, map);
        
        // Apply this proxy's compensation ID to the loaded plan context.
        orchestrationPlanDatabaseContext.setCompensationID(this.getCompensationID());
        // Returns the component cursor; the same object stays in the field that loadComponents
        // reads.
        return getOrderComponentCursor();
    }

    private void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    long getOrderId() {
        return orderId;
    }

    /**
     * Sets the compensation ID applied to the loaded plan context.
     * @param compensationID
     */
    public void setCompensationID(long compensationID) 
    {
        this.compensationID = compensationID;
    }
    /**
     * Returns the compensation ID set for this proxy.
     * @return 
     */
    public long getCompensationID() 
    {
       return compensationID;
    }
    private void setOrderComponentCursor(ResultSet orderComponentCursor) {
        this.orderComponentCursor = orderComponentCursor;
    }

    private ResultSet getOrderComponentCursor() {
        return orderComponentCursor;
    }

    private void setDecompositionStagesCursor(
          ResultSet decompositionStagesCursor) {
        this.decompositionStagesCursor = decompositionStagesCursor;
    }

    private ResultSet getDecompositionStagesCursor() {
        return decompositionStagesCursor;
    } 

    private void setCompletionDependenciesCursor(
          ResultSet completionDependenciesCursor) {
        this.completionDependenciesCursor = completionDependenciesCursor;
    }

    private ResultSet getCompletionDependenciesCursor() {
        return completionDependenciesCursor;
    }

    private void setOrderItemCursor(ResultSet orderItemCursor) {
        this.orderItemCursor = orderItemCursor;
    }

    private ResultSet getOrderItemCursor() {
        return orderItemCursor;
    }

    public void setComponentItemAssocsCursor(
          ResultSet componentItemAssocsCursor) {
        this.componentItemAssocsCursor = componentItemAssocsCursor;
    }

    public ResultSet getComponentItemAssocsCursor() {
        return componentItemAssocsCursor;
    }

    private void setItemHierCursor(ResultSet itemHierCursor) {
        this.itemHierCursor = itemHierCursor;
    }

    private ResultSet getItemHierCursor() {
        return itemHierCursor;
    }

    private void setSuccOrderPredDependenciesCursor(
          ResultSet succOrderPredDependenciesCursor) {
        this.succOrderPredDependenciesCursor = succOrderPredDependenciesCursor;
    }

    private ResultSet getSuccOrderPredDependenciesCursor() {
        return succOrderPredDependenciesCursor;
    }

    private void setPredItemPredDependenciesCursor(
          ResultSet predItemPredDependenciesCursor) {
        this.predItemPredDependenciesCursor = predItemPredDependenciesCursor;
    }

    private ResultSet getPredItemPredDependenciesCursor() {
        return predItemPredDependenciesCursor;
    }

    private void setPredOrderSuccDependenciesCursor(
          ResultSet predOrderSuccDependenciesCursor) {
        this.predOrderSuccDependenciesCursor 
                = predOrderSuccDependenciesCursor;
    }

    private ResultSet getPredOrderSuccDependenciesCursor() {
        return predOrderSuccDependenciesCursor;
    }

    private void setSuccItemSuccDependenciesCursor(
          ResultSet succItemSuccDependenciesCursor) {
        this.succItemSuccDependenciesCursor = succItemSuccDependenciesCursor;
    }

    private ResultSet getSuccItemSuccDependenciesCursor() {
        return succItemSuccDependenciesCursor;
    }

    private void setDateResolutionsCursor(
          ResultSet dateResolutionsCursor) {
        this.dateResolutionsCursor = dateResolutionsCursor;
    }

    private ResultSet getDateResolutionsCursor() {
        return dateResolutionsCursor;
    }

    private void setDurationResolutionsCursor(
          ResultSet durationResolutionsCursor) {
        this.durationResolutionsCursor = durationResolutionsCursor;
    }

    private ResultSet getDurationResolutionsCursor() {
        return durationResolutionsCursor;
    }

    private void setDependencyDetailsCursor(
          ResultSet dependencyDetailsCursor) {
        this.dependencyDetailsCursor = dependencyDetailsCursor;
    }

    private ResultSet getDependencyDetailsCursor() {
        return dependencyDetailsCursor;
    }

    private void setSpecName(String specName) {
        this.specName = specName;
    }

    private  String getSpecName() {
        return specName;
    }

    private void setSpecNamespace(String specNamespace) {
        this.specNamespace = specNamespace;
    }

    private String getSpecNamespace() {
        return specNamespace;
    }

    private void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    private long getStartDate() { return startDate; }

    public String getFulfillmentModeName() {
        return fulfillmentModeName;
    }

    public void setFulfillmentModeName(String fulfillmentModeName) {
        this.fulfillmentModeName = fulfillmentModeName;
    }

    public String getFulfillmentModeNamespace() {
        return fulfillmentModeNamespace;
    }

    public void setFulfillmentModeNamespace(String fulfillmentModeNamespace) {
        this.fulfillmentModeNamespace = fulfillmentModeNamespace;
    }

    /**
     * Runs the whole load: maps the completion-dependency item detail types, executes the
     * procedure, builds the plan from the stored cursors and closes the proxy whether or not the
     * build succeeded.
     */
    public OrchestrationPlan loadOrchestrationPlan() 
            throws OrchestrationExecutionException {
        OrchestrationPlan op;
        try {
            // Populate types of tables which are represented by 
            // user defined types.
            Map<String, Class<?>> typeMap = getConnection().getTypeMap();
            // These mappings make the ORDER_ITEM_DETAILS array of the completion-dependency cursor
            // yield CompletionDependencyItemDetailSQLData elements. loadCompletionDependencies
            // casts to that class, so the mappings must be on the connection before the arrays are
            // read.
            typeMap.put("OM_T_COMPLDEP_ITEM_DETAIL", 
                    CompletionDependencyItemDetailSQLData.class);
            typeMap.put("OM_T_COMPLDEP_ITEM_DETAILS", 
                    CompletionDependencyItemDetailsSQLData.class);
            getConnection().setTypeMap(typeMap);
            execute();
            // The builder is an inner class and reads this proxy's cursor and scalar fields
            // directly. It is only meaningful after execute has filled them in.
            op = new OrchestrationPlanBuilderFromDb().build();
        } catch (ProxyException x) {
            // Proxy and SQL failures are rethrown as unchecked exceptions. An
            // OrchestrationExecutionException from the builder passes through as declared.
            throw new RuntimeException("Error starting system interaction.", x);
        } catch (SQLException x) {
            throw new RuntimeException("Error starting system interaction.", x);
        } finally {
            // close runs on every path. A ProxyException from close is logged rather than thrown,
            // so it does not replace the result or an exception already in flight.
            try {
                close();
            } catch (ProxyException ex) {
                LOG.error("Error closing start system interaction proxy.", ex);
            }
        }

        return op;
    }

    /**
     * Turns the cursors into an OrchestrationPlan. Its three maps hold per-dependency lookups that
     * are filled at the start of build and read while dependencies are added. Because the cursors
     * are consumed, a builder yields data only on its first build.
     */
    class OrchestrationPlanBuilderFromDb {
        /**
         * Keeps the raw state strings from the dependency details cursor and converts them with
         * valueOfDb on each getter call.
         */
        class DependencyDetail {
            private final String state;
            private final String targetState;
            private final long targetStateExpectedTime;
            public DependencyDetail(String state, String targetState,
                  long targetStateExpectedTime) {
                this.state = state;
                this.targetState = targetState;
                this.targetStateExpectedTime=targetStateExpectedTime;
            }
            public OrchestrationDependencyState getState(){
                return OrchestrationDependencyState.valueOfDb(state);
            }
            public OrchestrationDependencyState getTargetState(){
                return OrchestrationDependencyState.valueOfDb(targetState);
            }
            public long getTargetStateExpectedTime(){
                return targetStateExpectedTime;
            }
        }
        
        /**
         * Keyed by order and dependency id. The value is a two-element list: the delay-until time
         * at index 0 and the unscaled duration at index 1.
         */
        private final Map<OrderOrchestrationEntityKey, 
                ArrayList<Long>> dateResolutionMap
                = new HashMap<OrderOrchestrationEntityKey, ArrayList<Long>>();;
        /**
         * Keyed like dateResolutionMap. The value is a duration string that getResolutionDelay
         * parses with GDuration.
         */
        private final Map<OrderOrchestrationEntityKey, 
                String> durationResolutionMap
                = new HashMap<OrderOrchestrationEntityKey, String>();;
        /**
         * Keyed like the resolution maps. getDependencyDetail requires an entry for every
         * dependency added to the plan.
         */
        private final Map<OrderOrchestrationEntityKey, 
                              DependencyDetail> dependencyDetailMap
                = new HashMap<OrderOrchestrationEntityKey, DependencyDetail>();;
                
        

        /**
         * The call order matters. The three lookup maps must exist before any dependency is added.
         * Plan name and fulfillment mode must be set before loadItems copies them into each item.
         * Items must exist before completion dependencies, associations, hierarchy and item
         * dependencies look them up, and components must exist before associations.
         */
        public OrchestrationPlan build() 
            throws OrchestrationExecutionException {
            OrchestrationPlan op = new OrchestrationPlan(orchestrationPlanDatabaseContext); 
            loadDateResolutions();
            loadDurationResolutions();
            loadDependencyDetails();
            loadOrchestrationPlanDetails(op);
 
            loadComponents(op);
            loadItems(op);
            loadCompletionDependencies(op);
            loadComponentItemAssociations(op);
            loadOrderItemHierarchy(op);
            loadItemDependencies(op); 

            return op;
        }

        private void loadComponents(OrchestrationPlan op) 
                 throws OrchestrationExecutionException { 
            try { 
                HashMap<Long, ArrayList<OrderComponent.DecompositionStage>> decompositionStagesMap = 
                        new HashMap<Long, ArrayList<OrderComponent.DecompositionStage>>(); 

                // The first pass groups stage rows by component node index so each component can
                // be built with its full stage list. Stages keep cursor order within a component.
                while(getDecompositionStagesCursor().next()) { 
                    Long componentIndex = getDecompositionStagesCursor().getLong(_STAGE_COMP_NODE_INDEX);
                    ArrayList<OrderComponent.DecompositionStage> decompositionStages =
                            decompositionStagesMap.get(componentIndex);
                    if (decompositionStages == null) { 
                        decompositionStages = new ArrayList<OrderComponent.DecompositionStage>(); 
                        decompositionStagesMap.put(componentIndex, decompositionStages); 
                    } 
                    OrderComponentSpecRef stageSpec = 
                            OrderComponentSpecRef.Factory.newInstance(XMLBEAN_PARSE_OPTIONS); 
                    stageSpec.setName(getDecompositionStagesCursor().getString(_STAGE_SPEC_NAME)); 
                    stageSpec.setNamespace(getDecompositionStagesCursor().getString(_STAGE_SPEC_NAMESPACE)); 
                    decompositionStages.add(new AbstractOrderComponentImpl.
                            DecompositionStageImpl(getDecompositionStagesCursor().getString(_STAGE), 
                            stageSpec)); 
                } 

                // A component index with no stage rows gets an empty list rather than null.
                while (getOrderComponentCursor().next()) { 
                    List<OrderComponent.DecompositionStage> decompositionStages = decompositionStagesMap.get(getOrderComponentCursor().getLong(_COMP_NODE_INDEX));
                    OrderComponent orderComponent = OrderComponentFactory.
                            newInstance(op, decompositionStages != null ? decompositionStages : Collections.<OrderComponent.DecompositionStage>emptyList(), 
                            getOrderComponentCursor().getLong(_COMP_NODE_INDEX), 
                            getOrderComponentCursor().getLong(_COMP_TASK_ID), 
                            getOrderComponentCursor().getLong(_COMP_HIST_ID), 
                            OrderComponentState.valueOfDb(getOrderComponentCursor().getString(_COMP_STATE)), 
                            getOrderComponentCursor().getLong(_EXPECTED_START_DATE)); 
                    // The base component index is not a factory argument, so it is set on the
                    // component after creation and before the component is added to the plan.
                    orderComponent.setBaseComponentIndex(
                            getOrderComponentCursor().getLong(_BASE_COMP_NODE_INDEX)); 
                    op.addOrderComponent(orderComponent); 
                }
                } 
                catch (SQLException ex) { 
                    throw new OrchestrationExecutionException("Error loading order components from database.", 
                    ex); 
                }
        }  
        
        /**
         * Adds one completion or data change dependency per cursor row. The row's successor
         * component is given by comp_node_index, and the item-level pairs come from the row's
         * ORDER_ITEM_DETAILS array.
         */
        private void loadCompletionDependencies(OrchestrationPlan op) 
                 throws OrchestrationExecutionException { 
            try { 
                while(getCompletionDependenciesCursor().next()) { 
                    long dependencyId = getCompletionDependenciesCursor().getLong(_DEPENDENCY_ID);
                    long predecessorOrderId = getCompletionDependenciesCursor().getLong(_PREDECESSOR_ORDER_SEQ_ID);
                    long predecessorNodeIndex = getCompletionDependenciesCursor().getLong(_PREDECESSOR_COMP_NODE_INDEX);
                    long successorOrderId = getCompletionDependenciesCursor().getLong(_ORDER_SEQ_ID);
                    long successorNodeIndex = getCompletionDependenciesCursor().getLong(_COMP_NODE_INDEX);
                    Array itemDetails = getCompletionDependenciesCursor().getArray(_ORDER_ITEM_DETAILS);
                    // The element class comes from the type map set in loadOrchestrationPlan.
                    Object [] itemDetailArray = (Object [])itemDetails.getArray();
                    // A TreeSet keeps details in their natural ordering and keeps only one of any
                    // two that compare equal.
                    Set<CompletionDependencyItemDetail> itemDetailSet = 
                            new TreeSet<CompletionDependencyItemDetail>();
                    for (Object itemDetailObject : itemDetailArray) { 
                        CompletionDependencyItemDetailSQLData itemDetail =
                             (CompletionDependencyItemDetailSQLData)itemDetailObject;
                             long predecessorItemNodeIndex = itemDetail.getPredecessorItemNodeIndex();
                             long successorItemNodeIndex = itemDetail.getSuccessorItemNodeIndex();
                             OrderItem predecessorOrderItem = 
                                     op.findOrderItem(predecessorOrderId, predecessorItemNodeIndex);
                             OrderItem successorOrderItem = 
                                     op.findOrderItem(successorOrderId, successorItemNodeIndex);
                             // Both items must already be in the plan, which loadItems has done. A
                             // pair where either side is missing is logged and left out instead of
                             // failing the load.
                             if (predecessorOrderItem != null && successorOrderItem != null) {
                                 itemDetailSet.add(new CompletionDependencyItemDetailImpl( 
                                         predecessorOrderItem, 
                                         successorOrderItem)); 
                             } else {
                                 LOG.error(String.format
                                           ("Failed to find order item for predecessor %d, %d and successor %d, %d", 
                                           predecessorOrderId, predecessorNodeIndex,
                                           successorOrderId, successorNodeIndex));
                             }
                    } 

                    // getLong maps SQL NULL to 0, and 0 is turned into -1 for both node id and
                    // path id, so -1 marks an absent value. Example: with both columns NULL, both
                    // become -1 and the row becomes a plain completion dependency.
                    long orderNodeId =  getCompletionDependenciesCursor().getLong(_ORDER_NODE_ID);
                    if ( orderNodeId == 0L )
                    {
                        orderNodeId = -1L;
                    }
                    long pathId = getCompletionDependenciesCursor().getLong(_ORDER_NODE_PATH_ID);
                    if ( pathId == 0L )
                    {
                        pathId = -1L;
                    }
                    String orderNodeMnemonicPath = null;
                    // The mnemonic path is looked up only for a positive path id; otherwise it
                    // stays null.
                    if (pathId > 0) {
                        orderNodeMnemonicPath = MetaDataManager.getMetaData().getMnemonicPath(pathId);
                    }
                    String transitionName = 
                           getCompletionDependenciesCursor().getString(_TRANSITION_NAME);

                    // Both lookups use this proxy's order id rather than the row's successor order
                    // column. getDependencyDetail throws NullPointerException when the details
                    // cursor had no row for that pair.
                    DependencyResolutionDelay resolutionDelay = 
                            getResolutionDelay(orderId, dependencyId); 
                    DependencyDetail dependencyDetail = 
                            getDependencyDetail(orderId, dependencyId);

                    // Only when both node id and path id are absent is the row a completion
                    // dependency. Any other combination, such as node id 42 with no path id, makes
                    // it a data change dependency that also needs the blocking indexes.
                    if ( orderNodeId <= -1L && pathId <= -1L) { 
                        op.addCompletionDependency(dependencyId, 
                                predecessorOrderId, predecessorNodeIndex, 
                                successorNodeIndex, 
                                itemDetailSet,
                                resolutionDelay, 
                                dependencyDetail.getState(),       
                                dependencyDetail.getTargetState(),       
                                dependencyDetail.getTargetStateExpectedTime());       
                    } else {
                        Array blockingIndexesArray = 
                              getCompletionDependenciesCursor().getArray(_BLOCKING_NODE_INDEXES);
                        // The cast requires the array's Java form to be BigDecimal[]. Each value
                        // is narrowed to a long for the blocking index list.
                        BigDecimal [] arrayValues = (BigDecimal [])blockingIndexesArray.getArray();
                        List<Long> blockingIndexes = new ArrayList<Long>(); 
                        for (BigDecimal index : arrayValues) { 
                            blockingIndexes.add(new Long(index.longValue()));
                        }
                        op.addDataChangeDependency(dependencyId, 
                                predecessorNodeIndex, 
                                successorNodeIndex, 
                                itemDetailSet,
                                blockingIndexes,
                                orderNodeId,
                                transitionName,
                                resolutionDelay, 
                                dependencyDetail.getState(),       
                                dependencyDetail.getTargetState(),       
                                dependencyDetail.getTargetStateExpectedTime(), 
                                pathId, orderNodeMnemonicPath);       
                    }
                }
                } 
                catch (SQLException ex) { 
                    throw new OrchestrationExecutionException("Error loading completion dependencies from database.", 
                    ex); 
                }
        } 
                
        /**
         * Builds one item per cursor row, all owned by this proxy's order id. The plan name and
         * fulfillment mode are read from the plan, where loadOrchestrationPlanDetails already set
         * them.
         */
        private void loadItems(OrchestrationPlan op) 
                       throws OrchestrationExecutionException { 
            try {
                while(getOrderItemCursor().next()) {  
                    long itemNodeIndex = getOrderItemCursor().getLong(_ITEM_NODE_INDEX);
                    String itemName = getOrderItemCursor().getString(_ITEM_NAME);
                    String itemSpecName = getOrderItemCursor().getString(_ITEM_SPEC_NAME);;
                    String itemSpecNamespace = getOrderItemCursor().getString(_ITEM_SPEC_NAMESPACE);;
                    String productSpecName = getOrderItemCursor().getString(_PRODUCT_SPEC_NAME);;
                    String productSpecNamespace = getOrderItemCursor().getString(_PRODUCT_SPEC_NAMESPACE);
                    long expected_compl_date = getOrderItemCursor().getLong(_EXPECTED_COMPL_DATE);
                    OrderItemSpecRef itemSpecRef = OrderItemSpecRef.Factory.newInstance(XMLBEAN_PARSE_OPTIONS);
                    itemSpecRef.setName(itemSpecName);
                    itemSpecRef.setNamespace(itemSpecNamespace);
                    ProductSpecRef productSpec = null; 
                    // A NULL product spec name leaves the item without a product spec. The
                    // namespace column is used only when the name is present.
                    if (productSpecName != null) { 
                        productSpec = ProductSpecRef.Factory.newInstance(XMLBEAN_PARSE_OPTIONS); 
                        productSpec.setName(productSpecName); 
                        productSpec.setNamespace(productSpecNamespace); 
                    } 
                    // A NULL or zero expected completion date, both read as 0, becomes null rather
                    // than the epoch.
                    Date expectedCompletionDate = 
                            expected_compl_date > 0 ? new Date(expected_compl_date) : null;
                    OrderItem orderItem = new OrderItemImpl(op, itemName, 
                                                            orderId, 
                                                            itemNodeIndex, 
                                                            itemSpecRef, 
                                                            op.getFulfillmentMode(), 
                                                            productSpec, 
                                                            op.getPlanName(),
                                                            expectedCompletionDate); 
                    op.addOrderItem(orderItem);
                }
                } 
                catch (SQLException ex) { 
                    throw new OrchestrationExecutionException("Error loading order items from database.", ex);
                }
        }  
        
        /**
         * Links items to this plan's components. Unlike missing items in completion dependencies,
         * a missing component or item here aborts the load with an exception.
         */
        private void loadComponentItemAssociations(OrchestrationPlan op) 
                      throws OrchestrationExecutionException {
            try { 
                while(getComponentItemAssocsCursor().next()) {  
                    long orderSeqId = getComponentItemAssocsCursor().getLong(_ASSOC_ORDER_SEQ_ID);
                    long componentNodeIndex = getComponentItemAssocsCursor().getLong(_ASSOC_COMP_NODE_INDEX);
                    long itemNodeIndex = getComponentItemAssocsCursor().getLong(_ASSOC_ITEM_NODE_INDEX);
                    OrderComponent orderComponent = op.findLocalComponent(componentNodeIndex);
                    OrderItem orderItem = op.findOrderItem(orderSeqId, itemNodeIndex);
                    if (orderComponent == null) {
                        throw new OrchestrationExecutionException(
                                String.format("Invalid component node index %d", componentNodeIndex));
                    }
                    if (orderItem == null) {
                        throw new OrchestrationExecutionException(
                                String.format("Invalid order item: order id %d, node index %d", orderSeqId, itemNodeIndex));
                    }
                    orderComponent.addOrderItem(orderItem);
                }
                } 
                catch (SQLException ex) { 
                    throw new OrchestrationExecutionException("Error loading component item associations from database.", ex);
                }
        } 

        /**
         * Parent and child are both looked up under the row's order id, and either one being
         * absent aborts the load.
         */
        private void loadOrderItemHierarchy(OrchestrationPlan op) 
                       throws OrchestrationExecutionException {
            try { 
                while(getItemHierCursor().next()) {  
                    long orderSeqId = getItemHierCursor().getLong(_ITEM_HIER_ORDER_SEQ_ID);
                    long parentNodeIndex = getItemHierCursor().getLong(_ITEM_HIER_PARENT_NODE_INDEX);
                    long childNodeIndex = getItemHierCursor().getLong(_ITEM_HIER_CHILD_NODE_INDEX);
                    OrderItem parentOrderItem = op.findOrderItem(orderSeqId, parentNodeIndex);
                    if (parentOrderItem == null) {
                        throw new OrchestrationExecutionException(
                                String.format("Invalid parent order item: order id %d, node index %d", orderSeqId, parentNodeIndex));
                    }
                    // addChild exists only on OrderItemImpl, so the parent found here must be that
                    // implementation or the cast below fails.
                    OrderItem childOrderItem = op.findOrderItem(orderSeqId, childNodeIndex);
                    if (childOrderItem == null) {
                        throw new OrchestrationExecutionException(
                                String.format("Invalid child order item: order id %d, node index %d", orderSeqId, childNodeIndex));
                    }
                    ((OrderItemImpl)parentOrderItem).addChild(childOrderItem);
                }
                } 
                catch (SQLException ex) { 
                    throw new OrchestrationExecutionException("Error loading item hierarchy from database.", ex);
                }
        }
        
        /**
         * Collects four cursors into maps keyed by successor order and dependency id. It then adds
         * each dependency once: first those where this order is the predecessor, then those where
         * this order is the successor.
         */
        private void loadItemDependencies(OrchestrationPlan op) 
                       throws OrchestrationExecutionException {
            try { 
                Set<OrderOrchestrationEntityKey> succOrdersSet = new HashSet<OrderOrchestrationEntityKey>();
                Map<OrderOrchestrationEntityKey, Collection<Long>> predItemPredIndexesMap 
                        = new HashMap<OrderOrchestrationEntityKey, Collection<Long>>();
                Map<OrderOrchestrationEntityKey, Long> predOrdersMap
                        = new HashMap<OrderOrchestrationEntityKey, Long>();

                Map<OrderOrchestrationEntityKey, Collection<Long>> predItemSuccIndexesMap 
                        = new HashMap<OrderOrchestrationEntityKey, Collection<Long>>();
                Map<OrderOrchestrationEntityKey, Collection<Long>> succItemSuccIndexesMap 
                        = new HashMap<OrderOrchestrationEntityKey, Collection<Long>>();
                // Rows where this order is the predecessor and another order is the successor.
                // Only the key is kept.
                while (getSuccOrderPredDependenciesCursor().next()) {
                    long dependencyId = 
                            getSuccOrderPredDependenciesCursor().getLong(_DEPENDENCY_ID);  
                    long successorOrderId = 
                            getSuccOrderPredDependenciesCursor().getLong(_ORDER_SEQ_ID);
                    OrderOrchestrationEntityKey succKey = 
                            OrderOrchestrationEntityKeyFactory.instance().createKey(
                            successorOrderId, dependencyId, OrderItemDependency.class);
                    succOrdersSet.add(succKey);
                }
                // Predecessor item indexes of this order, grouped by successor key. A HashSet
                // drops repeated indexes.
                while(getPredItemPredDependenciesCursor().next()) {
                    long dependencyId = 
                            getPredItemPredDependenciesCursor().getLong(_DEPENDENCY_ID);  
                    long successorOrderId = 
                            getPredItemPredDependenciesCursor().getLong(_SUCCESSOR_ORDER_SEQ_ID);
                    long predItemNodeIndex = 
                            getPredItemPredDependenciesCursor().getLong(_ITEM_NODE_INDEX);
                    OrderOrchestrationEntityKey succKey = 
                            OrderOrchestrationEntityKeyFactory.instance().createKey(
                            successorOrderId, dependencyId, OrderItemDependency.class);
                    if (!predItemPredIndexesMap.containsKey(succKey)) {
                        Collection<Long> predItemNodeIndexes = new HashSet<Long>();
                        predItemPredIndexesMap.put(succKey, predItemNodeIndexes);
                    }
                    predItemPredIndexesMap.get(succKey).add(predItemNodeIndex);
                }
                // Rows where another order is the predecessor of this order, so the successor
                // order id comes from this proxy.
                while (getPredOrderSuccDependenciesCursor().next()) {
                    long dependencyId = 
                            getPredOrderSuccDependenciesCursor().getLong(_DEPENDENCY_ID);  
                    long predecessorOrderId = 
                            getPredOrderSuccDependenciesCursor().getLong(_ORDER_SEQ_ID);
                    long predItemNodeIndex =
                            getPredOrderSuccDependenciesCursor().getLong(_ITEM_NODE_INDEX);
                    long successorOrderId = getOrderId();
                    OrderOrchestrationEntityKey succKey = 
                            OrderOrchestrationEntityKeyFactory.instance().createKey(
                            successorOrderId, dependencyId, OrderItemDependency.class);
                    // A successor key may repeat across rows, one per predecessor item, but every
                    // row must name the same predecessor order. Otherwise Validate throws
                    // IllegalArgumentException.
                    Validate.isTrue(!predOrdersMap.containsKey(succKey) ||
                            predOrdersMap.get(succKey) == predecessorOrderId);
                    predOrdersMap.put(succKey, predecessorOrderId);

                    if (!predItemSuccIndexesMap.containsKey(succKey)) {
                        Collection<Long> predItemNodeIndexes = new HashSet<Long>();
                        predItemSuccIndexesMap.put(succKey, predItemNodeIndexes);
                    }
                    predItemSuccIndexesMap.get(succKey).add(predItemNodeIndex);
                }
                // Successor item indexes of this order, keyed with this order id so they line up
                // with the keys in predOrdersMap.
                while (getSuccItemSuccDependenciesCursor().next()) {
                    long dependencyId = 
                            getSuccItemSuccDependenciesCursor().getLong(_DEPENDENCY_ID);  
                    long succItemNodeIndex =
                            getSuccItemSuccDependenciesCursor().getLong(_ITEM_NODE_INDEX);
                    OrderOrchestrationEntityKey succKey = 
                            OrderOrchestrationEntityKeyFactory.instance().createKey(
                            orderId, dependencyId, OrderItemDependency.class);
                    if (!succItemSuccIndexesMap.containsKey(succKey)) {
                        Collection<Long> succItemNodeIndexes = new HashSet<Long>();
                        succItemSuccIndexesMap.put(succKey, succItemNodeIndexes);
                    }
                    succItemSuccIndexesMap.get(succKey).add(succItemNodeIndex);
                }

                // Here the key's node index slot holds the dependency id, as createKey received it
                // above. Successor item indexes are empty. Predecessor indexes are null when that
                // successor key had no predecessor item rows.
                for (OrderOrchestrationEntityKey succKey : succOrdersSet) {
                   long dependencyId = succKey.getNodeIndex();
                   long predecessorOrderId = orderId;
                   long successorOrderId = succKey.getOrderID();
                   Collection<Long> predecessorNodeIndexes = predItemPredIndexesMap.get(succKey);
                   Collection<Long> successorNodeIndexes = Collections.emptySet();

                   loadSingleItemDependency(op, dependencyId, predecessorOrderId,
                           successorOrderId, predecessorNodeIndexes, successorNodeIndexes); 
                }

                // Predecessor indexes are never null here, because every predOrdersMap key got a
                // set in the same loop. Successor indexes are null when no successor item row
                // matched the key.
                for (OrderOrchestrationEntityKey succKey : predOrdersMap.keySet()) { 
                    long dependencyId = succKey.getNodeIndex();
                    long successorOrderId = succKey.getOrderID(); 
                    long predecessorOrderId = predOrdersMap.get(succKey);
                    Collection<Long> predecessorNodeIndexes = predItemSuccIndexesMap.get(succKey);
                    Collection<Long> successorNodeIndexes = succItemSuccIndexesMap.get(succKey); 
                    loadSingleItemDependency(op, dependencyId, predecessorOrderId,
                           successorOrderId, predecessorNodeIndexes, successorNodeIndexes); 
                }
            } 
            catch (SQLException ex) { 
                throw new OrchestrationExecutionException("Error loading item dependencies from database.", ex);
            }
        } 

        /**
         * A later row with the same order and dependency id overwrites an earlier one.
         */
        private void loadDateResolutions() 
                throws OrchestrationExecutionException {
            try {
                while (getDateResolutionsCursor().next()) {
                    long orderSeqId = getDateResolutionsCursor().getLong(
                        _DATE_RESOLUTION_ORDER_ID);
                    long dependencyId = getDateResolutionsCursor().getLong(
                            _DATE_RESOLUTION_DEPENDENCY_ID);
                    long delayUntil = getDateResolutionsCursor().getLong(
                            _DATE_RESOLUTION_DELAY_UNTIL);
                    long duration =  getDateResolutionsCursor().getLong(
                            _DATE_RESOLUTION_DURATION);
                    OrderOrchestrationEntityKey key =
                            OrderOrchestrationEntityKeyFactory.instance().createKey(
                            orderSeqId, dependencyId, OrchestrationDependency.class);
                    // getResolutionDelay reads these two values by position, so the order of the
                    // two adds must not change.
                    ArrayList<Long> delayArr = new ArrayList<Long>();
                    delayArr.add(delayUntil);
                    delayArr.add(duration);
                    dateResolutionMap.put(key, delayArr);
                }
            }  catch  (SQLException ex) {
                throw new OrchestrationExecutionException("Error loading order date resolutions from database.", ex);
            }
        }

        /**
         * The duration column is kept as a string and parsed only when a dependency asks for its
         * delay.
         */
        private void loadDurationResolutions() 
                throws OrchestrationExecutionException {
            try {
                while (getDurationResolutionsCursor().next()) {
                    long orderSeqId = getDurationResolutionsCursor().
                            getLong(_DURATION_RESOLUTION_ORDER_ID);
                    long dependencyId = getDurationResolutionsCursor().
                            getLong(_DURATION_RESOLUTION_DEPENDENCY_ID);
                    String duration = getDurationResolutionsCursor().
                            getString(_DURATION_RESOLUTION_DURATION);
                    OrderOrchestrationEntityKey key =
                            OrderOrchestrationEntityKeyFactory.instance().createKey(
                            orderSeqId, dependencyId, OrchestrationDependency.class);
                    durationResolutionMap.put(key, duration);
                }
            }  catch  (SQLException ex) {
                throw new OrchestrationExecutionException("Error loading order duration resolutions from database.", ex);
            }
        }

        /**
         * Each row stores the raw state strings and the target time. A later row with the same key
         * replaces an earlier one.
         */
        private void loadDependencyDetails()
              throws OrchestrationExecutionException {
            try {
                while (getDependencyDetailsCursor().next()) {
                    long orderSeqId = getDependencyDetailsCursor().getLong(
                        _DETAILS_ORDER_ID);
                    long dependencyId = getDependencyDetailsCursor().getLong(
                            _DETAILS_DEPENDENCY_ID);
                    DependencyDetail dependencyDetail  =
                          new DependencyDetail(
                          getDependencyDetailsCursor().getString(
                               _DETAILS_STATE),
                          getDependencyDetailsCursor().getString(
                               _DETAILS_TARGET_STATE),
                          getDependencyDetailsCursor().getLong(
                               _DETAILS_TARGET_STATE_EXPECTED_TIME));
                    OrderOrchestrationEntityKey key =
                            OrderOrchestrationEntityKeyFactory.instance().
                             createKey(orderSeqId, dependencyId,
                                       OrchestrationDependency.class);
                    dependencyDetailMap.put(key, dependencyDetail);
                }
            } catch (SQLException ex) {
                throw new OrchestrationExecutionException("Error loading dependency details from database.", ex);

            }
        }

        /**
         * Sets the plan name from the spec pair even when both values are NULL, and sets the start
         * date from the epoch-millisecond value.
         */
        private void loadOrchestrationPlanDetails(OrchestrationPlan op) {
            OrchestrationSequenceRefType name =
                    OrchestrationSequenceRefType.Factory.newInstance(XMLBEAN_PARSE_OPTIONS);
            name.setName(getSpecName());
            name.setNamespace(getSpecNamespace());
            op.setPlanName(name);

            op.setStartDate(new Date(getStartDate()));

            // Without a mode name the plan's fulfillment mode is not set here, and loadItems
            // passes whatever the plan returns for it.
            if (getFulfillmentModeName() != null) {
                FulfillmentModeRef fulfillmentMode =
                        FulfillmentModeRef.Factory.newInstance(XMLBEAN_PARSE_OPTIONS);
                fulfillmentMode.setName(getFulfillmentModeName());
                fulfillmentMode.setNamespace(getFulfillmentModeNamespace());
                op.setFulfillmentMode(fulfillmentMode);
            }
        }

        /**
         * Checks the date map first, then the duration map, and returns the factory's default
         * delay when neither has the key. For DELETED, NO_STATE and any other unhandled state it
         * returns null.
         */
        private DependencyResolutionDelay getResolutionDelay(long orderId, long dependencyId) {
            OrderOrchestrationEntityKey key =
                  OrderOrchestrationEntityKeyFactory.instance().
                      createKey(orderId, dependencyId,
                                OrchestrationDependency.class);

            DependencyResolutionDelay delay = null;
            if (dateResolutionMap.containsKey(key)) {                      
                // A date resolution also requires a details row, and the state in that row decides
                // how the delay is built.
                DependencyDetail dependDetail = getDependencyDetail(orderId, dependencyId);
                OrchestrationDependencyState dependencyState = dependDetail.getState();
                ArrayList<Long> delayArr = dateResolutionMap.get(key);
                
                    Long readyTimeMills = delayArr.get(0);
                    // After scaling by MILLS this value is in the same units as the ready time, so
                    // it can be subtracted from it. Example: ready time 1,000,000 and duration 60
                    // give 60,000 and a start of 940,000.
                    Long durationSeconds = delayArr.get(1) * MILLS;
                    Date targetDate = new Date(readyTimeMills);
  
                    // DELAYED and RESOLVED get a COMPUTED delay with both start and target.
                    // CREATED gets only the target date. The remaining states log a warning and
                    // leave the result null.
                    switch (dependencyState){
                      case DELAYED:
                      case RESOLVED: 
                        long startTimeMills =  readyTimeMills - durationSeconds;
                        if (LOG.isDebugEnabled()) {
                          LOG.debug(" dependencyId " + dependencyId+ " start Date " + 
                                    new Date(startTimeMills) + "targetDate "+targetDate
                                    + " duration " + durationSeconds);
                        }
                        delay = DependencyResolutionDelayFactory.newInstance(startTimeMills, targetDate,
                                                        DependencyResolutionDelay.State.COMPUTED);
                        break;
                      case CREATED:
                        if (LOG.isDebugEnabled()) {
                          LOG.debug(" dependencyId " + "new target date "  + 
                                    dependencyId+ "targetDate "+targetDate +
                                    " duration " + durationSeconds);
                        }
                        delay = DependencyResolutionDelayFactory.newInstance(targetDate);
                        break;
                      case DELETED:
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(" OrchestrationDependencyState is "+
                            OrchestrationDependencyState.DELETED.toString() +
                            "No date resolution value");
                        }
                        break;
                      case NO_STATE:
                        //This is unexpected, log.
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(" OrchestrationDependencyState is "+
                            OrchestrationDependencyState.NO_STATE.toString() +
                            "No date resolution value");
                        }
                        break;
                      default:
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(" OrchestrationDependencyState is unknown. " +
                            "No date resolution value");
                        }
                        break;
                    }
                } else 
                if (durationResolutionMap.containsKey(key)) {
                
                 
                DependencyDetail dependDetail = getDependencyDetail(orderId, dependencyId);
                OrchestrationDependencyState dependencyState = dependDetail.getState();
                // The stored string must be an XML Schema duration, such as PT1H, for GDuration to
                // parse it.
                GDuration duration = new GDuration(durationResolutionMap.get(key));
                switch (dependencyState){
                  case DELAYED:
                  case RESOLVED:
                    // The target comes from the details row's expected time, and the start is that
                    // target minus the duration. Example: a target of 10:00 with PT1H gives a
                    // start of 09:00.
                    GDate targetDate = new GDate(new Date(dependDetail.getTargetStateExpectedTime()));
                    GDate startGDate = targetDate.subtract(duration);
                    Date startDate = startGDate.getDate();
                    if (LOG.isDebugEnabled()) {
                      LOG.debug("duration start Date " + startDate + "targetDate " + targetDate);
                    }

                    
                    delay = DependencyResolutionDelayFactory.newInstance(startDate.getTime(), 
                                                            targetDate.getDate().getTime(),
                                                            duration,DependencyResolutionDelay.State.COMPUTED);
                    break;
                  // A CREATED dependency carries only the duration, with no start or target yet.
                  case CREATED:
                    delay = DependencyResolutionDelayFactory.newInstance(duration);
                    break;
                  case DELETED:
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(" OrchestrationDependencyState is "+
                        OrchestrationDependencyState.DELETED.toString() +
                        "No delay resolution value");
                    }
                    break;
                  case NO_STATE:
                    //This is unexpected, log.
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(" OrchestrationDependencyState is "+
                        OrchestrationDependencyState.NO_STATE.toString() +
                        "No delay resolution value");
                    }
                    break;
                  default:
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(" OrchestrationDependencyState is unknown. " +
                        "No delay resolution value");
                    }
                    break;
                }
            } else {
                // No resolution rows exist for this key, so the factory's default delay is
                // returned.
                delay = DependencyResolutionDelayFactory.newInstance();
            }
            return delay;
        }
        
        /**
         * Validate.notNull throws NullPointerException when no details row was loaded for this
         * order and dependency, so missing details stop the build.
         */
        private DependencyDetail getDependencyDetail(long orderId, long dependencyId) {
            OrderOrchestrationEntityKey key =
                  OrderOrchestrationEntityKeyFactory.instance().
                      createKey(orderId, dependencyId, OrchestrationDependency.class);
            DependencyDetail dependencyDetail = dependencyDetailMap.get(key);
            Validate.notNull(dependencyDetail);
            return dependencyDetail;
        }
        
        private void loadSingleItemDependency(OrchestrationPlan op,
           long dependencyId, long predecessorOrderId, long successorOrderId,
           Collection<Long> predecessorNodeIndexes, Collection<Long> successorNodeIndexes) {

            // Details are looked up under the successor order, matching the successor-side keys
            // built in loadItemDependencies.
            DependencyDetail dependencyDetail = getDependencyDetail(successorOrderId, dependencyId);
            op.addOrderItemDependency(dependencyId, predecessorOrderId, 
                      successorOrderId, predecessorNodeIndexes, successorNodeIndexes,
                      dependencyDetail.getState(),
                      dependencyDetail.getTargetState(),
                      dependencyDetail.getTargetStateExpectedTime());       
        }
    } 

}
