/*
 * Abstract automation context tied to one order, holding that order's ids (order, history, view,
 * cartridge, automation), the user, the accept flag and the current remark id. Most order
 * operations (failing, aborting, data updates, remarks, attachments, raw XML requests) go to a
 * transient Controller, which must be supplied through setController before any of them is called.
 * Attachments hang off a remark: the first attachment added while remarkID is 0 creates a remark,
 * and later attachments reuse that remark's id. Order XML is fetched by view id on each getOrder
 * call; when an automation id is set and the context accepts, the fetch is followed by a context
 * update through ContextBasedPreparedProxy. Subclasses decide completion and supply SQL text and
 * bindings, and _finalizeCheck deletes the automation correlation once the context reports it is
 * complete.
 */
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.ObjectNotFoundException;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;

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
 * The controller and cached DOM are transient, so a deserialized context has no controller until
 * setController is called again, and it rebuilds its DOM on first use.
 */
abstract public class OrderContextImpl implements Serializable, OrderContext {
    private static final long serialVersionUID = 3257854268202496310L;

    private static Log log = LogFactory.getLog( OrderContextImpl.class );

    protected static final String HIST_ID_START =
        "<OrderHistID>";
    protected static final String HIST_ID_END =
        "</OrderHistID>";

    /**
     * Passed as the event interval by the failOrder variants whose caller gives none.
     */
    private static final long UNSET_ID_OR_VALUE = -1L;
    /**
     * Zero means no automation. getOrder skips the context update and retrieveViewId runs only
     * while this is 0.
     */
    private long automationId = 0L;
    private long orderId = -1L;
    /**
     * -1 means no history entry. It is one of the conditions retrieveViewId checks before querying
     * a view id.
     */
    private long orderHistoryId= -1L;
    protected String orderData;
    /**
     * -1 makes getOrderData return without fetching, so orderData keeps its previous value, which
     * is null if nothing was ever loaded.
     */
    private long viewId = -1;
    /**
     * The constructor treats -1 as unknown and looks the cartridge up by order id. The no-arg
     * constructor leaves this at 1.
     */
    private long cartridgeID = 1;
    private String user;
    /**
     * Passed through to the view query, and together with a non-zero automation id it enables
     * updateCtx in getOrder.
     */
    private boolean accept = false;
    /**
     * Zero means no remark has been created through this context yet. addRemark overwrites it with
     * the newest id, so attachments always go onto the most recently added remark.
     */
    private long remarkID = 0;
    private transient Controller controller = null;
    private String namespace;
    private String version;
    /**
     * Built lazily by getOrderAsDom. Only that method assigns it, so once built it is returned as
     * is, even if the order data is fetched again later.
     */
    private transient Document orderAsDom;
    /**
     * Lazily loaded cache for getXmlFileEncoding. Null means either not loaded yet or a failed
     * load, and each later call tries again.
     */
    private String XML_FILE_ENCODING = null;


    public OrderContextImpl() {
    }

    public OrderContextImpl(long orderId, long orderHistoryId, long viewId,
                            boolean accept, long automationId, String user,
                            long cartridgeId, String namespace, String version) {
        this.orderId = orderId;
        this.orderHistoryId = orderHistoryId;
        this.viewId = viewId;
        this.accept = accept;
        this.automationId = automationId;
        this.cartridgeID = cartridgeId;
        this.namespace = namespace;
        this.version = version;
        this.user = user;
        // A cartridge id of -1 triggers a database lookup by order id. If the lookup fails, the
        // error is only logged and the id can remain -1.
        if (cartridgeID == -1) {
            retrieveCartridgeId();
        }
    }

    /**
     * Get the factory for XML data handling.
     * 
     * @return factory for XML data
     */
    protected XMLDataFormatFactory getXMLDataFormatFactory() {
        return XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory();
    }

    public String getUser() {
        return user;
    }

    protected long getOrderHistoryId() {
        return orderHistoryId;
    }

    protected void setOrderHistoryId(long orderHistoryId) {
        this.orderHistoryId = orderHistoryId;
    }

    protected boolean isAccept() {
        return accept;
    }

    protected long getAutomationId() {
        return automationId;
    }

    abstract protected boolean isContextCompleted() throws AutomationException;

    /**
     * Immediate failure with no reason and no grace period: the immediate flag is true and
     * infinite is false.
     */
    public void failOrder() throws AutomationException {
        log.info("Failing Order [" + getOrderId() + "] immediately.");
        failOrder(null, null, UNSET_ID_OR_VALUE, true, false);
    }

    public void failOrder(String reason) throws AutomationException {
        log.info("Failing Order [" + getOrderId() +
                 "] for reason [" + reason + "] immediately.");
        failOrder(reason, null, UNSET_ID_OR_VALUE, true, false);
    }

    /**
     * Grace-period variant: it is not immediate and not infinite, and no event interval is given,
     * so the unset marker is passed.
     */
    public void failOrder(String reason, java.util.Date gracePeriodExpiry) throws AutomationException {
        log.info("Failing Order [" + getOrderId() +
                 "] with grace period [" + gracePeriodExpiry + "] for reason [" + reason + "].");
        failOrder(reason, gracePeriodExpiry, UNSET_ID_OR_VALUE, false, false);
    }

    public void failOrder(String reason, java.util.Date gracePeriodExpiry, long eventInterval)
        throws AutomationException {
        log.info("Failing Order [" + getOrderId() +
                 "] with grace period [" + gracePeriodExpiry + "] for reason [" + reason + "].");
        failOrder(reason, gracePeriodExpiry, eventInterval, false, false);
    }

    /**
     * An infinite grace period is expressed as the maximum OMS date plus the infinite flag set to
     * true.
     */
    public void failOrderWithInfiniteGracePeriod(String reason) throws AutomationException {
        log.info("Failing Order [" + getOrderId() +
                 "] with infinite period for reason [" + reason + "].");
        failOrder(reason, DateUtil.getMaxOMSDate(), UNSET_ID_OR_VALUE, false, true);
    }

    public void failOrderWithInfiniteGracePeriod(String reason, long eventInterval)
        throws AutomationException {
        log.info("Failing Order [" + getOrderId() +
                 "] with infinite period for reason [" + reason + "].");
        failOrder(reason, DateUtil.getMaxOMSDate(), eventInterval, false, true);
    }

    /**
     * Common path for every failOrder overload. A null expiry is sent as null; otherwise the date
     * is converted to the request date form. Any exception, including a NullPointerException when
     * no controller has been set, is logged and rethrown as AutomationException.
     */
    protected void failOrder(String reason, java.util.Date gracePeriodExpiry, long eventInterval,
                             boolean immediate,
                             boolean infinite) throws AutomationException {
        try {
            getController().failOrder(getUser(), getOrderId(), reason,
                                      gracePeriodExpiry == null ? null : WSHelper.calendarToRequestDate(gracePeriodExpiry,"]grace_period_expiry"), 
                                      eventInterval, immediate, infinite);
        } catch (Exception x) {
            log.error("Fail to fail order [" + getOrderId() + "] due to ", x);
            throw new AutomationException(x);
        }
    }

    public void abortOrder() throws AutomationException {
        // Delegates with a null reason, so the abort is requested without any explanatory text.
        abortOrder(null);
    }

    public void abortOrder(String reason) throws AutomationException {
        log.info("Aborting Order [" + getOrderId() +
                 "] for the reason of [" + reason + "].");
        try {
            getController().abortOrder(getUser(), getOrderId(), reason);
        } catch (Exception x) {
            log.error("Fail to abort order [" + getOrderId() + "] due to ", x);
            throw new AutomationException(x);
        }
    }


    /**
     * A null or blank update is silently skipped. Otherwise the XML is applied to the current view
     * id without waiting for a response, and any failure becomes an OrderUpdateException naming
     * the order and view.
     */
    public void updateOrderData(String xmlDataUpdate) throws OrderUpdateException,
                                                             AutomationException {
        try {
            if (StringUtils.isNotBlank(xmlDataUpdate)) { 
                getController().updateOrderNoResponseByViewId(getUser(), getOrderId(), getViewId(),
                                                              xmlDataUpdate);
            }
        } catch (Exception ex) {
            throw new OrderUpdateException("Error updating order data: orderId[" + getOrderId() +
                                           "] viewId[" + getViewId() + "]", ex);
        }
    }

    /**
     * The call is logged first, then an add-remark request is sent against the current order and
     * history id with an empty attachment list. The returned id is stored in remarkID, so later
     * addAttachment calls attach to this remark. On failure, only the exception's text is carried
     * into the OrderUpdateException.
     */
    public long addRemark(String remark) throws OrderUpdateException, AutomationException {
        AutomationCatalogLogger.addRemark(getOrderId(), getOrderHistoryId(), remark);
        try {
            AddRemarkRequest request = new AddRemarkRequest(0, getUser());
            request.setOrderID(getOrderId());
            request.setOrderHistID(getOrderHistoryId());
            request.setRemark(remark);
            request.setAttachments(new LinkedList());
            AddRemarkResponse response = (AddRemarkResponse) getController().processRequest(request);
            remarkID = response.getNewRemarkID();
        } catch (Exception ex) {
            throw new OrderUpdateException(ex.toString());
        }
        return remarkID;
    }

    /**
     * Java-serializes the instance into memory and hands the bytes to the stream overload. A
     * remark titled "Attachment " plus the name is created first if none exists.
     * AutomationException and OrderUpdateException pass through unchanged, and anything else, such
     * as a NotSerializableException, is wrapped in AutomationException.
     */
    public long addAttachment(Serializable instance, String name) throws OrderUpdateException, AutomationException {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            if (remarkID == 0) {
                addRemark("Attachment " + name);
            }
            baos = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(baos);
            objectOutputStream.writeObject(instance);
            objectOutputStream.flush();
            return addAttachment(new ByteArrayInputStream(baos.toByteArray()), name);
        } catch (AutomationException ex) {
            throw ex;
        } catch (OrderUpdateException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AutomationException(ex);
        } finally {
            IOUtils.closeQuietly(baos);
            IOUtils.closeQuietly(objectOutputStream);
        }
    }

    /**
     * Get the current view ID while executing the plugin.
     */
    public long getViewId() {
        return viewId;
    }

    /**
     * Add attachment on to the OrderContext
     */
    public long addAttachment(byte[] attachment, String name) throws OrderUpdateException, AutomationException {
        try {
            // Same remark-first rule as the other overloads, so the stream overload's blank
            // default remark is never used from here.
            if (remarkID == 0) {
                addRemark("Attachment " + name);
            }
            return addAttachment(new ByteArrayInputStream(attachment), name);
        } catch (AutomationException ex) {
            throw ex;
        } catch (OrderUpdateException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }

    public long addAttachment(URL url, String name) throws OrderUpdateException, AutomationException {
        try {
            if (remarkID == 0) {
                // For a URL, the remark text uses the URL's path instead of the attachment name.
                addRemark("Attachment " + url.getPath());
            }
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
     * Walks every remark and every attachment in the order the controller returns them, and the
     * first attachment whose filename matches wins, so duplicate names resolve to the earliest
     * one. Content comes from the attachment's data source when present, otherwise from
     * AttachmentFileService, keyed by the attachment id as a string. Any error ends in
     * ObjectNotFoundException.
     */
    public InputStream getAttachmentAsInputStream(String name) throws ObjectNotFoundException {
        AutomationCatalogLogger.getAttachment(getOrderId(), name);

        try {
            Iterator iterator = getRemarks().iterator();
            while (iterator.hasNext()) {
                Remark aRemark = (Remark) iterator.next();
                Iterator iterator1 = aRemark.getAttachments().iterator();
                while (iterator1.hasNext()) {
                    Attachment att = (Attachment) iterator1.next();
                    if (att.getFilename().equals(name)) {
                        if (att.getDataSource() != null) {
                            return att.getDataSource().getInputStream();
                        } else {
                            AttachmentFileService afs = new AttachmentFileService();
                            return afs.getFile(String.valueOf(att.getAttachmentID()));
                        }
                    }
                }

            }
            throw new ObjectNotFoundException("Cannot find attachment with fileName[" + name +
                                              "]");
        } catch (Exception e) {
            throw new ObjectNotFoundException("Error retrieving attachment with fileName[" +
                                              name + "]");
        }
    }

    /**
     * Reads the whole attachment into memory. ObjectNotFoundException is rethrown as is, any other
     * read error is converted to one, and the stream is closed in every case.
     */
    public byte[] getAttachment(String name) throws ObjectNotFoundException {
        InputStream is = null;
        try {
            is = new BufferedInputStream(getAttachmentAsInputStream(name));
            return IOUtils.toByteArray(is);
        } catch (ObjectNotFoundException x) {
            throw x;
        } catch (Exception e) {
            throw new ObjectNotFoundException("Error retrieving attachment with fileName[" +
                                              name + "]");
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
    
    /**
     * Returns the attachment as a String.
     */
    public String getAttachmentAsString(String name) throws ObjectNotFoundException {
	// The bytes are decoded with the configured XML file encoding, or with the platform default
	// when none is configured.
	String attachment = null;
	try {
	   byte[] data = getAttachment(name);
	   String encoding = getXmlFileEncoding();
	   // no configured encoding: fall back to the platform default
	   attachment = encoding == null ? new String(data) : new String(data, encoding);
	} catch (UnsupportedEncodingException e) {
	    log.warn("The encoding passed is not supported"+e.getCause());
	    // If the configured encoding name is unsupported, the attachment is fetched again and
	    // decoded with the platform default.
	    attachment = new String(getAttachment(name));
	 }
	return attachment;
    }

    /**
     * Same search as the filename lookup but matched on attachment id. Because ids are compared, a
     * given id matches at most the first attachment carrying it.
     */
    public InputStream getAttachmentAsInputStream(long attachmentId) throws ObjectNotFoundException {
        try {
            Iterator iterator = getRemarks().iterator();
            while (iterator.hasNext()) {
                Remark aRemark = (Remark) iterator.next();
                Iterator iterator1 = aRemark.getAttachments().iterator();
                while (iterator1.hasNext()) {
                    Attachment att = (Attachment) iterator1.next();
                    if (att.getAttachmentID() == attachmentId) {
                        if (att.getDataSource() != null) {
                            return att.getDataSource().getInputStream();
                        } else {
                            AttachmentFileService afs = new AttachmentFileService();
                            return afs.getFile(String.valueOf(att.getAttachmentID()));
                        }
                    }
                }

            }
            throw new ObjectNotFoundException("Cannot find attachment with id[" + attachmentId +
                                              "]");
        } catch (Exception e) {
            throw new ObjectNotFoundException("Error retrieving attachment with id[" +
                                              attachmentId + "]");
        }
    }

    /**
     * Unlike the filename overload, this reads the stream directly without a buffering wrapper. It
     * follows the same exception and closing rules.
     */
    public byte[] getAttachment(long attachmentId) throws ObjectNotFoundException {
        InputStream is = null;
        try {
            is = getAttachmentAsInputStream(attachmentId);
            return IOUtils.toByteArray(is);
        } catch (ObjectNotFoundException x) {
            throw x;
        } catch (Exception e) {
            throw new ObjectNotFoundException("Error retrieving attachment with id[" +
                                              attachmentId + "]");
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Collects the ids of all attachments across all remarks. If fetching remarks fails, the error
     * is logged and the ids gathered so far are returned, which may be an empty list.
     */
    public Collection<Long> getAllAttachmentIds() {
        List<Long> attachmentIdList = new ArrayList<Long>();
        try {
            Iterator iterator = getRemarks().iterator();
            while (iterator.hasNext()) {
                Remark aRemark = (Remark) iterator.next();
                Iterator iterator1 = aRemark.getAttachments().iterator();
                while (iterator1.hasNext()) {
                    Attachment attachment = (Attachment) iterator1.next();
                    attachmentIdList.add(attachment.getAttachmentID());
                }
            }
        } catch (Exception ex) {
            log.error(ex.getLocalizedMessage(), ex);
        }

        return attachmentIdList;

    }

    /**
     * Same traversal as getAllAttachmentIds, but it collects filenames. Errors are logged and a
     * partial or empty list is returned.
     */
    public Collection<String> getAllAttachmentFileNames() {
        List<String> attachmentNameList = new ArrayList<String>();
        try {
            Iterator iterator = getRemarks().iterator();
            while (iterator.hasNext()) {
                Remark aRemark = (Remark) iterator.next();
                Iterator iterator1 = aRemark.getAttachments().iterator();
                while (iterator1.hasNext()) {
                    Attachment attachment = (Attachment) iterator1.next();
                    attachmentNameList.add(attachment.getFilename());
                }
            }
        } catch (Exception ex) {
            log.error(ex.getLocalizedMessage(), ex);
        }

        return attachmentNameList;
    }

    public String[] getAllRemarks() {
        // The capacity of 100 is only an initial sizing hint; more remarks simply grow the list.
        List<String> remarkNames = new ArrayList<String>(100);
        AutomationCatalogLogger.getAllRemarks(getOrderId(), getOrderHistoryId());
        try {
            Iterator iterator = getRemarks().iterator();
            while (iterator.hasNext()) {
                Remark aRemark = (Remark) iterator.next();
                remarkNames.add(aRemark.getText());
            }
        } catch (Exception ex) {
            // A failure to read remarks is logged, and the texts collected before the failure are
            // returned, possibly none.
            log.error(ex.getLocalizedMessage(), ex);
        }

        return remarkNames.toArray(new String[0]);
    }


    public long getOrderId() {
        return orderId;
    }

    /**
     * Fetches the order on every call instead of caching it. Then, only for an accepting context
     * with an automation id, it runs the context update. Any exception becomes
     * AutomationException, and the result is whatever orderData holds, which is unchanged when the
     * view id is -1.
     */
    public String getOrder() throws AutomationException {
        try {
            getOrderData();
            if (automationId != 0 && isAccept() ) {
                updateCtx();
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

    public String processXMLRequest(String xmlRequest) throws RemoteException, OMSException {
        // Defaults to running the request in the caller's transaction rather than a new one.
        return processXMLRequest(xmlRequest, false);
    }

    public String processXMLRequest(String xmlRequest, boolean requireNewTransaction) throws RemoteException,
    OMSException {
        // The raw request string and the context's user go straight to the controller, and its
        // reply string is returned unchanged.
        return getController().processRequest(xmlRequest, getUser(), requireNewTransaction);
    }
    
    protected void getOrderData() throws Exception {
        AutomationCatalogLogger.getOrderData("OrderContextImpl", getOrderId(), getViewId(), accept);
        // Without a view id, there is nothing to query, so orderData is left as it is.
        if (viewId == -1L)
            return;

        orderData =
                getController().getOrderByViewAsXML(getUser(), getOrderId(), getViewId(), isAccept());
    }

    private Collection getRemarks() throws AutomationException, OrderUpdateException {
        try {
            // Every remark and attachment lookup goes through this call. Failures surface as
            // OrderUpdateException carrying the cause.
            return getController().getOrderRemarks(getUser(), getOrderId());
        } catch (Exception ex) {
            throw new OrderUpdateException("Error processing getRemarkList()", ex);
        }
    }

    protected void updateCtx() throws AutomationException {
        try {
            // Hands this whole context to ContextBasedPreparedProxy, and any failure there is
            // wrapped in AutomationException.
            ContextBasedPreparedProxy.updateContext(this);
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }

    public abstract String getSQLString();
    public abstract void bindSQLVariables(PreparedStatement preparedStatement) throws SQLException;


    public long addAttachment(InputStream inputStream, String name) throws OrderUpdateException, AutomationException {
        // The remark must exist before the request is built, because the attachment is filed under
        // remarkID. A failure in addRemark here happens outside the try block, so it propagates as
        // OrderUpdateException, not AutomationException.
        if (remarkID == 0) {
            addRemark(" ");
        }
        long response = 0L;
        try {
            Attachment attachment = new Attachment();
            attachment.setFilename(name);
            // The stream is turned into a data source for the attachment. The request then ties it
            // to the current order, history entry and remark, and the id the server assigns is
            // returned.
            attachment.setDataSource(AttachmentFileService.getDataSourceFromInputStream(inputStream));

            AddAttachmentRequest arq = new AddAttachmentRequest(0, getUser());
            arq.setAttachment(attachment);
            arq.setOrderHistID(getOrderHistoryId());
            arq.setOrderID(getOrderId());
            arq.setRemarkID(remarkID);
            AddAttachmentResponse resp =
                (AddAttachmentResponse) getController().processRequest(arq);
            response = resp.getAttachment().getAttachmentID();
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
        return response;

    }

    protected void retrieveViewId() {
        // The view id is queried only for a positive order id with no history id and no automation
        // id. In that case, the first column of the first row becomes the view id; no row or an
        // error leaves viewId unchanged.
        if (getOrderId() > 0 && getOrderHistoryId() == -1 && automationId == 0) {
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
                // Both the proxy and the result set are closed whether or not the query succeeded.
                // Close failures are only logged as warnings.
                try {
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
    }

    /**
     * Looks up the cartridge by order id alone. Errors are logged and not thrown, so construction
     * still succeeds with cartridgeID possibly left at -1.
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
                if (cartIDbyOrdIDProxy != null)
                    cartIDbyOrdIDProxy.close();
            } catch (ProxyException ex) {
                log.warn(ex);
            }
        }
    }
    
    public EntityResolver2 getEntityResolver() {
      // All three resolver getters return the same system catalog resolver, which serves as an
      // entity resolver, an LS resource resolver and a URI resolver.
      return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }
    
    public LSResourceResolver getLSResourceResolver() {
      return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }
    
    public URIResolver getUriResolver() {
      return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }

    /**
     * Does nothing until the subclass reports completion. After that, it deletes the correlation
     * for this order and automation id. An execution error is only logged, and the proxy is closed
     * in every case.
     */
    public void _finalizeCheck() throws AutomationException {
        if (!isContextCompleted()) {
            return;
        }

        PreparedProxy proxy = getDeleteCorrelationProxy();
        try {
            proxy.execute();
        } catch (ProxyException ex) {
            log.error("Cannot execute DeleteAutomationCorrelationProxy", ex);
        } finally {
            try {
                proxy.close();
            } catch (ProxyException ex) {
                log.warn("Cannot close DeleteAutomationCorrelationProxy", ex);
            }
        }

    }

    /**
     * Set the Controller for this context.
     */
    public void setController(Controller controller) {
        // Must be called before any method that reaches the controller, and again after
        // deserialization, because the field is transient.
        this.controller = controller;
    }

    /**
     * Get the Controller for this context.
     */
    public Controller getController() {
        return this.controller;
    }

    public void abortTransaction() {
        // Delegates directly, so it requires a controller to have been set.
        getController().abortTransaction();
    }


    protected PreparedProxy getDeleteCorrelationProxy() {
        // Subclasses can override this to supply a different delete statement for _finalizeCheck.
        return new DeleteAutomationCorrelationProxy(this, getOrderId(), getAutomationId());
    }

    /**
     * Return the current order as a Source of the given class.
     */
    public Source getOrderAsSource(Class sourceClass) throws Exception {
        // Goes through getOrder, so each call fetches the order again and may run the context
        // update. The requested Source class is passed to XQueryHelper by name.
        String order = getOrder();
        Source result;
        result = XQueryHelper.toSource(order, sourceClass.getName());
        return result;
    }
    
    /**
     * Returns whether {@link #getOrderAsSource(Class)} is preferred over {@link #getOrder()};
     * false by default.
     */
    public boolean isGetOrderAsSourcePreferred() {
      return false;
    }

    public Document getOrderAsDom() throws AutomationException {
        // The DOM is built only on the first call. Parse or fetch errors are logged and rethrown
        // as AutomationException with the same message.
        if (orderAsDom == null) {
            try {
                Source orderSource = getOrderAsSource(DOMSource.class);
                orderAsDom = XQueryHelper.buildDocumentAsDom(orderSource);
            } catch (Exception e) {
                log.error("Unable to parse order data to DOM [" + e.getMessage() + "].", e);
                throw new AutomationException(e.getMessage(), e);
            }
        }
        return orderAsDom;
    }
    
    public Document processXMLRequestDom(Element xmlRequest) throws RemoteException, 
        OMSException {
        return processXMLRequestDom(xmlRequest, false);
    }
    
    public Document processXMLRequestDom(Element xmlRequest, boolean requireNewTransaction) throws RemoteException,
        OMSException {
        // The element is serialized to text, sent through the string-based request path, and the
        // reply is parsed back into a Document. A reply that is not well-formed XML becomes
        // OMSException.
        String request = XMLHelper.asXML(xmlRequest);
        String response = processXMLRequest(request, requireNewTransaction);
        try {
            return XMLHelper.parseText(response);
        } catch (SAXException e) {
            throw new OMSException(e.getMessage(), e);
        }
    }
    
    public void updateOrderDataDom(Element xmlDataUpdate) throws OrderUpdateException, AutomationException {
        // A null element or one with no child nodes is skipped. Otherwise the element is
        // serialized and applied like a string update.
        if (xmlDataUpdate != null && xmlDataUpdate.hasChildNodes()) {
            String request = XMLHelper.asXML(xmlDataUpdate);
            updateOrderData(request);
        }
    }
    
    /**
     * Creates a new credential store on each call. Any lookup failure is wrapped in
     * AutomationException with a generic message that hides the map and key.
     */
    public String getCredential(String map, String key)throws AutomationException, RemoteException {
   	    try {
   	        PasswordCredStore pwdCredStore  = new PasswordCredStore();
            return pwdCredStore.getCredential(map, key);
        } catch(Exception e) {
            throw new AutomationException("Fail to find password credential with specified map and key name.", e);
        } 
    }
    
    /**
     * Same pattern as getCredential, but keyed by user name alone.
     */
    public String getOsmCredentialPassword(String username)throws AutomationException, RemoteException {
   	    try {
   	        PasswordCredStore pwdCredStore  = new PasswordCredStore();
            return pwdCredStore.getOsmCredentialPassword(username);
        } catch(Exception e) {
            throw new AutomationException("Fail to find password credential with specified map and key name.", e);
        } 
    }
    
    /**
     * Same lookup as getCredential, but the result comes back as an XML Document.
     */
    public Document getCredentialAsXML(String map, String key)throws AutomationException, RemoteException {
   	    try {
   	     PasswordCredStore pwdCredStore  = new PasswordCredStore();
   		 return pwdCredStore.getCredentialAsXML(map, key);
   		} catch(Exception e) {
   			throw new AutomationException("Fail to find password credential with specified map and key name.", e);
   		} 
      }
    
    public boolean isInstanceOf(String complexType, String baseComplexType) throws AutomationException {
        // This class always throws here, so only a subclass that overrides the method can answer
        // type-hierarchy questions.
        throw new AutomationException("isInstanceOf execution only supported "
                + "via INTERNAL automation plugin context");
    }
    /**
     * Returns the property (oracle.communications.ordermanagement.xml.file.encoding) specified in the
     * oms-config file, or null if it cannot be loaded.
     */
    private String getXmlFileEncoding () {
    	// Reads the parameter only while the cache is still null. A load failure is logged and
    	// null is returned, so callers fall back to the platform default charset.
    	if (XML_FILE_ENCODING == null)
    		try {
    			XML_FILE_ENCODING = MetaDataManager.getMetaData().
    											getParameter("oracle.communications.ordermanagement.xml.file.encoding");
    		} catch (Exception e) {
    			log.warn("Unalbe to load parameter from the oms-config file");
    			
    		}
    	return XML_FILE_ENCODING;
    }

}
