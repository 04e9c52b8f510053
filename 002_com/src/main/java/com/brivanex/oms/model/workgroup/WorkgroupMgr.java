package com.brivanex.oms.model.workgroup;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNodeImpl;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.datadictionary.MasterOrderTemplateNodeProxy;
import oracle.communications.ordermanagement.handler.workgroup.DeleteWorkgroupProxy;
import oracle.communications.ordermanagement.handler.workgroup.ScheduleExceptionSQLData;
import oracle.communications.ordermanagement.handler.workgroup.TimeZoneInfoSQLData;
import oracle.communications.ordermanagement.handler.workgroup.UpdateWorkgroupProxy;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.model.workgroup.CreateOrderTask;
import oracle.communications.ordermanagement.model.workgroup.Region;
import oracle.communications.ordermanagement.model.workgroup.Schedule;
import oracle.communications.ordermanagement.model.workgroup.ScheduleException;
import oracle.communications.ordermanagement.model.workgroup.ScheduleMgr;
import oracle.communications.ordermanagement.model.workgroup.ScheduleMgrImpl;
import oracle.communications.ordermanagement.model.workgroup.ScheduleTimeZone;
import oracle.communications.ordermanagement.model.workgroup.Workweek;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperations;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperationsLocal;
import oracle.communications.ordermanagement.util.CommonStringUtil;
import oracle.communications.ordermanagement.util.date.DateTimeUtils;
import oracle.communications.ordermanagement.workgroup.CalendarEntry;
import oracle.communications.ordermanagement.workgroup.OSMFunction;
import oracle.communications.ordermanagement.workgroup.Workgroup;
import oracle.communications.ordermanagement.workgroup.WorkgroupFilter;
import oracle.communications.ordermanagement.workgroup.WorkgroupTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Workgroup Manager. Instance of the class keeps all workgroup related meta
 * data, such as workgroups, tasks, etc.
 *
 */
public class WorkgroupMgr implements Serializable {

	/**
	 * Serialized version UID
	 */
	private static final long serialVersionUID = 1188256496105985020L;

	private static final Log LOG = LogFactory.getLog(WorkgroupMgr.class);

	private final Map<Long, Task> taskHashtable = new HashMap<Long, Task>();
	private final Map<MultiKey, Task> tasksByCartridge = new HashMap<MultiKey, Task>();
	private final Map<Long, Workgroup> workgroupsByID = new TreeMap<Long, Workgroup>();
	private final Map<String, Workgroup> workgroupsByMnemonic = new TreeMap<String, Workgroup>();
	private final Set<UserWorkgroup> userWorkgroup = new HashSet<UserWorkgroup>();
	private final Set<UserName> userList = new HashSet<UserName>();

	private final AtomicReference<Map<String, Set<String>>> ldapUserAncestorsMap;
	/**
	 * Cache for calculating workgroups for user
	 */
	private final Map<String, Set<Workgroup>> userWorkgroupCache;
	private final ScheduleMgrImpl scheduleMgr = new ScheduleMgrImpl(this);
	private final ReadWriteLock workgroupLock = new ReentrantReadWriteLock();

	/**
	 * Instantiates a new Workgroup Manager and loads the workgroup data, using
	 * the given Master Order Template and the cartridge meta data referenced by
	 * the tasks.
	 *
	 * @param mot
	 * @param metadata
	 */
	public WorkgroupMgr(MasterOrderTemplate mot, MetaData metadata) {
		ldapUserAncestorsMap = new AtomicReference<Map<String, Set<String>>>();
		// Cache keys are matched case-insensitively, so "Alice" and "alice" share one entry,
		// matching the equalsIgnoreCase comparison of user names in getDirectWorkgroupSet.
		userWorkgroupCache = new ConcurrentHashMap<String, Set<Workgroup>>(new CaseInsensitiveMap());
		loadData(mot, metadata);
	}

	/**
	 * Returns all the workgroups to which a particular user is assigned.
	 *
	 * @param userName
	 * @return the workgroup set
	 */
	public Set<Workgroup> getWorkgroupSet(String userName) {
		Lock r = workgroupLock.readLock();
		r.lock();
		Set<Workgroup> completeWorkgroupSet;
		try {
			completeWorkgroupSet = userWorkgroupCache.get(userName);
		} finally {
			r.unlock();
		}
		// Computed outside the lock on a miss; two threads asking for the same user may both build
		// the set, and the last put wins, which is harmless since both results are equal.
		if (completeWorkgroupSet == null) {
			completeWorkgroupSet = new HashSet<Workgroup>();
			completeWorkgroupSet.addAll(getDirectWorkgroupSet(userName));
			completeWorkgroupSet.addAll(getInheritedWorkgroupSet(userName));
			userWorkgroupCache.put(userName, completeWorkgroupSet);
		}
		return completeWorkgroupSet;
	}

	/**
	 * Scans every user-workgroup link and matches the user name case-insensitively. A link whose
	 * workgroup ID is absent from workgroupsByID adds a null element to the result.
	 */
	private Set<Workgroup> getDirectWorkgroupSet(String userName) {
		Set<Workgroup> subSet = new HashSet<Workgroup>();
		Lock r = workgroupLock.readLock();
		r.lock();
		try {
			UserWorkgroup ugroup;
			for (UserWorkgroup aUserWorkgroup : userWorkgroup) {
				ugroup = aUserWorkgroup;
				if (ugroup.getUserName().equalsIgnoreCase(userName)) {
					subSet.add(workgroupsByID.get(ugroup.getWorkgroupID()));
				}
			}
		}
		finally {
			r.unlock();
		}
		return subSet;
	}

	/**
	 * Adds the workgroups assigned directly to any LDAP group the user descends from. Returns an
	 * empty set when the ancestor map could not be loaded or has no entry for the user.
	 */
	private Set<Workgroup> getInheritedWorkgroupSet(String userName) {
		final Set<Workgroup> inheritedWorkgroupSet = new HashSet<Workgroup>();
		populateUserAncestorsMap();
		if (ldapUserAncestorsMap.get() != null) {
			Set<String> ancestorNames = ldapUserAncestorsMap.get().get(userName);
			if (ancestorNames != null) {
				for (String ancestorName : ancestorNames) {
					inheritedWorkgroupSet.addAll(getDirectWorkgroupSet(ancestorName));
				}
			}
		}
		return inheritedWorkgroupSet;
	}

	/**
	 * Returns a workgroup with a specific Workgroup ID.
	 *
	 * @param wgID
	 * @return the workgroup
	 */
	public Workgroup getWorkgroup(long wgID) {
		Lock r = workgroupLock.readLock();
		r.lock();
		try {
			return workgroupsByID.get(wgID);
		} finally {
			r.unlock();
		}
	}

	/**
	 * Returns a workgroup with a specific workgroup mnemonic.
	 *
	 * @param workgroupNamespace
	 *            currently ignored.
	 * @param workgroupMnemonic
	 * @return the workgroup
	 */
	public Workgroup getWorkgroup(String workgroupNamespace, String workgroupMnemonic) {
		return getWorkgroup(workgroupMnemonic);
	}

	/**
	 * Returns a workgroup with a specific workgroup mnemonic.
	 *
	 * @param mnemonic
	 * @return the workgroup
	 */
	public Workgroup getWorkgroup(String mnemonic) {
		if (mnemonic != null) {
			Lock r = workgroupLock.readLock();
			r.lock();
			try {
				return workgroupsByMnemonic.get(mnemonic);
			} finally {
				r.unlock();
			}
		}
		return null;
	}

	/**
	 * Grants access when any of the user's direct or inherited workgroups holds the task with a
	 * matching execution mode. The task must exist: an unknown taskId gives a null task and fails
	 * on getID().
	 */
	public boolean hasWorkgroupTaskAccess(String userName, long taskId, TaskExecutionMode.Type executionMode) {
		Set<Workgroup> userWorkGroups = getWorkgroupSet(userName);
		Task task = getTask(taskId);
		for (Workgroup userWorkGroup : userWorkGroups) {
			for (WorkgroupTask workGroupTask : userWorkGroup.getWorkgroupTasks()) {
				if (workGroupTask.getTask().getID() == task.getID()) {
					if (workGroupTask.isAllowed(executionMode)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Loads the LDAP user-to-ancestor-groups map once and keeps it for the life of this manager.
	 * On failure the error is only logged and the field stays null, so the lookup is retried on
	 * the next call and inherited workgroups are simply left out meanwhile.
	 */
	private void populateUserAncestorsMap() {
		// Checking if we already fetched the map then no need to call ancestors method again which is time consuming.
		if (ldapUserAncestorsMap.get() == null) {
			try {
				// Check again in case an earlier thread updated the field.
				if (ldapUserAncestorsMap.get() == null) {
					PrivilegedOperations privilegedOps = (PrivilegedOperations) InitialContext.doLookup(PrivilegedOperationsLocal.PORTABLE_JNDI_NAME);
					ldapUserAncestorsMap.set(privilegedOps.getLDAPUserAncestorsMap());
				}
			} catch (Exception e) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Exception occured while populating the ldapHierarchySet details.", e);
				}
			}
		}
	}

	/**
	 * Flexible headers are not provided here; always returns {@code null}.
	 *
	 * @return {@code null}.
	 */
	public FlexibleHeader getFlexibleHeader() {
		return null;
	}

	private Map<Long, Task> getTasks() {
		return taskHashtable;
	}

	/**
	 * Returns all the tasks.
	 *
	 * @return all Tasks data
	 */
	public Collection<Task> getAllTasks() {
		return taskHashtable.values();
	}

	/**
	 * Returns a task based on the task id.
	 *
	 * @param taskId
	 *            the ID of a task.
	 * @return the task.
	 */
	public Task getTask(long taskId) {
		return taskHashtable.get(taskId);
	}

	/**
	 * Equivalent to {@link #getTask(long)}; the task type is ignored.
	 *
	 * @param taskId
	 *            the ID of a task
	 * @param taskType
	 *            the task type.
	 * @return the task.
	 * @deprecated the task type is not needed; use {@link #getTask(long)}.
	 */
	@Deprecated
	public Task getTask(long taskId, String taskType) {
		return getTask(taskId);
	}

	/**
	 * Returns all Tasks that have external processing.
	 *
	 * @return unmodifiable set of the external tasks
	 */
	public Set<Task> getExternalTasks() {
		// Returns a new unmodifiable snapshot; tasks loaded later are not reflected in it.
		Set<Task> tasks = new HashSet<Task>();
		for (final Iterator<Task> iterator = getTasks().values().iterator(); iterator.hasNext();) {
			final Task task = iterator.next();
			// creation, manual and automated tasks have external processing
			if ((task.getType() == Task.CREATION_TYPE) || (task.getType() == Task.MANUAL_TYPE)
					|| (task.getType() == Task.AUTOMATED_TYPE)) {
				tasks.add(task);
			}
		}
		return Collections.unmodifiableSet(tasks);
	}

	/**
	 * Returns all of the tasks that are associated to a specific cartridge.
	 *
	 * @param cartridgeID
	 *            identifier of the requested cartridge
	 * @return the tasks.
	 */
	public Set<Task> getTasks(long cartridgeID) {
		Set<Task> tasks = new HashSet<Task>();
		for (final Iterator<Task> iterator = getTasks().values().iterator(); iterator.hasNext();) {
			final Task task = iterator.next();
			if (task.getCartridgeID() == cartridgeID) {
				tasks.add(task);
			}
		}
		return Collections.unmodifiableSet(tasks);
	}

	/**
	 * Returns a task set of all OMS tasks that have external processing and
	 * belong to a given cartridge.
	 *
	 * @param cartridgeID
	 *            identifier of the cartridge tasks belongs to.
	 * @return the external tasks set.
	 */
	public Set<Task> getExternalTasks(long cartridgeID) {
		Set<Task> tasks = new HashSet<Task>();
		for (final Iterator<Task> iterator = getExternalTasks().iterator(); iterator.hasNext();) {
			final Task task = iterator.next();
			if (task.getCartridgeID() == cartridgeID) {
				tasks.add(task);
			}
		}
		return Collections.unmodifiableSet(tasks);
	}

	/**
	 * Returns a task set for given cartridges.
	 *
	 * @param cartridges
	 *            list of cartridges
	 * @return the tasks.
	 */
	public Set<Task> getTasks(List<CartridgeDef> cartridges) {
		Set<Task> tasksSet = new HashSet<Task>();
		for (CartridgeDef cart : cartridges) {
			tasksSet.addAll(getTasks(cart.getID()));
		}
		return Collections.unmodifiableSet(tasksSet);
	}

	/**
	 * Returns a task set of external tasks for given cartridges.
	 *
	 * @param cartridges
	 *            list of cartridges
	 * @return The external tasks.
	 */
	public Set<Task> getExternalTasks(List<CartridgeDef> cartridges) {
		Set<Task> tasksSet = new HashSet<Task>();
		for (CartridgeDef cart : cartridges) {
			tasksSet.addAll(getExternalTasks(cart.getID()));
		}
		return Collections.unmodifiableSet(tasksSet);
	}

	/**
	 * Returns the task identified by a reference (task mnemonic and
	 * cartridge id).
	 *
	 * @param mnemonic
	 *            the task text short string representation
	 * @param cartridgeID
	 *            the requested cartridge id
	 * @return the task.
	 */
	public Task getTask(String mnemonic, long cartridgeID) {
		MultiKey key = createTaskKey(mnemonic, cartridgeID);
		return tasksByCartridge.get(key);
	}

	/**
	 * Returns the workgroups.
	 *
	 * @return the workgroups.
	 */
	public Map<Long, Workgroup> getWorkgroups() {
		// Returns the live map without the lock or a wrapper; callers iterating it can race with
		// deleteWorkgroup.
		return workgroupsByID;
	}

	/**
	 * Returns the Users that are assigned to a Workgroup.
	 *
	 * @param workgroupID
	 *            the requested workgroup ID
	 * @return the workgroup users.
	 */
	public Set<UserName> getWorkgroupUsers(long workgroupID) {
		// A member name may be an LDAP group. Every LDAP user whose ancestors include that name is
		// added, and the group name itself is then removed, so only leaf users remain. A group
		// name that nobody descends from stays in the list.
		Set<UserName> userList = new HashSet<UserName>();
		Set<UserName> groupSet = new HashSet<UserName>();
		populateUserAncestorsMap();
		Lock r = workgroupLock.readLock();
		r.lock();
		try {
			UserWorkgroup userW;
			for (UserWorkgroup aUserWorkgroup : userWorkgroup) {
				userW = aUserWorkgroup;
				if (userW.getWorkgroupID() == workgroupID) {
					String workGroupUserName = userW.getUserName();
					userList.add(new UserName(workGroupUserName));
					Map<String, Set<String>> tempLdapUserAncestorsMap = ldapUserAncestorsMap.get();
					if (tempLdapUserAncestorsMap != null) {
						Iterator<String> parentGroupsIterator;
						for (String userName : tempLdapUserAncestorsMap.keySet()) {
							parentGroupsIterator = tempLdapUserAncestorsMap.get(userName).iterator();
							while (parentGroupsIterator.hasNext()) {
								String wgName = parentGroupsIterator.next();
								if (wgName.equalsIgnoreCase(workGroupUserName)) {
									userList.add(new UserName(userName));
									groupSet.add(new UserName(workGroupUserName));
								}
							}
						}
					}
				}
			}
		} finally {
			r.unlock();
		}
		// Removing all the nested groups from the userlist.
		userList.removeAll(groupSet);
		return userList;
	}

	/**
	 * Returns all the Users for Workgroups.
	 *
	 * @return all the usernames.
	 */
	public Set<UserName> getUsernames() {
		return Collections.unmodifiableSet(userList);
	}

	/**
	 * Fetches the users for all the workgroups. Also fetches the users from the
	 * ldap hierarchy set for each of this user. If for any of these users, the
	 * parent group is a workgroup in OSM, then include them in the user list.
	 *
	 * @return set of users containing the users who are associated with one of
	 *         the nesting group defined in OSM search
	 */
	public Set<UserName> getUsernamesIncludingLDAPUsers() {
		// Same expansion as getWorkgroupUsers, but over all workgroups. The plain user list is
		// added back afterwards, so group names that were removed as nested groups reappear in the
		// result.
		Set<UserName> userList = new HashSet<UserName>();
		Set<UserName> groupSet = new HashSet<UserName>();
		populateUserAncestorsMap();
		Lock r = workgroupLock.readLock();
		r.lock();
		try {
			for (UserWorkgroup aUserWorkgroup : userWorkgroup) {
				String workGroupUserName = aUserWorkgroup.getUserName();
				userList.add(new UserName(workGroupUserName));
				Map<String, Set<String>> tempLdapUserAncestorsMap = ldapUserAncestorsMap.get();
				if (tempLdapUserAncestorsMap != null) {
					Iterator<String> parentGroupsIterator;
					for (String userName : tempLdapUserAncestorsMap.keySet()) {
						parentGroupsIterator = tempLdapUserAncestorsMap.get(userName).iterator();
						while (parentGroupsIterator.hasNext()) {
							String wgName = parentGroupsIterator.next();
							if (wgName.equalsIgnoreCase(workGroupUserName)) {
								userList.add(new UserName(userName));
								groupSet.add(new UserName(workGroupUserName));
							}
						}
					}
				}
			}
		} finally {
			r.unlock();
		}
		// Removing all the nested groups from the userlist.
		userList.removeAll(groupSet);
		// Re-adds every name loaded from OM_USER_WORKGROUP, group names included.
		userList.addAll(this.userList);
		return Collections.unmodifiableSet(userList);
	}

	private MultiKey createTaskKey(final String taskMnemonic, final long cartridgeId) {
		return new MultiKey(taskMnemonic, Long.valueOf(cartridgeId));
	}

	/**
	 * Load order matters: tasks must be loaded before views, behaviors and workgroup-task links,
	 * which look tasks up by ID, and workgroups before headers, users, filters, functions and
	 * calendars, which are attached to them. Any exception stops loading at that point and leaves
	 * the data partly loaded, with only a log entry.
	 */
	private void loadData(MasterOrderTemplate mot, MetaData metadata) {
		DataProxy dataProxy = null;
		try {
			dataProxy = new DataProxy();
			// Load Tasks keep in memory
			
				
				dataProxy.setSQLString(
						"select a.*, b.DURATION_TYPE from OM_TASK a, OM_EXTERNAL_TASK b "+ 
								"where a.task_id = b.task_id (+) and a.task_type = b.task_type (+)");

				ResultSet rs = dataProxy.execute();
				while (rs.next()) {
					final long taskId = rs.getInt("TASK_ID");
					final String type = rs.getString("TASK_TYPE");
					final String description = rs.getString("TASK_DESCRIPTION");
					final String mnemonic = rs.getString("TASK_MNEMONIC");
					final String durationtype = rs.getString("DURATION_TYPE");
					final long cartridgeId = rs.getInt("CARTRIDGE_ID");
					final short priorityOffset = rs.getShort("PRIORITY_OFFSET");
					final String sequential = rs.getString("SEQUENTIAL");
					final long pivotNodeId = rs.getInt("ORDER_NODE_ID");
					final String pivotNodeType = rs.getString("ORDER_NODE_TYPE");
					// get cartridge info
					final CartridgeDef c = metadata.getCartridge(cartridgeId);
					// Rows that belong to cartridges unknown to the metadata are skipped, so their
					// tasks never reach either task map; the later loops also skip those
					// cartridges or find no task.
					if (c == null) {
						continue;
					}
					final Task task;
					// instantiate a task depending on type
					if ("C".equals(type)) {
						// The type code picks the class: "C" gives a creation task, "K" a
						// create-order task. Only "S" tasks read the SEQUENTIAL flag; every other
						// type is built as non-sequential.
						task = new CreationTask(taskId, type, description, mnemonic, durationtype,
								metadata.getMetaDataAccessorForID(cartridgeId, CartridgeDef.class),
								priorityOffset);
					} else if ("K".equals(type)) {
						task = new CreateOrderTask(taskId, type, description, mnemonic, durationtype,
								metadata.getMetaDataAccessorForID(cartridgeId, CartridgeDef.class),
								priorityOffset);
					} else if ("S".equals(type)) {
						task = new Task(taskId, type, description, mnemonic, durationtype,
								metadata.getMetaDataAccessorForID(cartridgeId, CartridgeDef.class),
								priorityOffset, sequential != null ? sequential.equalsIgnoreCase("Y") : false,
										pivotNodeId, pivotNodeType);
					} else {
						task = new Task(taskId, type, description, mnemonic, durationtype,
								metadata.getMetaDataAccessorForID(cartridgeId, CartridgeDef.class),
								priorityOffset, false, pivotNodeId, pivotNodeType);
					}
					task.setCartridge(c);

					// Rollback compensation strategy defaults to UNDO.
					final String rollbackCompStrategy = rs.getString("ROLLBACK_COMP_STRATEGY");
					// Any value other than "I", including null, maps to UNDO.
					if ("I".equals(rollbackCompStrategy)) {
						task.setRollbackCompensationStrategy(Task.RollbackCompensationStrategy.IGNORE);
					} else {
						task.setRollbackCompensationStrategy(Task.RollbackCompensationStrategy.UNDO);
					}

					final String reevaluateCompStrategy = rs.getString("REEVALUATE_COMP_STRATEGY");
					// Here null or any unknown code maps to REDO, so the default differs from the
					// rollback strategy above.
					if ("I".equals(reevaluateCompStrategy)) {
						task.setReevaluateCompensationStrategy(Task.ReevaluateCompensationStrategy.IGNORE);
					} else if ("U".equals(reevaluateCompStrategy)) {
						task.setReevaluateCompensationStrategy(Task.ReevaluateCompensationStrategy.UNDO);
					} else {
						task.setReevaluateCompensationStrategy(Task.ReevaluateCompensationStrategy.REDO);
					}

					taskHashtable.put(taskId, task);
					// Keyed by mnemonic plus cartridge ID, so the same task mnemonic can exist in
					// several cartridges. A repeated pair overwrites the earlier task.
					tasksByCartridge.put(createTaskKey(mnemonic, cartridgeId), task);
				}

				dataProxy.setSQLString("SELECT * from OM_TASK_ORDER_VIEW");				
				rs = dataProxy.execute();
				long taskID;
				long orderType;
				long orderSource;
				long viewID;
				while (rs.next()) {
					taskID = rs.getLong("TASK_ID");
					orderType = rs.getLong("ORDER_TYPE_ID");
					orderSource = rs.getLong("ORDER_SOURCE_ID");
					viewID = rs.getLong("ORDER_VIEW_SEQ_ID");
					// get the task
					final Task task = getTask(taskID);
					OrderTypeNSource order = null;
					if (metadata.getOrderTypeNSources() != null) {
						order = metadata.getOrderTypeNSource(orderType, orderSource);
					}
					ViewTemplate view = null;
					if (metadata.getViewTemplates() != null) {
						view = metadata.getViewTemplate(viewID);
					}
					// A view is attached only when the task, the order type/source pair and the
					// view template all resolve; other rows are dropped silently.
					if (task != null && order != null && view != null) {
						task.setView(order, view);
					}
				}
				StringBuffer sql = new StringBuffer("SELECT tb.task_id  task_id , b.*");
				sql.append(" FROM OM_TASK_BEHAVIOR tb, OM_BEHAVIOR b");
				sql.append(" WHERE tb.behavior_id = b.behavior_id");
				dataProxy.setSQLString(sql.toString());
				
				rs = dataProxy.execute();
				int taskId;
				int behaviorId;
				String processPoint;
				String description;
				String mnemonic;
				String JNDI;
				while (rs.next()) {
					taskId = rs.getInt("TASK_ID");
					behaviorId = rs.getInt("BEHAVIOR_ID");
					processPoint = rs.getString("PROCESS_POINT");
					description = rs.getString("BEHAVIOR_DESCRIPTION");
					mnemonic = rs.getString("BEHAVIOR_MNEMONIC");
					JNDI = rs.getString("JNDI");
					Behavior behavior = new Behavior(behaviorId, processPoint, mnemonic, description, JNDI);
					Task task = getTask(taskId);
					if (task != null) {
						task.setBehavior(behavior, processPoint);
					}
				}
				dataProxy.setSQLString(
						"select WORKGROUP_ID, WORKGROUP_MNEMONIC, WORKGROUP_DESCRIPTION from OM_WORKGROUPS");
				

				rs = dataProxy.execute();
				long groupId;
				while (rs.next()) {
					groupId = rs.getInt("WORKGROUP_ID");
					mnemonic = rs.getString("WORKGROUP_MNEMONIC");
					String desc = rs.getString("WORKGROUP_DESCRIPTION");
					Workgroup wgroup = new Workgroup(groupId, mnemonic, desc);
					workgroupsByID.put(groupId, wgroup);
					// Mnemonics are assumed unique; a duplicate replaces the earlier workgroup in
					// the mnemonic map while both stay in the ID map.
					workgroupsByMnemonic.put(mnemonic, wgroup);
				}

				dataProxy.setSQLString("select * from OM_TASK_WORKGROUP");
				rs = dataProxy.execute();
				long cartridgeId;
				long taskId1;
				while (rs.next()) {
					groupId = rs.getInt("WORKGROUP_ID");
					taskId1 = rs.getInt("TASK_ID");
					rs.getString("TASK_TYPE");
					final int executionModes = rs.getInt("EXECUTION_MODES");
					cartridgeId = rs.getInt("CARTRIDGE_ID");
					final CartridgeDef c = metadata.getCartridge(cartridgeId);
					if (c == null) {
						continue;
					}
					Workgroup wgroup = workgroupsByID.get(groupId);
					// Assumes every linked workgroup ID exists; a missing one throws here and
					// stops the rest of the load.
					wgroup.addTask(new WorkgroupTask(wgroup, getTask(taskId1), executionModes));
				}

				// Load Flexible Header
				final int WORKGROUP_ID = 1;
				final int POSITION = 2;
				final int HEADER = 3;
				final int CARTRIDGE_ID = 4;
				final int NODE_ID = 5;
				final int MP_NODE_ID = 6;
				final int MP_PATH_ID = 7;
				final int MP_MNEMONIC_PATH = 8;
				long nodeId;
				dataProxy.setSQLString("select wh.WORKGROUP_ID, wh.POSITION, wh.HEADER, wh.CARTRIDGE_ID, wh.NODE_ID, mp.NODE_ID, mp.PATH_ID, mp.MNEMONIC_PATH from OM_WORKGROUP_HEADER wh "
						+ "left outer join OM_MNEMONIC_PATH mp on wh.PATH_ID = mp.PATH_ID");
				rs = dataProxy.execute();
				long position;
				String header;
				while (rs.next()) {
					groupId = rs.getInt(WORKGROUP_ID);
					position = rs.getInt(POSITION);
					header = rs.getString(HEADER);
					cartridgeId = rs.getInt(CARTRIDGE_ID);
					// if header is derived from xml header - nodeId is the one we have to use when doing SET-ID in FH query.
					// if header is a new mnemonic it's taken from Mnemonic path portion of FH query
					nodeId = rs.getInt(NODE_ID);
					final CartridgeDef c = metadata.getCartridge(cartridgeId);
					if (c == null) {
						continue;
					}
					// getInt returns 0 for SQL NULL, so wasNull() turns 0 back into null and tells
					// "no mnemonic path" apart from a real ID of 0.
					Long mpNodeId = (long) rs.getInt(MP_NODE_ID);
					if (rs.wasNull()) {
						mpNodeId = null;
					}
					Long pathId = (long) rs.getInt(MP_PATH_ID);
					if (rs.wasNull()) {
						pathId = null;
					}
					String pathString = rs.getString(MP_MNEMONIC_PATH);
					// A mnemonic path row whose node is missing cannot resolve a node, so the
					// header is skipped.
					if (pathId != null && mpNodeId == null) {
						continue;
					}
					// For headers built from a mnemonic path, the path's node replaces the
					// header's own node ID; otherwise the XML header node is used.
					if (pathId != null) {
						nodeId = mpNodeId;
					}
					MasterOrderTemplateNodeImpl tmpNode = (MasterOrderTemplateNodeImpl) mot
							.findMasterOrderTemplateNode(nodeId, "V");
					if (tmpNode != null) {
						MasterOrderTemplateNodeProxy templateNodeProxy;
						if (pathId != null) {
							templateNodeProxy = new MasterOrderTemplateNodeProxy(nodeId, tmpNode, pathId, pathString,
									mot);
						} else {
							templateNodeProxy = new MasterOrderTemplateNodeProxy(nodeId, tmpNode, mot);
						}
						FlexibleHeader fheader = new FlexibleHeader(header, position, templateNodeProxy, pathId);
						if (fheader != null) {
							fheader.setCartridge(c);
							Workgroup wgroup = workgroupsByID.get(groupId);
							wgroup.addFlexibleHeader(fheader);
						} else {
							LOG.warn("Could not create flexible header for: "
									+ tmpNode.getMnemonicPath().toString());
						}
					} else {
						LOG.warn("Could not create flexible header because node " + nodeId
								+ " was not found in Master Order Template.");
					}
				}

				// Load list of users
				dataProxy.setSQLString("select * from OM_USER_WORKGROUP");
				rs = dataProxy.execute();
				// Collects distinct names first so each user appears in userList once, even when
				// assigned to several workgroups.
				Set<String> tempUsers = new HashSet();
				String userName;
				Iterator<String> iter;
				while (rs.next()) {
					groupId = rs.getInt("WORKGROUP_ID");
					userName = rs.getString("USERNAME");

					UserWorkgroup ugroup = new UserWorkgroup(userName, groupId);
					userWorkgroup.add(ugroup);
					tempUsers.add(userName);
				}
				iter = tempUsers.iterator();
				while (iter.hasNext()) {
					userList.add(new UserName(iter.next()));
				}

				// Load list of filters
				String text;
				dataProxy.setSQLString("select * from OM_WORKGROUP_FILTER");
				rs = dataProxy.execute();
				while (rs.next()) {
					groupId = rs.getInt("WORKGROUP_ID");
					text = rs.getString("TEXT");
					cartridgeId = rs.getInt("CARTRIDGE_ID");
					final CartridgeDef c = metadata.getCartridge(cartridgeId);
					if (c == null) {
						continue;
					}
					WorkgroupFilter filter = new WorkgroupFilter(text, cartridgeId);
					Workgroup wgroup = workgroupsByID.get(groupId);
					wgroup.addFilter(filter);
				}

				// Load list of OMS functions
				String startup;
				dataProxy.setSQLString("select * from OM_APP_FUNC_WORKGROUP");
				rs = dataProxy.execute();
				while (rs.next()) {
					groupId = rs.getInt("WORKGROUP_ID");
					mnemonic = rs.getString("APP_FUNCTION_MNEMONIC");
					startup = rs.getString("STARTUP");
					// STARTUP must be non-null; a null value throws here and ends the load.
					OSMFunction ofunc = new OSMFunction(mnemonic, startup.equalsIgnoreCase("Y"));
					Workgroup wgroup = workgroupsByID.get(groupId);
					wgroup.addOMSFunction(ofunc);
				}

				// calendar
				Timestamp startDate;
				Timestamp endDate;
				dataProxy.setSQLString("select * from OM_CALENDAR");
				rs = dataProxy.execute();
				while (rs.next()) {
					groupId = rs.getInt("WORKGROUP_ID");
					startDate = rs.getTimestamp("START_DATE");
					endDate = rs.getTimestamp("STOP_DATE");
					CalendarEntry calendar = new CalendarEntry(startDate, endDate);
					Workgroup wgroup = workgroupsByID.get(groupId);
					wgroup.addCalendarEntry(calendar);
				}

				// Creation task views
				dataProxy.setSQLString("SELECT * from OM_CREATION_TASK_ORDER_VIEW");
				rs = dataProxy.execute();
				while (rs.next()) {
					taskID = rs.getLong("TASK_ID");
					orderType = rs.getLong("ORDER_TYPE_ID");
					orderSource = rs.getLong("ORDER_SOURCE_ID");
					viewID = rs.getLong("ORDER_VIEW_SEQ_ID");
					cartridgeId = rs.getInt("CARTRIDGE_ID");
					final CartridgeDef c = metadata.getCartridge(cartridgeId);
					if (c == null) {
						continue;
					}
					// get the task
					final CreationTask task = (CreationTask) getTask(taskID);
					OrderTypeNSource order = null;
					if (metadata.getOrderTypeNSources() != null) {
						order = metadata.getOrderTypeNSource(orderType, orderSource);
					}
					ViewTemplate view = null;
					if (metadata.getViewTemplates() != null) {
						view = metadata.getViewTemplate(viewID);
					}
					if (task != null && order != null && view != null) {
						task.addView(order, view);
					}
				}
			
		} catch (Exception ex) {
			LOG.error("Cannot read workgroup information", ex);
		} finally {
			try {
				// If the DataProxy constructor itself failed, dataProxy is still null here.
				dataProxy.close();
			} catch (ProxyException ex) {
				LOG.warn("Cannot close proxy while reading workgroup information", ex);
			}
		}
	}

	/**
	 * Returns information if the user is authorized to Global Query Spec
	 * Techniques.
	 *
	 * @param workgroups the workgroups to check
	 * @param metaData
	 * @return true if access is allowed.
	 */
	public boolean hasGlobalQueryAccess(final Collection<Workgroup> workgroups, final MetaData metaData) {
		return isWorkgroupInPattern(workgroups, metaData.getRolePatternsWithGlobalQueryAccess());
	}

    /**
     * Determine whether explicit worklist refresh is required for the requested workgroups.
     *
     * @param workgroups
     * @param metaData
     * @return True if and only if explicit worklist refresh is required for one
     * or more of the given workgroups.
     */
    public boolean isWorklistExplicitRefreshRequired(final Collection<Workgroup> workgroups, final MetaData metaData) {
        return isWorkgroupInPattern(workgroups, metaData.getRolePatternsRequiringWorklistExplicitRefresh());
    }

	/**
	 * Determine whether concurrent query requests are allowed.
	 * @param workgroups the workgroups attempting to make the query
	 * @param metaData use this to determine if concurrent queries are allowed
	 * @return true if concurrent query requests are allowed; otherwise false
	 */
	public boolean isConcurrentQueryRequestAllowed(final Collection<Workgroup> workgroups, final MetaData metaData) {
		return isWorkgroupInPattern(workgroups, metaData.getRolePatternsAllowingConcurrentQueryRequests());
	}

	/**
	 * Determine whether Summary Tab Access is allowed.
	 * @param workgroups the workgroups attempting to get summary tab access
	 * @param metaData use this to determine if summary tab access is allowed
	 * @return true if summary tab access is allowed; otherwise false
	 */
	public boolean hasSummaryTabAccess(final Collection<Workgroup> workgroups, final MetaData metaData) {
		return isWorkgroupInPattern(workgroups, metaData.getRolePatternsWithSummaryTabAccess());
	}

	/**
	 * Determine whether Data Tab Access is allowed.
	 * @param workgroups the workgroups attempting to get data tab access
	 * @param metaData use this to determine if data tab access is allowed
	 * @return true if data tab access is allowed; otherwise false
	 */
	public boolean hasDataTabAccess(final Collection<Workgroup> workgroups, final MetaData metaData) {
		return isWorkgroupInPattern(workgroups, metaData.getRolePatternsWithDataTabAccess());
	}

	/**
	 * Determine whether Plan Tab Access is allowed.
	 * @param workgroups the workgroups attempting to get plan tab access
	 * @param metaData use this to determine if plan tab access is allowed
	 * @return true if plan tab access is allowed; otherwise false
	 */
	public boolean hasOrchestrationPlanTabAccess(final Collection<Workgroup> workgroups, final MetaData metaData) {
		return isWorkgroupInPattern(workgroups, metaData.getRolePatternsWithOrchestrationPlanTabAccess());
	}

	/**
	 * Determine whether Dependencies Tab Access is allowed.
	 * @param workgroups the workgroups attempting to get dependencies tab access
	 * @param metaData use this to determine if dependencies tab access is allowed
	 * @return true if dependencies tab access is allowed; otherwise false
	 */
	public boolean hasDependenciesTabAccess(final Collection<Workgroup> workgroups, final MetaData metaData) {
		return isWorkgroupInPattern(workgroups, metaData.getRolePatternsWithDependenciesTabAccess());
	}

	/**
	 * Determine whether Amendments Tab Access is allowed.
	 * @param workgroups the workgroups attempting to get amendments tab access
	 * @param metaData use this to determine if amendments tab access is allowed
	 * @return true if amendments tab access is allowed; otherwise false
	 */
	public boolean hasAmendmentsTabAccess(final Collection<Workgroup> workgroups, final MetaData metaData) {
		return isWorkgroupInPattern(workgroups, metaData.getRolePatternsWithAmendmentsTabAccess());
	}

	/**
	 * Determine whether Activity Tab Access is allowed.
	 * @param workgroups the workgroups attempting to get activity tab access
	 * @param metaData use this to determine if activity tab access is allowed
	 * @return true if activity tab access is allowed; otherwise false
	 */
	public boolean hasActivityTabAccess(final Collection<Workgroup> workgroups, final MetaData metaData) {
		return isWorkgroupInPattern(workgroups, metaData.getRolePatternsWithActivityTabAccess());
	}

	/**
	 * Determine whether Data Tree Access is allowed.
	 * @param workgroups the workgroups attempting to get data tree access
	 * @param metaData use this to determine if data tree access is allowed
	 * @return true if data tree access is allowed; otherwise false
	 */
	public boolean hasDataTreeAccess(final Collection<Workgroup> workgroups, final MetaData metaData) {
		return isWorkgroupInPattern(workgroups, metaData.getRolePatternsWithDataTreeAccess());
	}


	/**
	 * Determine whether filters are unioned across roles.
	 * @param workgroups the workgroups to check
	 * @param metaData use this to determine if filters are unioned across roles
	 * @return true if filters are unioned across roles; otherwise false
	 */
	public boolean hasFiltersUnionedAcrossRoles(final Collection<Workgroup> workgroups, final MetaData metaData) {
		return isWorkgroupInPattern(workgroups, metaData.getRolePatternsWithUnionOfFiltersAcrossRoles());
	}

	/**
	 * True as soon as one workgroup mnemonic matches any pattern; false for an empty collection.
	 */
	private boolean isWorkgroupInPattern(final Collection<Workgroup> workgroups, final Collection<String> workgroupPatterns) {
		for (final Workgroup workgroup : workgroups) {
			if (CommonStringUtil.matchesPattern(workgroup.getMnemonic(), workgroupPatterns)) {
				return true;
			}
		}
		return false;
	}

	public ScheduleMgr getScheduleManager() {
		return scheduleMgr;
	}

	/**
	 * Updates or inserts a workgroup. If an exception occurs while invoking the underlying
	 * procedure, no change is made to the cached users or the schedule manager.
	 *
	 * @param workgroup The workgroup to insert or update; if {@code null}, a no-op results.
	 *
	 * @param userNames Usernames associated with the workgroup.
	 *
	 * @param schedule The schedule for this workgroup; can be {@code null}. This includes the
	 * workweek, region, exceptions and validity dates.
	 */
	public void updateWorkgroup(Workgroup workgroup, Set<String> userNames, Schedule schedule) throws ProxyException {
		// With no schedule, sentinel values (-1 IDs, NO_TIMEZONE_INFO, NO_DATE) are sent, and the
		// schedule manager is left unchanged.
		if (workgroup != null) {
			long workweekId;
			long regionId;
			Collection<ScheduleExceptionSQLData> exceptions;

			TimeZoneInfoSQLData tzData;
			Timestamp startDate;
			Timestamp stopDate;

			if (schedule != null) {
				Workweek workweek = schedule.getWorkweek();
				workweekId = workweek.getID();
				// A workweek ID of -1 marks an undefined workweek, which is rejected. Note that
				// workweek.getID() above already dereferences the workweek.
				if (workweekId == -1) {
					Validate.notNull(workweek, "Workgroup schedule must specify a workweek; workgroup=%s, schedule=%s", workgroup, schedule);
					throw new IllegalArgumentException(String.format("Workgroup schedule must specify a defined workweek; workgroup=%s, schedule=%s, workweek=%s", workgroup, schedule, workweek));
				}

				Region region = schedule.getRegion();
				// A missing region and a region with ID -1 are both sent as -1.
				if (region == null || region.getID() == -1L) {
					regionId = -1L;
				} else {
					regionId = region.getID();
				}

				exceptions = toScheduleExceptionSQLData(schedule.getExceptions());

				ScheduleTimeZone tz = schedule.getTimeZone();
				Validate.notNull(tz, String.format("Workgroup schedule must specify a time zone; workgroup=%s, schedule=%s", workgroup, schedule));
				validateTimeZone(tz);
				tzData = toTimeZoneInfoSQLData(tz);

				LocalDateTime scheduleStart = schedule.getStartDate();
				Validate.notNull(scheduleStart, "Workgroup schedule must specify a calendar range start date: %s", workgroup);
				startDate = Timestamp.valueOf(scheduleStart);

				LocalDateTime scheduleStop = schedule.getEndDate();
				Validate.notNull(scheduleStop, "Workgroup schedule must specify a calendar range end date: %s", workgroup);
				stopDate = Timestamp.valueOf(scheduleStop);
			} else {
				workweekId = -1L;
				regionId = -1L;
				exceptions = Collections.emptyList();
				tzData = UpdateWorkgroupProxy.NO_TIMEZONE_INFO;
				startDate = UpdateWorkgroupProxy.NO_DATE;
				stopDate = UpdateWorkgroupProxy.NO_DATE;
			}

			UpdateWorkgroupProxy proxy = new UpdateWorkgroupProxy(workgroup.getID(),
					userNames,
					workweekId, regionId, exceptions,
					tzData, startDate, stopDate);

			// The database call runs under the write lock so readers never see the in-memory users
			// or schedule change before the stored procedure has succeeded; if execute() throws,
			// the sync steps below are skipped and the caches stay as they were.
			Lock w = workgroupLock.writeLock();
			w.lock();
			try {
				proxy.execute();

				if (!workgroupsByID.containsKey(workgroup.getID())) {
					workgroupsByID.put(workgroup.getID(), workgroup);
					workgroupsByMnemonic.put(workgroup.getMnemonic(), workgroup);
				}

				synchWorkgroupUsersOnUpdate(workgroup, userNames);

				if (schedule != null) {
					scheduleMgr.setSchedule(workgroup.getID(), schedule);
				}
			} finally {
				w.unlock();
				try {
					proxy.close();
				} catch (ProxyException e) {
					LOG.warn("Unable to close proxy.", e);
				}
			}
		}
	}

	private void synchWorkgroupUsersOnUpdate(Workgroup workgroup, Collection<String> userNames) {
		// Works on a copy so that names already present in the workgroup can be crossed off;
		// whatever remains after the first pass is exactly the set of memberships to add.
		Collection<String> localUserNames = new ArrayList<String>(userNames);
		long workgroupId = workgroup.getID();

		//Remove users from the workgroup
		for (Iterator<UserWorkgroup> i = userWorkgroup.iterator(); i.hasNext(); ) {
			UserWorkgroup uwg = i.next();
			if (workgroupId == uwg.getWorkgroupID()) {
				String userName = uwg.getUserName();
				if (!localUserNames.contains(userName)) {
					i.remove();
				} else {
					localUserNames.remove(userName);
				}
			}
		}

		//Add all remaining users to the workgroup
		for (String userName : localUserNames) {
			userWorkgroup.add(new UserWorkgroup(userName, workgroupId));
		}

		//Adjust the workgroup against all cached users. Those that are in the list have the workgroup added if not already there,
		//those that aren't and hold it have their entry dropped so it is rebuilt.
		localUserNames = new ArrayList<String>(userNames);
		// Reconciles the per-user workgroup cache with the new member list: listed users gain the
		// workgroup, every other cached user holding it has the entry dropped, so it is rebuilt
		// from direct and inherited memberships on the next lookup.
		for (Map.Entry<String, Set<Workgroup>> cacheEntry : userWorkgroupCache.entrySet()) {
			String userName = cacheEntry.getKey();
			Set<Workgroup> workgroups = cacheEntry.getValue();
			if (localUserNames.contains(userName)) {
				workgroups.add(workgroup);
				localUserNames.remove(userName);
			} else if (workgroups.contains(workgroup)) {
				userWorkgroupCache.remove(userName);
			}
		}

		//For any users remaining in 'localUserNames', add a new entry to the cache
		for (String userName : localUserNames) {
			Set<Workgroup> workgroups = new HashSet<Workgroup>();
			userWorkgroupCache.put(userName, workgroups);
			workgroups.add(workgroup);
		}
	}

	private Collection<ScheduleExceptionSQLData> toScheduleExceptionSQLData(Collection<ScheduleException> exceptions) {
		Collection<ScheduleExceptionSQLData> exceptionSqlData;
		if (CollectionUtils.isNotEmpty(exceptions)) {
			exceptionSqlData = new ArrayList<ScheduleExceptionSQLData>(exceptions.size());
			for (ScheduleException exception : exceptions) {
				validateException(exception);
				// Each exception covers a single day: start and end times are combined with the
				// same date, e.g. a date with 09:00 and 17:00 gives that day 09:00 to 17:00.
				LocalDateTime exceptionStart = exception.getDate().atTime(exception.getStartTime());
				LocalDateTime exceptionEnd = exception.getDate().atTime(exception.getEndTime());
				Timestamp startTime = Timestamp.valueOf(exceptionStart);
				Timestamp endTime = Timestamp.valueOf(exceptionEnd);
				ScheduleExceptionSQLData sqlData = new ScheduleExceptionSQLData(startTime, endTime);
				exceptionSqlData.add(sqlData);
			}
		} else {
			exceptionSqlData = Collections.emptyList();
		}
		return exceptionSqlData;
	}

	private void validateException(ScheduleException exception) {
		Validate.notNull(exception.getDate(), "Schedule Exception date is null: %s", exception);
		Validate.notNull(exception.getStartTime(), "Schedule Exception start time is null: %s", exception);
		Validate.notNull(exception.getEndTime(), "Schedule Exception end time is null: %s", exception);
	}

	private TimeZoneInfoSQLData toTimeZoneInfoSQLData(ScheduleTimeZone tz) {
		TimeZoneInfoSQLData sqlData = new TimeZoneInfoSQLData();
		// Converts the offset with DateTimeUtils, passing the stored minute value together with
		// the SECOND and MINUTE units.
		sqlData.setStdOffset((long) DateTimeUtils.TimeUnit.MINUTE.convert(tz.getStandardGmtOffsetMinutes(), DateTimeUtils.TimeUnit.SECOND));

		if (tz.isObservesDst()) {
			sqlData.setDstOffset((long) DateTimeUtils.TimeUnit.MINUTE.convert(tz.getDstGmtOffsetMinutes(), DateTimeUtils.TimeUnit.SECOND));

			// Month ordinals start at 0, so +1 gives 1 for January through 12 for December.
			sqlData.setDstStartMonth(tz.getDstStartMonth().ordinal() + 1);
			int dstStartWeek = tz.getDstStartWeek();
			sqlData.setDstStartWeek(dstStartWeek);
			// A week greater than 0 means a weekday rule, e.g. the 2nd Sunday of a month.
			// Otherwise the day field holds a fixed day of the month instead of a weekday.
			if (dstStartWeek > 0) {
				// Ordinal counted from SUNDAY, so Sunday maps to 1 and Saturday to 7.
				int tzStartDayOrdinal = tz.getDstStartDay().ordinal(DateTimeUtils.DayOfWeek.SUNDAY);
				sqlData.setDstStartDay(tzStartDayOrdinal + 1); //+1 to map to java.util.Calendar day values
			} else {
				sqlData.setDstStartDay(tz.getDstStartDayOfMonth());
			}
			LocalTime dstStartTime = tz.getDstStartTime();
			sqlData.setDstStartHour(dstStartTime.getHour());
			sqlData.setDstStartMinute(dstStartTime.getMinute());
			sqlData.setDstStartSecond(dstStartTime.getSecond());

			sqlData.setDstStopMonth(tz.getDstEndMonth().ordinal() + 1);
			int dstEndWeek = tz.getDstEndWeek();
			sqlData.setDstStopWeek(dstEndWeek);
			if (dstEndWeek > 0) {
				int tzEndDayOrdinal = tz.getDstEndDay().ordinal(DateTimeUtils.DayOfWeek.SUNDAY);
				sqlData.setDstStopDay(tzEndDayOrdinal + 1); //+1 to map to java.util.Calendar day values
			} else {
				sqlData.setDstStopDay(tz.getDstEndDayOfMonth());
			}
			LocalTime dstStopTime = tz.getDstEndTime();
			sqlData.setDstStopHour(dstStopTime.getHour());
			sqlData.setDstStopMinute(dstStopTime.getMinute());
			sqlData.setDstStopSecond(dstStopTime.getSecond());
		}

		return sqlData;
	}

	/**
	 * Only DST zones are checked. A weekday is required only when the week is greater than 0,
	 * which mirrors the branches in toTimeZoneInfoSQLData.
	 */
	private void validateTimeZone(ScheduleTimeZone tz) {
		if (tz.isObservesDst()) {
			Validate.notNull(tz.getDstStartMonth(), "DST start month is null: %s", tz);
			if (tz.getDstStartWeek() > 0) {
				Validate.notNull(tz.getDstStartDay(), "DST start day is null: %s", tz);
			}
			Validate.notNull(tz.getDstStartTime(), "DST start time is null: %s", tz);

			Validate.notNull(tz.getDstEndMonth(), "DST end month is null: %s", tz);
			if (tz.getDstEndWeek() > 0) {
				Validate.notNull(tz.getDstEndDay(), "DST end day is null: %s", tz);
			}
			Validate.notNull(tz.getDstEndTime(), "DST end time is null: %s", tz);
		}
	}

	/**
	 * Deletes a workgroup. If an exception occurs while invoking the underlying procedure,
	 * the cached workgroup data is not changed.
	 *
	 * @param workgroup The workgroup to delete; if {@code null}, a no-op results.
	 */
	public void deleteWorkgroup(Workgroup workgroup) throws ProxyException {
		if (workgroup != null) {
			long workgroupId = workgroup.getID();

			DeleteWorkgroupProxy proxy = new DeleteWorkgroupProxy(workgroupId);

			Lock w = workgroupLock.writeLock();
			w.lock();
			try {
				proxy.execute();

				synchWorkgroupsOnDelete(workgroup);
			} finally {
				w.unlock();
				try {
					proxy.close();
				} catch (ProxyException e) {
					LOG.warn("Unable to close proxy.", e);
				}
			}
		}
	}

	/**
	 * Removes the workgroup from both lookup maps, from the membership links and from every cached
	 * user set. It runs only after the delete procedure succeeded and while the write lock is
	 * held.
	 */
	private void synchWorkgroupsOnDelete(Workgroup workgroup) {
		long workgroupId = workgroup.getID();

		workgroupsByID.remove(workgroupId);

		workgroupsByMnemonic.remove(workgroup.getMnemonic());

		for (Iterator<UserWorkgroup> i = userWorkgroup.iterator(); i.hasNext(); ) {
			UserWorkgroup uwg = i.next();
			if (workgroupId == uwg.getWorkgroupID()) {
				i.remove();
			}
		}

		// Cached per-user sets are built by getWorkgroupSet from direct and inherited memberships,
		// so the deleted workgroup is stripped from every cached entry rather than only those of
		// its listed users.
		for (Set<Workgroup> workgroups : userWorkgroupCache.values()) {
			for (Iterator<Workgroup> i = workgroups.iterator(); i.hasNext(); ) {
				Workgroup candidate = i.next();
				if (workgroup.equals(candidate)) {
					i.remove();
				}
			}
		}
	}
}
