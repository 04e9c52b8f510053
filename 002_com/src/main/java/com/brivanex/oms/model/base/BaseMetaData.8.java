package com.brivanex.oms.model.base;
import com.metasolv.oms.orderModel.x2002.x06.x25.NotificationType;
import com.metasolv.oms.orderModel.x2002.x06.x25.OrderDataChangeNotificationType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.base.proxy.LoadUserNotifiesProxy;
import com.brivanex.oms.model.base.proxy.LoadWorkgroupNotifiesProxy;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.notification.UserNotify;
import com.brivanex.oms.model.notification.WorkgroupNotify;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.notification.orderjeopardy.OrderJeopardyDefinitionModelFactoryImpl;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.OrderComponentErrorManager;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.metadata.OrderComponentErrorNotificationDefinition;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanAccessor;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.NotificationProvider;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModelFactory;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;

/**
 * Holds notification, data-change and task plug-in registration metadata loaded from the database
 * and the legacy notification provider.
 */
public class BaseMetaData implements MetaData {

	private Map<Long, NotificationDefinition> notificationsMap = null;
	private Map<Long, DataChangeNotificationDef> dataChangeNotificationsMap = null;
	private Set<WorkgroupNotify> workgroupNotifies = null;
	private Set<UserNotify> userNotifies = null;
	private Map<String, Set<CartridgeDef>> cartridgesByNamespace = null;

	final private Map<Long, Task> notificationToTaskMap;
	final private Map<MultiKey<?>, NotificationDefinition> taskAutomatorToNotificationDef;
	private static final Log LOG;

    /**
     * Both maps are cleared before reloading, so until the load finishes they hold only part of
     * the registrations. Any failure is rethrown as OMSException, while a failure to close the
     * proxy is only logged.
     */
    public void refreshTaskPluginRegsitrations() throws OMSException {

        DataProxy dataProxy = null;
        try {
            LOG.info("Refreshing plug-ins registration definitions - RUNNING");
            notificationToTaskMap.clear();
            taskAutomatorToNotificationDef.clear();
            dataProxy = new DataProxy();
            loadTaskPluginRegistrations(dataProxy);
            LOG.info("Refreshing plug-ins registration definitions - COMPLETED");
        } catch (Exception ex) {
            throw new OMSException("Error refreshing plug-ins registration definitions", ex);
        } finally {
            try {
                if (dataProxy != null) {
                    dataProxy.close();
                }
            } catch (ProxyException ex) {
                LOG.error("Error closing dataProxy", ex);
            }
        }
    }

	public void refreshNotificationDefinitions() throws OMSException {
    	DataProxy dataProxy = null;
    
        try {
            LOG.info("Refreshing notification definitions - RUNNING");
            notificationsMap.clear();
            dataChangeNotificationsMap.clear();
            dataProxy = new DataProxy();
            loadNotificationDefinitions(dataProxy);
        } catch (Exception ex) {
            throw new OMSException("Error refreshing notification definitions", ex);
        } finally {
            try {
               if(dataProxy != null){
                  dataProxy.close();
               }
            } catch (ProxyException ex) {
                LOG.error("Error closing dataProxy", ex);
            }
        }
        // Event definitions are reloaded only when the notification load did not throw, and only
        // after the proxy is closed.
        eventDefsToOrderTypes.clear();
        loadEventDefs();
        LOG.info("Refreshing notification definitions - COMPLETED");
     }

     private void loadTaskPluginRegistrations(DataProxy dataProxy) throws ProxyException,
            SQLException {
        dataProxy.setSQLString("select N.* from om_task_notification N, OM_CARTRIDGE C WHERE N.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
        ResultSet rs = dataProxy.execute();

        while (rs.next()) {
            Long notifID = new Long(rs.getLong("NOTIFICATION_ID"));
            long taskID = rs.getLong("TASK_ID");
            String taskType = rs.getString("TASK_TYPE");
            Task task = getTask(taskID, taskType);
            long cartridgeID = rs.getInt("CARTRIDGE_ID");
            // Rows whose cartridge is not loaded are skipped after getTask has already run, so
            // they add nothing to either map.
            if(!isCartridgeLoaded(cartridgeID))
                 continue;
            notificationToTaskMap.put(notifID, task);

            TaskExecutionMode.Type execMode = TaskExecutionMode.Type.valueOfDb(rs.getString("EXECUTION_MODE"));

            NotificationDefinition notificationDef = getNotificationDefinition(notifID.longValue());

            // Mnemonics starting with "om:tn" or "om:on" are mapped to their task but are never
            // entered in the automator lookup.
            if (!notificationDef.getMnemonic().startsWith("om:tn")
                    && !notificationDef.getMnemonic().startsWith("om:on")) {
                // The key is task id, task type, state id, process status id and execution mode. A
                // later row with the same key replaces the earlier definition, and the warning
                // names both.
                MultiKey<?> key = new MultiKey(new Long(taskID), taskType, new Long(rs.getLong("STATE_ID")),
                        new Long(rs.getLong("PROCESS_STATUS_ID")), execMode);
                NotificationDefinition previous = taskAutomatorToNotificationDef.put(key, getNotificationDefinition(notifID
                        .longValue()));
                if(previous != null){
					LOG
                      .warn("Multiple automation plugins registered for the same task["
                               + task.getMnemonic() + "] cartridge[" + getCartridge(rs.getLong("CARTRIDGE_ID")) + "] notifications[" + previous.getMnemonic() + ", "
                               + getNotificationDefinition(notifID.longValue()).getMnemonic() + "]");
                }
            }
        }
    }

     private void loadNotificationDefinitions(DataProxy dataProxy) throws ProxyException, SQLException {

    	// Notifications go into a new map that is only published at the end, so the current maps
    	// are not touched while loading.
    	final Map<Long, NotificationDefinition> newNotifications = new ConcurrentHashMap<Long, NotificationDefinition>();
    	final Set<WorkgroupNotify> newWorkgroupNotifies = createSafeHashMap();
    	final Set<UserNotify> newUserNotifies = createSafeHashMap();
    	// Only notifications of VALID cartridges are read. The WHERE on cart.status also drops
    	// rows that have no cartridge, despite the outer join. Customization columns come only
    	// from rows with no owner or the SYSTEM owner.
    	String QUERY_STRING = "SELECT omn.*, oc.mnemonic, oc.namespace, oc.customization_target_type, oc.customization_owner "
			+ "FROM om_notification_def omn "
			+ "LEFT OUTER JOIN om_cartridge cart "
			+ " ON omn.cartridge_id = cart.cartridge_id "
			+ "LEFT OUTER JOIN om_customization oc "
			+ " ON oc.customization_target_id = omn.notification_id "
			+ "WHERE cart.status = 'VALID' " + " AND (oc.customization_owner IS NULL OR oc.customization_owner = 'SYSTEM')";
    	dataProxy.setSQLString(QUERY_STRING);
    	
    	try (ResultSet rs = dataProxy.execute()) {
    		NotificationDefinition nDef;
    		Map<MultiKey<String>, IDEntityMetaDataAccessor<OrderComponentErrorNotificationDefinition>> orderComponentNotificationMap = new HashMap<MultiKey<String>, IDEntityMetaDataAccessor<OrderComponentErrorNotificationDefinition>>();;
    		while (rs.next()) {
    			long id = rs.getInt("NOTIFICATION_ID");
    			String mnem = rs.getString("NOTIFICATION_MNEMONIC");
    			String desc = rs.getString("NOTIFICATION_DESCRIPTION");
    			long ruleID = rs.getInt("RULE_ID");
    			long priority = rs.getInt("PRIORITY");
    			String interval = rs.getString("INTERVAL");
    			String author = rs.getString("AUTHOR");
    			Date lastStart = rs.getDate("LAST_START");
    			Date lastFinish = rs.getDate("LAST_FINISH");
    			Date nStart = rs.getDate("NEXT_START");
    			String stat = rs.getString("STATUS");
    			String loopText = rs.getString("LOOP_TEXT");
    			String loopSource = rs.getString("LOOP_SOURCE");
    			String type = rs.getString("TYPE");
    			long cartridgeID = rs.getInt("CARTRIDGE_ID");
    			long wkgpViewId = rs.getLong("ORDER_VIEW_SEQ_ID");
    			IDEntityMetaDataAccessor<CartridgeDef> cartridgeDefAccessor = getMetaDataAccessorForID(cartridgeID, CartridgeDef.class);
    			// wasNull() reports on the last column read, which must stay ORDER_VIEW_SEQ_ID, so
    			// no other rs getter may come between that read and this check. A NULL view id
    			// becomes -1.
    			if (rs.wasNull()) {
    				wkgpViewId = -1;
    			}
    			// Only the exact value "Y" enables e-mail; NULL or any other value means false.
    			boolean email = "Y".equals(rs.getString("E_MAIL")) ? true : false;
    			// Order component error rows take their spec name and namespace from the
    			// customization columns and are also indexed by that pair. A repeated pair keeps
    			// the last accessor.
    			if (type.equals("ORCH_COMP_ERROR")) {
    				String orderComponentSpecName = rs.getString("MNEMONIC");
    				String orderComponentSpecNamespace = rs.getString("NAMESPACE");
    				MultiKey<String> componentSpecKey = new MultiKey<String>(orderComponentSpecName, orderComponentSpecNamespace);
    				OrderComponentErrorNotificationDefinition orderComponentErrorNotificationDef = new OrderComponentErrorNotificationDefinition(id, mnem, desc, cartridgeDefAccessor, orderComponentSpecName, orderComponentSpecNamespace);
    				((Map) newNotifications).put(new Long(id), orderComponentErrorNotificationDef);
    				orderComponentNotificationMap.put(componentSpecKey, getMetaDataAccessorForID(id, OrderComponentErrorNotificationDefinition.class));
    			} else {
    				nDef = new NotificationDefinition(id, mnem, desc, ruleID, priority, interval, author, lastStart, lastFinish, nStart, stat, loopText,
    						loopSource, type, cartridgeDefAccessor, wkgpViewId, email);
    				newNotifications.put(new Long(id), nDef);
    			}
    		}
    		//do the static setting of the orderComponentNotificationMap in OrderComponentErrorManager
    		OrderComponentErrorManager.setStaticOrderComponentNotificationMap(orderComponentNotificationMap);
    		//do the static setting of the OrchestrationPlanAccessor in OrderComponentErrorManager
    		OrderComponentErrorManager.setStaticOrchestrationPlanAccessor(new OrchestrationPlanAccessor() {

    			@Override
    			public OrchestrationPlan getEnrichedOrchestrationPlan(Long orderId) {
    				try {
    					OrchestrationManager opeManager = AppServerOrchestrationPlanManagerFactory
    					.getInstance(true, orderId.longValue());
    					return opeManager.getOrchestrationPlan();
    				} catch (OrchestrationExecutionException orchestrationError) {
    					if (LOG.isErrorEnabled()) {
    						LOG.error(
    								"Caught OrchestrationExecutionException while loading execution orchestration plan for order Id "
    								+ orderId, orchestrationError);
    					}
    					// Callers get null, not an exception, when the plan cannot be loaded.
    					return null;
    				}
    			}
    		});
    	}

    	//load order jeopardy notification definitions
    	OrderJeopardyDefinitionModelFactory ojProvider = getOrderJeopardyDefinitionModelFactory();
    	((OrderJeopardyDefinitionModelFactoryImpl)ojProvider).refreshOrderJeopardyDefinitions(newNotifications, newWorkgroupNotifies, newUserNotifies, Collections.unmodifiableMap(cartridgesByNamespace), this);

    	Map<Long, DataChangeNotificationDef> newDataChangeNotifications = new HashMap<Long, DataChangeNotificationDef>();

    	{ // open resultset scope
    		String query = "SELECT * from OM_DATA_NOTIFICATION_DEF";
    		dataProxy.setSQLString(query);
    		try (ResultSet rs1 = dataProxy.execute()) {
    			while (rs1.next()) {

    				Long notifID = new Long(rs1.getInt("NOTIFICATION_ID"));
    				long orderNodeId = rs1.getLong("ORDER_NODE_ID");
    				String orderNodeType = rs1.getString("ORDER_NODE_TYPE");
    				Long orderTypeId = rs1.getLong("ORDER_TYPE_ID");
    				Long orderSourceId = rs1.getLong("ORDER_SOURCE_ID");

    				NotificationDefinition nDef = newNotifications.get(notifID);
    				// When no definition was loaded for the id, -2 is passed as the cartridge id.
    				long cartridgeId = (nDef != null) ? nDef.getCartridgeID() : -2;

    				OrderTemplateNode otNode = getOrderTemplates().findMasterOrderTemplateNode(orderTypeId.longValue(),
    						orderSourceId.longValue(), orderNodeId, orderNodeType);
    				// Unlike the legacy pass below, an unresolved node in this pass is skipped
    				// without logging.
    				if (otNode == null) {
    					// skip notifications whose order template node cannot be found
    					continue;
    				}
					Set<OrderTemplateNode> otNodes = getOrderTemplateNodesToMonitor(otNode, orderTypeId, orderSourceId, cartridgeId);
					loadDataChangeNotifications(newNotifications, newDataChangeNotifications, notifID, orderTypeId, orderSourceId, otNodes);
    			}
    		}
    	}

    	NotificationProvider notificationProvider = getLegacyNotificationProvider();
    	Map<MultiKey<?>, NotificationType> notificationMap = notificationProvider.getEntities();
    	// Only legacy OrderDataChangeNotificationType entries that have an order entry are bound
    	// to order data. Other notification types are ignored.
    	for (NotificationType notification : notificationMap.values()) {
    		if (notification instanceof OrderDataChangeNotificationType) {
    			OrderDataChangeNotificationType dcNotification = (OrderDataChangeNotificationType) notification;
    			Long notifID = new Long(dcNotification.getId().longValue());
    			// only notifications with an order entry are bound to order data
    			if (dcNotification.getOrderEntry() != null) {
    				String orderTypeMnemonic = dcNotification.getOrderEntry().getOrderType();
    				String orderSourceMnemonic = dcNotification.getOrderEntry().getOrderSource();

    				NotificationDefinition nDef = newNotifications.get(notifID);
    				long cartridgeId = (nDef != null) ? nDef.getCartridgeID() : -2;

    				OrderTypeNSource orderTypeNSource = getOrderTypeNSource(orderTypeMnemonic, orderSourceMnemonic, cartridgeId);
    				if (orderTypeNSource==null) {
    					LOG.error("Error loading data change notification[" + dcNotification.getName() + "] cartridge[" + getCartridge(cartridgeId) +"] - cannot find order reference");
    					continue;
    				}
    				long orderTypeId = orderTypeNSource.getOrderType().getID();
    				long orderSourceId = orderTypeNSource.getOrderSource().getID();

    				// Each path is resolved on its own, so one unresolved path is logged and
    				// skipped without dropping the others.
    				for (String path : dcNotification.getOrderEntry().getOrderDataArray()) {
    					MnemonicPath mnemonicPath = MnemonicPath.buildFromString(path);
    					OrderTemplateNode otNode = getOrderTemplates().findMasterOrderTemplateNode(orderTypeId, orderSourceId, mnemonicPath, orderTypeNSource.getCartridgeId());
    					if (otNode==null) {
    						LOG.error("Error loading data change notification[" + dcNotification.getName() + "] cartridge[" + getCartridge(cartridgeId) + "] - cannot find order template node[" + mnemonicPath + "]");
    						continue;
    					}
    					Set<OrderTemplateNode> otNodes = getOrderTemplateNodesToMonitor(otNode, orderTypeId, orderSourceId, cartridgeId);
    					loadDataChangeNotifications(newNotifications, newDataChangeNotifications, notifID, orderTypeId, orderSourceId, otNodes);
    				}
    			}
    		}
    	}

    	// This runs after both data-change passes so the hierarchy sees the final set of
    	// DataChangeNotificationDef entries.
    	fillNotificationHierarchy(newNotifications, newDataChangeNotifications);

    	if (LOG.isDebugEnabled()) {
    		for (Long notifID : newDataChangeNotifications.keySet()) {
    			DataChangeNotificationDef dataChangeNotification = (DataChangeNotificationDef) newDataChangeNotifications.get(notifID);
    			for (OrderTemplateNode otNode : dataChangeNotification.getNodes()) {
    				LOG.debug("Notification " + notifID + " is monitoring " + otNode.getMnemonicPath());
    				if (getMasterOrderTemplate().isReferenceNode(otNode)) {
    					LOG.debug("   - correspond to " + getMasterOrderTemplate().getReferencedNode(otNode).getMnemonicPath());
    				}
    			}
    		}

    	}

    	// The new maps are published only here, after every pass and the hierarchy fill have
    	// completed on the local copies.
    	notificationsMap = newNotifications;
    	dataChangeNotificationsMap = newDataChangeNotifications;

    	// The workgroup and user sets are replaced only if both loads succeed. On failure the
    	// notification maps above are already switched, but these fields keep their previous sets.
    	try {
    		LoadWorkgroupNotifiesProxy.loadWorkgroupNotifies(newWorkgroupNotifies);
    		LoadUserNotifiesProxy.loadUserNotifies(newUserNotifies);
    		workgroupNotifies = newWorkgroupNotifies;
    		userNotifies = newUserNotifies;
    	} catch (Exception ex) {
    		throw new ProxyException("Fail to load Notify Roles due to ", ex);
    	}
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.model.MetaData#getOrderTypeNSource(java.lang.String, java.lang.String, long)
     */
    @Override
	public OrderTypeNSource getOrderTypeNSource(String orderTypeMnemonic, String orderSourceMnemonic, long cartridgeId){
    	OrderTypeNSource orderTypeNSource = null;
    	OrderType orderType = getOrderType(orderTypeMnemonic, cartridgeId);
        OrderSource orderSource = getOrderSource(orderSourceMnemonic, cartridgeId);
        
		if (orderType !=null && orderSource != null)
			orderTypeNSource = getOrderTypeNSource(orderType, orderSource);
		return orderTypeNSource;
    }

    /**
     * The first call for an id wraps its NotificationDefinition in a DataChangeNotificationDef and
     * replaces it in newNotifications. Later calls for the same id, from either the table pass or
     * the legacy pass, only add nodes, so the order type and source of the first call are the ones
     * kept. Nothing is recorded when the id has no loaded definition.
     */
    private void loadDataChangeNotifications(Map<Long, NotificationDefinition> newNotifications,
            Map<Long, DataChangeNotificationDef> newDataChangeNotifications, Long notificationId, Long orderTypeId, Long orderSourceId, Set<OrderTemplateNode> otNodes) {
        if(newDataChangeNotifications.containsKey(notificationId)){
            DataChangeNotificationDef dcnDef = (DataChangeNotificationDef) newDataChangeNotifications.get(notificationId);
            for (OrderTemplateNode tempNode : otNodes) {
                dcnDef.addNode(tempNode);
                tempNode.addDataChangeNotification(dcnDef);
            }
        } else {
            NotificationDefinition nDef = (NotificationDefinition) newNotifications.get(notificationId);
            if(nDef != null){
                DataChangeNotificationDef dcnDef = new DataChangeNotificationDef(nDef, orderSourceId, orderTypeId, otNodes);
                newNotifications.put(notificationId, dcnDef);
                newDataChangeNotifications.put(notificationId, dcnDef);
                for (OrderTemplateNode tempNode : otNodes) {
                    tempNode.addDataChangeNotification(dcnDef);
                }
            }
        }
    }

    private Map<Long, OrderTypeNSource> eventDefsToOrderTypes = new HashMap<Long, OrderTypeNSource>();

}
