/*
 * Reads an XML configuration document from a location string, turns it into a map from parameter
 * name to parameter value, and defines the key names callers look up in that map. Callers chain
 * two steps: loadConfigParameterMappings(String) parses the document and returns its root element,
 * or logs and returns null when opening, reading or parsing fails.
 * loadConfigParameterMappings(Element) then turns that root into the map, giving an empty map for
 * null. Parsing goes through a DocumentBuilderFactory with external entity and external DTD
 * loading turned off wherever the parser accepts those features. The class keeps no state between
 * calls.
 */
package com.brivanex.oms.model;

import com.brivanex.oms.logging.OMSCatalogLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.util.net.URLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Loads system configuration parameters from an XML file 
 */
public class ConfigParametersXMLDAO {
	
	/**
	 * Tag names read from the document. The parser never checks that the root element is named
	 * ROOT; it only collects PARAMETER elements and reads their NAME and VALUE children. For
	 * example, an oms-parameter holding oms-parameter-name max_query_rows and oms-parameter-value
	 * 500 becomes the map entry max_query_rows=500.
	 */
	public static final String ROOT = "oms-configuration";
	public static final String PARAMETER = "oms-parameter";
	public static final String NAME = "oms-parameter-name";
	public static final String VALUE = "oms-parameter-value";
	
	/**
	 * Parameter names used as keys into the map built by getConfigParameterMappings. A key absent
	 * from the file has no entry in the map, so a lookup for it returns null.
	 */
	public static final String CONFIG_MAX_WORKLIST_ROWS 			= "max_worklist_rows";
	public static final String CONFIG_MAX_NOTIFICATION_ROWS 		= "max_notification_rows";
	public static final String CONFIG_MAX_QUERY_ROWS 				= "max_query_rows";
	public static final String CONFIG_WORKLIST_PAGE_SIZE 			= "worklist_page_size";
	public static final String CONFIG_USERLIST_PAGE_SIZE 			= "userlist_page_size";
	public static final String CONFIG_QUERY_RESULTS_PAGE_SIZE 		= "query_results_page_size";
	public static final String CONFIG_NOTIFICATION_PAGE_SIZE 		= "notifications_page_size";
	public static final String CONFIG_JDBC_FETCH_SIZE 				= "jdbc_fetch_size";
	public static final String CONFIG_RULE_ENGINE_ENABLED 			= "rule_engine_enabled";
	public static final String CONFIG_RULE_ENGINE_TIMER_SECONDS 	= "rule_engine_timer_seconds";
	public static final String CONFIG_USE_EMAIL_NOTIFICATION 		= "use_email_notification";
	public static final String CONFIG_MAIL_SERVER_ADDRESS 			= "email_server";
	public static final String CONFIG_MAIL_SERVER_PORT              = "email_server_port";
	public static final String CONFIG_MAIL_SERVER_ADMIN_EMAIL 		= "admin_email_address";
	public static final String CONFIG_MAIL_SERVER_SSL 				= "email_server_ssl";
	public static final String CONFIG_MAIL_SERVER_AUTHENTICATION 	= "email_server_authentication";
	public static final String CONFIG_DEBUG_ENABLED 				= "debug_enabled";
	public static final String CONFIG_REMARK_CHANGE_TIMEOUT_HOURS 	= "remark_change_timeout_hours";
	public static final String CONFIG_ATTACHMENT_FILE_SYSTEM_NAME 	= "attachment_file_system_name";
	public static final String CONFIG_MAX_ATTACHMENT_SIZE 			= "max_attachment_size";
	public static final String CONFIG_DATABASE_TIMEZONE_OFFSET 		= "database_timezone_offset";
	public static final String CONFIG_SSL_SECURITY_LEVEL 			= "ssl_security_level";
	public static final String CONFIG_MAX_READ_ONLY_FIELD_LENGTH 	= "max_read_only_field_length";
	public static final String CONFIG_HAS_LISTENER_FOR_CREATION     = "has_listener_for_creation_event";
	public static final String CONFIG_HAS_LISTENER_FOR_DELETION     = "has_listener_for_deletion_event";
	public static final String CONFIG_HAS_LISTENER_FOR_STATECHANGE  = "has_listener_for_statechange_event";
	public static final String CONFIG_HAS_LISTENER_FOR_TRANSITIONAL = "has_listener_for_transitional_event";
	public static final String CONFIG_HAS_LISTENER_FOR_POLLED       = "has_listener_for_polled_event";
	public static final String CONFIG_URL_ROOT                  	= "url_root";
	public static final String CONFIG_CREATE_ORDER_SHOW_NAMESPACE   = "create_order_show_namespace";
	public static final String CONFIG_LOAD_USERS_FROM_DATABASE      = "load_users_from_database";
	public static final String CONFIG_WORKSTREAM_REFRESH_INTERVAL    = "workstream_refresh_interval";
	public static final String CONFIG_MAX_WORKSTREAM_RETRY           = "max_workstream_retry";
	public static final String CONFIG_WORKSTREAM_PREDEFINED_STATUS_DISPLAY_FIXED = "workstream_predefined_status_display_fixed";
	public static final String CONFIG_HIDE_DIRTY_ORDER				= "hide_dirty_order";
	public static final String CONFIG_LOGIN_SCREEN					= "login_screen";
	public static final String CONFIG_METADATA_REFRESH_LISTENERS	= "metadata_refresh_listeners";
	public static final String CONFIG_ORDER_VIEW_TEMPLATE_CACHE_SIZE = "order_view_template_cache_size"; 
	/**
	 * This key and the later dotted keys are full dotted names, so the file's oms-parameter-name
	 * text must spell them out in full to match.
	 */
	public static final String CONFIG_CACHE_MANAGER = "com.brivanex.oms.handler.order.cache.OrderCacheManager";
	public static final String CONFIG_AUTO_LOGOUT_WARNING_OFFSET_MINUTES = "auto_logout_warning_offset_minutes";
	// Enable/disable editing of an order on server refresh
	public static final String CONFIG_DISABLE_EDIT_ON_REFRESH	    = "disable_edit_on_server_refresh";
	// Threshold before opening editor in submission mode for create
	public static final String CONFIG_ORDER_EDITOR_SUBMIT_MODE_THRESHOLD = "order_editor_submit_mode_threshold";
	public static final String BIND_PARAMETER_OPTIMIZATION_THRESHOLD = "bind_parameter_optimization_threshold";
	// Counter for showing a large Table layout containing items.
	public static final String CONFIG_IS_TABLELAYOUT_HEIGHT_FIXED = "is_tablelayout_height_fixed";
	// Counter for showing Y scroll bar for a large Table layout containing more than N rows
	public static final String CONFIG_HEIGHT_OF_TABLELAYOUT = "height_of_tablelayout";
	// No of scrollable rows allowed in a textarea.
	public static final String CONFIG_NO_OF_ROWS_IN_TEXTAREA_WITHOUT_SCROLL = "no_of_rows_in_textarea_without_scroll";
	public static final String CONFIG_MAX_NO_OF_ROWS_IN_TEXTAREA_WITH_SCROLL = "max_no_of_rows_in_textarea_with_scroll";
	public static final String CONFIG_NORMALIZE_SPACE_FOR_LOOKUP_RULE = "normalize_space_for_lookup_rule";
	// Orchestration Admin Screen
	// Refresh timeout override for JMS Adapter
	public static final String CONFIG_TIME_OUT_OVERRIDE_FOR_JMS_ADAPTER = "time_out_override_for_jms_adapter";

	// Roles for SECURITY GlobalQueryRoles 
	// In oms-config.xml : SECURITY_GLOBAL_QUERY_ROLES =  Y/N (if true , all the roles are included)
	// In order-security.xml : callback 'SECURITY_GLOBAL_QUERY_ROLES' = role1, role2 ...
	public static final String CONFIG_SECURITY_GLOBAL_QUERY_ROLES     = "oracle.communications.ordermanagement.security.GlobalQueryRoles";
	
	/**
	 * DefaultParametersXMLDAO.isValidValue accepts a blank value for this key, for
	 * CONFIG_SECURITY_GLOBAL_QUERY_ROLES and for CONFIG_CUSTOM_MENU_ACTION_MODEL_LOCATION. Keys
	 * outside its list of exceptions need a non-blank value.
	 */
	public static final String CONFIG_USE_UNION_OF_FILTERS_ACROSS_ROLES = "oracle.communications.ordermanagement.order.UseUnionOfFiltersAcrossRoles";
	
	// Set the update functions to be performed with TinyTree
	public static final String CONFIG_CREATE_ORDER_USE_TINYTREE     = "oracle.communications.ordermanagement.ws.CreateOrder.UseTinyTree";

	// Use orchestration Task xml with TinyTree
	public static final String CONFIG_ORCHESTRATION_GENERATION_USE_TINYTREE = "oracle.communications.ordermanagement.orchestration.generation.UseTinyTree";
	
	public static final String CONFIG_ORCHESTRATION_GENERATION_COMPRESS_ORCH_PLAN = "oracle.communications.ordermanagement.orchestration.generation.CompressOrchestrationPlan";
	
	public static final String CONFIG_ORDER_COMPRESS_XML_VALUES = "oracle.communications.ordermanagement.order.CompressXMLValues";
	
	// Configurable path for custommenuaction_model.xml
	public static final String CONFIG_CUSTOM_MENU_ACTION_MODEL_LOCATION = "custommenuaction_model_location";
	
	public static final String CONFIG_SHOW_ALL_DATAHISTORY_FOR_ORDERDETAILS = "show_all_data_history_logs_for_orderdetails";
	
	// Access tags to hide Summary, Activity, Data, Dependencies, Amendments and Orchestration Plan from Order Details Screen
	public static final String CONFIG_ROLES_WITH_SUMMARY_TAB_ACCESS = "oracle.communications.ordermanagement.security.access.summary";
	/**
	 * Role access keys for the order details tabs and the data tree. Their values are kept here as
	 * plain strings, and this class does not split them into roles.
	 */
	public static final String CONFIG_ROLES_WITH_DATA_TAB_ACCESS ="oracle.communications.ordermanagement.security.access.data";
	public static final String CONFIG_ROLES_WITH_ORCH_PLAN_TAB_ACCESS = "oracle.communications.ordermanagement.security.access.orchestration-plan";
	public static final String CONFIG_ROLES_WITH_DEPENDENCIES_TAB_ACCESS = "oracle.communications.ordermanagement.security.access.dependencies";
	public static final String CONFIG_ROLES_WITH_AMENDMENTS_TAB_ACCESS = "oracle.communications.ordermanagement.security.access.amendments";
	public static final String CONFIG_ROLES_WITH_ACTIVITY_TAB_ACCESS = "oracle.communications.ordermanagement.security.access.activity";
	public static final String CONFIG_ROLES_WITH_DATA_TREE_ACCESS = "oracle.communications.ordermanagement.security.access.data-tree";
	
	/**
	 * Table layout keys. Like every value in the map, they are stored as the raw text of the
	 * element, so any numeric meaning is parsed by whoever reads the map.
	 */
	public static final String CONFIG_TABLE_LAYOUT_THRESHOLD = "oracle.communications.ordermanagement.table-layout.threshold";
	public static final String CONFIG_TABLE_SIZE             = "oracle.communications.ordermanagement.table-layout.size";
	public static final String CONFIG_TABLE_FETCH_SIZE        = "oracle.communications.ordermanagement.table-layout.fetch-size";
	
	/**
	 * Load Config XML File.
	 * @param location
	 * @return the root element, or null if it could not be loaded
	 */
	public static Element loadConfigParameterMappings(String location) {
		// Only parses the document. The name/value map comes from passing the returned root, which
		// may be null, to the Element overload.
		return loadDocument(location);
	}
	
	/**
	 * Converts the loaded configuration root element into a name/value map.
	 * Returns an empty map if the root is null.
	 */
	public static Map<String,String> loadConfigParameterMappings(Element root) {
		// A null root means loadDocument failed and has already logged the cause, so returning an
		// empty map lets callers carry on without a null check. The empty map returned here is
		// immutable, so callers must not add to it.
		if (root == null) {
			return Collections.emptyMap();
		}
		return getConfigParameterMappings(root);
	}
	
	/**
	 * Given the location of configuration XML (full URL)
	 * load and parse it to the Element.
	 */
	public static Element loadDocument(String location) {
		Document doc = null;
		try {
			URL url = URLHelper.createURL(location);
		    InputSource xmlInp = new InputSource(url.openStream());
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Must run before newDocumentBuilder, because the builder takes its settings from the
			// factory when it is created.
			disableExternalEntities(docBuilderFactory);
			DocumentBuilder parser= docBuilderFactory.newDocumentBuilder();
			doc = parser.parse(xmlInp);
			Element root = doc.getDocumentElement();  
			// normalize merges adjacent text nodes. This matters because getSubTagValue reads only
			// the first child of a tag, so it now sees the whole text of a value rather than a
			// fragment.
			root.normalize();
			return root;
		} catch (SAXParseException err) {
			// SAXParseException extends SAXException, so it is caught first to log the line number
			// and system id of the parse error.
			OMSCatalogLogger.logErrorLoadingConfigXMLFile(location, " Parsing error ",
					" Line "+err.getLineNumber()+", uri "+err.getSystemId());
		} catch (SAXException e) {
			OMSCatalogLogger.logErrorLoadingConfigXMLFile(location, " Parsing error ",e.toString());
		} catch (MalformedURLException mfx) {
			// MalformedURLException extends IOException, so it must be caught ahead of IOException
			// to get its own message.
			OMSCatalogLogger.logErrorLoadingConfigXMLFile(location, " Malformed URL ", mfx.toString());
		} catch (IOException e) {
			OMSCatalogLogger.logErrorLoadingConfigXMLFile(location, " I/O exception ", e.toString());
		} catch(Exception pce) {
			// Anything else is logged with an empty reason, such as a ParserConfigurationException
			// from newDocumentBuilder or a runtime exception.
			OMSCatalogLogger.logErrorLoadingConfigXMLFile(location, "", pce.toString());
		}
		// Every failure path ends here, so callers get null instead of an exception.
		return null;
	}
	
	/**
	 * Turns off external entity resolution for each feature the parser supports.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		// Each feature is set in its own try block, so a parser that rejects one feature still
		// gets the others. A rejected feature is left at the parser's default.
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
		}
	}
	
	/**
	 * get the name and value of the config parameter attributes.
	 * @param root
	 * @return map of parameter name to value
	 */
	private static Map<String,String> getConfigParameterMappings(Element root) {
		Map<String,String> parameterMappings = new HashMap<String, String>();
		// getElementsByTagName matches at any depth in document order, so oms-parameter elements
		// nested anywhere under the root are collected.
		NodeList list = root.getElementsByTagName(PARAMETER);
		for (int loop=0; loop<list.getLength(); loop++) {
			Node node = list.item(loop);
			if (node != null) {
				String name = getSubTagValue(node,NAME);
				String value = getSubTagValue(node,VALUE);
				// A repeated name overwrites the earlier entry, so the last occurrence in the
				// document wins. A parameter missing its name tag is stored under the empty
				// string, and one missing its value tag gets an empty string as its value.
				parameterMappings.put(name, value);
			}
		}
		return parameterMappings;
	}
	
	/**
	 * Returns the text of the first child element named subTagName whose first child has a
	 * non-null node value. Same-named children that are empty, or that start with an element, are
	 * skipped. The text is not trimmed, and an empty string means no such child was found.
	 */
	private static String getSubTagValue(Node node, String subTagName) {
		String returnString = "";
		NodeList children = node.getChildNodes();
		for (int innerLoop=0; innerLoop<children.getLength(); innerLoop++) {
			Node child = children.item(innerLoop);
			if (child != null && 
					child.getNodeName() != null && 
					child.getNodeName().equals(subTagName)) {
				Node grandChild = child.getFirstChild();
				if (grandChild != null && grandChild.getNodeValue() != null) {
					return grandChild.getNodeValue();
				}
			}
		}
		return returnString;
	}
}
