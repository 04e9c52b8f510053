/*
 * Reads scalar parameters out of DOM nodes and writes order data, order responses, errors and
 * warnings as hand-built XML text, mostly into an Appendable. The small appendXMLElement overloads
 * each write one element and escape text through getOrAppendXmlEscaped; larger writers such as
 * appendOrderProcessingResponseAsXMLElement and the CompensatedTask overload call them in a fixed
 * order. Order data is written recursively, either from DataInstance trees named through ViewNode,
 * or from DOM elements matched to OrderTemplateNode children, and each end tag recomputes the same
 * name as its start tag. Fixed header mnemonics map to and from numeric fixed header types through
 * two index-paired static arrays, which are loaded into a map when the class initialises.
 * IOException from the Appendable is rethrown unchecked.
 */
package com.brivanex.oms.jsp.xmlapi;

import com.brivanex.oms.automation.plugin.database.NoNamespaceDOMXPath;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.TaskExecutionItem;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.OrderProcessingResponse;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.util.StringUtil;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * All members are static. The only shared state is the mnemonic map, which is filled once in the
 * static initialiser and only read after that.
 */
public class XMLProcessorUtil {
	private static Log log = LogFactory.getLog(XMLProcessorUtil.class);

	/**
	 * Maps each XML API fixed header mnemonic to its fixed header type code, stored as a decimal
	 * string; getFixedHeaderFromXMLAPIMnemonic parses the code back to an int.
	 */
	private static Map<String,String> XMLAPIMnemonics = null;

    /**
     * Element name of the order data root. It is written as the element name for a root view node
     * and is also the search target in getOrderDataRootNode.
     */
    public static final String DATA_ROOT_XPATH = "_root";

    private static final String XML_ORDER_SEQ_ID = "_order_seq_id";
    private static final String XML_ORDER_HIST_SEQ_ID = "_order_hist_seq_id";
    private static final String XML_STATE_ID = "_order_state";
    private static final String XML_TASK_ID = "_task_id";
    private static final String XML_ORDER_TYPE = "_order_type";
    private static final String XML_ORDER_SOURCE = "_order_source";
    private static final String XML_REFERENCE_NUMBER = "_reference_number";
    private static final String XML_PRIORITY = "_priority";
    private static final String XML_USER = "_user";
    private static final String XML_PROCESS = "_process_description";
    private static final String XML_PROCESS_STATUS = "_process_status";
    private static final String XML_DATE_STARTED = "_date_pos_started";
    private static final String XML_DATE_CREATED = "_date_pos_created";

    private static final String XML_REQUESTED_DELIVERY_DATE = "_requested_delivery_date";
    private static final String XML_EXPECTED_START_DATE = "_expected_start_date";
    private static final String XML_EXPECTED_DURATION = "_expected_duration";
	private static final String XML_COMPL_DATE_EXPECTED = "_compl_date_expected";

    private static final String XML_NUM_REMARKS = "_num_remarks";
    private static final String XML_NOTIFICATION_DESCRIPTION = "_notif_desc" ;
    private static final String XML_NOTIFICATION_PRIORITY = "_notif_priority" ;
    private static final String XML_NOTIFICATION_TYPE = "_notif_type";
    private static final String XML_NOTIFICATION_DATE = "_notif_time";

    private static final String XML_COMPLETION_DATE = "_ord_completion_date";
    private static final String XML_GRACE_PERIOD_COMPLETION_DATE = "_grace_period_completion_date";

    private static final String XML_NAMESPACE = "_namespace";
    private static final String XML_VERSION = "_version";

    private static final String XML_ORDER_STATE = "_current_order_state";

    private static final String XML_TARGET_ORDER_STATE = "_target_order_state";

    private static final String XML_TASK_EXECUTION_MODE = "_execution_mode";
    private static final String XML_FLEXIBLE_HEADER = "_header";
    private static final String XML_ORDER_KEY = "_key";
    private static final String ORDER_SUBJECT = "OrderSubject";

    /**
     * Attribute names written by addStandardXMLAttrbutes; appendAddedXMLElement reads the first
     * two back from incoming elements, so renaming one changes both the output and what input is
     * recognised.
     */
    private static final String XML_INDEX_ATTR = "index";
    private static final String XML_REFERENCE_INDEX_ATTR = "referencedIndex";
    private static final String XML_ISFALLOUT_ATTR = "isFallout";
    private static final String XML_INSTANTLOCKED_ATTR = "instanceLocked";

    public static final String XML_TASK_WORKGROUPS = "_workgroups";

    /**
     * Paired by position with mnemonicMap: entry i here names the fixed header type code at entry
     * i there, and both arrays hold 31 entries. A new mnemonic needs a matching code at the same
     * index, otherwise the static initialiser fails with an index error or pairs names with the
     * wrong types.
     */
    private static final String[] mnemonics = {
    	XML_ORDER_SEQ_ID,
    	XML_ORDER_HIST_SEQ_ID,
    	XML_STATE_ID,
    	XML_TASK_EXECUTION_MODE,
    	XML_TASK_ID,
    	XML_ORDER_TYPE,
    	XML_ORDER_SOURCE,
    	XML_ORDER_STATE,
    	XML_TARGET_ORDER_STATE,
    	XML_REFERENCE_NUMBER,
    	XML_PRIORITY,
    	XML_USER,
    	XML_PROCESS,
    	XML_PROCESS_STATUS,
    	XML_DATE_STARTED,
    	XML_DATE_CREATED,
    	XML_REQUESTED_DELIVERY_DATE,
        XML_EXPECTED_START_DATE,
        XML_EXPECTED_DURATION,
    	XML_COMPL_DATE_EXPECTED,
    	XML_COMPLETION_DATE,
    	XML_GRACE_PERIOD_COMPLETION_DATE,
    	XML_NUM_REMARKS,
    	XML_NOTIFICATION_DESCRIPTION,
    	XML_NOTIFICATION_PRIORITY ,
    	XML_NOTIFICATION_TYPE,
    	XML_NOTIFICATION_DATE,
    	XML_NAMESPACE,
    	XML_VERSION,
    	XML_TASK_WORKGROUPS,
    	XML_ORDER_KEY
    };

	/**
	 * Fixed header type codes, compared against FixedHeader.getFixedType() and later passed to
	 * FixedHeader.getFixedHeader. All codes are distinct, so the reverse lookup in
	 * getFixedHeaderMnemonic finds at most one index.
	 */
	private static final int[] mnemonicMap = {
		0,
		1,
		11,
		25,
		13,
		10,
		9,
		23,
		24,
		7,
		8,
		14,
		5,
		6,
		12,
		4,
		30,
		28,
		29,
		2,
		20,
		26,
		19,
		15,
		17,
		16,
		18,
		21,
		22,
		33,
		27
    };

    public static final String HISTORICAL_PERSPECTIVE_TAG = "HistoricalPerspective";
    public static final String REVISION_PERSPECTIVE_TAG = "RevisionPerspective";

    static {
		// Runs once at class load. The loop walks mnemonics and reads mnemonicMap at the same
		// index, so mnemonicMap must be at least as long as mnemonics.
		XMLAPIMnemonics = new HashMap<String,String>();

		for (int i=0;i<mnemonics.length;i++){
			XMLAPIMnemonics.put(mnemonics[i],Integer.toString(mnemonicMap[i]));
		}
    }

    /**
     * Reverse lookup by linear scan: the header's fixed type is searched in mnemonicMap, and the
     * mnemonic at the matching index is returned. A type code missing from the table yields the
     * literal "unknown" rather than null, so callers always get text to write.
     */
    private static final String getFixedHeaderMnemonic(FixedHeader header){
	int fixedHeaderDataType = header.getFixedType();

	int headerIndex = -1;
	for (int i=0;i<mnemonicMap.length;i++){
	    if (mnemonicMap[i]==fixedHeaderDataType){
		headerIndex = i;
		break;
	    }
	}
	if (headerIndex==-1){
	    return "unknown";
	}
	return mnemonics[headerIndex];
    }

    /**
     * Three fixed header types get hard-coded English descriptions; every other header, fixed or
     * flexible, falls back to its display name.
     */
    public static final String getHeaderDescription(Header header){

	if (header instanceof FixedHeader){
	    int fixedType = ((FixedHeader)header).getFixedType();
	    if (fixedType==FixedHeaderDataType.ORDER_HIST_ID){
		    return "Order History ID";
	    }else if (fixedType==FixedHeaderDataType.NUM_REMARKS){
		    return "Number of Remarks";
	    }else if(fixedType==FixedHeaderDataType.TASK_WORKGROUP){
			return "Workgroups";
          }
	}
        return header.getDisplayName();
    }

    /**
     * Fixed headers use the short mnemonic from the static table; all other headers are identified
     * by their mnemonic path rendered with toString.
     */
    public static final String getHeaderMnemonic(Header header){

	if (header instanceof FixedHeader){
	    return getFixedHeaderMnemonic((FixedHeader)header);
	}

	MnemonicPath mnemonicPath = header.getMnemonicPath();

	return mnemonicPath.toString();
    }

    public static final String getFlexibleHeader(){
	return XML_FLEXIBLE_HEADER;
    }


    /**
     * Requires a text value through getParameterAsText and parses it as a decimal long. A
     * non-numeric value such as "12a" becomes a ParameterException naming the element, not a
     * NumberFormatException.
     */
    public static Long getParameterAsLong(Node node) throws ParameterException{
	String value = getParameterAsText(node);
	try{
	    return new Long(value);
	}catch (NumberFormatException formatException){
	    throw new ParameterException("Invalid value found for element: '"+node.getNodeName()+"'.");
	}
    }

    /**
     * Builds on getParameterAsLong and then rejects values above Short.MAX_VALUE, so 40000 fails
     * with an out-of-range message while 200 returns 200.
     */
    public static short getParameterAsShort(Node node) throws ParameterException{
        Long longValue = getParameterAsLong(node);
        if( longValue > Short.MAX_VALUE )
            throw new ParameterException("Value out of range for element: '"+node.getNodeName()+"'.");
        return longValue.shortValue();

    }

    /**
     * Same pattern with Integer.MAX_VALUE as the bound: 3000000000 is rejected, while 42 comes
     * back as an int.
     */
    public static int getParameterAsInteger(Node node) throws ParameterException{
        Long longValue = getParameterAsLong(node);
        if( longValue > Integer.MAX_VALUE )
            throw new ParameterException("Value out of range for element: '"+node.getNodeName()+"'.");
        return longValue.intValue();
    }

    /**
     * Missing text is an error here, unlike in getOptionalParamAsText. An attribute node yields
     * its own value because getTextChildNode returns it unchanged.
     */
    public static String getParameterAsText(Node node) throws ParameterException{
	Node value = getTextChildNode(node);
	if (value==null){
	    throw new ParameterException("Invalid or empty value found for element: '"+node.getNodeName()+"'.");
	}else{
	    return value.getNodeValue();
	}
    }

    /**
     * Lenient counterpart of getParameterAsLong: a missing text child and an unparseable value
     * both return null instead of failing, so callers cannot tell the two apart.
     */
    public static Long getOptionalParamAsLong(Node node) throws ParameterException{

	    Node value = getTextChildNode(node);
	    if (value==null){
	            return null;
	    }

	    try{
	            return new Long(value.getNodeValue());
	    }catch (NumberFormatException formatException){
	            return null;
	    }
    }

    /**
     * A null from getOptionalParamAsLong passes through as null; only a parsed value above
     * Short.MAX_VALUE raises a ParameterException.
     */
    public static Short getOptionalParamAsShort(Node node) throws ParameterException{
        Long longValue = getOptionalParamAsLong(node);
        if( longValue == null )
            return null;

        if( longValue > Short.MAX_VALUE )
            throw new ParameterException("Value out of range for element: '"+node.getNodeName()+"'.");
        return new Short(longValue.shortValue());
    }

    /**
     * Returns null when there is no text child, so an empty element such as <X/> and a null node
     * both give null.
     */
    public static String getOptionalParamAsText(Node node){
        Node value = getTextChildNode(node);
        if (value==null){
            return null;
        }else{
            return value.getNodeValue();
        }
    }

    /**
     * Searches the whole document by tag name and returns the first match in document order, or
     * null when the name does not occur.
     */
    public static Node getFirstNodeByName(Document doc, String name){
        NodeList list =
                doc.getElementsByTagName(name);
        if (list.getLength()==0){
                //no nodes
                return  null;
        }
        return list.item(0);
    }

    /**
     * Attribute nodes are returned as they are, so callers can read the attribute value with
     * getNodeValue. For other nodes the children are scanned and the first TEXT_NODE wins, even if
     * it follows child elements; CDATA sections have their own DOM node type and do not match.
     */
    public static Node getTextChildNode(Node node){
        if (node!=null){
            if (node.getNodeType()==Node.ATTRIBUTE_NODE){
                    return node;
            }
            NodeList children = node.getChildNodes();
            // return the first text child
            for ( int i=0; i<children.getLength(); i++){
                    Node child = children.item(i);
                    if (child.getNodeType()!=Node.TEXT_NODE){
                            continue;
                    }
                    return child;
            }
        }
        return null;
    }

    // *********************
    // cleaner stuff for streams
    // ********************


    public static void appendXMLElement(Appendable appendTo, String elementName) {
        // Writes an empty element such as <Foo/>; the name is written unchecked and unescaped.
        // Like the other writers, this wraps an IOException from the Appendable in a
        // RuntimeException, so callers need no checked-exception handling.
        try {
            appendTo.append('<').append(elementName).append("/>");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void appendXMLElementStart(Appendable appendTo, String elementName) {
        try {
            // Writes a bare start tag with no attributes; the caller must close it with
            // appendXMLElementEnd using the same name to keep the output balanced.
            appendTo.append('<').append(elementName).append(">");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void appendXMLElementEnd(Appendable appendTo, String elementName) {
        try {
            appendTo.append("</").append(elementName).append(">");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes Namespace and Version from the cartridge mnemonic and version, skipping each one that
     * is null; a null cartridge writes nothing.
     */
    public static void appendXMLElement(Appendable appendTo, CartridgeDef cartridge){
        if (cartridge != null) {
            if(cartridge.getMnemonic() != null)  {
                appendXMLElement(appendTo, "Namespace", cartridge.getMnemonic());
            }
            if(cartridge.getVersion() != null) {
                appendXMLElement(appendTo, "Version", cartridge.getVersion());
            }
        }
    }


    /**
     * The type and source are dereferenced without a null check, so both must be present when
     * these overloads are called.
     */
    public static void appendXMLElement(Appendable appendTo, OrderType type){
        appendXMLElement(appendTo, "OrderType", type.getMnemonic());
    }

    public static void appendXMLElement(Appendable appendTo, OrderSource source){
        appendXMLElement(appendTo, "OrderSource", source.getMnemonic());
    }

    /**
     * A null state still produces an element: the empty string is not null, so the output is
     * <State></State> rather than <State/>.
     */
    public static void appendXMLElement(Appendable appendTo, State state){
        if (state != null) {
            appendXMLElement(appendTo, "State", state.getMnemonic());
        } else {
            appendXMLElement(appendTo, "State", "");
        }
    }

    public static void appendXMLElement(Appendable appendTo, TaskExecutionMode.Type executionMode){
        appendXMLElement(appendTo, "ExecutionMode", executionMode.toString());
    }

    /**
     * The historical perspective is written only when the order change id is above zero and the
     * execution mode is neither AMEND_DO nor FAILED_AMEND_DO. It holds the compensated hist id,
     * the pretty-printed data root of the compensated snapshot, and the data differences text
     * appended unescaped, so that text must already be markup. The current perspective is always
     * written.
     */
    public static void appendXMLElement(Appendable appendTo, CompensatedTask compensatedTask){
        try {
            // the historical perspective
            if (compensatedTask.getOrderChangeId() > 0 &&
                // no historical perspective for AMEND_DO and FAILED AMEND_DO tasks.
                compensatedTask.getExecutionMode() != TaskExecutionMode.Type.AMEND_DO &&
                compensatedTask.getExecutionMode() != TaskExecutionMode.Type.FAILED_AMEND_DO) {
                appendTo.append("<HistoricalPerspective>");
                appendXMLElement(appendTo, "OrderHistID", new Long(compensatedTask.getCompensatedHistID()));
                Element historicalDataRoot = getOrderDataRootNode(compensatedTask.getCompensatedDataSnapshot());
                appendTo.append(XMLHelper.prettyPrintXML(historicalDataRoot));
                appendTo.append(compensatedTask.getDataDifferences());
                appendTo.append("</HistoricalPerspective>");
            }

            // the current perspective
            appendTo.append("<CurrentPerspective>");
            Element currentDataRoot = getOrderDataRootNode(compensatedTask.getCurrentDataSnapshot());
            appendTo.append(XMLHelper.prettyPrintXML(currentDataRoot));
            appendTo.append("</CurrentPerspective>");

            // the executed tasks
            if (MapUtils.isNotEmpty(compensatedTask.getTaskExecutionHistories())) {
                // Written only when the history map is non-empty; tasks come out in the iteration
                // order of the map returned by getTaskExecutionHistories.
                appendTo.append("<TaskExecutionHistory>");
                for (TaskExecutionItem task: compensatedTask.getTaskExecutionHistories().values()) {
                    appendTo.append("<Task>");
                    appendXMLElement(appendTo, "OrderHistID", task.getHistId());
                    appendXMLElement(appendTo, "OrderChangeID", task.getOrderChangeId());
                    appendXMLElement(appendTo, "ExecutionMode", task.getExecutionMode().xmlValue());
                    appendTo.append("</Task>");
                }
                appendTo.append("</TaskExecutionHistory>");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Writes both perspectives unconditionally. The historical one carries a literal OrderHistID
     * of -1 instead of a real id. Each difference string is appended as given after the
     * pretty-printed data root found by getOrderDataRootNode, so it must already be XML markup.
     */
    public static void appendXMLElement(Appendable appendTo, Document historicalDoc, String historicalDiff,
                                        Document revisionDoc, String revisionDiff) {
        try {
            // the historical perspective
            appendTo.append("<" + HISTORICAL_PERSPECTIVE_TAG + ">");
            appendTo.append("<OrderHistID>-1</OrderHistID>");
            Element hopDataRoot = getOrderDataRootNode(historicalDoc);
            appendTo.append(XMLHelper.prettyPrintXML(hopDataRoot));
            appendTo.append(historicalDiff);
            appendTo.append("</" + HISTORICAL_PERSPECTIVE_TAG + ">");

            // the revision perspective
            appendTo.append("<" + REVISION_PERSPECTIVE_TAG + ">");
            Element revDataRoot = getOrderDataRootNode(revisionDoc);
            appendTo.append(XMLHelper.prettyPrintXML(revDataRoot));
            appendTo.append(revisionDiff);
            appendTo.append("</" + REVISION_PERSPECTIVE_TAG + ">");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void appendXMLElement(Appendable appendTo, Status status){
        if (status != null){
            appendXMLElement(appendTo, "Status", status.getMnemonic());
        }else{
            appendXMLElement(appendTo, "Status", "");
        }
    }

    /**
     * orderHistID is unboxed for the comparison, so a null value throws NullPointerException; zero
     * or negative values leave OrderHistID out.
     */
    public static void appendOrderIDAndOrderHistIDAsXMLElement(Appendable appendTo, Long orderID, Long orderHistID){
        appendXMLElement(appendTo, "OrderID", orderID);
        if (orderHistID>0)
            appendXMLElement(appendTo, "OrderHistID", orderHistID);
    }

    /**
     * The view mnemonic is escaped by the String overload, and a null view writes <View/>.
     */
    public static void appendOrderIDAndViewMnemonicAsXMLElement(Appendable appendTo, Long orderID, String View){
        appendXMLElement(appendTo, "OrderID", orderID);
        appendXMLElement(appendTo, "View", View);
    }

    public static void appendOrderIDAndViewIDAsXMLElement(Appendable appendTo, Long orderID, Long ViewID){
        appendXMLElement(appendTo, "OrderID", orderID);
        appendXMLElement(appendTo, "ViewID", ViewID);
    }

    /**
     * Writes the response body in a fixed element order: OrderID, then either OrderHistID with
     * Task or a view identifier, then View, OrderSource, OrderType, Workgroups, OrderState,
     * TargetOrderState, State, execution details, AcceptedUserName, Reference, the optional dates,
     * Priority, and finally the cartridge Namespace and Version. Optional parts whose getters
     * throw BadParameterException are treated as absent.
     */
    public static void appendOrderProcessingResponseAsXMLElement(Appendable appendTo, OrderProcessingResponse res) throws BadParameterException {
        appendXMLElement(appendTo, "OrderID", res.getOrderID());
        Long orderHistID = res.getOrderHistID();
        // A positive hist id selects the task branch. Otherwise a view id above zero is preferred,
        // with the view mnemonic as the fallback.
        if (orderHistID > 0) {
            // if a histID is set, append it with a task if necessary
            appendXMLElement(appendTo, "OrderHistID", orderHistID);
            try {
                // getTask() is evaluated before anything is written, so when it throws, no Task
                // element appears and processing continues.
                appendXMLElement(appendTo, "Task", res.getTask());
            } catch (BadParameterException e) {

            }
        } else {
            // if there is no hist add a view id if available or a view mnemonic
            Long viewID = null;
            try {
                viewID = res.getOrderViewID();
            } catch (BadParameterException bpe) {
                viewID=null;
            }
            // A null or non-positive view id counts as missing; for example, 0 falls through to
            // the mnemonic lookup.
            if ( viewID != null && viewID >0 ) {
                appendXMLElement(appendTo, "ViewID", viewID);
            } else {
                // fallback to mnemonics
                String view=null;
                try {
                    view = res.getOrderViewMnemonic();
                } catch (BadParameterException pe) {
                    view=null;
                }
                if ( view != null ) {
                    appendXMLElement(appendTo, "View", view);
                }
            }
        }
        // if a view has been set for this response then add it as well
        String viewName = null;
        try {
            viewName = res.getView();
        } catch (BadParameterException pe) {
            viewName=null;
        }
        if ( viewName != null ) {
            appendXMLElement(appendTo, "View", viewName);
        }

        appendXMLElement(appendTo, res.getOrderSource());
        appendXMLElement(appendTo, res.getOrderType());
        // The Workgroups wrapper appears only for a non-empty list, and each entry contributes its
        // description as a Workgroup element.
        if (!res.getWorkgroups().isEmpty()) {
            // append assigned workgroups
            try {
                appendTo.append("<Workgroups>");
                for (Workgroup workgroup : res.getWorkgroups()) {
                    appendXMLElement(appendTo, "Workgroup", workgroup.getDescription());
                }
                appendTo.append("</Workgroups>");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        appendXMLElement(appendTo, "OrderState", res.getCurrentOrderState().valueAsString());

        // NO_STATE means there is no target, so TargetOrderState is left out in that case.
        if (res.getTargetOrderState() != OrderState.Type.NO_STATE) {
            appendXMLElement(appendTo, "TargetOrderState", res.getTargetOrderState().valueAsString());
        }
        // only append the state if it has an id
        State task = res.getState();
        // A state id of 0 is taken as no state, so the State element is skipped; getState() itself
        // must not return null here.
        if (task.getID() != 0){
            appendXMLElement(appendTo, task);
        }

        // Execution mode, fallout and transition reason come from the attached order, and each is
        // written only when non-null.
        if (res.hasOrderDataAndTemplate()){
                Order order = res.getOrderDataAndTemplate();

                // add execution mode to response
                if(order.getExecutionMode() != null) {
                    appendXMLElement(appendTo, order.getExecutionMode());
                }

                if(order.getFallout() != null) {
                    appendXMLElement(appendTo, "Fallout", order.getFallout());
                }
                if(order.getTransitionReason() != null) {
                    appendXMLElement(appendTo, "TransitionReason", order.getTransitionReason());
                }
        }

        // accepted state
        if (res.hasAcceptedUserName() && res.getAcceptedUserName() != null &&
            !res.getAcceptedUserName().trim().equals("") && res.getState().getMnemonic().equals("accepted")) {

            // Written only when the name is present, is non-blank after trimming, and the current
            // state mnemonic is exactly "accepted".
            appendXMLElement(appendTo, "AcceptedUserName", res.getAcceptedUserName());
        }

        // The reference is passed unescaped to appendXMLElement, which escapes it once. For
        // example "A&B" ends up as "A&amp;B". A missing reference still writes an
        // empty Reference element.
        final String orderRef;
        if (res.hasReference()) {
            orderRef = res.getReference();
        } else {
            orderRef = null;
        }

        appendXMLElement(appendTo, "Reference", orderRef);

        // Each date goes through the private Date overload, which formats it with a fixed pattern;
        // the expected duration uses its toString form instead.
        if (res.hasRequestedDeliveryDate()){
            appendXMLElement(appendTo, "RequestedDeliveryDate", res.getRequestedDeliveryDate());
        }

        if (res.hasExpectedStartDate()){
            appendXMLElement(appendTo, "ExpectedStartDate", res.getExpectedStartDate());
        }

        if (res.hasExpectedDuration()){
            appendXMLElement(appendTo, "ExpectedDuration", res.getExpectedDuration().toString());
        }

        if (res.hasExpectedOrderCompletionDate()){
            appendXMLElement(appendTo, "ExpectedOrderCompletionDate", res.getExpectedOrderCompletionDate());
        }

        if (res.hasPriority()) {
            appendXMLElement(appendTo, "Priority", res.getPriority());
        }

        // Cartridge elements come last, and a null cartridge adds nothing.
        appendXMLElement(appendTo, res.getCartridge());
    }


    /**
     * Core text writer. Null data gives an empty tag such as <Name/>, while any non-null value,
     * including "", gives a start and an end tag with the escaped text between them. Element names
     * are written as given.
     */
    public static void appendXMLElement(Appendable appendTo, String elementName, final String data){
        try {
            if(data != null) {
                appendTo.append('<').append(elementName).append('>');
                xmlEscape(data, appendTo);
                appendTo.append("</").append(elementName).append('>');
            } else {
                appendTo.append('<').append(elementName).append("/>");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Formats with the pattern yyyy-MM-dd'T'HH:mm:ss z from I18NResources, giving the date, a T,
     * the time to seconds, and a zone name. The formatter is requested on each call, and a null
     * date gives an empty element.
     */
    private static void appendXMLElement(Appendable appendTo, String elementName, final Date date) {
        try {
            if(date != null) {
                appendTo.append('<').append(elementName).append('>');
                DateFormat dateFormat = I18NResources.getDateFormat("yyyy-MM-dd'T'HH:mm:ss z", true);
                xmlEscape(dateFormat.format(date), appendTo);
                appendTo.append("</").append(elementName).append('>');
            } else {
                appendTo.append('<').append(elementName).append("/>");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Escaping variant; delegates with the xmlEscape flag set to true.
     */
    public static void appendXMLElement(Appendable appendTo, String elementName, final String data, Map<String, Object> attributes){
        appendXMLElement(appendTo, elementName, data, attributes, true);
    }

    /**
     * Writes data without escaping, so the data must already be well-formed content.
     */
    public static void appendXMLElementNoEscape(Appendable appendTo, String elementName, String data, Map<String, Object> attributes){
        appendXMLElement(appendTo, elementName, data, attributes, false);
    }

    /**
     * With a non-null attribute map, the attributes follow the element name and the body is either
     * escaped or copied, according to xmlEscape. With a null map, the call goes to the
     * three-argument String overload, which escapes the data. An empty but non-null map writes no
     * attributes.
     */
    private static void appendXMLElement(Appendable appendTo, String elementName,
                                         final String data,
                                         Map<String, Object> attributes, boolean xmlEscape){
        try {
            if (attributes != null ){
                appendTo.append('<').append(elementName);
                appendAttributes(appendTo, attributes);
                if (data != null) {
                    appendTo.append('>');
                    if (xmlEscape) {
                        xmlEscape(data, appendTo);
                    } else {
                        appendTo.append(data);
                    }
                    appendTo.append("</").append(elementName).append('>');
                } else {
                    appendTo.append("/>");
                }
            }else{
                appendXMLElement(appendTo, elementName, data);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes a null body, so the result is a self-closing element that carries only the
     * attributes, e.g. <Task index="3"/>.
     */
    public static void appendXMLElement(Appendable appendTo, String elementName, Map<String, Object> attributes){
        appendXMLElement(appendTo, elementName, (String)null, attributes);
    }

    /**
     * Numbers and Booleans are written unescaped from their toString text; a null value throws
     * NullPointerException from toString.
     */
    public static void appendXMLElement(Appendable appendTo, String elementName, Number data){
        appendXMLElementNoEscape(appendTo, elementName, data.toString());
    }

    public static void appendXMLElement(Appendable appendTo, String elementName, Number data, Map<String, Object> attributes){
        appendXMLElementNoEscape(appendTo, elementName, data.toString(), attributes);
    }

    public static void appendXMLElement(Appendable appendTo, String elementName, Boolean data){
        appendXMLElementNoEscape(appendTo, elementName, data.toString());
    }

    public static void appendXMLElement(Appendable appendTo, String elementName, Boolean data, Map<String, Object> attributes){
        appendXMLElementNoEscape(appendTo, elementName, data.toString(), attributes);
    }
    
    /**
     * CharSequence writer with no escaping; null data gives <Name/>.
     */
    public static void appendXMLElementNoEscape(Appendable appendTo,
            String elementName, CharSequence data) {
        try {
            if (data != null) {
                appendTo.append('<').append(elementName).append('>');
                appendTo.append(data);
                appendTo.append("</").append(elementName).append('>');
            } else {
                appendTo.append('<').append(elementName).append("/>");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Deprecated
    public static String createStartEndElement(final String elementName, final String data){
        // Builds a new String with the data inserted unescaped, unlike the StringBuffer variant
        // below, which routes through appendXMLElement and escapes.
        if (data!=null) {
            String startElement = "<" + elementName + ">";
            String endElement = "</" + elementName + ">";
            return startElement + data + endElement;
        } else{
            return "<"+elementName+"/>";
        }
    }
    
    @Deprecated
    public final static StringBuffer createStartEndElement(String elementName, String data, StringBuffer appendTo) {
        appendXMLElement(appendTo, elementName, data);
        return appendTo;
    }


    /**
     * The wrapper name drops everything after the last dot of the command: "Order.Create.Request"
     * becomes "Order.Create", so the wrapper is <Order.Create.Error ...>. A null or blank command
     * gives "Error", so the wrapper is Error.Error, and a dot at index 0 leaves the command
     * unchanged. namespace is written raw after a space inside the start tag. desc and message are
     * escaped, and a null message gives an empty body.
     */
    public static String createErrorMsg(String command, final String code, final String desc, final String message, final String namespace) {
        if (command==null || command.trim().length()==0){
            command="Error";
        }else{
            final int dotIndex = command.lastIndexOf('.');
            if (dotIndex > 0) {
                command = command.substring(0, dotIndex);
            }
        }
        final StringBuilder msgBuffer = new StringBuilder();
        
        msgBuffer.append("<").append(command).append(".Error ").append(namespace).append(">");
        msgBuffer.append("<Error code=\"")
          .append(code).append("\" desc=\"");
        xmlEscape(desc, msgBuffer);
        msgBuffer.append("\">");
        if(message != null){
            xmlEscape(message, msgBuffer);
        }else{
            xmlEscape("", msgBuffer);
        }
        msgBuffer.append("</Error>");
        msgBuffer.append("</").append(command).append(".Error>");
        return msgBuffer.toString();
    }

    /**
     * The desc attribute is left out when desc is null or empty, and a null message gives an empty
     * body; for example, code 5 with neither gives <Warning code="5"></Warning>.
     */
    public static String createWarningMessage(final int code, final String desc, final String message){
        final StringBuilder msgBuffer = new StringBuilder();

        msgBuffer.append("<Warning code=\"").append(code).append("\"");

        if(desc != null && !"".equals(desc)){
            msgBuffer.append(" desc=\"");
            xmlEscape(desc, msgBuffer);
            msgBuffer.append("\"");
        }

        msgBuffer.append(">");

        if(message != null){
            xmlEscape(message, msgBuffer);
        }

        msgBuffer.append("</Warning>");
        return msgBuffer.toString();
    }

    /**
     * Joins the parser's system id, line, column and message into three newline-separated lines; a
     * location the parser did not know shows as null, or as -1 for the numbers.
     */
    public static String xmlError(final SAXParseException s){
        final int lineNum = s.getLineNumber();
        final int colNum = s.getColumnNumber();
        final String file = s.getSystemId();
        final String err = s.getMessage();
        return "XML parse error in file " + file + "\n" +
               "at line " + lineNum + ", character " + colNum + "\n" +
               err;
    }

    /**
     * Null references and DataValues flagged as null both become the empty string; any other value
     * uses its toString.
     */
    public static String xmlFormat(final DataValue value){
        if(value == null || value.isNull())
            return "";
        return value.toString();
    }

    /**
     * Returns the escaped copy, the same String instance when nothing needed changing, or null for
     * null input.
     */
    public static String xmlEscape(final String value) {
        return getOrAppendXmlEscaped(value, null);
    }
    
    /**
     * Streams the escaped text into appendTo. A null appendTo is rejected up front, because the
     * shared routine would otherwise treat it as the return-a-String mode.
     */
    public static void xmlEscape(final String value, Appendable appendTo) {
        if(appendTo == null) throw new NullPointerException();
        getOrAppendXmlEscaped(value, appendTo);
    }

    /**
     * Single pass shared by both escape entry points. result stays null until the first character
     * that needs escaping or dropping. Before that point nothing is copied, and start marks the
     * beginning of the not-yet-written run. For example "a<b" appends "a", then "&lt;", and
     * finally the tail "b", giving "a&lt;b". With no Appendable, a value needing no change is
     * returned as is.
     */
    private static String getOrAppendXmlEscaped(final String value, final Appendable appendTo) {
        // Null input appends nothing and returns null in both modes.
        if(value == null) return null;
        try {
            Appendable result = appendTo;
            int start = 0;
            int len = value.length();
            // i indexes UTF-16 chars. Each replacing case flushes the pending run value[start, i)
            // before writing its entity, then moves start past the handled char.
            for(int i = 0; i < len; i++) {
                switch(value.charAt(i)) {
                case '&':
                    // The buffer is created lazily, sized with headroom for entity expansion, and
                    // used only when no Appendable was given.
                    if(result == null) result = new StringBuilder(len + 16);
                    result.append(value.substring(start, i)).append("&amp;");
                    start = i + 1;
                    break;
                case '<':
                    if(result == null) result = new StringBuilder(len + 16);
                    result.append(value.substring(start, i)).append("&lt;");
                    start = i + 1;
                    break;
                case '>':
                    if(result == null) result = new StringBuilder(len + 16);
                    result.append(value.substring(start, i)).append("&gt;");
                    start = i + 1;
                    break;
                case '"':
                    if(result == null) result = new StringBuilder(len + 16);
                    result.append(value.substring(start, i)).append("&quot;");
                    start = i + 1;
                    break;
                case '\'':
                    if(result == null) result = new StringBuilder(len + 16);
                    result.append(value.substring(start, i)).append("&apos;");
                    start = i + 1;
                    break;

                default:
                    // characters not allowed in XML are dropped
                    if(!StringUtil.isValidXmlChar(value.codePointAt(i))) {
                        if(result == null) result = new StringBuilder(len + 16);
                        result.append(value.substring(start, i));
                        start = i + 1;
                    } else if(Character.isSupplementaryCodePoint(value.codePointAt(i))) {
                        i++;
                    }
                }
            }
            // Copies the remaining tail. start is 0 only when nothing was flushed yet, which can
            // happen with a non-null result only in caller-supplied Appendable mode, as the assert
            // records; the whole value is then appended without a substring copy. When start
            // equals len, the last char was replaced and nothing remains, so "x&" gives "x&amp;".
            if(result != null && start < len) {
                assert appendTo != null || start > 0;
                result.append(start > 0 ? value.substring(start) : value);
            }
            // In Appendable mode the return is always null; otherwise it is the built buffer or,
            // when nothing changed, the original string.
            return appendTo != null ? null : (result != null ? result.toString() : value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Recursively removes whitespace-only text nodes and all comments under root, changing the DOM
     * in place; other node types, such as CDATA sections and processing instructions, stay.
     */
    public static void stripWhitespace(Node root) {
        NodeList nodes = root.getChildNodes();
        for (int currentNodeIndex = 0; currentNodeIndex < nodes.getLength(); currentNodeIndex++) {
        	Node node = nodes.item(currentNodeIndex);
        	short nodeType = node.getNodeType();
        	if (nodeType == Node.ELEMENT_NODE) {
        		// Recurse into the subtree
        		stripWhitespace(node);
        	} else if (nodeType == Node.TEXT_NODE) {
        		// Get rid of the node if it only contains whitespace.
        		String value = node.getNodeValue().trim();
        		if (value.equals("")) {
        			node.getParentNode().removeChild(node);
        			// The child NodeList is live, so a removal shifts later siblings down one
        			// place; stepping the index back keeps the next node from being skipped.
        			currentNodeIndex--;
        		}
        	} else if (nodeType == Node.COMMENT_NODE) {
        		// Get rid of comments.
        		node.getParentNode().removeChild(node);
        		// Same index adjustment after removing a comment.
        		currentNodeIndex--;
        	}
        }
    }


    /**
     * desc is inserted without escaping, so it must not contain quotes or markup characters;
     * elementName is also used as given.
     */
    public static String createHeaderElement(String elementName, String desc){
        	StringBuilder headerElement = new StringBuilder();

        	headerElement.append("<").append(elementName).append(" desc=\"");
        	headerElement.append(desc).append("\"/>");

        	return headerElement.toString();
    }

    /**
     * The mnemonic path goes into its attribute unescaped, while desc is escaped; a null desc
     * leaves an empty desc="" attribute.
     */
    public static String createFlexibleHeaderElement(final String elementName, final String desc){
        	final StringBuilder headerElement = new StringBuilder();

        	headerElement.append("<").append(getFlexibleHeader()).append(" mnemonic_path=\"").append(elementName).append("\" desc=\"");
        	if (desc != null) {
              xmlEscape(desc, headerElement);
			}
            headerElement.append("\"/>");

        	return headerElement.toString();
    }

    /**
     * value is placed between the tags as given, so callers must pass text that is already escaped
     * or formatted as XML.
     */
    public static String createFlexibleOrderDataElement(final String elementName, final String value){
        	final StringBuilder element = new StringBuilder();

        	element.append("<").append(getFlexibleHeader()).append(" mnemonic_path=\"").append(elementName).append("\">");
        	element.append(value);
        	element.append("</").append(getFlexibleHeader()).append(">");

        	return element.toString();
    }


    /**
     * Creates the XML string representation of an order data instance.
     * @param data data instance.
     * @param xmlString buffer to append XML to.
     * @return the xml string representation of a data instance.
     */
    public static Appendable createOrderDataXML(DataInstance data, Appendable xmlString) {
        // Formats leaf values with the thread-local factory from XMLDataFormatFactory.
        return createOrderDataXML(data, xmlString, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory());
    }

    /**
     * Writes one DataInstance and, for GROUP and COMPLEX_TYPE types, all of its children
     * depth-first between its start and end tags. A leaf is formatted by a DataFormat chosen by
     * its data type and then escaped, except XML values, which are copied as markup. A
     * ReferenceDataInstance also records the index of the instance it refers to, and the fallout
     * attribute is never written from here.
     */
    public static Appendable createOrderDataXML(DataInstance data, Appendable xmlString, XMLDataFormatFactory factory) {
        try {
            Long nodeIndex = data.getIndex();
            Long referencedIndex = null;
            DataInstance referencedDataInstance = null;
            boolean instanceIsLocked;
            if (data instanceof ReferenceDataInstance) {
                referencedDataInstance = ((ReferenceDataInstance)data).getReferencedDataInstance();
                referencedIndex = referencedDataInstance.getIndex();
                instanceIsLocked = data.isInstanceLocked();
            } else {
                instanceIsLocked = data.isInstanceLocked();
            }
        
            // The template view node supplies the element name and namespace attributes; start and
            // end tags both derive the name from it, so they stay matched.
            ViewNode viewNode = data.getTemplateNode();
            
            startXMLElement(viewNode, nodeIndex, referencedIndex, instanceIsLocked, false, xmlString);
            if(data.getType() == DataType.GROUP || data.getType() == DataType.COMPLEX_TYPE){
                for (DataInstance child : data.getChildren()) {
                    createOrderDataXML(child, xmlString, factory);
                }
            } else {
                DataValue dataValue = data.getDataValue();
                int dataType = dataValue.getDataType().getType();
                DataFormat formatter = factory.createDataFormat(dataType);
                String value = formatter.format(dataValue);
                if (dataType == DataType.XML) {
                    xmlString.append(value); // No xml escaping should be done for generic xml type
                } else {
                    xmlEscape(value, xmlString);
                }
            }
            endXMLElement(viewNode, xmlString);
            return xmlString;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the value of the element's first child if it is a text node,
     * or <code>null</code> if <code>node</code> is null, is not an element,
     * or its value cannot be fetched.
     *
     * @param node a <code>Node</code> value
     * @return a <code>String</code> value
     */
    public static String getElementText(Node node) {
        String text = null;
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE){
            // Only the very first child is examined, unlike in getTextChildNode, so
            // <X><!--c-->v</X> yields null.
            Node textNode = node.getFirstChild();
            if (textNode != null && textNode.getNodeType() == Node.TEXT_NODE) {
                try {
                    text = textNode.getNodeValue();
                } catch (DOMException e) {
                }
            }
        }
        return text;
    }
    
    /**
     * Turns missing text into a ParameterException naming the element, or naming <null> when the
     * node itself is null.
     */
    public static String getXMLAPIParameterText(Node node) throws ParameterException {
        String text = getElementText(node);
        if (text == null)
            throw new ParameterException("Element " + (node ==null ? "<null>" : node.getNodeName())+ " has no text");
        return text;
    }
    
	public static boolean isXMLAPIFixedHeaderMnemonic(String mnemonic) {
		// Membership test against the static mnemonic table, using exact, case-sensitive string
		// keys.
		return XMLAPIMnemonics.containsKey(mnemonic);
	}

    /**
     * Maps a mnemonic such as _priority to its FixedHeader by parsing the stored type code and
     * passing it to FixedHeader.getFixedHeader; unknown mnemonics return null. The stored codes
     * come from Integer.toString in the static initialiser, so they parse back to the same int.
     */
    public static FixedHeader getFixedHeaderFromXMLAPIMnemonic(String mnemonic) {
		if (isXMLAPIFixedHeaderMnemonic(mnemonic)) {
			try {
				String fixed = XMLAPIMnemonics.get(mnemonic);
				Integer fixedID = new Integer(fixed);
				return FixedHeader.getFixedHeader(fixedID.intValue());
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}


    /**
     * Attributes appear in the map's iteration order, and a null or empty map writes nothing.
     */
    private static void appendAttributes(Appendable response, Map<String, Object> attributes) {
        if(attributes == null || attributes.isEmpty())
            return;
        for(String key: attributes.keySet()){
            appendAttribute(response, key, attributes.get(key));
        }
    }

    /**
     * The name is written raw; the value goes through toString and is escaped, so a quote inside a
     * value becomes &quot; and cannot end the attribute early. A null value throws
     * NullPointerException.
     */
    private static void appendAttribute(Appendable response, String name, Object value) {
        try {
            response.append(' ').append(name).append("=\"");
            xmlEscape(value.toString(), response);
            response.append("\"");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the order data root in three steps. First comes the document element itself, if its
     * local name is _root or its qualified name ends with _root, so a prefixed ns:_root matches.
     * Next is the first element returned by XMLHelper.getChildElements for _root, and last the
     * first _root anywhere below the document element, found by an XPath query. Failing all three
     * throws RuntimeException with the whole document printed, and XPath errors are wrapped as
     * well.
     */
    public static Element getOrderDataRootNode(Document orderDocument) {
        try {
            Element rootElement = orderDocument.getDocumentElement();
            if ((rootElement.getLocalName() != null && rootElement.getLocalName().equals(DATA_ROOT_XPATH)) ||
                    (rootElement.getNodeName() != null && rootElement.getNodeName().endsWith(DATA_ROOT_XPATH)) ){
                // the document element is already the data root
            } else {
                List<Element> rootOneElementCollection = XMLHelper.getChildElements(rootElement, DATA_ROOT_XPATH);
                if (rootOneElementCollection != null && !rootOneElementCollection.isEmpty()) {
                    // take the first _root child
                    rootElement = rootOneElementCollection.get(0);
                } else {
                    XPath dataRootXPath = new NoNamespaceDOMXPath("//"+DATA_ROOT_XPATH);
                    rootElement = (Element)dataRootXPath.selectSingleNode(orderDocument.getDocumentElement());
                    if (rootElement == null) {
                        throw new RuntimeException("Root element not found in order" + SystemUtils.LINE_SEPARATOR + XMLHelper.prettyPrintXML(orderDocument));
                    }
                }
            }
            return rootElement;
        } catch (JaxenException e) {
            throw new RuntimeException("XPath error", e);
        }
    }

    /**
     * Root view nodes always use _root. Other nodes take the name from their order template node,
     * with an osmc: prefix when the view template declares a data namespace; for complex-type
     * child elements, the overload below replaces that prefix with their own.
     */
    public static String getXMLElementName(ViewNode viewNode){
        ObjectHolder<String> elementName = new ObjectHolder<String>(null);
        if (viewNode.isRootNode()) {
            elementName.setObject(XMLProcessorUtil.DATA_ROOT_XPATH);
        } else {
            ObjectHolder<String> dataNsPrefix = new ObjectHolder<String>("");
            if(viewNode.getViewTemplate().getDataNamespace() != null) {
                dataNsPrefix.setObject("osmc:");
            }
            elementName.setObject(getXMLElementName(viewNode.getOrderTemplateNode(), dataNsPrefix));
        }
        return elementName.getObject();
    }

    /**
     * Recomputes the name with getXMLElementName, so it matches the start tag that startXMLElement
     * wrote for the same node.
     */
    public static void endXMLElement(ViewNode viewNode, Appendable xmlString){
        try {
            xmlString.append("</");
            xmlString.append(getXMLElementName(viewNode));
            xmlString.append(">");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Attribute order is fixed: index, referencedIndex, isFallout and instanceLocked come first.
     * Then the root gets the xsi and osmc namespace declarations, while other nodes get
     * complex-type namespace and type attributes. Declaring osmc on the root makes the osmc:
     * prefix in descendant names resolvable.
     */
    public static void startXMLElement(ViewNode viewNode, Long nodeIndex, Long referencedIndex, boolean instanceIsLocked, boolean isFallout, Appendable xmlString) {
        try {
            xmlString.append("<");
            xmlString.append(getXMLElementName(viewNode));

            addStandardXMLAttrbutes(nodeIndex, referencedIndex, instanceIsLocked, isFallout, xmlString);

            if (viewNode.isRootNode()) {
                appendAttribute(xmlString, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                if(viewNode.getViewTemplate().getDataNamespace() != null) {
                    appendAttribute(xmlString, "xmlns:osmc", viewNode.getViewTemplate().getDataNamespace());
                }
            } else {
                addNodeTypeXMLAttrbutes(viewNode.getOrderTemplateNode(), xmlString);
            }

            xmlString.append(">");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Starts with an empty set; the overload below shows how the set is used.
     */
    public static Appendable appendAddedXMLElement(OrderTemplateNode otNode, Element data, Appendable xmlString) {
		Set<String> hasXsiAttr = new HashSet<String>();
		return appendAddedXMLElement(otNode, data, xmlString, hasXsiAttr);
	}
  
	/**
	 * Rebuilds XML for a DOM element by pairing it with its template node. index and
	 * referencedIndex are copied from the input attributes, and a non-numeric value throws
	 * NumberFormatException. For GROUP, COMPLEX_TYPE and REFERENCE nodes, each element child is
	 * matched to a child template node by its mnemonic, complex type name and namespace within the
	 * same cartridge. Text, comments and other non-element children of such nodes are ignored.
	 */
	public static Appendable appendAddedXMLElement(OrderTemplateNode otNode, Element data, Appendable xmlString, Set<String> hasXsiAttr) {
		try {
            Long nodeIndex = data.hasAttribute(XML_INDEX_ATTR) ? Long.valueOf(data.getAttribute(XML_INDEX_ATTR)) : null;
            Long referencedIndex = data.hasAttribute(XML_REFERENCE_INDEX_ATTR) ? Long.valueOf(data.getAttribute(XML_REFERENCE_INDEX_ATTR)) : null;
            boolean hasAddXsiAttr = startXMLElement(otNode, nodeIndex, referencedIndex, xmlString, hasXsiAttr);
            if (otNode.isNodeType(MasterOrderTemplateNode.Type.GROUP) || otNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE) || otNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
                
                NodeList childNodes = data.getChildNodes();
                int length = childNodes.getLength();
                for (int idx = 0; idx < length; idx++) {
                    Node child = childNodes.item(idx);
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        Element childData = (Element)child;
						NamespaceHelper nsHelper = NamespaceHelper.createNamespaceHelper(childData);
						OrderTemplateNode childOtNode = otNode.findChild(nsHelper.getMnemonic(), 
                                nsHelper.getComplexTypeName(), nsHelper.getComplexTypeNamespace(),
                                otNode.getCartridgeID());
                        // An input element with no matching template child aborts the whole
                        // conversion, and partial output may already be in xmlString.
                        if (childOtNode == null) {
                            throw new RuntimeException("Unable to find OrderTemplate Node [" + nsHelper.getMnemonicAndType() + "]");
                        }
											
						appendAddedXMLElement(childOtNode, childData, xmlString, hasXsiAttr);
                      
                    }
                }
            } else {
                // Leaf values come from getXMLDataTypeValue, which prefers a nested element over
                // text. XML-typed leaves are copied unescaped so nested markup survives; all other
                // leaves are escaped.
                String value = getXMLDataTypeValue(data);
                // if we have a generic xml data type then we want to get the content as is or else do the normal escaping
                if (otNode.getType() == DataType.XML) {
                    xmlString.append(value); // No xml escaping should be done for generic xml type
                } else {
                    xmlEscape(value, xmlString);
                }
            }
            endXMLElement(otNode, xmlString);    
			// startXMLElement reports whether it wrote an xmlns:xsi declaration on this element,
			// and when it did, the shared set is cleared after the element is closed.
			if (hasAddXsiAttr) {
				hasXsiAttr.clear();
			}
            return xmlString;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * Uses an empty default prefix, so only complex-type child elements get a prefix here.
	 */
	public static String getXMLElementName(OrderTemplateNode otNode) {
		ObjectHolder<String> dataNsPrefix = new ObjectHolder<String>("");
        return getXMLElementName(otNode, dataNsPrefix);	
	}

	/**
	 * For complex-type child elements, the prefix is looked up from the element context inside a
	 * solution context entered for the node's cartridge, and the finally block exits that context
	 * even if the lookup throws. The holder is updated, so a caller sharing it sees the new
	 * prefix. For example, an element context resolving to prefix p with mnemonic item gives
	 * p:item.
	 */
	public static String getXMLElementName(OrderTemplateNode otNode, ObjectHolder<String> dataNsPrefix) {
		ObjectHolder<String> elementName = new ObjectHolder<String>(null);
        if (otNode.isComplexTypeChildElement()) {
            ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
            try {
                sctx.setObject(SolutionContext.enterSolutionContext(otNode.getCartridgeID()));
                NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
                String prefix = namespaceMgr.getNamespacePrefixFromComplexTypeFullName(otNode.getElementContext());
                dataNsPrefix.setObject(prefix+":");
            } finally {
                SolutionContext.exitSolutionContext(sctx.getObject());
            }
        }
		elementName.setObject(dataNsPrefix.getObject() + otNode.getMnemonic());
		return elementName.getObject();
	}

    /**
     * Index attributes are written only when non-null, and the two flags only when true, each as
     * the text true; false flags add nothing.
     */
    public static void addStandardXMLAttrbutes(Long nodeIndex, Long referencedIndex, boolean instanceIsLocked, boolean isFallout, Appendable xmlString) {
        if (nodeIndex != null) {
            appendAttribute(xmlString, XML_INDEX_ATTR, String.valueOf(nodeIndex));
        }
        if (referencedIndex != null) {
            appendAttribute(xmlString, XML_REFERENCE_INDEX_ATTR, String.valueOf(referencedIndex));
        }
        if (isFallout) {
            appendAttribute(xmlString, XML_ISFALLOUT_ATTR, Boolean.TRUE.toString());
        }
        if (instanceIsLocked) {
            appendAttribute(xmlString, XML_INSTANTLOCKED_ATTR, Boolean.TRUE.toString());
        }
    }

    /**
     * Adds namespace and type attributes only for complex-type roots and complex-type child
     * elements, inside a solution context for the node's cartridge that the finally block always
     * exits. attrMap records the xmlns attributes already written here, so this method never
     * declares the same prefix twice on one start tag, which would make it malformed.
     */
    public static void addNodeTypeXMLAttrbutes(OrderTemplateNode otNode, Appendable xmlString){
		if (otNode.isRootComplexType() || otNode.isComplexTypeChildElement()) {
			ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
			try {
				sctx.setObject(SolutionContext.enterSolutionContext(otNode.getCartridgeID()));
				NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
                Set<String> attrMap = new HashSet<String>();
				
				// A child element declares the namespace of its element context under the same
				// prefix that getXMLElementName puts in its name.
				if (otNode.isComplexTypeChildElement()) {
                    String prefix = namespaceMgr.getNamespacePrefixFromComplexTypeFullName(otNode.getElementContext());
					String prefixAttr = "xmlns:" + prefix;
                    String namespaceUri = namespaceMgr.getNamespaceFromComplexTypeFullName(otNode.getElementContext());
					appendAttribute(xmlString, prefixAttr, namespaceUri);
                    attrMap.add(prefixAttr);
				}
			
				// A complex-type root writes xsi:type as prefix:TypeName and a type attribute in
				// {namespace}TypeName form. The prefix is declared first, unless the child branch
				// above already declared it.
				if (otNode.isRootComplexType()) {
					String prefix = namespaceMgr.getNamespacePrefix(otNode.getComplexTypeNamespace());
					String prefixAttr = "xmlns:" + prefix;
					String schemaTypeValue = prefix + ":" + otNode.getComplexTypeName();
					StringBuilder typeValue = new StringBuilder("{");
					typeValue.append(otNode.getComplexTypeNamespace());
					typeValue.append("}");
					typeValue.append(otNode.getComplexTypeName());
				
					if (attrMap.contains(prefixAttr)) { // when namespace attribute has been written earlier
						// write xsi:type. this is used, when non-root element is 
						// instance of the derived complex type of the element itself.
						appendAttribute(xmlString, "xsi:type", schemaTypeValue);
						appendAttribute(xmlString, "type", typeValue.toString());
					} else {
						// write  namespace attribute along the xsi:type attribute
                        appendAttribute(xmlString, prefixAttr, otNode.getComplexTypeNamespace());	
                        appendAttribute(xmlString, "xsi:type", schemaTypeValue);
						appendAttribute(xmlString, "type", typeValue);
                        attrMap.add(prefixAttr);
                    }
                    
                    // The namespaces of ancestor types after the first entry are declared too,
                    // each prefix only once; an ancestor whose prefix is already in attrMap adds
                    // no extra xmlns attribute.
                    String concreteTypeName=otNode.getComplexTypeName();
                    String concreteTypeNamespace = otNode.getComplexTypeNamespace();
                    List<ComplexType> ancestors = 
                            ComplexTypeResolver.getInstance().getComplexTypeManager().getAncestors(concreteTypeName, concreteTypeNamespace);
                    if(ancestors.size()>1){
                        for(int index=1;index<ancestors.size();index++){
                            ComplexType ancestor = ancestors.get(index);
                            String ancestorPrefix = namespaceMgr.getNamespacePrefix(ancestor.getNamespace());
                            String ancestorPrefixAttr = "xmlns:" + ancestorPrefix;
                            if(!attrMap.contains(ancestorPrefixAttr)){
                              appendAttribute(xmlString,ancestorPrefixAttr,ancestor.getNamespace());
                              attrMap.add(ancestorPrefixAttr);
                            } 
                        }
                    }                    
				}
			} finally {
				SolutionContext.exitSolutionContext(sctx.getObject());
			}
		}     
    }
    
    /**
     * Writes the start tag for a template node: index attributes, with locked and fallout always
     * false here, then complex-type attributes, then xmlns:xsi on a complex-type root unless the
     * set already holds that name. Returns true only when it wrote xmlns:xsi.
     */
    public static boolean startXMLElement(OrderTemplateNode otNode, Long nodeIndex, Long referencedIndex, Appendable xmlString, Set<String> hasXsiAttr) {
        try {
            xmlString.append("<");
            xmlString.append(getXMLElementName(otNode));

            addStandardXMLAttrbutes(nodeIndex, referencedIndex, false, false, xmlString);
            addNodeTypeXMLAttrbutes(otNode, xmlString);    
            
            ObjectHolder<Boolean> addXsiAttr = new ObjectHolder<Boolean>(Boolean.FALSE);
            
			if (otNode.isRootComplexType() && !hasXsiAttr.contains("xmlns:xsi")) {
				appendAttribute(xmlString, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                addXsiAttr.setObject(Boolean.TRUE);
			}

            xmlString.append(">");
			return addXsiAttr.getObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Must receive the same node as the matching startXMLElement, so the recomputed name,
	 * including any complex-type prefix, matches.
	 */
	public static void endXMLElement(OrderTemplateNode otNode, Appendable xmlString){
        try {
            xmlString.append("</");
            xmlString.append(getXMLElementName(otNode));
            xmlString.append(">");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * First picks the first text child that is not blank and keeps it whole, so "  abc" keeps its
	 * spaces. A later loop overrides that with the pretty-printed first element child if one
	 * exists, so <v>text<a/></v> yields the printed <a/>. With no usable child, the result is
	 * null.
	 */
	public static String getXMLDataTypeValue(Element dataInstance) {
		ObjectHolder<String> xmlData = new ObjectHolder<String>(null);
		for (Node child = dataInstance.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE && StringUtils.isNotBlank(child.getNodeValue())) {
                xmlData.setObject(child.getNodeValue());
                break;
			}
		}
		
		// an element child takes precedence over text
		for (Node child = dataInstance.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				xmlData.setObject(XMLHelper.prettyPrintXML(child, true));
                break;
            }
		}
		
		return xmlData.getObject();
	}        
}
