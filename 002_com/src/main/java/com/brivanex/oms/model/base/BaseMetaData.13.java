package com.brivanex.oms.model.base;
import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.base.BaseOrderViewTemplate;
import com.brivanex.oms.model.systemoverview.Responsibility;
import com.brivanex.oms.view.rule.def.base.BaseCalculateRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseConstraintRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseEventRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseInformationRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseInstanceDeclarationRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseLookupRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseReadOnlyRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseRelevantRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseStyleRuleDef;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.model.order.impl.OrchestrationProcessDefImpl;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;
import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;

public class BaseMetaData implements MetaData {
	/** All available processes */
	private Map<Long, com.brivanex.oms.model.order.Process> processes = null;

	/** All available orchestration processes */
	private final Map<Long, OrchestrationProcessDefImpl> orchestrationProcesses;

	/** All available responsibilities */
	private Map<Long, Responsibility> responsibilities = null;

	/** All available responsibilities */
	private Set<Responsibility> responsibilitiesSet = null;

	/** The date when this data was loaded */
	private Date creationDate = null;

	/** The cartridges that this set of metadata includes */
	private Set<CartridgeDef> cartridges = null;

	/** The set of all ViewRules. */
	private Map<Long, XMLRuleDef> viewRuleDefsForAll = null;

	/** Map of MultiKey<Long,String,Long,Long,Type> (taskId,task type,state, process status, executionType) to NotificationDef (if available) */
	private final Map<MultiKey<?>, NotificationDefinition> taskAutomatorToNotificationDef;

	/** Cache of (view template id, order type id, order source id) to order view template */
	public static Map<MultiKey<Long>, OrderViewTemplate> orderViewTemplateCache;

	/** the model Log. */
	private static final Log LOG;

	

	/**
	 * Creates a ViewRuleDef and registers it in the set of all ViewRules.
	 *
	 * @param viewRuleId  the view rule id
	 * @param viewRuleType  the view rule type
	 * @param isFinal  "Y" if the rule is final
	 * @param override  "Y" if the rule overrides
	 * @param property1  type specific property 1
	 * @param property2  type specific property 2
	 * @param property3  type specific property 3
	 * @param property4  type specific property 4
	 * @param property5  type specific property 5
	 * @param property6  type specific property 6
	 * @return the rule definition, or null for an unknown type
	 */
	private XMLRuleDef createViewRuleDef(Long viewRuleId, String viewRuleType, String isFinal,
			String override, String property1, String property2, String property3, String property4,
			String property5, String property6) {
		XMLRuleDef ruleDef = null;
		// viewRuleType must not be null, and matching is case-insensitive. An unrecognised type
		// yields null and nothing is registered.
		if (viewRuleType.equalsIgnoreCase("calculate")) {
			ruleDef = new BaseCalculateRuleDef();
		} else if (viewRuleType.equalsIgnoreCase("style")) {
			BaseStyleRuleDef viewRuleDef = new BaseStyleRuleDef();
			// A missing value or "default" gives -1, and "minimal", "compact" and "full" give 0, 1
			// and 2.
			int appearance = -1; 
			if (property1 != null) {
				if (property1.equalsIgnoreCase("minimal")) {
					appearance = 0;
				} else if (property1.equalsIgnoreCase("compact")) {
					appearance = 1;
				} else if (property1.equalsIgnoreCase("full")) {
					appearance = 2;
				} else if (property1.equalsIgnoreCase("default")) {
					appearance = -1;
				} else { // Fall back to a numeric appearance value
					// Any other text must parse as an integer, e.g. "3" gives 3. Non-numeric text
					// throws NumberFormatException out of this method.
					appearance = new Integer(property1);
				}
			}
	        viewRuleDef.setAppearance(appearance);
			viewRuleDef.setValueStyle(property2);
			viewRuleDef.setValueCSSClassName(property3);	        
			viewRuleDef.setLabelStyle(property4);
			viewRuleDef.setLabelCSSClassName(property5);
			ruleDef = viewRuleDef;
		} else if (viewRuleType.equalsIgnoreCase("relevant")) {
			ruleDef = new BaseRelevantRuleDef();
		} else if (viewRuleType.equalsIgnoreCase("lookup")) {
			BaseLookupRuleDef viewRuleDef = new BaseLookupRuleDef();
			ruleDef = viewRuleDef;
		}  else if (viewRuleType.equalsIgnoreCase("constraint")) {
			BaseConstraintRuleDef viewRuleDef = new BaseConstraintRuleDef();
			ruleDef = viewRuleDef;
			if (property1 != null ) {
				try {
					// Text outside the four levels keeps 1000, the same as ERROR and the same as a
					// missing property1.
					int severity = 1000;
					if (property1.equalsIgnoreCase("VALID")) {
						severity = 0;
					} else if (property1.equalsIgnoreCase("WARNING")) {
						severity = 500;
					} else if (property1.equalsIgnoreCase("ERROR")) {
						severity = 1000;
					} else if (property1.equalsIgnoreCase("CRITICAL")) {
						severity = 1500;
					}
					viewRuleDef.setSeverity(severity);
				} catch (NumberFormatException x) {
					LOG.warn("Constraint view Rule has invalid cache scope["+property1+"] "+viewRuleDef.toString(),x);
					viewRuleDef.setSeverity(1000);
				}
			} else {
				viewRuleDef.setSeverity(1000);
			}
		} else if (viewRuleType.equalsIgnoreCase("readonly")) {
			ruleDef = new BaseReadOnlyRuleDef();
		} else if (viewRuleType.equalsIgnoreCase("information")) {
			ruleDef = new BaseInformationRuleDef();
		} else if (viewRuleType.equalsIgnoreCase("event")) {
			BaseEventRuleDef viewRuleDef = new BaseEventRuleDef();
			viewRuleDef.setEvent(property1);
			viewRuleDef.setAction(property2);
			// The flag is left unset when property3 is null. Boolean.valueOf is true only for
			// "true" in any case, so any other text gives false.
			if(property3 != null){
			  viewRuleDef.setAllowMouseScroll(Boolean.valueOf(property3));
			}
			ruleDef = viewRuleDef;
		}
		else if("instancedeclaration".equalsIgnoreCase(viewRuleType)) {
			ruleDef = new BaseInstanceDeclarationRuleDef();
		}
		// The casts require every rule type built above to extend AbstractViewRuleDef. Only "Y",
		// in either case, sets a flag, and null or any other value means false.
		if (ruleDef != null) {
			((AbstractViewRuleDef)ruleDef).setFinal("Y".equalsIgnoreCase(isFinal));
			((AbstractViewRuleDef)ruleDef).setOverride("Y".equalsIgnoreCase(override));
			// A later rule with the same id replaces the earlier one.
			viewRuleDefsForAll.put(viewRuleId, ruleDef);
		}
		return ruleDef;
	}

	private Date lastWorkgroupNUserReloadDate = null;

	

	/**
	 * These are the fixed state and process-status parts of every notification lookup key.
	 */
	static private final Long NO_PROCESS_STATUS;

	static private final Long RECEIVED_STATE;
															

	
	@Override
	public com.brivanex.oms.model.order.Process getProcess(long id) {
		// This returns null when no process has this id.
		return processes.get(new Long(id));
	}


	@Override
	public OrchestrationProcessDefImpl getOrchestrationProcess(long id) {
		return orchestrationProcesses.get(new Long(id));
	}


	@Override
	public Responsibility getResponsibility(long id) {

		return responsibilities.get(new Long(id));

	}


	@Override
	public Set<Responsibility> getResponsibilities() {
		// This returns null until responsibilities are loaded, and otherwise a read-only view of
		// the live set.
		if (responsibilitiesSet == null) {
			return null;
		}
		return Collections.unmodifiableSet(responsibilitiesSet);
	}

	/**
	 * Returns the Responsibilities for the specified Cartridge.
	 * 
	 * @param cartridgeID the Cartridge Id.
	 * @return the Set.
	 */
	@Override
	public Set<Responsibility> getResponsibilities(long cartridgeID) {
		// Responsibilities must be loaded first, since getResponsibilities() returns null before
		// that.
		Iterator<Responsibility> iter = getResponsibilities().iterator();

		Set<Responsibility> subset = new HashSet<Responsibility>();

		while (iter.hasNext()) {
			Responsibility respty = iter.next();
			if (respty.getCartridgeID() == cartridgeID) {
				subset.add(respty);
			}
		}

		return Collections.unmodifiableSet(subset);
	}

	/**
	 * Returns the Responsibilities for the specified Cartridges.
	 * 
	 * @param cartridges the Cartridge List.
	 * @return the Set.
	 */
	@Override
	public Set<Responsibility> getResponsibilities(List<CartridgeDef> cartridges) {
		Set<Responsibility> subset = new HashSet<Responsibility>();

		// A cartridge repeated in the list adds nothing twice, because the results are gathered in
		// a set.
		for (CartridgeDef cart : cartridges) {
			subset.addAll(getResponsibilities(cart.getID()));
		}

		return Collections.unmodifiableSet(subset);
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}


	@Override
	public Date getLastWorkgroupNUserReloadDate() {
		return lastWorkgroupNUserReloadDate;
	}

	@Override
	public OrderViewTemplate getOrderViewTemplate(ViewTemplate viewTemplate, OrderType orderType, OrderSource orderSource) {
	 MultiKey<Long> key = new MultiKey<Long>(new Long(viewTemplate.getID()),new Long(orderType.getID()), new Long(orderSource.getID()));
	 // The cache is static, so templates are shared by every BaseMetaData instance. A miss builds
	 // a template, gives it the order type's cartridge and stores it under the three ids.
	 OrderViewTemplate template = orderViewTemplateCache.get(key);
	 if (null == template) {
		 template = new BaseOrderViewTemplate(viewTemplate, orderType, orderSource);
		 template.setCartridge(orderType.getCartridge());
		 orderViewTemplateCache.put(key, template);
	 }
	 return template;
	}

	@Override
	public OrderViewTemplate getOrderViewTemplate(long viewId, long orderTypeId, long orderSourceId) {
		OrderSource orderSource = getOrderSource(orderSourceId);
		OrderType orderType = getOrderType(orderTypeId);
		// A viewId of 0 means the view template comes from the pairing of order type and order
		// source.
		ViewTemplate viewTemplate = (viewId == 0) 
		    ?  getOrderTypeNSource(orderType, orderSource).getViewTemplate()
		    : getViewTemplate(viewId);
		if (viewTemplate != null) {
			return getOrderViewTemplate(viewTemplate, orderType, orderSource);
		} else {
			return null;
		}
	}

	@Override
	public NotificationDefinition getAutomatorNotificationForTask(Long taskID, String taskType,
			TaskExecutionMode.Type execMode) {
		MultiKey<?> key;
		// Amend executions reuse the notification defined for the plain mode: AMEND_DO looks up
		// DO, and FAILED_AMEND_DO looks up FAILED_DO.
		if (execMode == TaskExecutionMode.Type.AMEND_DO) {
			// The key parts must be in the same order as the map's keys: task id, task type,
			// state, process status, mode. State and status are always the fixed received and
			// no-status values.
			key = new MultiKey<Object>(taskID, taskType, RECEIVED_STATE, NO_PROCESS_STATUS, TaskExecutionMode.Type.DO);
		} else if (execMode == TaskExecutionMode.Type.FAILED_AMEND_DO) {
			key = new MultiKey<Object>(taskID, taskType, RECEIVED_STATE, NO_PROCESS_STATUS, TaskExecutionMode.Type.FAILED_DO);
		} else {
			key = new MultiKey<Object>(taskID, taskType, RECEIVED_STATE, NO_PROCESS_STATUS, execMode);
		}

		return taskAutomatorToNotificationDef.get(key);
	}
	
	private long getResourceDateTime(String propertiesName) {
		// The result stays -1 when no row matches or the query fails. Failures are logged, not
		// thrown. If several rows match, the last one read wins.
		long propertiesDateTime = -1;
		GetResourceDateTimeProxy proxy = null;
		ResultSet rs = null;
		try {
			proxy = new GetResourceDateTimeProxy(propertiesName);
			rs = proxy.execute();
			while (rs.next()) {
				propertiesDateTime = rs.getLong("value");
			}	
		} catch (Exception ex) {
			LOG.error("Error loading resource.properties DateTime", ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				LOG.error("Error closing ResultSet", ex);
			}
			try {
				if (proxy != null) {
					proxy.close();
				}
			} catch (ProxyException ex) {
				LOG.error("Error closing proxy", ex);
			}
		}
		return propertiesDateTime;
	}
	
	static class UpdateDateTimeProxy extends PreparedProxy {
		
		private final String fileName;
		private final String jarFileName;
		private final long propTime;
		
		public UpdateDateTimeProxy(String fileName, String jarFileName, long propTime) {
			this.fileName = fileName;
			this.jarFileName = jarFileName;
			this.propTime = propTime;
		}

		/**
		 * Specifies the paramters.
		 */
		private enum Parameters {
			/**
			 * JDBC parameter indexes start at 1, so this placeholder takes ordinal 0 and each real
			 * constant's ordinal is its parameter index. The enum order decides which value binds
			 * to which "?", not the order of the setter calls.
			 */
			_dummy,
			/**
			 * These ordinals follow the SQL: PROPERTIES=1 is VALUE, JAR_FILE_NAME=2 is
			 * DESCRIPTION, and FILE_NAME=3 is the MNEMONIC in the WHERE clause.
			 */
			PROPERTIES,
			JAR_FILE_NAME,
			FILE_NAME			
		}
		/**
		 * The SQL statement.
		 */
		private static final String SQL = 
			"UPDATE OM_PARAMETER SET VALUE=?, DESCRIPTION=? WHERE MNEMONIC=?";

		@Override
		public void prepareStatement(PreparedStatement statement) throws SQLException {
			statement.setString(Parameters.FILE_NAME.ordinal(), this.fileName);
			statement.setString(Parameters.JAR_FILE_NAME.ordinal(), this.jarFileName);
			statement.setLong(Parameters.PROPERTIES.ordinal(), this.propTime);
		}

		@Override
		protected String formSQL() throws Exception {
				return SQL;
		}
	}
	
	static class GetResourceDateTimeProxy extends PreparedProxy {
		
		private final String propertiesName;
		
		public GetResourceDateTimeProxy(String propertiesName) {
			this.propertiesName = propertiesName;
		}

		/**
		 * Specifies the paramters.
		 */
		private enum Parameters {
			/**
			 * This placeholder holds ordinal 0, so PROPERTIES_NAME binds to parameter 1.
			 */
			_dummy,
			PROPERTIES_NAME			
		}
		/**
		 * The SQL statement.
		 */
		private static final String SQL = 
			"SELECT value from OM_PARAMETER where MNEMONIC = ?";

		@Override
		public void prepareStatement(PreparedStatement statement) throws SQLException {
			statement.setString(Parameters.PROPERTIES_NAME.ordinal(), this.propertiesName);		
		}

		@Override
		protected String formSQL() throws Exception {
				return SQL;
		}
	}
	
	static class InsertDateTimeProxy extends PreparedProxy {
		
		private final String fileName;
		private final String jarFileName;
		private final long propTime;
		
		public InsertDateTimeProxy(String fileName, String jarFileName, long propTime) {
			this.fileName = fileName;
			this.jarFileName = jarFileName;
			this.propTime = propTime;
		}

		/**
		 * Specifies the paramters.
		 */
		private enum Parameters {
			/**
			 * This uses the same offset. The INSERT names no columns, so ordinals 1 to 3 bind in
			 * the table's own column order, and reordering these constants moves the values into
			 * other columns.
			 */
			_dummy,
			FILE_NAME,
			JAR_FILE_NAME,
			PROPERTIES
		}


		/**
		 * The SQL statement.
		 */
		private static final String SQL = 
			"INSERT INTO OM_PARAMETER VALUES(?,?,?)";

		@Override
		public void prepareStatement(PreparedStatement statement) throws SQLException {
			statement.setString(Parameters.FILE_NAME.ordinal(), this.fileName);
			statement.setString(Parameters.JAR_FILE_NAME.ordinal(), this.jarFileName);
			statement.setLong(Parameters.PROPERTIES.ordinal(), this.propTime);
		}

		@Override
		protected String formSQL() throws Exception {
				return SQL;
		}
	}
	
	/**
	 * Failures here are only logged, so the caller cannot tell whether the row was written.
	 */
	private void insertDateTime(String fileName, String jarFileName, long propTime) {
		InsertDateTimeProxy proxy = null;
		ResultSet rs = null;
		try {
			proxy = new InsertDateTimeProxy(fileName, jarFileName, propTime);
			rs = proxy.execute();
		} catch (Exception e) {
			LOG.error("Error inserting resource.properties DateTime", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				LOG.error("Error closing ResultSet", e);
			}
			try {
				if (proxy != null) {
					proxy.close();
				}
			} catch (ProxyException e) {
				LOG.error("Error closing proxy", e);
			}
		}
	}
	
	/**
	 * Failures here are only logged. An UPDATE that matches no MNEMONIC changes nothing and
	 * reports nothing here.
	 */
	private void updateDateTime(String fileName, String jarFileName, long propTime) {
		UpdateDateTimeProxy proxy = null;
		ResultSet rs = null;
		try {
			proxy = new UpdateDateTimeProxy(fileName, jarFileName, propTime);
			rs = proxy.execute();
		} catch (Exception e) {
			LOG.error("Error updating resource.properties DateTime", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				LOG.error("Error closing ResultSet", e);
			}
			try {
				if (proxy != null) {
					proxy.close();
				}
			} catch (ProxyException e) {
				LOG.error("Error closing proxy", e);
			}
		}
	}
	
	
	static class DeleteLocaleProxy extends PreparedProxy {
		
		private final String localeName;
		
		public DeleteLocaleProxy(String localeName) {
			this.localeName = localeName;
		}

		/**
		 * Specifies the paramters.
		 */
		private enum Parameters {
			/**
			 * This placeholder holds ordinal 0, so LOCALE_NAME binds to parameter 1.
			 */
			_dummy,
			LOCALE_NAME			
		}
		/**
		 * The SQL statement.
		 */
		private static final String SQL = 
			"DELETE FROM OM_LOCALIZATION WHERE LANG_CODE=?";

		@Override
		public void prepareStatement(PreparedStatement statement) throws SQLException {
			statement.setString(Parameters.LOCALE_NAME.ordinal(), this.localeName);
		}

		@Override
		protected String formSQL() throws Exception {
				return SQL;
		}
	}

	/**
	 * This removes every localized value for the language code. Errors are only logged.
	 */
	private void deleteLocale(String localeName) {
		DeleteLocaleProxy proxy = null;
		ResultSet rs = null;
		try {
			proxy = new DeleteLocaleProxy(localeName);
			rs = proxy.execute();
		} catch (Exception ex) {
			LOG.error("Error deleting resource.properties["+localeName+"]", ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				LOG.error("Error closing ResultSet", ex);
			}
			try {
				if (proxy != null) {
					proxy.close();
				}
			} catch (ProxyException ex) {
				LOG.error("Error closing proxy", ex);
			}
		}
	}

	static class InsertLocalizedValueProxy extends PreparedProxy {
		
		private final Locale locale;
		private final String resourceKey;
		private final String resourceValue;
		
		public InsertLocalizedValueProxy(Locale locale, String resourceKey, String resourceValue) {
			this.locale = locale;
			this.resourceKey = resourceKey;
			this.resourceValue = resourceValue;
		}

		/**
		 * Specifies the paramters.
		 */
		private enum Parameters {
			/**
			 * This placeholder holds ordinal 0, so LANG_CODE, RESOURCE_KEY and RESOURCE_VALUE bind
			 * to parameters 1 to 3, matching the order of the column list.
			 */
			_dummy,
			LANG_CODE,
			RESOURCE_KEY,
			RESOURCE_VALUE
		}
		/**
		 * The SQL statement.
		 */
		private static final String SQL = 
			"INSERT INTO OM_LOCALIZATION (LANG_CODE,RESOURCE_KEY,RESOURCE_VALUE) VALUES(?,?,?)";

		@Override
		public void prepareStatement(PreparedStatement statement) throws SQLException {
			// Language codes are stored in lower case, e.g. Locale "en_US" becomes "en_us".
			statement.setString(Parameters.LANG_CODE.ordinal(), this.locale.toString().toLowerCase());
			statement.setString(Parameters.RESOURCE_KEY.ordinal(), this.resourceKey);		
			statement.setString(Parameters.RESOURCE_VALUE.ordinal(), this.resourceValue);
		}

		@Override
		protected String formSQL() throws Exception {
				return SQL;
		}
	}

	/**
	 * This is an inner class, not a static one, so each instance holds a reference to its
	 * enclosing BaseMetaData.
	 */
	class MnemonicPathHolder {
		String mnemonicPath;
		long pathId;
		long cartridgeId;
		
		public MnemonicPathHolder(String mnemonicPath, long pathId, long cartridgeId) {
			this.mnemonicPath = mnemonicPath;
			this.pathId = pathId;
			this.cartridgeId = cartridgeId;
		}
		
		public long getPathId() {
			return this.pathId;
		}
		
		public long getCartridgeId() {
			return this.cartridgeId;
		}
		
		public String getMnemonicPath() {
			return this.mnemonicPath;
		}
	}
}
