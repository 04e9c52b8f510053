package com.brivanex.oms.automation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.util.GetCartridgeIDProxy;
import com.brivanex.oms.j2ee.AttachmentFileService;
import com.brivanex.oms.logging.AutomationCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.request.AddAttachmentRequest;
import com.brivanex.oms.request.AddRemarkRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.AddAttachmentResponse;
import com.brivanex.oms.response.AddRemarkResponse;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.security.credstore.PasswordCredStore;
import com.brivanex.oms.util.DateUtil;
import com.brivanex.oms.util.ws.WSHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.ObjectNotFoundException;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;

import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * Base implementation of the OrderContext handed to automation plugins.
 */
public abstract class OrderContextImpl implements Serializable, OrderContext {

    // a serialVersionUID is needed for data transmission
    private static final long serialVersionUID = 3257854268202496310L;

    private static Log log = LogFactory.getLog(OrderContextImpl.class);

    // order history id start tag
    protected final static String HIST_ID_START = "<OrderHistID>";
    // order history id end tag
    protected final static String HIST_ID_END = "</OrderHistID>";

    private static final long UNSET_ID_OR_VALUE = -1;

    // automation id if assigned
    private long automationId = 0;

    // unique id for each order
    private long orderId = UNSET_ID_OR_VALUE;

    // the order history id if for this order context
    private long orderHistoryId = UNSET_ID_OR_VALUE;

    // order data (data that satisfies the corresponding order data view)
    protected String orderData;

    // order data view id for this context
    private long viewId = UNSET_ID_OR_VALUE;

    // the cartridge id for this context
    private long cartridgeID = 1;

    // the user of the controller of the calling dispatcher
    private String user;

    // if accept or not
    private boolean accept = false;

    // remark id for the attachment
    private long remarkID = 0;

    // the controller of the version of the dispatcher that created this context
    private transient Controller controller = null;

    /*
     * the namespace and version as defined in the cartridge.xml to which the
     * plugin belongs.
     */
    private String namespace;
    private String version;

    /*
     * cached DOM of the order data.
     */
    private transient Document orderAsDom;
    /**
     * This field is not static, so each context instance caches the encoding on its own.
     */
    private String XML_FILE_ENCODING = null;

    /**
     * Constructor for OrderContextImpl.
     */
    public OrderContextImpl() {
    }

    /**
     * Constructor for OrderContextImpl.
     *
     * @param orderId  The orderID of the order.
     * @param orderHistoryId  The order history ID of the current order context.
     * @param viewId  The view ID of the data view.
     * @param accept  The <code>accept</code> flag indicating if the automation
     *                 is to be immediately accepted.
     * @param automationId  The database ID of the automation.
     * @param user  The  user who triggers this order context.
     * @param cartridgeId  The cartridge Id for the this context; if unset it is
     *                 looked up by order id.
     * @param namespace  The namespace as defined in the cartridge.xml to which
     *                 plugin for this context belongs.
     * @param version  The version as defined in the cartridge.xml to which
     *                 plugin for this context belongs.
     */
    public OrderContextImpl(long orderId,
        long orderHistoryId,
        long viewId,
        boolean accept,
        long automationId,
        String user,
        long cartridgeId,
        String namespace,
        String version) {
        this.orderId = orderId;
        this.orderHistoryId = orderHistoryId;
        this.viewId = viewId;
        this.accept = accept;
        this.automationId = automationId;
        this.cartridgeID = cartridgeId;
        this.namespace = namespace;
        this.version = version;
        this.user = user;

        // A cartridge id of -1 means "unset": it is then looked up by order id. If the lookup
        // fails, the id stays -1 and only an error is logged.
        if (cartridgeID == UNSET_ID_OR_VALUE) {
            retrieveCartridgeId();
        }

    }

    /**
     * Returns the thread local XML data format factory.
     * 
     * @return the XML data format factory
     */
    protected XMLDataFormatFactory getXMLDataFormatFactory() {
        return XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory();
    }

    /**
     * Return the user who triggers this order context (which may not be
     * necessarily the user who placed the order and could be administrative
     * user like the AM).
     *
     * @return String the user
     */
    public String getUser() {
        return user;
    }

    protected long getOrderHistoryId() {
        return orderHistoryId;
    }

    /**
     * The method to set order history id
     *
     * @param orderHistoryId the order history id value
     */
    protected void setOrderHistoryId(long orderHistoryId) {
        this.orderHistoryId = orderHistoryId;
    }

    protected boolean isAccept() {
        return accept;
    }

    /**
     * Returns the automation id associated with the order context.
     *
     * @return the automation id
     */
    protected long getAutomationId() {
        return automationId;
    }

    /**
     * Returns an indication whether a context is completed or in progress.
     */
    protected abstract boolean isContextCompleted() throws AutomationException;

    /**
     * Fail the order
     *
     */
    public void failOrder() throws AutomationException {
        log.info("Failing Order [" + getOrderId() + "] immediately.");
        failOrder(null, null, UNSET_ID_OR_VALUE, true, false);
    }

    /**
     * Fail the order
     *
     */
    public void failOrder(String reason) throws AutomationException {
        log.info("Failing Order [" + getOrderId() + "] for reason [" + reason + "] immediately.");
        failOrder(reason, null, UNSET_ID_OR_VALUE, true, false);
    }

    /**
     * Fail the order
     *
     */
    public void failOrder(String reason, java.util.Date gracePeriodExpiry) throws AutomationException {
        log.info("Failing Order [" + getOrderId() + "] with grace period [" + gracePeriodExpiry + "] for reason [" + reason + "].");
        failOrder(reason, gracePeriodExpiry, UNSET_ID_OR_VALUE, false, false);
    }

    /**
     * Fail the order
     *
     */
    public void failOrder(String reason, java.util.Date gracePeriodExpiry, long eventInterval) throws AutomationException {
        log.info("Failing Order [" + getOrderId() + "] with grace period [" + gracePeriodExpiry + "] for reason [" + reason + "].");
        failOrder(reason, gracePeriodExpiry, eventInterval, false, false);
    }

    /**
     * Fail the order
     *
     */
    public void failOrderWithInfiniteGracePeriod(String reason) throws AutomationException {
        log.info("Failing Order [" + getOrderId() + "] with infinite period for reason [" + reason + "].");
        failOrder(reason, DateUtil.getMaxOMSDate(), UNSET_ID_OR_VALUE, false, true);
    }

    /**
     * Fail the order
     *
     */
    public void failOrderWithInfiniteGracePeriod(String reason, long eventInterval) throws AutomationException {
        log.info("Failing Order [" + getOrderId() + "] with infinite period for reason [" + reason + "].");
        failOrder(reason, DateUtil.getMaxOMSDate(), eventInterval, false, true);
    }

    /*
     * Delegates the order failure to the controller.
     */
    protected void failOrder(String reason, java.util.Date gracePeriodExpiry, long eventInterval, boolean immediate, boolean infinite) throws AutomationException {
        try {
            getController().failOrder(getUser(),
                    getOrderId(),
                    reason,
                    gracePeriodExpiry == null ? null : WSHelper.calendarToRequestDate(gracePeriodExpiry, "]grace_period_expiry"),
                    eventInterval,
                    immediate,
                    infinite);
        } catch (Exception x) {
            log.error("Fail to fail order [" + getOrderId() + "] due to ", x);
            throw new AutomationException(x);
        }
    }

    /**
     * Cancel this order
     *
     */
    public void abortOrder() throws AutomationException {
        abortOrder(null);
    }

    /**
     * Cancel this order
     *
     */
    public void abortOrder(String reason) throws AutomationException {
        log.info("Aborting Order [" + getOrderId() + "] for the reason of [" + reason + "].");
        try {
            getController().abortOrder(getUser(), getOrderId(), reason);
        } catch (Exception x) {
            log.error("Fail to abort order [" + getOrderId() + "] due to ", x);
            throw new AutomationException(x);
        }
    }

    /**
     * Update relevant fields in the order data using specified update
     * data. Blank update data is ignored.
     *
     * @param xmlDataUpdate The XML update data.
     * @throws OrderUpdateException  If the order data update fails, with the
     *                 cause set to the exception raised during the data update
     *                 process.
     */
    public void updateOrderData(String xmlDataUpdate) throws OrderUpdateException, AutomationException {
        try {
            // Blank or null update data is skipped without calling the controller.
            if (StringUtils.isNotBlank(xmlDataUpdate)) {
                getController().updateOrderNoResponseByViewId(getUser(), getOrderId(), getViewId(), xmlDataUpdate);
            }
        } catch (Exception ex) {
            throw new OrderUpdateException("Error updating order data: orderId[" + getOrderId() + "] viewId[" + getViewId() + "]", ex);
        }
    }

    // Adds a remark to the order and keeps its id for subsequent attachments
    public long addRemark(String remark) throws OrderUpdateException, AutomationException {

        AutomationCatalogLogger.addRemark(getOrderId(), getOrderHistoryId(), remark);

        try {
            // The request is always sent with an empty attachment list. Attachments are added
            // afterwards by separate AddAttachmentRequests that point at this remark id.
            AddRemarkRequest request = new AddRemarkRequest(Request.XML_CLIENT, getUser());
            request.setOrderID(getOrderId());
            request.setOrderHistID(getOrderHistoryId());
            request.setRemark(remark);
            request.setAttachments(new LinkedList());
            AddRemarkResponse response = (AddRemarkResponse) getController().processRequest(request);
            // remarkID is overwritten by every addRemark call, so later attachments go to the most
            // recent remark, not the first one.
            remarkID = response.getNewRemarkID();
        } catch (Exception ex) {
            // Only the exception's text is kept here. The original cause and its stack trace are
            // not chained.
            throw new OrderUpdateException(ex.toString());
        }
        return remarkID;

    }

    /**
     * Serializes the given instance and adds it as an attachment, adding a
     * remark first if none has been added yet.
     * @param instance 
     *             The instance of a value object.
     * @param name
     *             The file name of the attachment.
     * @return The identifier of the inserted attachment.
     * @throws OrderUpdateException 
     *             If a failure occurs when attempting to update order data
     *             with the attachment.
     * @throws AutomationException
     *             If a failure occurs in other scenarios, for example, if
     *             serializing the instance fails.
     *             
     */

    public long addAttachment(Serializable instance, String name) throws OrderUpdateException, AutomationException {

        ByteArrayOutputStream baos = null;
        ObjectOutputStream objectStream = null;

        try {
            // A remark id of 0 means no remark has been added through this context yet.
            // Attachments are always tied to the current remarkID, so a remark is created first.
            if (remarkID == 0)
                addRemark("Attachment " + name);

            baos = new ByteArrayOutputStream();
            objectStream = new ObjectOutputStream(baos);
            objectStream.writeObject(instance);
            objectStream.flush();

            return addAttachment(new ByteArrayInputStream(baos.toByteArray()), name);

        } catch (AutomationException ex) {
            throw ex;

        } catch (OrderUpdateException ex) {
            throw ex;

        } catch (Exception ex) {
            throw new AutomationException(ex);

        } finally {
            // closeQuietly ignores null, so cleanup is safe even if stream creation failed
            // partway.
            IOUtils.closeQuietly(baos);
            IOUtils.closeQuietly(objectStream);
        }
    }

    public long getViewId() {
        return viewId;
    }

    /**
     * Adds the bytes as an attachment, adding a remark first if none has been
     * added yet.
     */
    public long addAttachment(byte[] attachment, String name) throws OrderUpdateException, AutomationException {
        try {
            if (remarkID == 0)
                addRemark("Attachment " + name);

            return addAttachment(new ByteArrayInputStream(attachment), name);
        } catch (AutomationException ex) {
            throw ex;
        } catch (OrderUpdateException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }

    /**
     * Adds the content of the URL as an attachment, adding a remark first if
     * none has been added yet.
     */
    public long addAttachment(URL url, String name) throws OrderUpdateException, AutomationException {
        try {
            if (remarkID == 0)
                addRemark("Attachment " + url.getPath());
            // The stream opened from the URL is not closed in this method.
            return addAttachment(url.openStream(), name);
        } catch (AutomationException ex) {
            throw ex;
        } catch (OrderUpdateException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }

    /** 
     * Retrieve an attachment from the order for the given fileName passed as parameter.
     * @param name
     *            The fileName from the attachment.
     */
    public java.io.InputStream getAttachmentAsInputStream(String name) throws ObjectNotFoundException {

        AutomationCatalogLogger.getAttachment(getOrderId(), name);

        java.util.Collection remarks;
        try {
            remarks = getRemarks();
            for (Remark aRemark : (Collection<Remark>) remarks) {
                for (Attachment att : aRemark.getAttachments()) {
                    // The first attachment whose filename matches wins, in the order the remarks
                    // and their attachments are returned. Duplicate names after that one are never
                    // reached. A null filename on an attachment raises a NullPointerException,
                    // which is reported as ObjectNotFoundException.
                    if (att.getFilename().equals(name)) {
                        // content available directly, otherwise read from the file service
                        if (att.getDataSource() != null) {
                            return att.getDataSource().getInputStream();
                        }
                        AttachmentFileService afs = new AttachmentFileService();
                        return afs.getFile(String.valueOf(att.getAttachmentID()));
                    }
                }
            }
            // This not-found exception is thrown inside the try block, so the catch below replaces
            // it with the "Error retrieving" message.
            throw new ObjectNotFoundException("Cannot find attachment with fileName[" + name + "]");
        } catch (Exception ex) {
            // Every failure, including controller errors, surfaces as ObjectNotFoundException
            // without a cause.
            throw new ObjectNotFoundException("Error retrieving attachment with fileName[" + name + "]");
        }
    }

    /** 
     * Retrieve an attachment from the order for the given fileName passed as parameter.
     * @param name
     *            The fileName from the attachment.
     */
    public byte[] getAttachment(String name) throws ObjectNotFoundException {

        InputStream is = null;

        try {
            is = new BufferedInputStream(getAttachmentAsInputStream(name));
            return IOUtils.toByteArray(is);
        } catch (ObjectNotFoundException x) {
            throw x;
        } catch (Exception ex) {
            throw new ObjectNotFoundException("Error retrieving attachment with fileName[" + name + "]");
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /** 
     * Retrieve an attachment from the order for the given fileName passed as parameter.
     * @param name
     *            The fileName from the attachment.
     */
    public String getAttachmentAsString(String name) throws ObjectNotFoundException {

        String attachment = null;
        try {
            // A null encoding (the parameter is missing or failed to load) and an unknown
            // encoding name both fall back to the platform default.
            String encoding = this.getXmlFileEncoding();
            attachment = encoding == null ? new String(this.getAttachment(name)) : new String(this.getAttachment(name), encoding);
        } catch (UnsupportedEncodingException e) {
            log.warn("The encoding passed is not supported" + e.getCause());
            // The attachment is fetched a second time for the fallback decode.
            attachment = new String(this.getAttachment(name));
        }

        return attachment;
    }

    /** 
     * Retrieve an attachment from the order for the given attachment id passed as parameter.
     * @param attachmentId
     *            The id of the attachment.
     */
    public java.io.InputStream getAttachmentAsInputStream(long attachmentId) throws ObjectNotFoundException {

        java.util.Collection remarks;
        try {
            remarks = getRemarks();
            for (Remark aRemark : (Collection<Remark>) remarks) {
                for (Attachment att : aRemark.getAttachments()) {
                    if (att.getAttachmentID() == attachmentId) {
                        // content available directly, otherwise read from the file service
                        if (att.getDataSource() != null) {
                            return att.getDataSource().getInputStream();
                        }
                        AttachmentFileService afs = new AttachmentFileService();
                        return afs.getFile(String.valueOf(att.getAttachmentID()));
                    }
                }
            }
            throw new ObjectNotFoundException("Cannot find attachment with id[" + attachmentId + "]");
        } catch (Exception ex) {
            throw new ObjectNotFoundException("Error retrieving attachment with id[" + attachmentId + "]");
        }
    }

    /** 
     * Retrieve an attachment from the order for the given attachment id passed as parameter.
     * @param attachmentId
     *            The id of the attachment.
     */
    public byte[] getAttachment(long attachmentId) throws ObjectNotFoundException {

        InputStream is = null;

        try {
            is = getAttachmentAsInputStream(attachmentId);
            return IOUtils.toByteArray(is);
        } catch (ObjectNotFoundException x) {
            throw x;
        } catch (Exception ex) {
            throw new ObjectNotFoundException("Error retrieving attachment with id[" + attachmentId + "]");
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /** 
     * Returns a list of the ids of the currently known attachments on this order.
     * @return List of the ids of the currently known attachments on this order.
     */
    public java.util.Collection<Long> getAllAttachmentIds() {

        List<Long> attachmentIdList = new ArrayList<Long>();

        try {
            // Failures are logged and the partial list collected so far is returned, possibly
            // empty. These methods never throw.
            for (Remark aRemark : (Collection<Remark>) getRemarks()) {
                for (Attachment attachment : aRemark.getAttachments()) {
                    attachmentIdList.add(attachment.getAttachmentID());
                }
            }
        } catch (Exception ex) {
            log.error(ex.getLocalizedMessage(), ex);
        }

        return attachmentIdList;
    }

    /** 
     * Returns a list of the file names of the currently known attachments on this order.
     * @return List of the file names of the currently known attachments on this order.
     */
    public java.util.Collection<String> getAllAttachmentFileNames() {
        List<String> attachmentNameList = new ArrayList<String>();

        try {
            for (Remark aRemark : (Collection<Remark>) getRemarks()) {
                for (Attachment attachment : aRemark.getAttachments()) {
                    attachmentNameList.add(attachment.getFilename());
                }
            }
        } catch (Exception ex) {
            log.error(ex.getLocalizedMessage(), ex);
        }

        return attachmentNameList;
    }

    /** 
     * Get all remarks in an order context.
     * @return A list of all remarks already added to this order
     */
    public String[] getAllRemarks() {
        List<String> remarkNames = new ArrayList<String>(100);

        AutomationCatalogLogger.getAllRemarks(getOrderId(), getOrderHistoryId());

        try {
            for (Remark aRemark : (Collection<Remark>) getRemarks()) {
                remarkNames.add(aRemark.getText());
            }
        } catch (Exception ex) {
            log.error(ex.getLocalizedMessage(), ex);
        }

        return remarkNames.toArray(new String[0]);
    }

    public long getOrderId() {
        return orderId;
    }

    public String getOrder() throws AutomationException {

        try {
            getOrderData();
            // The automation context is persisted only when there is an automation id and the
            // accept flag is set. Order data is always fetched first, so orderData is current
            // before updateCtx runs.
            if (automationId != 0) {
                if (this.isAccept()) {
                    // update the automation context
                    updateCtx();
                }
            }
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
        return orderData;
    }

    public long getCartridgeId() {
        return cartridgeID;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getVersion() {
        return version;
    }

    public String processXMLRequest(String xmlRequest) throws java.rmi.RemoteException, OMSException {
        return processXMLRequest(xmlRequest, false);
    }

    public String processXMLRequest(String xmlRequest, boolean requireNewTransaction) throws java.rmi.RemoteException, OMSException {
        return getController().processRequest(xmlRequest, getUser(), requireNewTransaction);
    }

    /**
     * Retrieves the order data as a String into the orderData field, unless
     * no view id is set.
     */
    protected void getOrderData() throws Exception {

        AutomationCatalogLogger.getOrderData("OrderContextImpl", getOrderId(), getViewId(), accept);

        /*
         * Without a view id the orderData field is left as null.
         */

        if (viewId == UNSET_ID_OR_VALUE) {
            return;
        }

        orderData = getController().getOrderByViewAsXML(getUser(), getOrderId(), getViewId(), isAccept());
    }

    private Collection getRemarks() throws AutomationException, OrderUpdateException {
        try {
            return getController().getOrderRemarks(getUser(), getOrderId());
        } catch (Exception ex) {
            throw new OrderUpdateException("Error processing getRemarkList()", ex);
        }
    }

    // Persists the automation context for this request.
    protected void updateCtx() throws AutomationException {
        try {
            ContextBasedPreparedProxy.updateContext(this);
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }

    /**
     * Returns the SQL for this payload
     */
    public abstract String getSQLString();

    /**
     * Bind all SQL variables specific for this request.
     */
    public abstract void bindSQLVariables(PreparedStatement statement) throws SQLException;

    /**
     * Adds the stream content as an attachment to the current remark, adding
     * a remark first if none has been added yet.
     */
    public long addAttachment(InputStream inputStream, String name) throws OrderUpdateException, AutomationException {

        // This is the same remark-first rule as the other addAttachment overloads. When a caller
        // reaches this method directly, the remark text is a single space. When it comes through
        // the other overloads, their own remark has already set remarkID.
        if (remarkID == 0)
            addRemark(" ");

        try {

            Attachment attachment = new Attachment();
            attachment.setFilename(name);
            attachment.setDataSource(AttachmentFileService.getDataSourceFromInputStream(inputStream));

            AddAttachmentRequest arq = new AddAttachmentRequest(Request.XML_CLIENT, getUser());
            arq.setAttachment(attachment);
            arq.setOrderHistID(getOrderHistoryId());
            arq.setOrderID(getOrderId());
            arq.setRemarkID(remarkID);

            AddAttachmentResponse response = (AddAttachmentResponse) getController().processRequest(arq);

            return response.getAttachment().getAttachmentID();

        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }

    /**
     * Queries the data view ID from the OM core.
     */
    protected void retrieveViewId() {

        // The view id is queried only for a positive order id that has no order history id and no
        // automation id. In every other case viewId keeps its current value, which may still be
        // -1.
        if (getOrderId() <= 0 || getOrderHistoryId() != UNSET_ID_OR_VALUE || automationId != 0) {
            return;
        }

        ResultSet result = null;
        GetOrderViewProxy proxy = null;
        try {
            proxy = new GetOrderViewProxy(getOrderId(), getUser());
            result = proxy.execute();
            if (result.next()) {
                viewId = result.getLong(1);
            }

        } catch (Exception ex) {
            log.error(ex);
        } finally {
            try {
                // proxy is still null here if the GetOrderViewProxy constructor threw.
                if (proxy != null)
                    proxy.close();
                if (result != null)
                    result.close();
            } catch (ProxyException ex) {
                log.warn(ex);
            } catch (SQLException ex) {
                log.warn(ex);
            }
        }
    }

    /**
     * Retrieves the cartridge id from the OM core for the order.
     */
    private void retrieveCartridgeId() {

        GetCartridgeIDProxy cartIDbyOrdIDProxy = null;
        try {
            cartIDbyOrdIDProxy = new GetCartridgeIDProxy(getOrderId());
            cartIDbyOrdIDProxy.execute();
            cartridgeID = cartIDbyOrdIDProxy.getCartridgeID();

        } catch (Exception ex) {
            log.error(ex);
        } finally {
            try {
                // cartIDbyOrdIDProxy is still null if the GetCartridgeIDProxy constructor threw.
                if (cartIDbyOrdIDProxy != null)
                    cartIDbyOrdIDProxy.close();
            } catch (ProxyException ex) {
                log.warn(ex);
            }
        }
    }

    public EntityResolver2 getEntityResolver() {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }

    public LSResourceResolver getLSResourceResolver() {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }

    public URIResolver getUriResolver() {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }

    /**
     * Deletes the automation correlation once the context is completed.
     * @throws AutomationException
     */
    public void _finalizeCheck() throws AutomationException {
        // The correlation row is deleted only once the subclass reports the context complete.
        // Failures to execute or close are logged and never propagated.
        if (!this.isContextCompleted()) {
            return;
        }
        PreparedProxy deleteCorrelationProxy = getDeleteCorrelationProxy();
        try {
            deleteCorrelationProxy.execute();
        } catch (ProxyException ex) {
            log.error("Cannot execute DeleteAutomationCorrelationProxy", ex);
        } finally {
            try {
                deleteCorrelationProxy.close();
            } catch (ProxyException ex) {
                log.warn("Cannot close DeleteAutomationCorrelationProxy", ex);
            }
        }
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }

    public void abortTransaction() {
        getController().abortTransaction();
    }

    protected PreparedProxy getDeleteCorrelationProxy() {
        return new DeleteAutomationCorrelationProxy(this.getOrderId(), this.getAutomationId());
    }

    class DeleteAutomationCorrelationProxy extends PreparedProxy {
        /**
         * Deletes every context row for this order and automation, whatever the history or
         * notification columns hold.
         */
        private static final String SQL = "DELETE FROM OM_AUTOMATION_CTX WHERE ORDER_SEQ_ID = ? AND AUTOMATION_ID = ?";

        private long orderId;
        private long automationId;

        public void setOrderId(long orderId) {
            this.orderId = orderId;
        }

        public void setAutomationId(long automationId) {
            this.automationId = automationId;
        }

        public DeleteAutomationCorrelationProxy(long orderId, long automationId) {
            super();
            this.orderId = orderId;
            this.automationId = automationId;
        }

        protected String formSQL() {
            return SQL;
        }

        public void prepareStatement(PreparedStatement statement) throws SQLException {
            statement.setLong(1, this.orderId);
            statement.setLong(2, this.automationId);
        }
    }

    /**
     * Deletes the notification correlation for the mnemonic and for 
     * the current order and order history. 
     */
    class DeleteNotificationCorrelationProxy extends PreparedProxy {
        private static final String SQL = "DELETE FROM OM_AUTOMATION_CTX WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ? AND " + "NOTIFICATION_ID = ? AND NOTIFICATION_HIST_SEQ_ID = ? AND " +
                "NOTIFICATION_MNEMONIC = ? ";
        private long notificationId;
        private long notificationHistSeqId;
        private String notificationMnemonic;

        public DeleteNotificationCorrelationProxy(long notificationId, long notificationHistSeqId, String notificationMnemonic) {
            this.notificationId = notificationId;
            this.notificationHistSeqId = notificationHistSeqId;
            this.notificationMnemonic = notificationMnemonic;
        }

        protected String formSQL() {
            return SQL;
        }

        @Override
        public void prepareStatement(PreparedStatement statement) throws SQLException {
            // The order and history ids are read from the enclosing context at bind time, not when
            // the proxy is created. Later changes to orderHistoryId are therefore picked up.
            statement.setLong(1, OrderContextImpl.this.getOrderId());
            statement.setLong(2, OrderContextImpl.this.getOrderHistoryId());
            statement.setLong(3, notificationId);
            statement.setLong(4, notificationHistSeqId);
            statement.setString(5, notificationMnemonic);
        }
    }

    /**
     * Gets the order data as an XML source that can be used in subsequent operations
     */
    public Source getOrderAsSource(Class sourceClass) throws Exception {
        return XQueryHelper.toSource(getOrder(), sourceClass.getName());
    }

    /**
     * Whether this order context prefers reading the order as a source
     * rather than as a DOM.
     * 
     * @return false
     */
    public boolean isGetOrderAsSourcePreferred() {
        return false;
    }

    /**
     * Gets order data as the DOM, cached after the first call.
     */
    public Document getOrderAsDom() throws AutomationException {
        // Only the first call fetches and parses the order, and that includes the
        // automation-context update inside getOrder. Later calls return the cached DOM. The cache
        // is transient, so after deserialization the order is parsed again.
        if (orderAsDom == null) {
            try {
                // side effect: update automation context
                Source orderSource = getOrderAsSource(javax.xml.transform.dom.DOMSource.class);
                orderAsDom = XQueryHelper.buildDocumentAsDom(orderSource);
            } catch (Exception e) {
                log.error("Unable to parse order data to DOM [" + e.getMessage() + "].", e);
                throw new AutomationException(e.getMessage(), e);
            }
        }
        return orderAsDom;
    }

    public Document processXMLRequestDom(Element xmlRequest) throws java.rmi.RemoteException, OMSException {
        return processXMLRequestDom(xmlRequest, false);
    }

    public Document processXMLRequestDom(Element xmlRequest, boolean requireNewTransaction) throws java.rmi.RemoteException, OMSException {

        String request = XMLHelper.asXML(xmlRequest);

        String response = processXMLRequest(request, requireNewTransaction);

        try {
            return XMLHelper.parseText(response);
        } catch (SAXException e) {
            throw new OMSException(e.getMessage(), e);
        }
    }

    public void updateOrderDataDom(Element xmlDataUpdate) throws OrderUpdateException, AutomationException {
        // Null or childless elements are skipped. Anything else is serialized and goes through the
        // same blank check as the String form.
        if (xmlDataUpdate != null && xmlDataUpdate.hasChildNodes()) {
            String request = XMLHelper.asXML(xmlDataUpdate);

            updateOrderData(request);
        }
    }

    public String getCredential(String map, String key) throws AutomationException, RemoteException {
        try {
            PasswordCredStore pwdCredStore = new PasswordCredStore();
            return pwdCredStore.getCredential(map, key);
        } catch (Exception e) {
            throw new AutomationException("Fail to find password credential with specified map and key name.", e);
        }
    }

    public String getOsmCredentialPassword(String username) throws AutomationException, RemoteException {
        try {
            PasswordCredStore pwdCredStore = new PasswordCredStore();
            return pwdCredStore.getOsmCredentialPassword(username);
        } catch (Exception e) {
            throw new AutomationException("Fail to find password credential with specified map and key name.", e);
        }
    }

    /**
     * Gets the credential in a form suitable for javax.xml based transformation.
     */
    public Document getCredentialAsXML(String map, String key) throws AutomationException, RemoteException {
        try {
            PasswordCredStore pwdCredStore = new PasswordCredStore();
            return pwdCredStore.getCredentialAsXML(map, key);
        } catch (Exception e) {
            throw new AutomationException("Fail to find password credential with specified map and key name.", e);
        }
    }

    /**
     * Not supported by this context; always throws.
     */
    public boolean isInstanceOf(String complexType, String baseComplexType) throws AutomationException {
        throw new AutomationException("isInstanceOf execution only supported via INTERNAL automation plugin context");
    }

    /**
     * method to read the encoding from the oms-config file
     */
    private String getXmlFileEncoding() {
        // The encoding is cached per instance once it is found. A failed or missing lookup leaves
        // it null, so the lookup is retried on the next call.
        if (XML_FILE_ENCODING == null) {
            try {
                XML_FILE_ENCODING = MetaDataManager.getMetaData().getParameter("oracle.communications.ordermanagement.xml.file.encoding");
            } catch (Exception e) {
                log.warn("Unalbe to load parameter from the oms-config file");
            }
        }
        return XML_FILE_ENCODING;
    }
}
