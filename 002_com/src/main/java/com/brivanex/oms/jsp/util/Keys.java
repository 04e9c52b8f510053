/*
 * Gathers the fixed string names that separate pieces of the web tier must agree on: session and
 * request attribute names, request parameter names, screen identifiers, sort and filter settings,
 * order and user field names, error markers, and a few ready-made user messages. No method is
 * declared, so the values act only as shared keys. Something stored under one constant is found
 * only by code that reads it back with the same string. Values are case-sensitive, and two
 * constants with equal values address the same slot. The two arrays at the end map numbered sort
 * positions onto sort keys declared earlier.
 */
package com.brivanex.oms.jsp.util;

/**
 * Every field in an interface is implicitly public, static and final, so the explicit modifiers
 * below change nothing. A class may read them as Keys.NAME or, by implementing Keys, use the bare
 * names. Each String here is a compile-time constant, which javac copies into every class that
 * reads it. After a value is changed, all such classes must be recompiled or they keep the old
 * string.
 */
public interface Keys {

    /**
     * Short values such as this one are opaque keys whose exact spelling is all that matters. A
     * new constant must not reuse a value already taken unless it is meant to share that slot.
     */
    public static final String REQUEST_CONTROLLER = "rc";
    public static final String SCREEN_FLOW_MGR = "scm";                                 // Value of this is the HttpSession attribute name
    /**
     * A request attribute lasts only for one request and its forwards, unlike the session
     * attribute named by SCREEN_FLOW_MGR. A value stored under this key therefore does not carry
     * over to the user's next request.
     */
    public static final String CURRENT_SCREEN = "cs";                                   // Value of this is the request attribute name
    public static final String LOGIN_URL = "lu";
    public static final String PREVIOUS_SCREEN = "ps";
    public static final String REQUEST_MAP_URL = "rmu";
    public static final String WORKLIST = "worklist";
    public static final String QUERY_RESULTS = "queryResults";
    public static final String NOTIFICATIONS = "nl";
    public static final String ORDER_EDITOR = "oe";
    public static final String DATA_HISTORY = "dh";
    public static final String NOTIFICATION_HISTORY = "nh";
    /**
     * CHANGE_STATE and CHANGE_STATE_TARGET near the end are separate keys; the value
     * changeStateTarget does not reach anything stored under changeState.
     */
    public static final String CHANGE_STATE = "changeState";
    public static final String PREFERENCES = "prefs";
    /** The value of the defPreference can only be 1 or 0; 1 - Default Preference; 0 - Not Default Preference */
    public static final String DEF_PREFERENCE = "defPreference";
    /** The preference name associated with the current preference */
    public static final String PREFERENCE_NAME = "preferenceName";
    /**
     * PREFERENCE_NAMES and PREF_NAMES_SELECT hold different strings, preferenceNames and
     * prefNames. Storing under one and reading with the other yields nothing.
     */
    public static final String PREFERENCE_NAMES = "preferenceNames";
    public static final String PREF_NAMES_SELECT = "prefNames";                         // List of preference names used in the select item body
    /**
     * Like the name keys above, the id has two separate keys, preferenceId and prefIdParam.
     * Reading with the wrong one finds nothing.
     */
    public static final String PREFERENCE_ID = "preferenceId";
    public static final String PREF_ID_PARAM = "prefIdParam";
    /* The request parameter that indicates the class name which invokes the manage preference pop up.
       Because of this parameter the JS can tell upon the callback whether to reload worklist or query result model
     */
    public static final String PREF_NAME_CLASS = "prefNameClass";
    public static final String DEF_PREF_DELETED = "defaultPrefDeleted";                 // Request attribute name specifying whether the default preference was deleted

    public static final String AVAILABLE_HEADERS = "availableHeaders";          // List of Available headers to be used by the Manage Preferences page
    public static final String SELECTED_HEADERS = "selectedHeaders";            // List of selected headers used by the Manage Preferences page
    /**
     * Unlike the single-valued keys around it, SORT_HEADERS is described by its trailing comment
     * as naming an array. Its first element is reached through the SORT_HEADER key on the next
     * line.
     */
    public static final String SORT_HEADERS = "sortHeaders";                            // Array of sort headers
    public static final String SORT_HEADER = "sortHeader";                              // First element in the SORT_HEADERS array
    /**
     * The numbering starts at SORT_HEADER, which has no 1 in its value, then continues as
     * sortHeader2 to sortHeader5, so five sort levels are named in all.
     */
    public static final String SORT_HEADER2 = "sortHeader2";
    public static final String SORT_HEADER3 = "sortHeader3";
    public static final String SORT_HEADER4 = "sortHeader4";
    public static final String SORT_HEADER5 = "sortHeader5";
    public static final String PREFS_TITLE = "prefstitle";
    public static final String PREFS_COL_TITLE = "pct";

    public static final String OMS_CONTROLLER = "omscontroller";
    public static final String OMS_SESSION = "omssession";

    public static final String ORDER_ID_FILTER = "orderIDFilter";
    public static final String REFERENCE_FILTER = "referenceFilter";
    /**
     * Sort orders are numbered the same way as sort headers, so level n pairs sortOrderN with
     * sortHeaderN. For example, level 3 uses sortOrder3 with sortHeader3, and level 1 uses the
     * unnumbered sortOrder with sortHeader.
     */
    public static final String SORT_ORDER = "sortOrder";
    public static final String SORT_ORDER2 = "sortOrder2";
    public static final String SORT_ORDER3 = "sortOrder3";
    public static final String SORT_ORDER4 = "sortOrder4";
    public static final String SORT_ORDER5 = "sortOrder5";
    public static final String SORT_COLUMN = "sortByColumn";
    public static final String DISPLAY_COLUMNS = "display";
    /**
     * ASC and DESC are spelled like the SQL ORDER BY direction words. String.equals is
     * case-sensitive, so a value of asc would not equal ASCENDING.
     */
    public static final String ASCENDING = "ASC";
    public static final String DESCENDING = "DESC";
    /**
     * The value sortDESC is a key name, not a direction. It is a different string from DESCENDING,
     * and the two must not be swapped.
     */
    public static final String SORT_DESCENDING = "sortDESC";
    public static final String FILTER_TASK = "filterTask";
    public static final String FILTER_STATES = "filterStates";
    public static final String FILTER_FIELD = "filterField";


    public static final String WORKLIST_MDL = "worklistMdl";                            // Value of this is the HttpSession attribute name
    public static final String NOTIFICATION_MDL = "notificationMdl";                    // Holds a VFOMSQueryExecuteModel object containing the data and properties defined for generating notifications.
    public static final String QUERY_MDL = "queryMdl";
    public static final String PAGE_ACTION = "pageAction";
    public static final String PAGE_INDEX = "index";
    public static final String WL_MODEL_TS = "wl_mdl_ts";
    public static final String NL_MODEL_TS = "nl_mdl_ts";
    public static final String SAVEORDER_SUCCESSFUL = "saveorder_successful";
    public static final String CREATION_TASKS = "creation_tasks";
    public static final String ORDER_HISTORY_SUMMARY = "orderHistorySummary";
    public static final String ORDER_HISTORY_TASKS = "orderHistoryTasks";
    public static final String COMPENSATIONS = "compensations";
    public static final String ORDER_LIST_TYPE = "orderListType";        // Defines if the current screen is  Worklist, Order Editor, Notification List etc.

    //************************************
    //    Order History Pop Up constants  *
    //************************************

    public static final String EDIT_REMARK = "editRemark";
    public static final String REMARK_RESPONSE = "remarkResponse"; 	// the key itself can be anything.
    public static final String REASON_RESPONSE = "reasonResponse";
    public static final String EXCEPTION_RESPONSE = "PEResponse"; 	// the key itself can be anything.
    public static final String COMPENSATION_HISTORY_RESPONSE = "CHResponse";
    public static final String COMPENSATION_INFO_TYPE = "CompensationInfoType";
    public static final String PROCESS_HISTORY_DETAILS_RESPONSE = "PHDetailsResponse";
    public static final String PROCESS_HISTORY_RESPONSE = "ProcessHistoryResponse";
    public static final String USER_STATE_ID = "UserStateID"; // to store the task state id in a virtual field.
    public static final String WL_FILTER_HEADERS = "WLFilterHeaders";
    /**
     * These three values are short codes that share the same beginning and differ only at the end.
     * Copy them through the constants rather than retyping the strings.
     */
    public static final String WL_FILTER_ALL_STATE = "WL_F_A_S";
    public static final String WL_FILTER_ALL_ORDER_STATE = "WL_F_A_O_S";
    public static final String WL_FILTER_ALL_EXEC_MODE = "WL_F_Exec_Mode";
    public static final String PREVIEW = "printPreview";
    public static final String PROCESS_HISTORY = "processHistory";          // current screen (set at ScreenFlowManager) - Process History
    public static final String EXCEPTION_PROCESSING = "exceptionProcessing"; // current screen (set at ScreenFlowManager) - Exception Processing
    public static final String ADD_ACKNOWLEDGEMENT = "addAck";              // current screen (set at ScreenFlowManager) - Add Acknowlegement
    public static final String ADD_REMARK = "addRemark";                    // current screen (set at ScreenFlowManager) - Add Remark
    public static final String ORDER_LIST_OPTION = "orderListOption";       // action triggered - value of drop down displayed in Data History pop-up
    public static final String DESTINATION_URL = "destinationURL";
    public static final String COPY = "copy";                               // used in Data History pop-up, whether to copy or reassign attachments to different order
    public static final String ORDER_LIST_ERROR = "orderListError";         // errors encountered during search
    public static final String REMARK_HIST_ID = "remarkHistID";
    public static final String REMARK_MESSAGE = "RemarkMsg";
    public static final String FIXED_DISPLAY_COUNT = "fixedDisplayCount";
    public static final String AVAILABLE_CARTRIDGES = "availableCartridges";
    public static final String LOGIN_SCREEN = "login_screen";
    public static final String MNEMONIC_SET = "mnemonic_set";
    public static final String SELECTED_MNEMONIC = "selected_mnemonic";
    public static final String HANDLER_FACTORY = "handlerFactory";          // HandlerFactory object allocated to current Session, used to trigger getDocument() methods on data handlers
    /**
     * ORDER_LIST_ACTION_DEFAULT and ORDER_LIST_ACTION_DEFAULTS differ only by a trailing s in both
     * name and value, so they are two distinct keys. The selected variant two lines down is a
     * third one.
     */
    public static final String ORDER_LIST_ACTION_DEFAULT = "orderListActionDefault";
    public static final String ORDER_LIST_ACTION_DEFAULTS = "orderListActionDefaults";
    public static final String SELECTED_ORDER_LIST_ACTION_DEFAULT = "selectedOrderListActionDefault";
    public static final String FILTER_TEMP = "filterTemp";
    public static final String FILTERHEADER = "filterH";
    public static final String FILTER_DETAILOPTIONS = "detailOptions";
    public static final String FILTER_SELECTEDOPTION = "selectedOption";
    public static final String FILTER_DETAILS = "filterDetails";
    public static final String FILTER_DETAILS_VALUE = "filterDetailsValue";
    public static final String TRANSITIONABLE = "transitionable";
    public static final String EXPLICIT_REFRESH = "explicitRefresh";
    public static final String PING_ACCESS_DB = "padb";
    public static final String PING_ROW_LIMIT = "prl";
    public static final String PING_SLEEP_TIME = "pst";

    // Following constants are provided for the schemas
    public static final String XML_REQUEST_TYPE = "xml-request-type";
    /**
     * These keys use hyphens, unlike the camel-case keys elsewhere. A hyphen is valid in an
     * attribute name, but a JSP EL dotted lookup cannot express it. A page would need bracket
     * syntax such as requestScope['xml-document'] to read one.
     */
    public static final String XML_DOCUMENT = "xml-document";
    public static final String XML_NAMESPACE = "xml-namespace";
    public static final String EMAIL_ADDRESS = "EmailAddress";
    public static final String TIME_ZONE = "timezone";
    /**
     * Six states (Accepted, Assigned, Received, Suspend, Others and Complete) each get a pair of
     * keys, one ending in FgColor and one in BgColor, giving twelve keys. Adding a state means
     * adding both halves of its pair.
     */
    public static final String ACCEPTED_FG_COLOR = "AcceptedFgColor";
    public static final String ACCEPTED_BG_COLOR = "AcceptedBgColor";
    public static final String ASSIGNED_FG_COLOR = "AssignedFgColor";
    public static final String ASSIGNED_BG_COLOR = "AssignedBgColor";
    public static final String RECEIVED_FG_COLOR = "ReceivedFgColor";
    public static final String RECEIVED_BG_COLOR = "ReceivedBgColor";
    public static final String SUSPEND_FG_COLOR = "SuspendFgColor";
    public static final String SUSPEND_BG_COLOR = "SuspendBgColor";
    public static final String OTHERS_FG_COLOR = "OthersFgColor";
    public static final String OTHERS_BG_COLOR = "OthersBgColor";
    public static final String COMPLETE_FG_COLOR = "CompleteFgColor";
    public static final String COMPLETE_BG_COLOR = "CompleteBgColor";
    /**
     * A single key, separate from the twelve colour keys above.
     */
    public static final String STATE_COLOR_PREFERENCES = "StateColorPreferences";
    public static final String REMARK_ACTION = "remarkAction";
    public static final String OPTION = "Option";
    public static final String ORDER_ID = "OrderID";
    public static final String REASON = "reason";
    public static final String SUSPEND_ORDER = "suspendOrder";
    public static final String CANCEL_ORDER = "cancelOrder";
    public static final String ORDER_HIST_ID = "OrderHistID";
    public static final String REMARK_ID = "RemarkID";
    public static final String REFERENCE = "Reference";
    /**
     * REF and REFERENCE are different strings, Ref and Reference, so each addresses its own entry.
     */
    public static final String REF = "Ref";
    public static final String EXPECTED_ORDER_COMPLETION_DATE = "ExpectedOrderCompletionDate";
    public static final String ORDER_TYPE = "OrderType";
    /**
     * Order type and order source each come in three forms: the plain name, a Mnemonic variant and
     * an ID variant. OrderType, OrderTypeMnemonic and OrderTypeID are three separate keys.
     */
    public static final String ORDER_TYPE_MNEMONIC = "OrderTypeMnemonic";
    public static final String ORDER_TYPE_ID = "OrderTypeID";
    public static final String ORDER_SOURCE = "OrderSource";
    public static final String ORDER_SOURCE_MNEMONIC = "OrderSourceMnemonic";
    public static final String ORDER_SOURCE_ID = "OrderSourceID";
    public static final String NAMESPACE = "Namespace";
    public static final String VERSION = "Version";
    public static final String PROCESS_STATUS = "ProcessStatus";
    public static final String NAMESPACE_VERSION = "NamespaceVersion";
    public static final String PRIORITY = "Priority";
    /**
     * The value here is State with a capital S, while STATE further down is state in lower case.
     * Attribute names and equals comparisons are case-sensitive, so these are two distinct keys.
     */
    public static final String TASK_STATE = "State";
    public static final String ORDER_STATE = "OrderState";
    public static final String TARGET_ORDER_STATE = "TargetOrderState";

    // For Bulk Execution QUery View
    public static final String EXECUTION_MODE = "ExecutionMode";
    public static final String FALLOUT = "Fallout";
    public static final String COMPENSATION_ID = "CompensationID";



    // Request attribute names for Order Editor constants
    public static final String LIST_S_N_S_RESPONSE = "ListSNSResponse"; // Value of this attribute holds a SNSListResponse instance of the result set from a FilterConstants.SCHEDULE_FILTER call
    public static final String ASSIGNABLE_USERS = "AssignableUsers";
    public static final String SUSPENDABLE_STATES = "SuspendableStates";
    public static final String COMPLETION_STATUSES = "CompletionStatuses";
    public static final String TASK_DESCRIPTION = "TaskDescription";
    public static final String STATE_ID = "StateID";
    public static final String ASSIGN_TO_USER = "AssignToUser";
    public static final String STATUS_ID = "StatusID";
    /**
     * Lookups match on the values IsReceived and IsAccepted. The constant names play no part at
     * run time.
     */
    public static final String IS_RECEIVABLE = "IsReceived";
    public static final String IS_ACCEPTABLE = "IsAccepted";
    public static final String NOTIFICATION_ID = "NotifID";
    public static final String NOTIFICATION_DESCRIPTION = "NotifDescription";

    // Error Constants
    public static final String EXCEPTION_MESSAGE = "ExceptionMessage";
    public static final String EXCEPTION_STACK_TRACE = "ExceptionStackTrace";
    public static final String EXCEPTION_TYPE = "ExceptionType";
    public static final String ERROR_CODE = "ErrorCode";
    /**
     * This value and PROXY_ERROR's value contain a space. That is allowed in map keys and
     * attribute names but rules out an EL dotted lookup.
     */
    public static final String ORACLE_ERROR = "Oracle Error";
    public static final String APPLICATION_WARNING = "Warning";
    public static final String LOGIN_FAILED = "LoginFailed";            // Request attribute name to hold the login error details.
    public static final String AUTH_TO_USERADMIN_FAILED = "NotAuthToUserAdmin";
    public static final String PROXY_ERROR = "Proxy Error";
    public static final String HAS_STACK_TRACE = "HasStackTrace";

    // Order Summarization Screen
    public static final String UNIT = "Unit";
    public static final String RESULT_FORMAT = "ResultFormat";
    public static final String FROM = "From";
    public static final String TO = "To";
    public static final String SUMMARIZED_BY = "SummarizedBy";
    public static final String RESPONSIBILITY = "Responsibility";
    public static final String TASK = "Task";
    public static final String NAMESPACES = "Namespaces";
    public static final String NAMESPACE_VERSIONS = "NamespaceVersions";
    /**
     * Each Selected key here sits beside a key of the same stem without the prefix, such as
     * Namespaces and SelectedNamespace. Both strings are distinct keys.
     */
    public static final String SELECTED_NAMESPACE = "SelectedNamespace";
    public static final String SELECTED_NAMESPACE_VERSION = "SelectedNamespaceVersion";
    public static final String SELECTED_ORDER_TYPE = "SelectedOrderType";
    public static final String SELECTED_ORDER_SOURCE = "SelectedOrderSource";
    public static final String SELECTED_SUMMARIZEDBY = "SelectedSummarizedBy";

    /**
     * Each statistic has a base key and a key whose value is the base value plus Model. For
     * example, OrderVolume and OrderVolumeModel are two separate entries.
     */
    public static final String PENDING_ORDERS = "PendingOrders";
    public static final String PENDING_ORDERS_MODEL = "PendingOrdersModel";

    public static final String ORDER_VOLUME = "OrderVolume";
    public static final String ORDER_VOLUME_MODEL = "OrderVolumeModel";

    public static final String COMPLETED_ORDER_STATS = "CompletedOrderStats";
    public static final String COMPLETED_ORDER_STATS_MODEL = "CompletedOrderStatsModel";

    public static final String COMPLETED_TASK_STATS = "CompletedTaskStats";
    public static final String COMPLETED_TASK_STATS_MODEL = "CompletedTaskStatsModel";

    public static final String SELECTED_UNIT = "SelectedUnit";
    public static final String SELECTED_RESULT_FORMAT = "SelectedResultFormat";
    public static final String SELECTED_RESPONSIBILITY = "SelectedResponsibility";
    public static final String SELECTED_TASK = "SelectedTask";
    /**
     * DateFrom, SelectedDateFrom and the From key above are three distinct strings. A value stored
     * under one is not visible through the others.
     */
    public static final String DATE_FROM = "DateFrom";
    public static final String DATE_TO = "DateTo";
    public static final String ORDER_TYPES = "OrderTypes";
    public static final String ORDER_SOURCES = "OrderSources";
    public static final String RESPONSIBILITIES = "Responsibilities";
    public static final String TASKS = "Tasks";
    public static final String SELECTED_DATE_FROM = "SelectedDateFrom";
    public static final String SELECTED_DATE_TO = "SelectedDateTo";
    public static final String SORT_TASK_ID = "SortTaskID";
    public static final String SORT_TASK_DESC = "SortTaskDesc";

    /**
     * The attachment file name key is separate from the attfile key at the end; the two strings
     * differ entirely.
     */
    public static final String ATTACHMENT_FILE_NAME = "AttachmentFileName";
    public static final String ATTACHMENT_ID = "AttachmentID";

    // Request Attribute names that hold values to form the link to be invoked upon clicking Back button in Order Summarization Pop Up
    public static final String RESULT_FORMAT_STR = "ResultFormatStr";
    /** This represents the request attribute name that holds a value related to a bar chart*/
    public static final String BAR_CHART_DATA_VALUE = "BarChartDataValue";

    // Process Details
    public static final String ORDER_SAVED = "OrderSaved";
    public static final String VIEW_ID = "ViewID";
    public static final String VIEW = "View";


    /**
     * This is a String field, not a type. Inside a class that implements Keys, the simple name
     * OMSException in an expression resolves to this field even if a class of that name is also in
     * scope, because Java prefers a variable over a type where both fit. Qualify the class name in
     * that case.
     */
    public static final String OMSException = "OMSException";
    public static final String HAS_SCHEDULE_BASED_TASK = "hasScheduleBasedTask";

    // Add Attachment
    public static final String ADDATTACHMENT = "AddAttachment";

    // Process Details
    public static final String ID = "id";
    /**
     * These lower-case keys (id, name, start, end) are short, common words. Any other code using
     * the same words in the same scope shares the same entry.
     */
    public static final String NAME = "name";
    public static final String START = "start";
    public static final String END = "end";
    /**
     * The constant is IS_COMPLETE, but the stored string is isCompleted, which is what any lookup
     * must match.
     */
    public static final String IS_COMPLETE = "isCompleted";
    public static final String PROCESS = "process";
    public static final String ACTUAL_DURATION = "actualDuration";
    public static final String EXPECTED_COMPLETION_DATE = "expectedCompletionDate";

    // Show as filtered Node
    public static final String FILTERED_NODE = "filteredNode";

    // Show State Changes
    public static final String NUM_OF_STATES = "numOfStates";
    public static final String STATE = "state";
    public static final String TIME_IN = "timeIn";
    public static final String DURATION = "duration";

    // Override Completion Status
    public static final String OVERRIDE = "Override";

    /** Defines the selected cartridge ID so BP relation location can be loaded from the correct cartridge delegates */
    public static final String SELECTED_CARTRIDGE_ID = "selectedCartridgeID";

    // Miscellaneous
    public static final String CREATE_VERSIONED_ORDERS = "createVersionedOrders";
    public static final String CREATE_ORDER_SHOW_NAMESPACE = "createOrderShowNamespace";

    //************************************
    //    User Preference Constants       *
    //************************************
    public static final String COLUMN_MNEMONIC = "columnMnemonic";
    /**
     * Worklist, notification and query each get a set of sort keys: column mnemonic, cartridge ID,
     * direction and header. Parallel keys across the three differ in their prefix.
     */
    public static final String COLUMN_CARTRIDGE_ID = "columnCartridgeID";
    public static final String WORKLIST_SORTED_COLUMN_MNEMONIC = "workListSortedColumnMnemonic";
    public static final String WORKLIST_SORTED_COLUMN_CARTRIDGE_ID = "workListSortedColumnCartridgeID";
    public static final String WORKLIST_SORTED_COLUMN_DIRECTION = "workListSortedColumnDirection";
    public static final String WORKLIST_SORTED_HEADER = "workListSortedHeader";
    public static final String NOTIFICATION_SORTED_COLUMN_MNEMONIC = "notificationSortedColumnMnemonic";
    public static final String NOTIFICATION_SORTED_COLUMN_CARTRIDGE_ID = "notificationSortedColumnCartridgeID";
    public static final String NOTIFICATION_SORTED_COLUMN_DIRECTION = "notificationSortedColumnDirection";
    public static final String NOTIFICATION_SORTED_HEADER = "notificationSortedHeader";
    public static final String QUERY_SORTED_COLUMN_MNEMONIC = "querySortedColumnMnemonic";
    public static final String QUERY_SORTED_COLUMN_CARTRIDGE_ID = "querySortedColumnCartridgeID";
    public static final String QUERY_SORTED_COLUMN_DIRECTION = "querySortedColumnDirection";
    /**
     * This value contains Column, so the string cannot be formed from the worklist or notification
     * header pattern. Use the constant itself.
     */
    public static final String QUERY_SORTED_HEADER = "querySortedColumnHeader";

    // For Orders View

    public static final String ORDER_COORD_SET_ID = "orderCoordSetID";
    public static final String PARENT_HIST_ID = "parentHistID";

    // For Workstream Processing
    public static final String WORKSTREAM_TASKS = "workstreamTasks";
    public static final String WORKSTREAM_RESPONSE = "workstreamResponse";
    /**
     * Only the key name is fixed here; how many retries are allowed depends on what is stored
     * under it.
     */
    public static final String WORKSTREAM_NUM_OF_RETRIES = "workstreamNumOfRetries";
    public static final String REFRESH_PAGE = "refreshPage";
    public static final String IS_PROCESS_WORKSTREAM = "isProcessWorkstream";

    public static final String NEXT_WORKSTREAM_TASK_IS_READY = "nextWorkstreamTaskIsReady";
    public static final String WORKSTREAM_MESSAGE = "workstreamMessage";

	/**
	 * This value is written in upper case with underscores, unlike its camel-case neighbours. It
	 * matches only that exact spelling.
	 */
	public static final String CONDITIONAL_RULE_EVAL_RESULTS = "CONDITIONAL_RULE_EVAL_RESULTS";
	public static final String HIDE_DIRTY_ORDER = "hideDirtyOrder";
	public static final String SECRET_KEY = "CHANGEME";
	public static final String IS_REQUEST_FROM_QUERY = "IS_REQUEST_FROM_QUERY";
	public static final String VIEW_REMARKS = "VVF_remarks";
	public static final String DO_NOT_CALL_VF = "doNotCallVF";
	
	 // Constants used in Save Current Query Feature
	   public static final String CURRENT_QUERY_NAME = "currentQuery";
	   public static final String SAVEAS_QUERY_NAME = "saveAsQueryName";
	   // Constants used for Compensation Action Feature in Amend Order
   public static final String SUSPEND_OPTION = "suspendOption";
   public static final String CANCEL_OPTION = "cancelOption";
   public static final String FAIL_OPTION = "failOption";
   public static final String GRACE_PERIOD_EXPIRY_DATE = "gracePeriodExpiry";
   /**
    * The event interval is split into four keys, one each for days, hours, minutes and seconds.
    * Each part is stored and read under its own name.
    */
   public static final String EVENT_INTERVAL_DAY = "eventIntervalDay";
   public static final String EVENT_INTERVAL_HR = "eventIntervalHr";
   public static final String EVENT_INTERVAL_MIN = "eventIntervalMin";
   public static final String EVENT_INTERVAL_SEC = "eventIntervalSec";
   /**
    * Unlike the keys around them, these two values are plain words, immediately and indefinitely.
    * Compared with equals, they match only that exact lower-case spelling.
    */
   public static final String IMMEDIATE_SUSPEND = "immediately";
   public static final String INFINITE_GRACE_PERIOD = "indefinitely";
   
   public static final String MULTI_ORDERIDS = "multiOrderIds";
   public static final String OPERATION = "operation";
   public static final String OPERATION_REPORT = "operationReport";
   public static final String REPORT = "report";
   public static final String VIEW_DISPLAY_MODE = "viewDisplayMode";
   public static final String AMEND_ORDER = "amendOrder";
   public static final String SUBMIT_OLDER_VERSION_AMENDMENT = "submitOlderVersionAmendment";
   public static final String SAVE_ORDER_INVOKED = "saveOrderInvoked";
   
   
   // Constants used for Create/Edit User Screens
   public static final String USER_NAME = "userName";
   public static final String USER_DESC = "userDesc";
   public static final String USER_EMAIL = "userEmail";
   public static final String USER_OLDPWD = "oldPassWd";
   public static final String USER_NEWPWD = "newPassWd";
   public static final String USER_NOROWS = "noOfRows";
   public static final String USER_WKGRPS = "workGroups";
   public static final String USER_ROLES = "userRoles";
   /**
    * The value triggeredaction is a key. The ACTION_ constants below hold upper-case words, which
    * are different strings, so the two kinds are not interchangeable.
    */
   public static final String ACTION = "triggeredaction";
   public static final String WORKGROUP_NAME = "workGroupName";
   public static final String EDIT_FLAGS = "editFlags";
   public static final String OLD_WORKGROUPS = "oldWorkGroups";
   public static final String OLD_ROLES = "oldRoles";
   /**
    * These error values are upper-case words with no spaces. ERROR, DELETEERROR and SEARCHERROR
    * are three separate keys.
    */
   public static final String CHANGE_PWD_ERROR = "ERROR";
   public static final String DELETE_PWD_ERROR = "DELETEERROR";
   public static final String SEARCH_USER_ERROR = "SEARCHERROR";
   
   /**
    * Lookups match the strings exactly as spelled here.
    */
   public static final String DELETE_SUCCESSFUL_MSG = "DELTESUCCESSFUL";
   public static final String CHANGE_PWD_SUCCESSFUL_MSG = "PWDCHANGEDSUCCESS";
   
   public static final String ACTION_CHANGEPASSWD = "CHANGEPASSWD";
   public static final String ACTION_DELETEUSERS  = "DELETEUSERS";
   public static final String ACTION_CREATEUSER = "CREATE";
   public static final String ACTION_EDITUSER = "EDITUSER";
   public static final String ACTION_SEARCHUSERS = "SEARCH";
   public static final String ACTION_GETDETAILS = "GETDETAILS";
   public static final String ACTION_NEWUSER = "NEWUSER";
   public static final String ACTION_ASSIGNUSERSTOWRKGRP = "ASSIGNUSERSTOWRKGRP";
   
   public static final String EMPTY = "";
   /**
    * The MSG_ constants hold whole sentences rather than keys, so each value is the message text
    * itself. Changing one changes the wording in every class that read it, once those classes are
    * recompiled.
    */
   public static final String MSG_CHANGE_PWD_SUCCESS = "Password Changed Successfully. Please re login to the OMS Application with your new Password";
   public static final String MSG_DELETE_PWD_SUCCESS = "User(S) Deleted Successfully";
   public static final String MSG_SEARCH_RESULTS_NOT_FOUND = "No Search Results Found";
   public static final String MSG_DETAILS_NOT_FOUND = "No Details Found";
   /**
    * This holds exactly the same text as MSG_SEARCH_RESULTS_NOT_FOUND. Code that checks a message
    * with equals cannot tell which of the two constants supplied it.
    */
   public static final String MSG_NO_RESULTS = "No Search Results Found";
   public static final String MSG_USER_CREATED = "User Created Successfully";
   public static final String MSG_USER_EDIT_SUCCESS = "User Edited Successfully";
   public static final String MSG_USER_ASSIGNMENT_SUCCESS = "User(s) Assigned Successfully";
   
   public static final String USERCREATED = "USERCREATED";
   public static final String USEREDITED = "USEREDITED";
   public static final String MESSAGE = "MESSAGE";
   public static final String SUCCESS_CODE = "SUCCESSCODE";
   public static final String SIZE_OF_TABLE = "SIZE_OF_TABLE";
   /**
    * The constant name and its value differ: USER_DATA_LIST stores under DATALIST.
    */
   public static final String USER_DATA_LIST = "DATALIST";
   public static final String USER_DETAILS = "USERDETAILS";
   public static final String OSM_WORKGROUPS = "OSM_WORKGROUPS";
   public static final String OSM_ROLES = "OSM_ROLES";
   
   /**
    * The stored text is Session Expired, including the space. Anything matching on it must use
    * that exact string.
    */
   public static final String SECURITY_VIOLATION = "Session Expired";
   public static final String IS_CREATE_REMARK_WITH_ATTACHMENT = "IsCreateRemarkWithAttachment";
   public static final String IS_REMARK_NOT_SAVED = "IsRemarkNotSaved" ;
   public static final String FORM_SUBMIT_OR_NOT = "formSubmitOrNot" ;
   
   /**
    * Each default reason is a short phrase of readable text rather than a key, one each for
    * cancel, suspend, resume, abort and fail.
    */
   public static final String DEFAULT_CANCEL_REASON = "Order Canceling" ;
   public static final String DEFAULT_SUSPEND_REASON = "Order Suspended" ;
   public static final String DEFAULT_RESUME_REASON = "Order Resumed" ;
   public static final String DEFAULT_ABORTED_REASON = "Order Aborted" ;
   public static final String DEFAULT_FAILED_REASON = "Order Failed" ;
   public static final String IS_NON_EMPTY_REASONS = "IS_NON_EMPTY_REASONS" ;
   
   public static final String NAVIGATION_EXCEPTION = "Navigation Exception";

   public static final String ORDER_MODIFIED_EXCEPTION = "order_modified_exception" ;   
   public static final String ACCEPTED_USER_NAME = "AcceptedUserName" ;
   
   public static final String WORKLIST_IS_READY = "worklistIsReady" ;
   public static final String CHANGE_STATE_TARGET = "changeStateTarget" ;
   
   /**
    * Unlike the other values, this is a relative URL path ending in .do, not an attribute name. A
    * relative path resolves against the path of the page or request that uses it.
    */
   public static final String QUERY_RESULTS_URL = "queryResults.do";
   public static final String ORDER_OPERATION = "OrderOperation";
   public static final String MULTIORDERTASK_TABLE = "MultiOrderTaskTable";
   public static final String EVALUATE_COMPENSATION_EXPRESSION = "EvaluateCompensationExpression";
    /**
     * Arrays are not compile-time constants, so they are built once when Keys is first initialized
     * and read at run time instead of being copied into callers. Index 0 is filled so that
     * positions 1 to 5 line up with the numbered keys. For example, PREF_SORT_HEADERS[1] is
     * sortHeader and [5] is sortHeader5. With a length of 6, index 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static String[] PREF_SORT_HEADERS = {"",SORT_HEADER,SORT_HEADER2,SORT_HEADER3,SORT_HEADER4,SORT_HEADER5};
    /**
     * Built the same way as PREF_SORT_HEADERS, so the same index selects a matching pair. For
     * example, index 2 gives sortOrder2 here and sortHeader2 there.
     */
    public final static String[] PREF_SORT_ORDERS = {"",SORT_ORDER,SORT_ORDER2,SORT_ORDER3,SORT_ORDER4,SORT_ORDER5};
    public static final String ATTACHMENT_FILE = "attfile";

}
