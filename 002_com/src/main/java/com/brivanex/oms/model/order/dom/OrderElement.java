/*
 * Presents an order as a GetOrder response element in two ways. The first is a DOM element whose
 * children are built on first request: header name/value elements, then the order's data
 * instances, then a remark list. The second is a set of static helpers that write the same kind of
 * content straight into a SAX ContentHandler. Each SAX helper opens and closes its own elements,
 * so callers invoke it inside an element they have already started. Stored XML is re-parsed and
 * replayed through a forwarding handler that drops document start/end and ignorable whitespace, so
 * it nests inside the outer event stream.
 */
package com.brivanex.oms.model.order.dom;

import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.FormDataFormatFactory;
import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.model.order.TaskExecutionItem;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.transform.sax.SAXSource;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.util.dom.xml.AbstractNSElement;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairNSElement;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.ext.Attributes2Impl;
import org.xml.sax.ext.LexicalHandler;

/**
 * This class represents the &lt;GetOrder.Response&gt; element in the GetOrder api
 * output
 */
public class OrderElement
    extends AbstractNSElement
{
    private static final Log log = LogFactory.getLog(OrderElement.class);

    /**
     * Null until the first getChildNodes call, which builds the list once and caches it. Later
     * changes to the order or remarks do not show up in an element whose children were already
     * built.
     */
    private BaseNodeList children;
    /**
     * Supplied by the caller and wrapped, unchanged, in the RemarkListElement that getChildNodes
     * adds as the last child.
     */
    private final Collection<Remark> remarks;
    /**
     * Passed to the superclass and also kept here so getOwnerDocument can return it directly.
     */
    private final Document ownerDocument;

    /**
     * Not final, so it can be swapped through setFormatFactory after construction.
     * getFormatFactory returns whichever factory was set last.
     */
    private DataFormatFactory formatFactory;
    /**
     * Package-private and not final; getChildNodes reads it when it builds the header and data
     * children.
     */
    Order order;
    /**
     * When true, data instances are added with the data namespace of the order's view template;
     * when false, they are added with a null namespace.
     */
    private final boolean awareViewNamespace;

    public OrderElement(Locale locale, Order order, Collection<Remark> remarks, Document ownerDocument,
                        boolean awareViewNamespace)
    {
        // Convenience form that builds a FormDataFormatFactory for the given locale and delegates
        // to the main constructor.
        this(new FormDataFormatFactory(locale), order, remarks, ownerDocument, awareViewNamespace);
    }

    public OrderElement(DataFormatFactory formatFactory, Order order, Collection<Remark> remarks, Document ownerDocument,
                        boolean awareViewNamespace)
    {
        // The element's name is always GetOrder.Response, whatever order is wrapped.
        super (ownerDocument,"GetOrder.Response");
        this.formatFactory = formatFactory;
        this.order = order;
        this.remarks = remarks;
        this.ownerDocument = ownerDocument;
        this.awareViewNamespace = awareViewNamespace;
    }

    @Override
    public String getNodeValue() throws DOMException
    {
        // An element has no node value in DOM, so this always answers null.
        return null;
    }

    @Override
    public Document getOwnerDocument()
    {
        // Returns the document given at construction rather than asking the superclass for it.
        return ownerDocument;
    }

    /**
     * adds order header information to collection as node elements
     * @param order 
     * @param parentNode 
     * @param elements 
     */
    public static void addOrderHeadersAsElements(Order order, Node parentNode,
                                                 Collection<Node> elements)
    {
        // Elements are appended in a fixed order, and that order becomes the child order of
        // parentNode's list. OrderID and Reference are added without any check on the order, as
        // are the OrderSource, OrderType, OrderState, Priority, Namespace and Version values.
        elements.add(new NameValuePairNSElement (parentNode, "OrderID", null,
                String.valueOf (order.getOrderId ())));

        // A history id of 0 marks a current order, so exactly one of OrderHistID and View is
        // written. For example, a history id of 57 yields OrderHistID "57" and no View element,
        // while 0 yields the View template's mnemonic.
        if (order.getOrderHistId() != 0)
            //historical order
            elements.add(new NameValuePairNSElement (parentNode, "OrderHistID",
                        null, String.valueOf (order.getOrderHistId ())));
        else
            //current order
            elements.add (new NameValuePairNSElement (parentNode, "View", null,
                    order.getViewTemplate().getMnemonic()));

        // Task is written only when the order carries one; otherwise the element is left out
        // entirely.
        if (null != order.getTask())
            elements.add (new NameValuePairNSElement (parentNode, "Task", null,
                    order.getTask ().getMnemonic ()));

        // OrderSource and OrderType come from getOrderViewTemplate, while View above comes from
        // getViewTemplate.
        elements.add (new NameValuePairNSElement (parentNode, "OrderSource",
                                                  null, order.getOrderViewTemplate().getOrderSource().getMnemonic()));

        elements.add (new NameValuePairNSElement (parentNode, "OrderType",
                                                  null, order.getOrderViewTemplate ().getOrderType().getMnemonic()));

        elements.add (new NameValuePairNSElement (parentNode, "OrderState",
                                                  null,
                                                  order.getCurrentOrderState ().valueAsString ()));

        // TargetOrderState is skipped when it equals NO_STATE, so only real target states appear.
        if (order.getTargetOrderState() != OrderState.Type.NO_STATE)
        {
            elements.add (new NameValuePairNSElement (parentNode,
                                                      "TargetOrderState", null,
                                                      order.
                                                      getTargetOrderState ().
                                                      valueAsString ()));
        }

        // A State with ID 0 is treated like a missing state, so the element appears only for a
        // non-null state with a non-zero ID.
        if (order.getState() != null && order.getState().getID() != 0)
            elements.add (new NameValuePairNSElement (parentNode,
                                                      "State",
                                                      null,
                                                      order.getState().getMnemonic()));

        // The execution mode is passed to the element as returned here, while the SAX header path
        // converts it with toString.
        if (order.getExecutionMode() != null)
            elements.add (new NameValuePairNSElement (parentNode,
                                                      "ExecutionMode",
                                                      null,
                                                      order.getExecutionMode()));

        // AcceptedUserName appears only in this DOM header list; sendGetOrderHeaderElements writes
        // no such element.
        if (order.getAcceptedUserName () != null)
            elements.
                add (new NameValuePairNSElement (parentNode,
                                                 "AcceptedUserName",
                                                 null,
                                                 order.getAcceptedUserName()));

        if (order.getFallout() != null)
            elements.
                add (new NameValuePairNSElement (parentNode,
                                                 "Fallout",
                                                 null,
                                                 order.getFallout()));

        elements.add (new NameValuePairNSElement (parentNode, "Reference",
                                                  null, order.getReference ()));

        // Each optional date is guarded by its has... check and formatted through addDateElement,
        // so all header dates share one pattern.
        if (order.hasRequestedDeliveryDate())
        {
            addDateElement (parentNode, elements,
                            "RequestedDeliveryDate",
                            order.getRequestedDeliveryDate ());
        }

        if (order.hasExpectedStartDate())
        {
            addDateElement (parentNode, elements,
                            "ExpectedStartDate",
                            order.getExpectedStartDate ());
        }

        if (order.hasExpectedDuration ())
        {
            // The duration is written through its toString form, under the element name given
            // here.
            elements.add (new NameValuePairNSElement (parentNode,
                                                      "ExpecteDuration",
                                                      null,
                                                      order.
                                                      getExpectedDuration ().
                                                      toString ()));
        }

        if (order.hasExpectedOrderCompletionDate())
        {
            addDateElement (parentNode, elements,
                            "ExpectedOrderCompletionDate",
                            order.getExpectedOrderCompletionDate ());
        }

        // String.valueOf turns the numeric priority into its decimal text, so a priority of 5
        // becomes "5".
        elements.add (new NameValuePairNSElement (parentNode, "Priority", null,
                                                      String.valueOf (order.
                                                                     getPriority ())));

        // Namespace and Version both come from the cartridge of the order source, so they identify
        // that cartridge, not the individual order.
        CartridgeDef cartridge =
                order.getOrderViewTemplate().getOrderSource().getCartridge();

        elements.add (new NameValuePairNSElement (parentNode, "Namespace", null,
                cartridge.getMnemonic()));

        elements.add (new NameValuePairNSElement (parentNode, "Version", null,
                                                  cartridge.getVersion()));

        // StringUtils.isNotEmpty is false for both null and "", so ProcessStatus is left out in
        // either case.
        if (StringUtils.isNotEmpty(order.getProcessStatus())) {
            elements.add(new NameValuePairNSElement(parentNode, "ProcessStatus", null,
                    order.getProcessStatus()));
        }
    }

    /**
     * Adds a date element in the right format to the collection
     * @param parentNode 
     * @param elements 
     * @param elementName 
     * @param date
     */
    private static void addDateElement (Node parentNode,
            Collection<Node> elements, String elementName, Date date)
    {
        // The pattern gives a four-digit year, month and day, a literal T, 24-hour time with
        // seconds, a space, and the time zone name. A new formatter is obtained on each call.
        DateFormat dateFormat = I18NResources.getDateFormat("yyyy-MM-dd'T'HH:mm:ss z", true);
        String formattedDate = dateFormat.format(date);
        elements.add(new NameValuePairNSElement(parentNode, elementName,
                                                null, formattedDate));
    }

    /**
     * SAX counterpart of addOrderHeadersAsElements: it sends the fields in the same order, each as
     * a simple text element in the API namespace. It has no AcceptedUserName, names the duration
     * element ExpectedDuration, and converts the execution mode with toString.
     */
    public static void sendGetOrderHeaderElements(Order order,
                                                  ContentHandler handler) throws SAXException
    {
        sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "OrderID", String.valueOf (order.getOrderId ()));

        // Same rule as the DOM path: a non-zero history id sends OrderHistID, and zero sends the
        // View mnemonic instead.
        if(order.getOrderHistId() != 0)
            //historical order
            sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "OrderHistID",
                                     String.valueOf (order.getOrderHistId ()));
        else
            //current order
            sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "View",
                                     order.getViewTemplate().getMnemonic());

        if (null != order.getTask())
            sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "Task", order.getTask ().getMnemonic ());

        sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "OrderSource",
                                 order.getOrderViewTemplate().getOrderSource().getMnemonic());

        sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "OrderType",
                                 order.getOrderViewTemplate ().getOrderType().getMnemonic());

        sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "OrderState",
                                 order.getCurrentOrderState ().valueAsString ());

        // NO_STATE targets are skipped here too, keeping both header paths consistent on this
        // field.
        if (order.getTargetOrderState() != OrderState.Type.NO_STATE)
        {
            sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "TargetOrderState",
                                     order.getTargetOrderState ().valueAsString ());
        }

        if (order.getState() != null && order.getState().getID() != 0)
            sendSimpleNVPairElement (handler,
                                     "urn:com:metasolv:oms:xmlapi:1", "State", order.getState().getMnemonic());

        if (order.getExecutionMode() != null)
            sendSimpleNVPairElement (handler,
                                     "urn:com:metasolv:oms:xmlapi:1", "ExecutionMode",
                                     order.getExecutionMode().toString());
        
        if (order.getFallout() != null)
            sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "Fallout", order.getFallout());

        sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "Reference",
                                 order.getReference ());

        // Dates go through sendDateElement, which uses the same pattern as addDateElement.
        if (order.hasRequestedDeliveryDate())
        {
            sendDateElement (handler, "RequestedDeliveryDate",
                             order.getRequestedDeliveryDate ());
        }

        if (order.hasExpectedStartDate())
        {
            sendDateElement (handler,
                             "ExpectedStartDate",
                             order.getExpectedStartDate());
        }

        if (order.hasExpectedDuration ())
        {
            sendSimpleNVPairElement (handler,"urn:com:metasolv:oms:xmlapi:1", "ExpectedDuration",
                                     order.getExpectedDuration ().toString ());
        }

        if (order.hasExpectedOrderCompletionDate())
        {
            sendDateElement (handler,
                             "ExpectedOrderCompletionDate",
                             order.getExpectedOrderCompletionDate ());
        }

        sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "Priority", String.valueOf (order.getPriority ()));

        // Namespace and Version are read from one cartridge lookup, so both always describe the
        // same cartridge.
        CartridgeDef cartridge = order.getOrderViewTemplate().getOrderSource().getCartridge();
        sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "Namespace", cartridge.getMnemonic());

        sendSimpleNVPairElement (handler, "urn:com:metasolv:oms:xmlapi:1", "Version", cartridge.getVersion());

        // Sent only for non-null, non-empty status, matching the DOM path.
        if (StringUtils.isNotEmpty(order.getProcessStatus())) {
            sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "ProcessStatus",
                    order.getProcessStatus());
        }
    }

    /**
     * Sends only the identifying part of the header: OrderID, then either OrderHistID or View by
     * the same zero test as the full header.
     */
    public static void sendUpdateOrderHeaderElements (Order order, ContentHandler handler)
            throws SAXException {
        sendSimpleNVPairElement(
                handler,
                "urn:com:metasolv:oms:xmlapi:1",
                "OrderID",
                String.valueOf(order.getOrderId()));

        if (order.getOrderHistId() != 0)
            //historical order
            sendSimpleNVPairElement(
                    handler,
                    "urn:com:metasolv:oms:xmlapi:1",
                    "OrderHistID",
                    String.valueOf(order.getOrderHistId()));
        else
            //current order
            sendSimpleNVPairElement(
                    handler,
                    "urn:com:metasolv:oms:xmlapi:1",
                    "View",
                    order.getViewTemplate().getMnemonic());
    }

    /**
     * Writes up to three sibling blocks in order: an optional historical perspective, the current
     * perspective, and an optional task execution history. IOException is wrapped in a
     * RuntimeException; SAXException and other exceptions propagate as declared.
     */
    public static void sendCompensatedTaskElements(ContentHandler handler, CompensatedTask compensatedTask) throws SAXException, Exception
    {
        try
        {
            // The historical block is written only for a positive order change id outside amend-do
            // mode. A change id of 0 skips it, and so does a change id of 12 when the mode is
            // amend-do.
            if (compensatedTask.getOrderChangeId() > 0 && !TaskExecutionMode.isAmendDoMode(compensatedTask.getExecutionMode()))
            {
                handler.startElement("urn:com:metasolv:oms:xmlapi:1", "HistoricalPerspective", "HistoricalPerspective", EMPTY_ATTRIBUTES);
                {
                    // The history id of the compensated snapshot goes first, before the replayed
                    // data and differences.
                    sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "OrderHistID", String.valueOf(compensatedTask.getCompensatedHistID()));
                    // The snapshot's order data root is serialised and re-parsed by
                    // sendNodeAsSAXEvents, so its elements arrive as ordinary events nested in
                    // HistoricalPerspective.
                    Element historicalDataRoot = XMLProcessorUtil.getOrderDataRootNode(compensatedTask.getCompensatedDataSnapshot());
                    sendNodeAsSAXEvents(handler, historicalDataRoot);
                    // The differences string is parsed as XML. If parsing fails, the exception
                    // propagates after HistoricalPerspective has been started but before it is
                    // ended.
                    sendXMLStringAsSAXEvents(handler, compensatedTask.getDataDifferences());
                }
                handler.endElement("urn:com:metasolv:oms:xmlapi:1", "HistoricalPerspective", "HistoricalPerspective");
            }

            // CurrentPerspective is written for every compensated task, whether or not the
            // historical block was.
            handler.startElement("urn:com:metasolv:oms:xmlapi:1", "CurrentPerspective", "CurrentPerspective", EMPTY_ATTRIBUTES);
            {
                sendNodeAsSAXEvents(handler, XMLProcessorUtil.getOrderDataRootNode(compensatedTask.getCurrentDataSnapshot()));
            }
            handler.endElement("urn:com:metasolv:oms:xmlapi:1", "CurrentPerspective", "CurrentPerspective");


            // MapUtils.isNotEmpty is false for a null or empty map, so in either case the
            // TaskExecutionHistory element is left out instead of being written empty. Entries
            // follow the map's value iteration order.
            if (MapUtils.isNotEmpty(compensatedTask.getTaskExecutionHistories())) {
                handler.startElement("urn:com:metasolv:oms:xmlapi:1", "TaskExecutionHistory", "TaskExecutionHistory", EMPTY_ATTRIBUTES);
                {
                    for (TaskExecutionItem task: compensatedTask.getTaskExecutionHistories().values()) {
                        handler.startElement("urn:com:metasolv:oms:xmlapi:1", "Task", "Task", EMPTY_ATTRIBUTES);
                        {
                            // Long.valueOf selects the Long overload of sendSimpleNVPairElement,
                            // which writes the decimal text of the id.
                            sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "OrderHistID", Long.valueOf(task.getHistId()));
                            sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "OrderChangeID", Long.valueOf(task.getOrderChangeId()));
                            // The mode is written in its xmlValue form, unlike the header path,
                            // which uses toString.
                            sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "ExecutionMode", task.getExecutionMode().xmlValue());
                        }
                        handler.endElement("urn:com:metasolv:oms:xmlapi:1", "Task", "Task");
                    }
                }
                handler.endElement("urn:com:metasolv:oms:xmlapi:1", "TaskExecutionHistory", "TaskExecutionHistory");
            }
        }
        catch (IOException e)
        {
            // Wraps the checked IOException so callers see an unchecked exception; the partly
            // written SAX output is not rolled back.
            throw new RuntimeException(e);
        }
    }

    /**
     * The Remarks wrapper is always written, so an empty collection yields an empty Remarks
     * element. Each remark is written in the collection's iteration order.
     */
    public static void sendRemarkElements(ContentHandler handler, Collection<Remark> remarks) throws SAXException
    {
        handler.startElement("urn:com:metasolv:oms:xmlapi:1", "Remarks", "Remarks", EMPTY_ATTRIBUTES);
        {
            for (Remark remark : remarks)
            {
                handler.startElement("urn:com:metasolv:oms:xmlapi:1", "Remark", "Remark", EMPTY_ATTRIBUTES);
                {
                    // RemarkID, Time and Author are written for every remark; Time uses the shared
                    // date pattern through sendDateElement.
                    sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "RemarkID", Long.valueOf(remark.getRemarkID()));
                    sendDateElement(handler, "Time", remark.getTimeStamp());
                    sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "Author", remark.getAuthor());

                    // The task details are written only when the remark's history id is positive;
                    // they are read from the remark's Task.
                    if (remark.getOrderHistID() > 0)
                    {
                        Task task = remark.getTask();
                        sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "TaskID", task.getMnemonic());
                        sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "TaskType", task.getTypeMnemonic());
                        sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "OrderHistID", Long.valueOf(remark.getOrderHistID()));
                        // A null state still yields a State element, with empty text, so the
                        // element's presence does not depend on the state.
                        sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "State", remark.getState() == null ? "" : remark.getState().getMnemonic());
                    }

                    // Text and Reference, like other string values such as Author and FileName,
                    // are passed through unescaped as character data; escaping is left to the
                    // serializer.
                    sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "Text",
                                            remark.getText ());
                    // Boolean.toString writes the literal text "true" or "false".
                    sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "ReadOnly", Boolean.toString (remark.getReadOnly()));

                    // Attachments is written for every remark, empty when there are none.
                    // getAttachments must return a collection, not null, because isEmpty is called
                    // on it.
                    handler.startElement("urn:com:metasolv:oms:xmlapi:1", "Attachments", "Attachments", EMPTY_ATTRIBUTES);
                    {
                        Collection<Attachment> attachments = remark.getAttachments();
                        if (!attachments.isEmpty())
                        {
                            sendAttachmentElement(handler, attachments);
                        }
                    }
                    handler.endElement("urn:com:metasolv:oms:xmlapi:1", "Attachments", "Attachments");
                }
                handler.endElement("urn:com:metasolv:oms:xmlapi:1", "Remark", "Remark");
            }
        }
        handler.endElement("urn:com:metasolv:oms:xmlapi:1", "Remarks", "Remarks");
    }

    /**
     * Writes one Attachment element per entry, each holding its id and file name, in iteration
     * order.
     */
    private static void sendAttachmentElement(ContentHandler handler, Collection<Attachment> attachments)
            throws SAXException
    {
        for(Attachment attachment : attachments)
        {
            handler.startElement("urn:com:metasolv:oms:xmlapi:1", "Attachment", "Attachment", EMPTY_ATTRIBUTES);
            {
                sendSimpleNVPairElement(handler,"urn:com:metasolv:oms:xmlapi:1", "AttachmentID",
                                                  Long.valueOf(attachment.getAttachmentID ()));
                sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", "FileName", attachment.getFilename());
            }
            handler.endElement("urn:com:metasolv:oms:xmlapi:1", "Attachment", "Attachment");
        }
    }

    /**
     * Parses the given XML string and forwards its content as SAX events,
     * without the document start and end events.
     */
    public static void sendXMLStringAsSAXEvents(ContentHandler handler, String xmlString)
            throws Exception, IOException, SAXException
    {
        // The string is read through a StringReader, so it must hold a complete, well-formed XML
        // document for the parse to succeed.
        SAXSource source = XMLHelper.getSAXSource(new StringReader(xmlString));
        // The wrapper keeps the fragment's own document start and end events from reaching a
        // handler that is already inside an outer document.
        DocumentFilterContentHandler docHandler = new DocumentFilterContentHandler(handler);
        source.getXMLReader().setContentHandler(docHandler);
        try {
            // The same wrapper is registered as lexical handler so comments, CDATA and entity
            // boundaries can be forwarded. A reader that does not recognise the property still
            // parses, just without those events.
            source.getXMLReader().setProperty("http://xml.org/sax/properties/lexical-handler", docHandler);
        } catch (SAXNotRecognizedException e) {
            // lexical events are optional
        }
        // Parsing runs synchronously, so all of the fragment's events reach the outer handler
        // before this method returns.
        source.getXMLReader().parse(source.getInputSource());
    }

    public static void sendNodeAsSAXEvents(ContentHandler handler, Node node)
            throws Exception, IOException, SAXException
    {
        // The node is first written out as an XML string by XMLHelper.asXML and then parsed again,
        // so its content reaches the handler as regular SAX events.
        sendXMLStringAsSAXEvents(handler, XMLHelper.asXML(node, false, true));
    }

    /**
     * Filters the forwarded stream: document start/end and ignorable whitespace are dropped, and
     * every other event passes through to the wrapped handler.
     */
    static class DocumentFilterContentHandler extends ForwardingContentHandler
    {
        public DocumentFilterContentHandler(ContentHandler source)
        {
            super(source);
        }

        /**
         * Left empty on purpose: forwarding this would restart the outer document in the middle of
         * its element tree.
         */
        @Override
        public void startDocument() throws SAXException
        {
            // do nothing
        }

        @Override
        public void endDocument() throws SAXException
        {
            // do nothing
        }

        /**
         * Whitespace a validating parser marks as ignorable is dropped so it does not show up
         * inside the outer output.
         */
        @Override
        public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException
        {
            // do nothing
        }
    }

    /**
     * Passes each ContentHandler call unchanged to the wrapped handler. Lexical calls are passed
     * on only when that handler also implements LexicalHandler and are silently dropped otherwise.
     */
    static class ForwardingContentHandler implements ContentHandler, LexicalHandler
    {
        final ContentHandler source;
        final LexicalHandler sourceAsLexicalHandler;

        public ForwardingContentHandler(ContentHandler source)
        {
            this.source = source;
            // The type check is done once here, and the result is reused by every lexical callback
            // below.
            if (source instanceof LexicalHandler)
                this.sourceAsLexicalHandler = (LexicalHandler) source;
            else
                this.sourceAsLexicalHandler = null;
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException
        {
            source.characters(ch, start, length);
        }

        @Override
        public void endDocument() throws SAXException
        {
            source.endDocument();
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException
        {
            source.endElement(uri, localName, qName);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException
        {
            source.endPrefixMapping(prefix);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException
        {
            source.ignorableWhitespace(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data)
                throws SAXException
        {
            source.processingInstruction(target, data);
        }

        /**
         * The fragment parser's locator is handed on, so the outer handler's location data then
         * refers to positions inside the fragment.
         */
        @Override
        public void setDocumentLocator(Locator locator)
        {
            source.setDocumentLocator(locator);
        }

        @Override
        public void skippedEntity(String name) throws SAXException
        {
            source.skippedEntity(name);
        }

        @Override
        public void startDocument() throws SAXException
        {
            source.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes atts) throws SAXException
        {
            source.startElement(uri, localName, qName, atts);
        }

        @Override
        public void startPrefixMapping(String prefix, String uri)
                throws SAXException
        {
            source.startPrefixMapping(prefix, uri);
        }

        @Override
        public void comment(char[] ch, int start, int length)
                throws SAXException
        {
            // Every lexical method follows this pattern: with no lexical target, the event is
            // ignored instead of raising an error.
            if (sourceAsLexicalHandler != null)
                sourceAsLexicalHandler.comment(ch, start, length);
        }

        @Override
        public void endCDATA() throws SAXException
        {
            if (sourceAsLexicalHandler != null)
                sourceAsLexicalHandler.endCDATA();
        }

        @Override
        public void endDTD() throws SAXException
        {
            if (sourceAsLexicalHandler != null)
                sourceAsLexicalHandler.endDTD();
        }

        @Override
        public void endEntity(String name) throws SAXException
        {
            if (sourceAsLexicalHandler != null)
                sourceAsLexicalHandler.endEntity(name);
        }

        @Override
        public void startCDATA() throws SAXException
        {
            if (sourceAsLexicalHandler != null)
                sourceAsLexicalHandler.startCDATA();
        }

        @Override
        public void startDTD(String name, String publicId, String systemId)
                throws SAXException
        {
            if (sourceAsLexicalHandler != null)
                sourceAsLexicalHandler.startDTD(name, publicId, systemId);
        }

        @Override
        public void startEntity(String name) throws SAXException
        {
            if (sourceAsLexicalHandler != null)
                sourceAsLexicalHandler.startEntity(name);
        }
    }

    /**
     * SAX counterpart of addDateElement, using the same pattern and the API namespace.
     */
    private static void sendDateElement (ContentHandler handler, String elementName, Date date)
            throws SAXException
    {
        DateFormat dateFormat = I18NResources.getDateFormat("yyyy-MM-dd'T'HH:mm:ss z", true);
        String formattedDate = dateFormat.format(date);
        sendSimpleNVPairElement(handler, "urn:com:metasolv:oms:xmlapi:1", elementName, formattedDate);
    }

    /**
     * One shared attribute list is passed to every startElement here; it must stay empty, since
     * every element written by this class receives it.
     */
    private final static Attributes EMPTY_ATTRIBUTES = new Attributes2Impl();

    /**
     * The qualified name equals the local name, so elements carry no prefix and get their
     * namespace from uri alone. A null value fails at toCharArray with a NullPointerException
     * before any text is sent, after startElement has already been called.
     */
    protected static void sendSimpleNVPairElement (ContentHandler handler, String uri,
                                                   String elementName,
                                                   String elementValue)
            throws SAXException
    {
        handler.startElement(uri, elementName, elementName, EMPTY_ATTRIBUTES);
        handler.characters(elementValue.toCharArray(), 0, elementValue.length());
        handler.endElement(uri, elementName, elementName);
    }
    
    protected static void sendSimpleNVPairElement (ContentHandler handler, String uri,
            String elementName, Long longValue) throws SAXException
    {
        // The Long is turned into its decimal text first, so 42 becomes "42"; a null Long fails
        // here, before any event is sent.
        String elementValue = longValue.toString();
        handler.startElement(uri, elementName, elementName, EMPTY_ATTRIBUTES);
        handler.characters(elementValue.toCharArray(), 0, elementValue.length());
        handler.endElement(uri, elementName, elementName);
    }

    @Override
    public NodeList getChildNodes() {
        // Built on the first call and cached; later calls return the same list. The children are,
        // in order, the header elements, the data instance nodes and the remark list.
        if (children == null) {
            children = new BaseNodeList();

            addOrderHeadersAsElements(order, this, children);

            List<DataInstance> list = new ArrayList<DataInstance>();
            // Only the root data instance is put in the list; AbstractElement is given it as the
            // starting point for the order's data.
            list.add(order.getRootDataInstance ());

            // The awareViewNamespace flag chooses between the view template's data namespace and a
            // null namespace for the data nodes.
            if (awareViewNamespace)
                AbstractElement.addDataInstancesAsNodesToCollection (
                    list, null, this, children,
                    order.getOrderViewTemplate().getDataNamespace());
            else
                AbstractElement.addDataInstancesAsNodesToCollection(list, null, this, children, null);

            // The remark list is always the last child, even when the remarks collection is empty.
            children.add(new RemarkListElement(remarks, this));
        }

        return children;
    }

    /**
     * Replaces the factory that was set at construction or by an earlier call.
     */
    public void setFormatFactory(DataFormatFactory formatFactory) {
        this.formatFactory = formatFactory;
    }

    public DataFormatFactory getFormatFactory() {
        return formatFactory;
    }
}
