package com.brivanex.oms.model.base;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.ProcessException;
import com.brivanex.oms.model.order.ProcessPosition;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.base.BaseViewTemplate;
import com.brivanex.oms.model.systemoverview.Responsibility;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.CreationTask;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.WorkgroupOrderView;
import com.brivanex.oms.util.Hint;
import com.brivanex.oms.util.HintProvider;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationProcessType;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.MnemonicEntity;
import oracle.communications.ordermanagement.model.base.metadataaccess.TimeZoneMetaDataAccessor;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.model.order.impl.OrchestrationProcessDefImpl;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.logging.Log;

/**
 * Caches order-management metadata read from the database at load time. Most entities are indexed
 * by ID and also by mnemonic plus cartridge. Rows whose cartridge is not loaded in memory are left
 * out, even when the database marks the cartridge VALID.
 */
public class BaseMetaData implements MetaData {

	/**
	 * Application-server clock minus database clock, in milliseconds. For example, a server time
	 * of 10:00:05 against a database time of 10:00:00 gives 5000. The value stays 0 if the date
	 * query returns no row or fails.
	 */
	private transient long 										serverDBTimeDiff = 0;

	private HintProvider 										hintProvider = null;
	/**
	 * These collections start as null. loadData calls put and add on them directly, so they must
	 * be assigned before it runs.
	 */
	private Map<Long, OrderType> 								orderTypes = null;
	private Set<OrderType> 										orderTypesSet = null;
	private Map<MultiKey<?>, OrderType> 						orderTypesByMnemonicAndCartridge = null;

	private Map<Long, OrderSource> 								orderSources = null;
	private Set<OrderSource> 									orderSourceSet = null;
	private Map<MultiKey<?>, OrderSource> 						orderSourcesByMnemonicAndCartridge = null;

	private Map<Long, com.brivanex.oms.model.order.Process> 		processes = null;
	private final Map<Long, OrchestrationProcessDefImpl> 		orchestrationProcesses;

	private Map<Long, oracle.communications.ordermanagement.model.order.State> 				statesMap = null;
	private final Map<MultiKey<?>, oracle.communications.ordermanagement.model.order.State> 	statesByMnemonicAndCartridge;
	private Set<oracle.communications.ordermanagement.model.order.State> 						states = null;

	private Map<Long, Status> 									statusesMap = null;
	private final Map<String, Status> 							statusesByMnemonicAndCartridge;
	private Set<Status> 										statuses = null;

	private Set<OrderTypeNSource> 								orderTypeNSources = null;
	private MultiKeyMap<MnemonicEntity, OrderTypeNSource> 		orderTypeNSourcesByID = null;

	private Map<Long, ViewTemplate> 							viewTemplates = null;

	private Map<MultiKey<?>, WorkgroupOrderView>				workgroupOrderViews = null;
	
	private Map<Task, Set<oracle.communications.ordermanagement.model.order.State>>			taskStates = null;
	private Map<Task, Set<Status>>								taskStatuses = null;
	
	private Map<Long, Responsibility> 									responsibilities = null;
	private Set<Responsibility> 										responsibilitiesSet = null;
	
	private static final Log LOG;

	/**
	 * The order of the queries matters. Order types and sources must be loaded before type/source
	 * pairs, and pairs before their keys, events and views. Statuses must come before mandatory
	 * checks and jumps. Orchestration processes must come before plain processes, and positions
	 * before controls and jumps. States and view templates must come before the task links that
	 * resolve them.
	 */
	private void loadData() {
		DataProxy dataProxy = null;
		// Set before the first formatter is obtained below.
		DataBaseFormatFactory.setMetaDataAccessor(new TimeZoneMetaDataAccessor(this));
		try {
			dataProxy = new DataProxy();
			
			// Fetch Server Date
			dataProxy.setSQLString("SELECT OM_CALENDAR_PKG.NON_DST_SYSDATE FROM DUAL");
			ResultSet rs = dataProxy.execute();
			// If the query returns several rows, the last row wins.
			while (rs.next()) {
				DataBaseFormatFactory formatters = DataBaseFormatFactory.instance();
				
				Date dbCurDate = formatters.shiftTimestamp(rs.getString(1));
				Date srvCurDate = new Date();
				serverDBTimeDiff = srvCurDate.getTime() - dbCurDate.getTime();
			}
			
			// Fetch order types
			dataProxy
					.setSQLString("SELECT OT.ORDER_TYPE_ID, OT.ORDER_TYPE_MNEMONIC, OT.ORDER_TYPE_DESCRIPTION, OT.CARTRIDGE_ID, OTC.ORDER_TYPE_CATEGORY_DESCR " 
							+ "FROM OM_ORDER_TYPE OT, OM_ORDER_TYPE_CATEGORY OTC, OM_CARTRIDGE OC "
							+ "WHERE OT.ORDER_TYPE_CATEGORY_ID = OTC.ORDER_TYPE_CATEGORY_ID AND OT.CARTRIDGE_ID=OC.CARTRIDGE_ID AND OC.STATUS='VALID'");
			rs = dataProxy.execute();

			while (rs.next()) {
				long id = rs.getLong("ORDER_TYPE_ID");
				String mnemonic = rs.getString("ORDER_TYPE_MNEMONIC");
				String desc = rs.getString("ORDER_TYPE_DESCRIPTION");
				String category = rs.getString("ORDER_TYPE_CATEGORY_DESCR");
				// Cartridge IDs are read with getInt, so they must fit in 32 bits.
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				// Skipped rows leave no entry, so later lookups of this ID return whatever the
				// getters give for an unknown ID.
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}
				
				OrderType type = new OrderType(id, mnemonic, desc, category, 
						getMetaDataAccessorForID(cartridgeID, CartridgeDef.class)
						);
				CartridgeDef c = getCartridge(cartridgeID);
				type.setCartridge(c);
				orderTypes.put(new Long(id), type);
				orderTypesSet.add(type);
				// The cartridge part of the key is a Long. Lookups must box the ID the same way,
				// or they will not match.
				orderTypesByMnemonicAndCartridge.put(
						new MultiKey(mnemonic, new Long(cartridgeID)), 
						type);
				setOrderTypeIdsByMnemonic(mnemonic, id);
			}
			
			hintProvider = new HintProvider();
			dataProxy.setSQLString("SELECT * from OM_HINT");
			rs = dataProxy.execute();
			while(rs.next()) {
				String hintType = rs.getString("OM_REQ_TYPE");
				String hintText = rs.getString("OM_HINT");
				hintProvider.addHint(new Hint(hintType, hintText));
			}

			dataProxy.setSQLString("SELECT S.* from OM_ORDER_SOURCE S, OM_CARTRIDGE C where S.CARTRIDGE_ID=C.CARTRIDGE_ID and C.STATUS='VALID'");
			rs = dataProxy.execute();

			while (rs.next()) {
				long id = rs.getLong("ORDER_SOURCE_ID");
				String mnemonic = rs.getString("ORDER_SOURCE_MNEMONIC");
				String desc = rs.getString("ORDER_SOURCE_DESCRIPTION");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				
				OrderSource source = new OrderSource(id, mnemonic, desc,
						getMetaDataAccessorForID(cartridgeID, CartridgeDef.class)
						);
				CartridgeDef c = getCartridge(cartridgeID);
				source.setCartridge(c);
				orderSources.put(new Long(id), source);
				orderSourceSet.add(source);
				orderSourcesByMnemonicAndCartridge.put(
						new MultiKey(mnemonic, new Long(cartridgeID)), 
						source);
				setOrderSourceIdsByMnemonic(mnemonic, id);
			}

			dataProxy.setSQLString("SELECT S.* from OM_ORDER_TYPE_N_SOURCE S, OM_CARTRIDGE C where S.CARTRIDGE_ID=C.CARTRIDGE_ID and C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long orderTypeID = rs.getInt("ORDER_TYPE_ID");
				long orderSourceID = rs.getInt("ORDER_SOURCE_ID");
				long taskID = rs.getInt("CREATION_TASK_ID");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				
				// Read only after the cartridge check, so skipped rows cost no lookups.
				String taskType = rs.getString("CREATION_TASK_TYPE");
				OrderType ordType = getOrderType(orderTypeID);
				OrderSource ordSource = getOrderSource(orderSourceID);
				Task creationTask = getTask(taskID, taskType);
				OrderTypeNSource orderTNS = new OrderTypeNSource(ordType,
						ordSource, creationTask, cartridgeID,
						getMetaDataAccessorForID(cartridgeID, CartridgeDef.class),
						rs.getShort("PRIORITY_MIN"),
						rs.getShort("PRIORITY_MAX"),
						rs.getString("PRIORITY_CALCULATION"),
						rs.getLong("STATE_POLICY_ID"),
						rs.getString("AMENDABLE").equals("Y"),
						rs.getString("VERSION"));
				orderTypeNSources.add(orderTNS);
				// The pair map is keyed by the type and source objects, not by their IDs. The key
				// and event queries below resolve IDs back to objects before looking up the pair.
				orderTypeNSourcesByID.put(ordType, ordSource, orderTNS);
			}
			
			// Sorted by key_position, so addOrderKey receives the keys in position order.
			dataProxy.setSQLString("SELECT * from OM_ORDER_TYPE_N_SOURCE_KEY order by key_position");
			rs = dataProxy.execute();
			while (rs.next()) {
				long orderTypeID = rs.getInt("ORDER_TYPE_ID");
				long orderSourceID = rs.getInt("ORDER_SOURCE_ID");
				OrderType ordType = getOrderType(orderTypeID);
				OrderSource ordSource = getOrderSource(orderSourceID);
				OrderTypeNSource orderTNS = orderTypeNSourcesByID.get(ordType, ordSource);
				// Also covers pairs skipped for an unloaded cartridge. This query has no cartridge
				// filter.
				if(orderTNS == null) {
					continue;
				}
				String key = rs.getString("KEY");
				orderTNS.addOrderKey(key);
			}

			dataProxy.setSQLString("SELECT * from OM_ORDER_TYPE_N_SOURCE_EVENT");
			rs = dataProxy.execute();
			while (rs.next()) {
				long orderTypeID = rs.getInt("ORDER_TYPE_ID");
				long orderSourceID = rs.getInt("ORDER_SOURCE_ID");
				OrderType ordType = getOrderType(orderTypeID);
				OrderSource ordSource = getOrderSource(orderSourceID);
				OrderTypeNSource orderTNS = orderTypeNSourcesByID.get(ordType, ordSource);
				if(orderTNS == null) {
					continue;
				}
				Integer eventID = rs.getInt("EVENT_TYPE_ID");
				orderTNS.addOrderEvent(eventID);
			}

			dataProxy.setSQLString("SELECT S.* from OM_PROCESS_STATUS S, OM_CARTRIDGE C where S.CARTRIDGE_ID=C.CARTRIDGE_ID and C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long id = rs.getLong("PROCESS_STATUS_ID");
				String mnemonic = rs.getString("PROCESS_STATUS_MNEMONIC");
				String desc = rs.getString("PROCESS_STATUS_DESCRIPTION");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				
				// wasNull reports on the column read last. It must directly follow this getInt,
				// and a NULL severity selects the constructor without a severity.
				long allowableConstraintViolationSeverity = rs.getInt("CONSTRAINT_SEVERITY");
				Status status = null;
				if(rs.wasNull()) {
					status = new Status(id, mnemonic, desc, 
							getMetaDataAccessorForID(cartridgeID, CartridgeDef.class)
							);
				} else {
					status = new Status(id, mnemonic, desc, 
							getMetaDataAccessorForID(cartridgeID, CartridgeDef.class), 
							allowableConstraintViolationSeverity
							);
				}
                if (id == 0) {
                    desc = "";
                }
				CartridgeDef c = getCartridge(cartridgeID);
				status.setCartridge(c);
				statusesMap.put(new Long(id), status);
				statuses.add(status);
				// Unlike the other indexes, statuses use a string key: mnemonic, colon, cartridge
				// ID. Mnemonic "X" in cartridge 12 gives "X:12".
				statusesByMnemonicAndCartridge.put(mnemonic + ":" + cartridgeID, status);
			}

        	// Orchestration processes go into both processes and orchestrationProcesses. They must
        	// be loaded before the general process query so that they are not replaced there.
        	dataProxy.setSQLString("SELECT OP.PROCESS_ID, OP.PROCESS_ID_DESCRIPTION, OP.CARTRIDGE_ID, OP.PROCESS_ID_MNEMONIC, OP.ORCHESTRATION_NAMESPACE, OP.ORCHESTRATION_NAME "
        			+ "FROM OM_PROCESS OP, OM_CARTRIDGE C WHERE OP.PROCESS_TYPE = om_const_pkg.PROCESS_TYPE_ORCH AND OP.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'");
        	rs = dataProxy.execute();
        	while (rs.next()) {
        		long id = rs.getLong("PROCESS_ID");
        		String desc = rs.getString("PROCESS_ID_DESCRIPTION");
        		long cartridgeID = rs.getInt("CARTRIDGE_ID");
        		
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
        		
        		String mnem = rs.getString("PROCESS_ID_MNEMONIC");
        		String orchestrationNamespace = rs.getString("ORCHESTRATION_NAMESPACE");
        		String orchestrationName = rs.getString("ORCHESTRATION_NAME");
        		
        		OrchestrationProcessDefImpl process = new OrchestrationProcessDefImpl(id, desc, 
        				getMetaDataAccessorForID(cartridgeID, CartridgeDef.class), 
        				mnem, orchestrationNamespace, orchestrationName);
        		CartridgeDef c = getCartridge(cartridgeID);
				process.setCartridge(c);
				
				// Attaches the XML definition for the same process ID.
				OrchestrationProcessType orchProcess = getOrchestrationProcessProvider().getEntity(Long.valueOf(id));
				process.setXmlRepresentation(orchProcess);					
        		
        		processes.put(new Long(process.getID()), process);
        		orchestrationProcesses.put(new Long(process.getID()), process);
        		setProcessIdsByMnemonic(mnem, id);        		
        	}
        	
        	// Outer join to start positions. A process without a start position gets -1 through
        	// NVL.
        	dataProxy.setSQLString("SELECT OP.*, NVL(OPSP.PROCESS_START_POSITION_ID, -1) PROCESS_START_POSITION_ID FROM OM_PROCESS OP, OM_PROCESS_START_POSITION OPSP, OM_CARTRIDGE C " +
        			"WHERE OP.PROCESS_ID = OPSP.PROCESS_ID (+) AND OP.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'");
        	rs = dataProxy.execute();
        	while (rs.next()) {
        		long id = rs.getLong("PROCESS_ID");
        		String desc = rs.getString("PROCESS_ID_DESCRIPTION");
        		long cartridgeID = rs.getInt("CARTRIDGE_ID");
        		
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
        		
        		String mnem = rs.getString("PROCESS_ID_MNEMONIC");
        		String workstream = rs.getString("WORKSTREAM");
        		long startID = rs.getLong("PROCESS_START_POSITION_ID");
        		// Orchestration processes already in the map are kept as they are. Only the
        		// remaining processes get a plain Process object.
        		if (!processes.containsKey(id)) {
        			com.brivanex.oms.model.order.Process process = new com.brivanex.oms.model.order.Process(id, desc, 
        					getMetaDataAccessorForID(cartridgeID, CartridgeDef.class), 
        					mnem, workstream, startID);
        			CartridgeDef c = getCartridge(cartridgeID);
    				process.setCartridge(c);
					processes.put(process.getID(), process);
	        		setProcessIdsByMnemonic(mnem, id);
        		}
        	}
            // Processes with negative IDs get no positions.
            dataProxy.setSQLString("SELECT OPP.* FROM OM_PROCESS OP, OM_PROCESS_POSITION OPP, OM_CARTRIDGE C "
                                   + "WHERE OPP.PROCESS_ID = OP.PROCESS_ID AND OP.PROCESS_ID >= 0 AND OP.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'");
            rs = dataProxy.execute();
            while (rs.next()) {
                long processID = rs.getLong("PROCESS_ID");
                long id = rs.getLong("PROCESS_POSITION_ID");
                long taskID = rs.getLong("TASK_ID");
                String taskType = rs.getString("TASK_TYPE");
                String desc = rs.getString("POSITION_DESCRIPTION");
                long cartridgeID = rs.getInt("CARTRIDGE_ID");
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}
                String mnem = rs.getString("POSITION_MNEMONIC");
                boolean showProcessHist = "Y".equalsIgnoreCase(rs.getString("SHOW_IN_PROCESS_HISTORY"));

                com.brivanex.oms.model.order.Process process = getProcess(processID);
                Task task = getTask(taskID, taskType);
                ProcessPosition processPos = new ProcessPosition(id, mnem, desc, 
                        getMetaDataAccessorForID(cartridgeID, CartridgeDef.class),
                        process,
                        task,
                        showProcessHist);
                // Positions must be attached here. The control, mandatory-check and jump queries
                // find them with getPosition.
                process.addPositionID(processPos);
			}

			// Only transitions where both the source and the target process are workstreams ('Y'
			// or 'y') are linked.
			dataProxy.setSQLString("SELECT OPC.PROCESS_ID, OPC.PROCESS_POSITION_ID, "
                    + "OPC.PROCESS_ID_TO, OPC.PROCESS_POSITION_ID_TO, OPC.CARTRIDGE_ID FROM OM_PROCESS_CONTROL OPC, OM_CARTRIDGE C WHERE OPC.PROCESS_ID IN (SELECT OP1.PROCESS_ID FROM "
			+ "OM_PROCESS OP1 WHERE OP1.WORKSTREAM IN ('Y', 'y')) AND OPC.PROCESS_ID_TO IN (SELECT OP2.PROCESS_ID "
			+ "FROM OM_PROCESS OP2 WHERE OP2.WORKSTREAM IN ('Y', 'y')) AND OPC.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long processID = rs.getLong("PROCESS_ID");
				long processPosID = rs.getLong("PROCESS_POSITION_ID");
				long processIDTo = rs.getLong("PROCESS_ID_TO");
				long processPosIDTo = rs.getLong("PROCESS_POSITION_ID_TO");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				com.brivanex.oms.model.order.Process p = getProcess(processID);
				ProcessPosition pPos = p.getPosition(processPosID);

				com.brivanex.oms.model.order.Process pTo = getProcess(processIDTo);
				ProcessPosition pPosTo = pTo.getPosition(processPosIDTo);

				// Adds a directed edge from the source position to the target position.
				pPos.addNextPositionID(pPosTo);
				
			}

			// Mandatory checks use the same control table, restricted to rows flagged 'Y' or 'y'.
			dataProxy.setSQLString("SELECT OPC.PROCESS_ID, OPC.PROCESS_POSITION_ID, "
					+ "OPC.PROCESS_STATUS_ID, OPC.CARTRIDGE_ID FROM OM_PROCESS_CONTROL OPC, OM_CARTRIDGE C WHERE MANDATORY_CHECK IN ('Y','y') "
					+ "AND OPC.PROCESS_ID >= 0 AND OPC.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				com.brivanex.oms.model.order.Process p = getProcess(rs.getLong("PROCESS_ID"));
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				ProcessPosition pPos = p.getPosition(rs.getLong("PROCESS_POSITION_ID"));
				Status status = getStatus(rs.getLong("PROCESS_STATUS_ID"));
				pPos.addMandatoryCheckStatus(status);
			}
			
			// Sorted by display_order within each task. Together with LinkedHashSet, this keeps
			// each task's statuses in display order.
			dataProxy.setSQLString("SELECT S.* from OM_TASK_STATUS S, OM_CARTRIDGE C WHERE S.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID' order by task_id, task_type, display_order");
			rs = dataProxy.execute();
			while(rs.next()) {
				long statusID = rs.getLong("PROCESS_STATUS_ID");
				long taskID = rs.getLong("TASK_ID");
				String taskType = rs.getString("TASK_TYPE");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				Task task = getTask(taskID, taskType);
				Status status = getStatus(statusID);
				task.addStatus(status);
				Set<Status> statusesSet = taskStatuses.get(task);
				// A set is created on first sight of a task; the put below stores it. Repeating
				// the put for an existing set is harmless.
				if (statusesSet == null){
					statusesSet = new LinkedHashSet<Status>();
				}
				statusesSet.add(status);
				taskStatuses.put(task, statusesSet);
			}
			
			dataProxy.setSQLString("SELECT OPJ.PROCESS_ID, OPJ.PROCESS_STATUS_ID, OPJ.PROCESS_ID_TO, OPJ.PROCESS_POSITION_ID_TO, OP.WORKSTREAM, OP.CARTRIDGE_ID "
					+	"FROM OM_PROCESS_JUMP OPJ, OM_PROCESS OP, OM_CARTRIDGE C WHERE OPJ.PROCESS_ID = OP.PROCESS_ID AND OP.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long processID = rs.getLong("PROCESS_ID");
				long statusID = rs.getLong("PROCESS_STATUS_ID");
				long processIDTo = rs.getLong("PROCESS_ID_TO");
				long processPosIDTo = rs.getLong("PROCESS_POSITION_ID_TO");
				// Case-insensitive, so both 'Y' and 'y' mark a workstream.
				boolean isWorkstream = "y".equalsIgnoreCase(rs.getString("WORKSTREAM"));
				long cartridgeID = rs.getInt("CARTRIDGE_ID");

				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				

				com.brivanex.oms.model.order.Process p = getProcess(processID);

				com.brivanex.oms.model.order.Process pTo = getProcess(processIDTo);
				ProcessPosition pPosTo = pTo.getPosition(processPosIDTo);
				// Only workstream processes record a direct jump target. The process exception
				// below is added for every row.
				if(isWorkstream) {
					p.addProcessJump(pPosTo);
				}
				ProcessException pex = new ProcessException();
				pex.setProcess(pTo);
				pex.setStatus(getStatus(statusID));
				pex.setTask(getTask(processPosIDTo));
				p.addProcessException(pex);
			}

			// This query has no cartridge filter. Rows are applied only when both the pair and the
			// process resolved to loaded entries.
			String findDefaultProcessSQL = "select ORDER_TYPE_ID, ORDER_SOURCE_ID, fs.PROCESS_ID from om_order_flow_start fs," +
				"om_process p,om_rule_def r where p.process_id=fs.process_id and r.rule_id=fs.rule_id and fs.rule_id=1";

			dataProxy.setSQLString(findDefaultProcessSQL);
			rs = dataProxy.execute();
			while (rs.next()) {
				long orderTypeID = rs.getInt("ORDER_TYPE_ID");
				long orderSourceID = rs.getInt("ORDER_SOURCE_ID");
				long processID = rs.getInt("PROCESS_ID");
				
				OrderTypeNSource tns = getOrderTypeNSource(orderTypeID, orderSourceID);
				com.brivanex.oms.model.order.Process defaultProcess = getProcess(processID);
				if (tns != null && defaultProcess != null){
					tns.setDefaultProcess(defaultProcess);
				}
			}
			dataProxy.setSQLString("SELECT S.* from OM_STATE S, OM_CARTRIDGE C WHERE S.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long id = rs.getLong("STATE_ID");
				String mnemonic = rs.getString("STATE_MNEMONIC");
				String desc = rs.getString("STATE_DESCRIPTION");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				oracle.communications.ordermanagement.model.order.State state = new oracle.communications.ordermanagement.model.order.State(id, mnemonic, desc, 
						getMetaDataAccessorForID(cartridgeID, CartridgeDef.class));
				CartridgeDef c = getCartridge(cartridgeID);
				state.setCartridge(c);
				statesMap.put(new Long(id), state);
				// The long cartridge ID is boxed to Long, the same key form as order types and
				// sources.
				statesByMnemonicAndCartridge.put(new MultiKey(mnemonic, cartridgeID), state);
				states.add(state);
			}
			
			dataProxy.setSQLString("SELECT S.* from OM_RESPONSIBILITY S, OM_CARTRIDGE C WHERE S.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long id = rs.getLong("RESPONSIBILITY_ID");
				String desc = rs.getString("RESPONSIBILITY_DESCRIPTION");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				Responsibility responsibility = new Responsibility(id, desc, cartridgeID);
				CartridgeDef c = getCartridge(cartridgeID);
				responsibility.setCartridge(c);
				responsibilities.put(new Long(id), responsibility);
				responsibilitiesSet.add(responsibility);				
			}
			
			// Only keys known to FixedHeader get a display name; other keys are ignored.
			dataProxy.setSQLString("SELECT * from OM_server_strings where CLASS = 'fixed_header' OR CLASS='notification_fixed_header'");
			rs = dataProxy.execute();
			while (rs.next()) {
				String key = rs.getString("KEY");
				String description = rs.getString("DESCRIPTION");
				// Display names are set on shared FixedHeader objects, so they apply to every user
				// of that header.
				FixedHeader header = FixedHeader.getFixedHeader(key);
				if (header != null) {
					header.setDisplayName(description);
				}
			}			
			
			dataProxy
					.setSQLString("SELECT V.* from OM_ORDER_VIEW V, OM_CARTRIDGE C "
							+ "WHERE V.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
			rs = dataProxy.execute();

			while (rs.next()) {
				long orderViewSeqID = rs.getInt("ORDER_VIEW_SEQ_ID");
				String orderViewDesc = rs.getString("ORDER_VIEW_DESCRIPTION");
				String dataNamespace = rs.getString("DATA_NAMESPACE");
				String stylesheet = rs.getString("STYLESHEET");
				String printStylesheet = rs.getString("PRINT_STYLESHEET");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				String mnem = rs.getString("ORDER_VIEW_MNEMONIC");
				
				BaseViewTemplate viewTemplate = new BaseViewTemplate(orderViewSeqID,
                        orderViewDesc, dataNamespace, stylesheet, printStylesheet, 
                        getMetaDataAccessorForID(cartridgeID, CartridgeDef.class), 
						mnem);
				viewTemplate.setCartridge(getCartridge(cartridgeID));
				viewTemplates.put(new Long(orderViewSeqID), viewTemplate);
			}
			
			dataProxy
			.setSQLString("SELECT V.* from OM_WORKGROUP_ORDER_VIEW V, OM_CARTRIDGE C "
					+ "WHERE V.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
			rs = dataProxy.execute();
			
			while (rs.next()) {
				long workgroupID = rs.getInt("WORKGROUP_ID");
				long typeID = rs.getInt("ORDER_TYPE_ID");
				long sourceID = rs.getInt("ORDER_SOURCE_ID");
				long orderViewSeqID = rs.getInt("ORDER_VIEW_SEQ_ID");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				OrderType oT = getOrderType(typeID);
				OrderSource oS = getOrderSource(sourceID);
				OrderTypeNSource tns = getOrderTypeNSource(oT, oS);
				ViewTemplate vT = getViewTemplate(orderViewSeqID);	
				String wgMnemonic = getWorkgroupManager().getWorkgroup(workgroupID).getMnemonic();
				WorkgroupOrderView wOV = new WorkgroupOrderView(workgroupID, wgMnemonic, oT, oS, vT,
						true, false, false);
				// Keyed by type/source pair, view mnemonic and workgroup mnemonic. A later row
				// with the same three values replaces the earlier one.
				workgroupOrderViews.put(
						new MultiKey(tns, vT.getMnemonic(), wgMnemonic),
						wOV	
						);
			}
			
			dataProxy
				.setSQLString("SELECT V.* from OM_TASK_ORDER_VIEW V, OM_CARTRIDGE C "
					+ "WHERE V.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
			rs = dataProxy.execute();

			while (rs.next()) {
				long taskID = rs.getLong("TASK_ID");
				String taskType = rs.getString("TASK_TYPE");
				long orderType = rs.getLong("ORDER_TYPE_ID");
				long orderSource = rs.getLong("ORDER_SOURCE_ID");
				long viewID = rs.getLong("ORDER_VIEW_SEQ_ID");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				
				Task task = getTask(taskID, taskType);
				OrderTypeNSource order = getOrderTypeNSource(orderType, orderSource);
				ViewTemplate view = getViewTemplate(viewID);
				// Rows pointing at a task, pair or view that was not loaded are skipped rather
				// than failing.
				if(task == null || order == null || view == null) {
					continue;
				}
				task.setView(order, view);
			}
			
			dataProxy
				.setSQLString("SELECT V.* from OM_CREATION_TASK_ORDER_VIEW V, OM_CARTRIDGE C "
					+ "WHERE V.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
			rs = dataProxy.execute();

			while (rs.next()) {
				long taskID = rs.getLong("TASK_ID");
				String taskType = rs.getString("TASK_TYPE");
				long orderType = rs.getLong("ORDER_TYPE_ID");
				long orderSource = rs.getLong("ORDER_SOURCE_ID");
				long viewID = rs.getLong("ORDER_VIEW_SEQ_ID");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				
				// TASK_TYPE must resolve to a CreationTask. Any other task type throws, and the
				// catch then ends the remaining load.
				CreationTask task = (CreationTask)getTask(taskID, taskType);
				OrderTypeNSource order = getOrderTypeNSource(orderType, orderSource);
				ViewTemplate view = getViewTemplate(viewID);
				if(task == null || order == null || view == null) {
					continue;
				}
				task.addView(order, view);
			} 
			
			// Runs on the same open proxy, after task views and before task states.
			loadNotificationDefinitions(dataProxy);
			
			dataProxy
			.setSQLString("SELECT T.* from OM_TASK_STATE T, OM_CARTRIDGE C "
				+ "WHERE T.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
			rs = dataProxy.execute();
			
			while (rs.next()) {
				long taskID = rs.getLong("TASK_ID");
				String taskType = rs.getString("TASK_TYPE");
				long stateID = rs.getLong("STATE_ID");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				Task task = getTask(taskID, taskType);
				oracle.communications.ordermanagement.model.order.State state = getState(stateID);
				task.addState(state);
				Set<oracle.communications.ordermanagement.model.order.State> statesSet = taskStates.get(task);
				if (statesSet == null){
					// Unlike task statuses, task states are kept in a HashSet, so they have no
					// defined order.
					statesSet = new HashSet<oracle.communications.ordermanagement.model.order.State>();
				}
				statesSet.add(state);
				taskStates.put(task, statesSet);
			}

			loadTaskPluginRegistrations(dataProxy);
		} catch (Exception ex) {
			LOG.error("Error loading metadata", ex);
		} finally {
			// Closing happens whether or not loading succeeded. A close failure is logged and does
			// not hide the load result.
			try {
				if (dataProxy != null) {
					dataProxy.close();
				}
			} catch (ProxyException ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}
		
		// These run after the proxy is closed, and they run even when the load above failed part
		// way.
		loadFallout();
		loadMnemonicPaths();
        loadEventDefs();
    }

}
