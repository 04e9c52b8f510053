package com.brivanex.oms.request;

/**
 * Shared parameter names for request maps; a value must match the type its getter casts to, or the
 * cast fails.
 */
public interface ParameterKeys {

    /**
     * The user id.
     */
    public final static String USER_ID = "USER_ID";

    /**
     * The order.
     */
    public final static String ORDER_ID = "ORDER_ID";
    /**
     * The order key
     */
    public final static String ORDER_KEY = "ORDER_KEY";
    /**
     * An order id used for compensation.
     */
    public final static String COMPENSATION_ORDER_ID = "COMPENSATION_ORDER_ID";

    /**
     * An OrderHistoryData id
     */
    public final static String ORDER_HIST_ID = "ORDER_HIST_ID";

    /**
     * An OrderCoordinationSet id
     */
    public final static String ORDER_COORD_SET_ID = "ORDER_COORD_SET_ID";

    /**
     * Parent ID
     */
    public final static String PARENT_HIST_ID = "PARENT_HIST_ID";

    /**
     * A view
     */
    public final static String ORDER_VIEW_ID = "ORDER_VIEW_ID";
    /**
     * View vector.
     */
    public final static String ORDER_VIEWS_SET = "ORDER_VIEWS_SET";
    /**
     * The view according to a certain mnemonic.
     */
    public final static String ORDER_VIEW_MNEMONIC = "ORDER_VIEW_MNEMONIC";

    /**
     * A <code>short</code> representing an order type.
     */
    public final static String ORDER_TYPE = "ORDER_TYPE";
    /**
     * A type
     */
    public final static String ORDER_TYPE_ID = "ORDER_TYPE_ID";
    /**
     * A set of order types.
     */
    public final static String ORDER_TYPES_SET = "ORDER_TYPES_SET";
    /**
     * A set of order type mnemonics.
     */
    public final static String ORDER_TYPE_MNEMONIC = "ORDER_TYPE_MNEMONIC";
    /**
     * A <code>short</code> representing an order source.
     */
    public final static String ORDER_SOURCE = "ORDER_SOURCE";
    /**
     * An order source
     */
    public final static String ORDER_SOURCE_ID = "ORDER_SOURCE_ID";
    /**
     * A set of order sources.
     */
    public final static String ORDER_SOURCES_SET = "ORDER_SOURCES_SET";
    /**
     * A set of order sources mnemonics.
     */
    public final static String ORDER_SOURCE_MNEMONIC = "ORDER_SOURCE_MNEMONIC";

    /**
     * A View object. Not a JLabel...
     */
    public final static String VIEW = "View";

    /**
     * The id of the notification.
     */
    public final static String NOTIFICATION_ID = "NOTIFICATION_ID";

    /**
     * The id of the notification history.
     */
    public final static String NOTIFICATION_HIST_ID = "NOTIFICATION_HIST_ID";

    /**
     * A State object.
     */
    public final static String STATE = "STATE";
    /**
     * A State id
     */
    public final static String STATE_ID = "STATE_ID";
    /**
     * A set of State identifiers
     */
    public final static String STATES_LIST = "STATES_LIST";
    /**
     * The aspects tab according to a certain mnemonic.
     */
    public final static String STATE_MNEMONIC = "STATE_MNEMONIC";

    /**
     * A Status object.
     */
    public final static String STATUS = "STATUS";
    /**
     * An Status id
     */
    public final static String STATUS_ID = "STATUS_ID";
    /**
     * A set of Status identifiers
     */
    public final static String STATUSES_SET = "STATUSES_SET";
    /**
     * The status tab according to a certain mnemonic.
     */
    public final static String STATUS_MNEMONIC = "STATUS_MNEMONIC";

    /**
     * Compensation order action.
     */
    public final static String COMPENSATION_ACTION = "COMPENSATION_ACTION";

    /**
     * A Process object.
     */
    public final static String PROCESS = "PROCESS";
    /**
     * The unique identifier of a Process.
     */
    public final static String PROCESS_ID = "PROCESS_ID";
    /**
     * The mnemonic describing a Process.
     */
    public final static String PROCESS_MNEMONIC = "PROCESS_MNEMONIC";

    /**
     * Client reference to an order.
     */
    public final static String REFERENCE = "REFERENCE";

    /**
     * Task
     */
    public final static String TASK = "TASK";
    /**
     * Task id.
     */
    public final static String TASK_ID = "TASK_ID";
    /**
     * Task type.
     */
    public final static String TASK_TYPE = "TASK_TYPE";
    /**
     * Task mnemonic.
     */
    public final static String TASK_MNEMONIC = "TASK_MNEMONIC";

    /**
     * The id of a remark
     */
    public final static String REMARK_ID = "REMARK_ID";

    /**
     * The id a responsibility or set of responsibilities.
     */
    public final static String RESPONSIBILITY_ID = "RESPONSIBILITY_ID";

    /**
     * A time period.
     */
    public final static String FROM_TIME = "FROM_TIME";
    /**
     * Upper bound of the time period that starts at FROM_TIME.
     */
    public final static String TO_TIME = "TO_TIME";

    /**
     * A selection unit.
     */
    public final static String UNIT = "UNIT";

    /**
     * Summary level
     */
    public final static String SUMMARY_LEVEL = "SUMMARY_LEVEL";

    /**
     * Cartridge id.
     */
    public final static String CARTRIDGE_ID = "CARTRIDGE_ID";
    /**
     * A List of cartridges.
     */
    public final static String CARTRIDGES = "CARTRIDGES";

    /**
     * A Namespace id.
     */
    public final static String NAMESPACE_ID = "NAMESPACE_ID";
    /**
     * A namespace version id.
     */
    public final static String NAMESPACE_VERSION_ID = "NAMESPACE_VERSION_ID";
    /**
     * The mnemonic describing a Namespace.
     */
    public final static String NAMESPACE_MNEMONIC = "NAMESPACE_MNEMONIC";

    /**
     * System property
     */
    public final static String IS_NOTIFICATION_BASED_ACKNOWLEDGEMENTS = "IS_NOTIFICATION_BASED_ACKNOWLEDGEMENTS";

    /**
     * A SortedHeader object.
     */
    public final static String SORTED_HEADER = "SORTED_HEADER";

    /**
     * A WorkstreamPositionIds List object.
     */
    public final static String WORKSTREAM_POSITION_IDS_LIST = "WORKSTREAM_POSITION_IDS_LIST";

    /**
     * A workstream retry number.
     */
    public final static String WORKSTREAM_RETRY_NUMBER = "WORKSTREAM_RETRY_NUMBER";

    /**
     * Used to request if second task under workstream is ready.
     */
    public final static String NEXT_WORKSTREAM_TASK_IS_READY = "NEXT_WORKSTREAM_TASK_IS_READY";

    /**
     * A ProcessPosition object.
     */
    public final static String PROCESS_POSITION = "PROCESS_POSITION";

    /**
     * The task/s is/are part of a Workstream (Boolean).
     */
    public final static String IS_WORKSTREAM = "IS_WORKSTREAM";

    /**
     * The next task is in the user's workgroup or not (Boolean).
     */
    public final static String IS_NEXT_TASK_IN_USER_WORKGROUP = "IS_NEXT_TASK_IS_IN_USER_WORKGROUP";

    /**
     * indicates if the user adds a remark thread or uses an existing thread.
     */
    public final static String ADD_THREAD = "ADD_THREAD";

    /**
     * The reason for the request.
     */
    public final static String REASON = "REASON";

    /**
     * A message.
     */
    public final static String MESSAGE = "MESSAGE";

    /**
     * Value type is fixed by its users.
     */
    public final static String ACCEPT = "ACCEPT";

    /**
     * The Context that was active in the request.
     */
    public final static String CONTEXT_TYPE = "CONTEXT_TYPE";

    /**
     * The id of an ordercomponentchangeid.
     */
    public final static String ORDER_CHANGE_ID = "ORDER_CHANGE_ID";

    /**
     * Amendment and fallout keys; the value types are set by the code that uses them.
     */
    public final static String AMENDMENT = "AMENDMENT";

    public final static String MATCHED_ORDER_ID = "MATCHED_ORDER_ID";

    public final static String AMENDMENT_STATUS = "AMENDMENT_STATUS";

    public final static String FALLOUT = "FALLOUT";

    public final static String FALLOUT_STATUS = "FALLOUT_STATUS";

    public final static String ORDER_DATA_AND_TEMPLATE = "ORDER_DATA_AND_TEMPLATE";

    /**
     * BaseRequest.getLocale casts this value to java.util.Locale.
     */
    public final static String LOCALE = "LOCALE";

    public final static String IS_CANCELLING = "IS_CANCELLING";

    public final static String IS_CANCELLED = "IS_CANCELLED";

    public final static String IN_GRACE_PERIOD = "IN_GRACE_PERIOD";

    public final static String EXPECTED_ORDER_COMPLETION_DATE = "EXPECTED_ORDER_COMPLETION_DATE";

    public final static String EXPECTED_START_DATE = "EXPECTED_START_DATE";

    public final static String REQUESTED_DELIVERY_DATE = "REQUESTED_DELIVERY_DATE";

    public final static String EXPECTED_DURATION = "EXPECTED_DURATION";

    public final static String CREATION_DATE = "CREATION_DATE";

    /**
     * The key string says NODES while the constant says RECORDS; the string is what lands in the
     * map.
     */
    public final static String SHOW_ALL_DATAHISTORY_RECORDS = "SHOW_ALL_DATAHISTORY_NODES";

    public final static String ORDER_COMPONENTS = "ORDER_COMPONENTS";

    public final static String COMPENSATION_TASK_AVAILABLE = "COMPENSATION_TASK_AVAILABLE";

}
