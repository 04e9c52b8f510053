/*
 * Reads a configuration XML file into a flat map from parameter name to value text, and declares
 * the string keys for those parameters. Callers first call loadConfigParameterMappings with a
 * location to get the root element, which is null on any load failure. They then pass that root to
 * the Element overload, which returns an empty map for null. Every oms-parameter element under the
 * root contributes one entry, built from the text of its oms-parameter-name and
 * oms-parameter-value children.
 */
package oracle.communications.ordermanagement.util.configuration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigParametersXMLDAO extends BaseConfigParametersXMLDAO {
	/**
	 * ROOT is not consulted when the map is built; an oms-parameter element at any depth is read
	 * whatever the root is called.
	 */
	public static final String		ROOT                                        = "oms-configuration";
	public static final String		PARAMETER                                   = "oms-parameter";
	public static final String		NAME                                        = "oms-parameter-name";
	public static final String		VALUE                                       = "oms-parameter-value";
	/**
	 * From here on each constant is a parameter name. It matches an entry of the loaded map only
	 * when an oms-parameter-name holds exactly this text, because keys are compared
	 * case-sensitively and are not trimmed.
	 */
	public static final String		CONFIG_MAX_WORKLIST_ROWS                    = "max_worklist_rows";
	public static final String		CONFIG_MAX_NOTIFICATION_ROWS                = "max_notification_rows";
	public static final String		CONFIG_MAX_QUERY_ROWS                       = "max_query_rows";
	public static final String		CONFIG_WORKLIST_PAGE_SIZE                   = "worklist_page_size";
	public static final String		CONFIG_USERLIST_PAGE_SIZE                   = "userlist_page_size";
	public static final String		CONFIG_QUERY_RESULTS_PAGE_SIZE              = "query_results_page_size";
	public static final String		CONFIG_NOTIFICATION_PAGE_SIZE               = "notifications_page_size";
	public static final String		CONFIG_JDBC_FETCH_SIZE                      = "jdbc_fetch_size";
	public static final String		CONFIG_RULE_ENGINE_ENABLED                  = "rule_engine_enabled";
	public static final String		CONFIG_RULE_ENGINE_TIMER_SECONDS            = "rule_engine_timer_seconds";
	public static final String		CONFIG_USE_EMAIL_NOTIFICATION               = "use_email_notification";
	public static final String		CONFIG_MAIL_SERVER_ADDRESS                  = "email_server";
	public static final String		CONFIG_MAIL_SERVER_PORT                     = "email_server_port";
	public static final String		CONFIG_MAIL_SERVER_ADMIN_EMAIL              = "admin_email_address";
	public static final String		CONFIG_MAIL_SERVER_SSL                      = "email_server_ssl";
	public static final String		CONFIG_MAIL_SERVER_AUTHENTICATION           = "email_server_authentication";
	public static final String		CONFIG_DEBUG_ENABLED                        = "debug_enabled";
	public static final String		CONFIG_REMARK_CHANGE_TIMEOUT_HOURS          = "remark_change_timeout_hours";
	public static final String		CONFIG_ATTACHMENT_FILE_SYSTEM_NAME          = "attachment_file_system_name";
	public static final String		CONFIG_MAX_ATTACHMENT_SIZE                  = "max_attachment_size";
	public static final String		CONFIG_DATABASE_TIMEZONE_OFFSET             = "database_timezone_offset";
	public static final String		CONFIG_SSL_SECURITY_LEVEL                   = "ssl_security_level";
	public static final String		CONFIG_MAX_READ_ONLY_FIELD_LENGTH           = "max_read_only_field_length";
	public static final String		CONFIG_HAS_LISTENER_FOR_CREATION            = "has_listener_for_creation_event";
	public static final String		CONFIG_HAS_LISTENER_FOR_DELETION            = "has_listener_for_deletion_event";
	public static final String		CONFIG_HAS_LISTENER_FOR_STATECHANGE         = "has_listener_for_statechange_event";
	public static final String		CONFIG_HAS_LISTENER_FOR_TRANSITIONAL        = "has_listener_for_transitional_event";
	public static final String		CONFIG_HAS_LISTENER_FOR_POLLED              = "has_listener_for_polled_event";
	public static final String		CONFIG_URL_ROOT                             = "url_root";
	public static final String		CONFIG_CREATE_ORDER_SHOW_NAMESPACE          = "create_order_show_namespace";
	public static final String		CONFIG_LOAD_USERS_FROM_DATABASE             = "load_users_from_database";
	public static final String		CONFIG_WORKSTREAM_REFRESH_INTERVAL          = "workstream_refresh_interval";
	public static final String		CONFIG_MAX_WORKSTREAM_RETRY                 = "max_workstream_retry";
	public static final String		CONFIG_WORKSTREAM_PREDEFINED_STATUS_DISPLAY_FIXED = "workstream_predefined_status_display_fixed";
	public static final String		CONFIG_HIDE_DIRTY_ORDER                     = "hide_dirty_order";
	public static final String		CONFIG_LOGIN_SCREEN                         = "login_screen";
	public static final String		CONFIG_METADATA_REFRESH_LISTENERS           = "metadata_refresh_listeners";
	/**
	 * This key is a dotted, class-like string rather than a snake_case word, so the file must
	 * spell it out in full for a lookup to match.
	 */
	public static final String		CONFIG_CACHE_MANAGER                        = "com.brivanex.oms.handler.order.cache.OrderCacheManager";
	public static final String		CONFIG_AUTO_LOGOUT_WARNING_OFFSET_MINUTES   = "auto_logout_warning_offset_minutes";
	public static final String		CONFIG_DISABLE_EDIT_ON_REFRESH              = "disable_edit_on_server_refresh";
	public static final String		CONFIG_ORDER_EDITOR_SUBMIT_MODE_THRESHOLD   = "order_editor_submit_mode_threshold";
	public static final String		CONFIG_IS_TABLELAYOUT_HEIGHT_FIXED          = "is_tablelayout_height_fixed";
	public static final String		CONFIG_HEIGHT_OF_TABLELAYOUT                = "height_of_tablelayout";
	public static final String		CONFIG_NO_OF_ROWS_IN_TEXTAREA_WITHOUT_SCROLL      = "no_of_rows_in_textarea_without_scroll";
	public static final String		CONFIG_MAX_NO_OF_ROWS_IN_TEXTAREA_WITH_SCROLL     = "max_no_of_rows_in_textarea_with_scroll";
	public static final String		CONFIG_NORMALIZE_SPACE_FOR_LOOKUP_RULE      = "normalize_space_for_lookup_rule";
	public static final String		CONFIG_TIME_OUT_OVERRIDE_FOR_JMS_ADAPTER    = "time_out_override_for_jms_adapter";

	/**
	 * Dotted keys like this one are compared as whole strings, the same as the short keys above.
	 * DefaultParametersXMLDAO.isValidValue lets this key carry a blank value past its first check,
	 * as it does for CONFIG_USE_UNION_OF_FILTERS_ACROSS_ROLES,
	 * CONFIG_CUSTOM_MENU_ACTION_MODEL_LOCATION and CONFIG_OPERATIONAL_OVERRIDE_FILES.
	 */
	public final static String              CONFIG_SECURITY_GLOBAL_QUERY_ROLES          = "oracle.communications.ordermanagement.security.GlobalQueryRoles";

	public final static String		CONFIG_USE_UNION_OF_FILTERS_ACROSS_ROLES    = "oracle.communications.ordermanagement.order.UseUnionOfFiltersAcrossRoles";
	
	public final static String		CONFIG_CREATE_ORDER_USE_TINYTREE            = "oracle.communications.ordermanagement.ws.CreateOrder.UseTinyTree";
	
	public final static String		CONFIG_ORCHESTRATION_GENERATION_USE_TINYTREE                    = "oracle.communications.ordermanagement.orchestration.generation.UseTinyTree";
	
	public final static String		CONFIG_ORCHESTRATION_GENERATION_COMPRESS_ORCH_PLAN                    = "oracle.communications.ordermanagement.orchestration.generation.CompressOrchestrationPlan";
	
	public final static String		CONFIG_ORDER_COMPRESS_XML_VALUES            = "oracle.communications.ordermanagement.order.CompressXMLValues";
	
	// Location of the custom menu action model definition
	public final static String              CONFIG_CUSTOM_MENU_ACTION_MODEL_LOCATION = "custommenuaction_model_location";
	// Configuration to show all data history logs in the order details
	public final static String              CONFIG_SHOW_ALL_DATAHISTORY_FOR_ORDERDETAILS   = "show_all_data_history_logs_for_orderdetails";
	
	/**
	 * The keys from here to CONFIG_ROLES_WITH_DATA_TREE_ACCESS share one dotted prefix and differ
	 * only in the last segment, so a typo in that segment names a different parameter without any
	 * error.
	 */
	public final static String CONFIG_ROLES_WITH_SUMMARY_TAB_ACCESS = "oracle.communications.ordermanagement.security.access.summary";
	
	public final static String CONFIG_ROLES_WITH_DATA_TAB_ACCESS = "oracle.communications.ordermanagement.security.access.data";
	
	public final static String CONFIG_ROLES_WITH_ORCH_PLAN_TAB_ACCESS = "oracle.communications.ordermanagement.security.access.orchestration-plan";
	
	public final static String CONFIG_ROLES_WITH_DEPENDENCIES_TAB_ACCESS = "oracle.communications.ordermanagement.security.access.dependencies";
	
	public final static String CONFIG_ROLES_WITH_AMENDMENTS_TAB_ACCESS = "oracle.communications.ordermanagement.security.access.amendments";
	
	public final static String CONFIG_ROLES_WITH_ACTIVITY_TAB_ACCESS = "oracle.communications.ordermanagement.security.access.activity";
	
	public final static String CONFIG_ROLES_WITH_DATA_TREE_ACCESS = "oracle.communications.ordermanagement.security.access.data-tree";
	
	public final static String CONFIG_ROLES_REQUIRING_EXPLICIT_WORKLIST_REFRESH = "oracle.communications.ordermanagement.worklist.requires.explicit.refresh";
	
	public final static String CONFIG_ROLES_ALLOWING_CONCURRENT_QUERY_REQUESTS = "oracle.communications.ordermanagement.concurrent.queries.allowed";
	
	/**
	 * The three table-layout keys differ only in their last segment: threshold, size and
	 * fetch-size.
	 */
	public final static String CONFIG_TABLE_LAYOUT_THRESHOLD = "oracle.communications.ordermanagement.table-layout.threshold";

	public final static String CONFIG_TABLE_SIZE = "oracle.communications.ordermanagement.table-layout.size";

	public final static String CONFIG_TABLE_FETCH_SIZE = "oracle.communications.ordermanagement.table-layout.fetch-size";

	public final static String XML_FILE_ENCODING = "oracle.communications.ordermanagement.xml.file.encoding";
	
		//Accepts comma delimited list of XML files
	public final static String              CONFIG_OPERATIONAL_OVERRIDE_FILES = "oracle.communications.ordermanagement.order.OperationalOverrideFileURLs";
	/**
	 * Separator for the list held under CONFIG_OPERATIONAL_OVERRIDE_FILES; a value with no comma
	 * holds a single entry.
	 */
	public final static String              CONFIG_OPERATIONAL_OVERRIDE_FILES_DELIMITER = ",";

	public static final String              CONFIG_APPLICATION_SCOPE_ID                 = "application_scope_id";

	//Enable or disable showing stacktraces in the application logs
	public final static String		ENABLE_LOG_STACKTRACES = "enable_log_stacktraces";
	
		//OrderContingency enable configuration 
	public final static String		CONFIG_ORDER_CONTINGENCY                                        = "oracle.communications.ordermanagement.order.contingency";
	
	public static final String              FIND_ORDER_REQUEST_MAX_ORDER_THRESHOLD                      = "oracle.communications.ordermanagement.ws.FindOrderRequest.FindOrderMaxOrderThreshold";
	
	public static final String              MAX_FLEX_HEADER_COUNT_IN_ORDER_BY                                  = "oracle.communications.ordermanagement.ws.FindOrderOperationImpl.MaxFlexHeaderCountInOrderBy";

	public static final String              CONFIG_OVERRIDE_IE_COMPATIBILITY_MODE                = "oracle.communications.ordermanagement.ui.compatibilityMode";
	public static final String              CONFIG_PROPAGATE_ENCLOSING_NAMESPACE                 = "oracle.communications.ordermanagement.xmldatatype.propagate.enclosing.namespace";
	
	public static final String              ORDER_PARTITIONING_REALM_CONFIG_FILE_URLS                 = "oracle.communications.ordermanagement.OrderPartitioningRealmConfigFileURLs";
	public static final String              ENTITY_PARTITIONING_REALM_CONFIG_FILE_URLS                 = "oracle.communications.ordermanagement.EntityPartitioningRealmConfigFileURLs";

	public static final String              CONFIG_RENDER_TIMELINE_TAB              = "oracle.communications.ordermanagement.webui.render_timeline_tab_for_orderdetails";

	public static final String              FIND_ENTITY_MAX_LIMIT            = "oracle.communications.ordermanagement.rest.entity.limit.max";
	public static final String              FIND_ENTITY_DEFAULT_LIMIT       = "oracle.communications.ordermanagement.rest.entity.limit.default";
        /**
         * The map built here stores these values, like all others, as raw text.
         * DefaultParametersXMLDAO.isValidValue is where a value is checked against its declared
         * type and range.
         */
        public static final String              AUTOMATION_RESPONSE_MESSAGE_PARKING_ENABLED_PARAM    = "oracle.communications.ordermanagement.AutomationResponseMessageParkingEnabled";
        public static final String              MAX_MESSAGES_PER_TXN                  = "oracle.communications.ordermanagement.automation.MaxMessagePerTransaction";
        public static final String              LISTENERS_PER_DESTINATION       = "oracle.communications.ordermanagement.automation.ListenersPerDestinationRatio";
        public static final String              MAX_MESSAGE_WAIT_TIME            = "oracle.communications.ordermanagement.automation.MaxMessageWaitTime";

	
	/**
	 * Returns the root of the file at location, or null if it could not be opened or parsed, with
	 * the cause logged. Pass the result to the Element overload.
	 */
	public static Element loadConfigParameterMappings(String location){
		return loadDocument(location);
	}
	
	/**
	 * A null root yields Collections.emptyMap(), which is immutable, while a loaded root yields a
	 * fresh HashMap that the caller may change.
	 */
	public static Map<String,String> loadConfigParameterMappings(Element root){
		if(root == null)
			return Collections.emptyMap();
		else
			return getConfigParameterMappings(root);
	}

	/**
	 * Walks every oms-parameter descendant in document order and stores its name and value text; a
	 * missing or empty sub-element becomes the empty string.
	 */
	private static Map<String, String> getConfigParameterMappings(Element root) {
	       Map<String,String> parameterMappings = new HashMap<String,String>();
		// getElementsByTagName matches at any depth, so nested oms-parameter elements are
		// collected too.
		NodeList list = root.getElementsByTagName(PARAMETER);
		
		for(int loop =0; loop<list.getLength();loop++){
			Node node = list.item(loop);
			 // Both start empty but are overwritten for every non-null node, since getSubTagValue
			 // never returns null.
			 String name = "";
			 String value = "";
			if(node !=null){
				name = getSubTagValue(node,NAME);
				value = getSubTagValue(node,VALUE);
				// Later duplicates win: two entries named max_query_rows with values 100 and then
				// 200 leave 200 in the map. A parameter without a name lands under the key "".
				parameterMappings.put(name,value);
			}
		 }
		return parameterMappings;
	}

	/**
	 * Looks only at direct children whose node name equals subTagName exactly, and returns the
	 * first one whose first child carries a node value. An element's own node value is null, so a
	 * match that has no children or starts with a nested element is skipped. The search then moves
	 * to the next matching sibling; if none qualifies the result is "".
	 */
	private static String getSubTagValue(Node node, String subTagName) {
		String returnString = "";
		NodeList children = node.getChildNodes();
		for(int innerLoop = 0; innerLoop<children.getLength();innerLoop++){
			Node child = children.item(innerLoop);
			if(child != null && child.getNodeName() !=null && child.getNodeName().equals(subTagName)){
				Node grandChild = child.getFirstChild();
				// The text is returned as stored, with surrounding whitespace kept: for
				// <oms-parameter-value> 42 </oms-parameter-value> the value is " 42 ".
				if(grandChild != null && grandChild.getNodeValue() != null)
					 return grandChild.getNodeValue();
			}
		}
		return returnString;
	}
}
