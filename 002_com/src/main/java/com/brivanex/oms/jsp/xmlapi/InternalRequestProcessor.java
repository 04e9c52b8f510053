/*
 * Turns an XML API request document into an internal order request, runs it through the inherited
 * processRequest, and returns the response either as a string or as a JAXP Source. Subclasses
 * supply processParameters, createOrderRequest and formatResponse, which the document entry points
 * call in that order around the inherited processing. Each entry point first stores a document
 * namespace in docNamespace. The cartridge helpers branch on whether that namespace equals
 * DEFAULT_NS, and error messages carry it. OMSException and XMLAPIException thrown along the way
 * come back as an error message instead of propagating, and both the namespace and the warnings
 * persist on the instance between calls.
 */
package com.brivanex.oms.jsp.xmlapi;

import com.brivanex.oms.OMSErrorCodes;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.jsp.exceptions.XMLAPIException;
import com.brivanex.oms.jsp.exceptions.XMLAPIWarning;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.model.lists.RowElement;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.collections4.MapUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class InternalRequestProcessor extends RequestProcessorSupport {

    /**
     * Command name passed as the first argument of every XMLAPIException the cartridge helpers
     * raise; subclasses assign it, and it stays null otherwise.
     */
    protected String processorName    = null;
    protected String responseRootTag  = null;
    protected String responseName     = null;
    /**
     * Set by each entry point before any subclass hook runs, and read by the cartridge helpers and
     * by error message construction.
     */
    protected String docNamespace    = null;

    /**
     * Null until the first addWarning call; nothing here clears it, so warnings from earlier
     * requests on the same instance remain.
     */
    private List<XMLAPIWarning> warnings;

    /**
     * Resets the namespace to DEFAULT_NS after processing, so formatResponse and anything it calls
     * see the default namespace whatever the incoming document declared; an error thrown by
     * formatResponse is then reported by processRequest with DEFAULT_NS as well.
     */
    public String processRequestXMLResponse(Request request, UserInfo userInfo) throws Exception
    {
        Response orderResponse = super.processRequest(request, userInfo);
        OMSCatalogLogger.logDebugMsg("request processed successfully ");
        setDocumentNamespace(XMLAPIConstants.DEFAULT_NS);
        return formatResponse(orderResponse);
    }

    /**
     * Chooses the Source implementation by class name from the RESPONSE_SOURCE_CLASS request
     * parameter, and falls back to SAXSource when that parameter is absent or cannot be read.
     */
    public Source processRequestSourceResponse(Request request, UserInfo userInfo) throws Exception
    {
        Response orderResponse = super.processRequest(request, userInfo);
        setDocumentNamespace(XMLAPIConstants.DEFAULT_NS);
        
        String sourceClass = null;
        try {
        	sourceClass = request.getParameterAsString("RESPONSE_SOURCE_CLASS");
        } catch (BadParameterException ignored) {
        	// Parameter (maybe) not set. Use defaults
        }
        if(sourceClass != null){
        	 return formatSourceResponse(orderResponse, sourceClass);
        } else {
        	 return formatSourceResponse(orderResponse, SAXSource.class.getName());
        }
    }

    /**
     * Same flow as processRequest, but the result is a Source, and the caller's extra parameters
     * are set on the request after createOrderRequest builds it. A null or empty map adds nothing;
     * when the map is non-empty the request must be a BaseRequest or the cast fails.
     */
    public Source processRequestSourceResponse(org.w3c.dom.Document theXMLSource, UserInfo userInfo, Map<String, Object> requestParameters) throws Exception {
    	Source result = null;
        // The namespace must be stored before processParameters, since parameter parsing and the
        // cartridge helpers read it.
        setDocumentNamespace(XMLAPIServlet.getDocumentNamespace(theXMLSource));

        try {
            // ------------------------------------------------------------------------
            // Extract parameters
            // ------------------------------------------------------------------------
            processParameters(theXMLSource, userInfo);

            // ------------------------------------------------------------------------
            // create request
            // ------------------------------------------------------------------------
            Request orderRequest = createOrderRequest(userInfo);
            
            if(MapUtils.isNotEmpty(requestParameters)){
            	for(String paramName : requestParameters.keySet()){
            		Object paramValue = requestParameters.get(paramName);
            		((BaseRequest) orderRequest).setParameter(paramName, paramValue);
            	}
            }
            
            result = processRequestSourceResponse(orderRequest, userInfo);
        }
        catch (OMSException ex) {
            // The error names the request by its root element, so a document whose root is
            // GetOrder yields an error message built with GetOrder; wrapping it in a StreamSource
            // keeps the return type the same as on success.
            String requestType = theXMLSource.getDocumentElement().getNodeName();
            OMSCatalogLogger.logXMLApplicationException(ex.getErrorCode(),
            		ex.getErrorDescription(), ex.getMessage(), ex);
			StringReader reader = new StringReader(XMLProcessorUtil.createErrorMsg(requestType,
                                                    String.valueOf(ex.getErrorCode()),
                                                    ex.getErrorDescription(), ex.getMessage(), getDocumentNamespace()));
			result = new StreamSource(reader);
        }
        catch (XMLAPIException ex) {
			// ex.code must hold a decimal integer string; anything else makes parseInt throw
			// NumberFormatException out of this handler instead of returning an error message.
			OMSCatalogLogger.logXMLApplicationException(Integer.parseInt(ex.code),
					ex.description, ex.detail, ex);
			StringReader reader = new StringReader(XMLProcessorUtil.createErrorMsg(ex.command,
                                                    ex.code, ex.description, ex.detail, getDocumentNamespace()));
			result = new StreamSource(reader);
        }
        catch (RemoteException ex) {
            // Remote and all other failures propagate to the caller unchanged rather than being
            // turned into an error message.
            throw ex;
        }
        catch (Exception e) {
            throw e;
        }
        return result;
    }	
    
    /**
     * Runs without requiring a new transaction.
     */
    public String processRequest(Document theXMLSource, UserInfo userInfo,
            boolean forceLocalProcess) throws Exception {
        return processRequest(theXMLSource, userInfo, forceLocalProcess, false);
    }
    
    public String processRequest(Document theXMLSource, UserInfo userInfo,
            boolean forceLocalProcess, boolean requireNewTransaction) throws Exception
    {
        String result = null;
        setDocumentNamespace(XMLAPIServlet.getDocumentNamespace(theXMLSource));

        try {
            // ------------------------------------------------------------------------
            // Extract parameters
            // ------------------------------------------------------------------------
            processParameters(theXMLSource, userInfo);

            // ------------------------------------------------------------------------
            // create request
            // ------------------------------------------------------------------------
            Request orderRequest = createOrderRequest(userInfo);
            
            // Both flags are set only when true, so a false argument leaves the parameter unset
            // rather than storing FALSE.
            if(forceLocalProcess) {
                ((BaseRequest)orderRequest).setParameter("DO_NOT_REFORWARD_REQUEST", Boolean.TRUE);
            }
            
            if(requireNewTransaction) {
                ((BaseRequest)orderRequest).setParameter("NEW_TRANSACTION_REQUIRED", Boolean.TRUE);
            }
            
            result = processRequestXMLResponse(orderRequest, userInfo);
        }
        catch (OMSException ex) {
            // Unlike the Source variant, the error message text is returned directly as the string
            // result.
            String requestType = theXMLSource.getDocumentElement().getNodeName();
            OMSCatalogLogger.logXMLApplicationException(ex.getErrorCode(),
            		ex.getErrorDescription(), ex.getMessage(), ex);
			result = XMLProcessorUtil.createErrorMsg(requestType,
                                                    String.valueOf(ex.getErrorCode()),
                                                    ex.getErrorDescription(), ex.getMessage(), getDocumentNamespace());
        }
        catch (XMLAPIException ex) {
			OMSCatalogLogger.logXMLApplicationException(Integer.parseInt(ex.code),
					ex.description, ex.detail, ex);
			result = XMLProcessorUtil.createErrorMsg(ex.command,
                                                    ex.code, ex.description, ex.detail, getDocumentNamespace());
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception e) {
            throw e;
        }
        return result;
    }

    protected void setDocumentNamespace(String ns)
    {
        docNamespace = ns;
    }

    public String getDocumentNamespace()
    {
        return docNamespace;
    }

    protected abstract String formatResponse(Response orderResponse) throws XMLAPIException, OMSException;
    
    /**
     * Buffers the string from formatResponse; formatSourceResponse reads the response through this
     * method.
     */
    protected StringBuffer formatResponseAsStringBuffer(Response orderResponse) throws XMLAPIException, OMSException {
        return new StringBuffer(formatResponse(orderResponse));
    }
    
    /**
     * Any failure here, including an XMLAPIException from formatResponse, is rewrapped as an
     * OMSException with the cause's localized message, so the Document entry point reports it
     * through its OMSException handler as an error Source.
     */
    protected Source formatSourceResponse(Response orderResponse, String sourceClass) throws XMLAPIException, OMSException {
		try {
			StringBuffer formattedResponse = formatResponseAsStringBuffer(orderResponse);
			return XQueryHelper.toSource(formattedResponse, sourceClass);
		} catch (Exception e) {
			throw new OMSException(e.getLocalizedMessage(), e);
		}
    }

    /**
     * First hook: reads the request document and keeps on the instance whatever createOrderRequest
     * needs; the namespace is already set when it runs.
     */
    abstract protected void processParameters(Document theXMLSource,
                                                UserInfo userInfo)
            throws XMLAPIException, OMSException;

    /**
     * Second hook, called right after processParameters, building the request that the inherited
     * processRequest executes.
     */
    abstract protected Request createOrderRequest(UserInfo userInfo)
            throws XMLAPIException, OMSException;

    /**
     * Resolves one cartridge from namespace and version strings, with empty strings counting as
     * absent. Under the default namespace, giving neither falls back to cartridge ID 1, a
     * namespace alone uses that namespace's default version, both together need an exact match,
     * and a version without a namespace is rejected. Under any other namespace only the ID 1
     * cartridge is allowed, and any namespace or version raises ParameterException. For example,
     * namespace abc with an empty version under DEFAULT_NS becomes a lookup of abc at its default
     * version.
     */
    protected CartridgeDef getCartridge(
                                String ns, String ver, UserInfo userInfo)
            throws OMSException, XMLAPIException
    {
        CartridgeDef cartridge = null;
        String namespace = ns;
        String version = ver;

        if ("".equals(namespace)) {
            namespace = null;
        }
        if ("".equals(version)) {
            version = null;
        }
        if (XMLAPIConstants.DEFAULT_NS.equals(getDocumentNamespace())) {
            if (namespace == null) {
                if (version != null) {
                    throw new XMLAPIException(processorName,
                            String.valueOf(OMSErrorCodes.INVALID_NAMESPACE_MNEMONIC),
                                   "Request parameter error",
                                   "Invalid namespace mnemonic.");
                }
                else {
                    cartridge = userInfo.getCartridge(1L);
                    if (cartridge == null) {
                        throw new XMLAPIException(processorName,
                                String.valueOf(OMSErrorCodes.NO_LEGACY_DATA_FOUND),
                                       "Request parameter error",
                                       "No legacy data found.  Namespace and Version need to be supplied.");
                    }
                }
            }
            else if (version == null) {
                // Any exception from the default-version lookup, not only a missing version, is
                // reported as DEFAULT_VERSION_NOT_FOUND.
                try {
                    version = userInfo.getDefaultVersion(namespace);
                }
                catch (Exception ex) {
                    throw new XMLAPIException(processorName,
                            String.valueOf(OMSErrorCodes.DEFAULT_VERSION_NOT_FOUND),
                                   "Request parameter error",
                                   "Default version not found.");
                }
                cartridge = userInfo.getCartridge(namespace, version);
            }
            else {
                cartridge = userInfo.getCartridge(namespace, version);
                if (cartridge == null) {
                    throw new XMLAPIException(processorName,
                                    String.valueOf(OMSErrorCodes.NAMESPACE_VERSION_NOT_FOUND),
                                   "Request parameter error",
                                   "Namespace/version not found.");
                }
            }
        }
        else {
            if (namespace != null  || version != null) {
                throw new ParameterException("Unknown attributes:  namespace: " +
                    String.valueOf(namespace) + " version: " + String.valueOf(version));
            }
            else {
                cartridge = userInfo.getCartridge(1L);
                if (cartridge == null) {
                    throw new XMLAPIException(processorName,
                            String.valueOf(OMSErrorCodes.NO_LEGACY_DATA_FOUND),
                                   "Request parameter error",
                                   "No legacy data found.  Namespace and Version need to be supplied.");
                }
            }
        }
        return cartridge;
    }
    
    /**
     * Returns a cartridge ID rather than a cartridge, reading namespace and version from the
     * node's attributes. Outside the default namespace the attributes are ignored, and the answer
     * is 1 when cartridge 1 exists. Inside it, unlike getCartridge, leaving out both attributes is
     * an error instead of a fallback to ID 1.
     */
    protected long getCartridgeIDFromAttributes(Node node, UserInfo userInfo) throws OMSException, XMLAPIException
    {
        String namespace = null;
        String version = null;
        if (!(XMLAPIConstants.DEFAULT_NS.equals(getDocumentNamespace()))) {
            if (userInfo.getCartridge(1L) == null) {
                throw new XMLAPIException(processorName,
                        String.valueOf(OMSErrorCodes.NO_LEGACY_DATA_FOUND),
                               "Request parameter error",
                               "No legacy data found.  Namespace and Version need to be supplied.");
            }
            else {
                return 1L;
            }
        }
        else {
            // Attributes can only be read from an element, so text and other node kinds are
            // rejected.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                throw new ParameterException(" Invalid node type. Expecting element node.");
            }
            else {
                Element elem = (Element)node;
                namespace = elem.getAttribute("namespace");
                version = elem.getAttribute("version");
            }
            // DOM getAttribute returns an empty string for a missing attribute, so this maps
            // absent attributes to null.
            if ("".equals(namespace)) {
                namespace = null;
            }
            if ("".equals(version)) {
                version = null;
            }
            if (namespace == null) {
                if (version == null) {
                    throw new XMLAPIException(processorName,
                                    String.valueOf(OMSErrorCodes.NAMESPACE_VERSION_NOT_FOUND),
                                   "Request parameter error",
                                   "Namespace/version not found.");
                }
                else {
                    throw new XMLAPIException(processorName,
                                    String.valueOf(OMSErrorCodes.INVALID_NAMESPACE_MNEMONIC),
                                   "Request parameter error",
                                   "Invalid namespace mnemonic.");
                }
            }
            // For example, namespace abc with no version attribute resolves the default version of
            // abc and returns the ID of that cartridge.
            if (version == null) {
                try {
                    version = userInfo.getDefaultVersion(namespace);
                }
                catch (Exception ex) {
                    throw new XMLAPIException(processorName,
                            String.valueOf(OMSErrorCodes.DEFAULT_VERSION_NOT_FOUND),
                                   "Request parameter error",
                                   "Default version not found.");
                }
            }
            else {
                if (userInfo.getCartridge(namespace, version) == null) {
                    throw new XMLAPIException(processorName,
                                    String.valueOf(OMSErrorCodes.NAMESPACE_VERSION_NOT_FOUND),
                                   "Request parameter error",
                                   "Namespace/version not found.");
                }
            }
            return userInfo.getCartridge(namespace, version).getID();
        }
    }

    /* This method is used when namespace and version can be a wildcard.*/
    protected Set<CartridgeDef> getCartridges(String nspace,
                                String vers, UserInfo userInfo)
            throws OMSException, XMLAPIException
    {
        // Each argument may be a name, the wildcard *, or empty, which counts as absent.
        // Attributes outside the default namespace raise ParameterException. When neither is
        // given, the default namespace is an error, while any other namespace yields cartridge 1.
        String namespace = nspace;
        String version = vers;

        if ("".equals(namespace)) {
            namespace = null;
        }
        if ("".equals(version)) {
            version = null;
        }
        if (!(XMLAPIConstants.DEFAULT_NS.equals(getDocumentNamespace())) &&
            (namespace != null  || version != null)) {
            throw new ParameterException("Unknown attributes:  namespace: " +
                String.valueOf(namespace) + " version: " + String.valueOf(version));
        }

        Set<CartridgeDef> cartridges = new HashSet<CartridgeDef>();
        if (version == null) {
            if (namespace == null) {
                if (XMLAPIConstants.DEFAULT_NS.equals(getDocumentNamespace())) {
                    throw new XMLAPIException(processorName,
                            String.valueOf(OMSErrorCodes.NAMESPACE_VERSION_NOT_FOUND),
                                   "Request parameter error",
                                   "Namespace/version not found.");
                }
                else {
                    if (userInfo.getCartridge(1L) == null) {
                        throw new XMLAPIException(processorName,
                                String.valueOf(OMSErrorCodes.NO_LEGACY_DATA_FOUND),
                                       "Request parameter error",
                                       "No legacy data found.  Namespace and Version need to be supplied.");
                    }
                    else {
                        cartridges.add(userInfo.getCartridge(1L));
                    }
                }
            }
            else if ("*".equals(namespace)) {
                Iterator<CartridgeDef> iter = userInfo.getCartridges().iterator();
                while (iter.hasNext()) {
                    CartridgeDef car = iter.next();
                    if (car != null && car.isDefaultVersion()) {
                        cartridges.add(car);
                    }
                }
            }
            else {
                // A failing getCartridge is also reported as DEFAULT_VERSION_NOT_FOUND because it
                // sits in the same try; a null result leaves the set empty instead of raising an
                // error.
                try {
                    version = userInfo.getDefaultVersion(namespace);
                    CartridgeDef car = userInfo.getCartridge(namespace, version);
                    if (car != null) {
                        cartridges.add(car);
                    }
                }
                catch (Exception ex) {
                    throw new XMLAPIException(processorName,
                            String.valueOf(OMSErrorCodes.DEFAULT_VERSION_NOT_FOUND),
                                   "Request parameter error",
                                   "Default version not found.");
                }
            }
        }
        else {
            if (namespace == null) {
                throw new XMLAPIException(processorName,
                                String.valueOf(OMSErrorCodes.INVALID_NAMESPACE_MNEMONIC),
                               "Request parameter error",
                               "Invalid namespace mnemonic.");
            }
            else {
                // Both wildcards take the user's whole cartridge set; a named namespace with
                // version * takes every cartridge of that namespace from MetaDataManager rather
                // than from userInfo.
                if ("*".equals(version)) {
                    if ("*".equals(namespace)) {
                        cartridges = userInfo.getCartridges();
                    }
                    else {
                        cartridges = MetaDataManager.getMetaData().getCartridge(namespace);
                    }
                }
                else if ("*".equals(namespace)) {
                    // A namespace wildcard with a fixed version looks up that version under each
                    // user cartridge's mnemonic, skipping mnemonics that have no cartridge at that
                    // version.
                    Iterator<CartridgeDef> iter = userInfo.getCartridges().iterator();
                    while (iter.hasNext()) {
                        CartridgeDef car = iter.next();
                        if (car != null) {
                            CartridgeDef newCartridge = userInfo.getCartridge(car.getMnemonic(), version);
                            if (newCartridge != null) {
                                cartridges.add(newCartridge);
                            }
                        }
                    }
                }
                else {
                    CartridgeDef car = userInfo.getCartridge(namespace, version);
                    if (car == null) {
                        throw new XMLAPIException(processorName,
                                String.valueOf(OMSErrorCodes.NAMESPACE_VERSION_NOT_FOUND),
                                       "Request parameter error",
                                       "Namespace/version not found.");
                    }
                    cartridges.add(car);
                }
            }
        }
        // The returned view is read-only; when the set came straight from userInfo or
        // MetaDataManager, it wraps that set rather than a copy.
        return Collections.unmodifiableSet(cartridges);
    }

    /**
     * Merges headers that share a mnemonic and realigns every row to the merged header list. The
     * first pass keeps one header per mnemonic in first-seen order, and the second rebuilds each
     * row's elements in that order. The rows added to the result are the input table's own Row
     * objects, cleared and refilled, so the input table's rows change as well.
     */
    protected OMSTable removeDuplicateRows(OMSTable table)
    {  
        List headers = table.getHeaders();
        List rowsList = table.getRows();

        OMSTable querylist = new OMSTable();

        querylist.setHeaders(new ArrayList());
        querylist.setRows(new ArrayList());
        CartridgeDef cartridgeOld = null;
        boolean valueExist = false;  
        for (int i = 0; i < headers.size(); i++) {
            Header header1 = (Header) headers.get(i); 
            List queryHeaders = querylist.getHeaders();
            valueExist = false;
            for(int j = 0; j < queryHeaders.size(); j++) {
                Header header2 = (Header) queryHeaders.get(j); 
                if (header2 != null && header2 != null && 
                        header1.getMnemonicPath().getMnemonic().equals(header2.getMnemonicPath().getMnemonic()))
                {
                    valueExist = true;
                    // Among flexible headers with the same mnemonic, a later header replaces the
                    // kept one when its cartridge is the default version, or when it is newer and
                    // the kept one is not a default version. For example, headers for cartridges
                    // v1 (older, non-default), v2 (default) and v3 (newest, non-default), in that
                    // order, keep v1, then v2, and then still v2, because v2 is a default version.
                    if(header2 instanceof FlexibleHeader) {
                        FlexibleHeader flexHeader1 = (FlexibleHeader) header1;
                        FlexibleHeader flexHeader2 = (FlexibleHeader) header2;
                        CartridgeDef cartridgeNew = flexHeader1.getCartridge();
                        cartridgeOld = flexHeader2.getCartridge();
                        // If the mnemonics are same return the one corresponding to the default version
                        if (cartridgeNew.isDefaultVersion()) {
                            querylist.setHeaderAt(j, header1);
                        }
                        else if (cartridgeNew.getTimeStamp().compareTo(cartridgeOld.getTimeStamp()) > 0 &&
                                !cartridgeOld.isDefaultVersion())
                        {
                            // If the newly added header is not the default version return the one
                            // added latest which has not default version.
                            querylist.setHeaderAt(j,header1);
                        }  
                    }
                }
            }
            // Only mnemonics not already in the merged list are appended, so the list ends with
            // one header per distinct mnemonic.
            if (!valueExist) {
                  querylist.addHeader(header1);
            }
        }
     
        // Construct the list 
        List newHeaders = querylist.getHeaders();
        for(int i = 0; i < rowsList.size(); i++) {
            Row row = (Row) rowsList.get(i);
            // The copy is taken before clearElements, so the lookup below still sees the row's old
            // elements.
            List rowElements = new ArrayList(row.getElements());
            row.clearElements();
            for (int j = 0 ;j < newHeaders.size(); j++) {
                // A header with no matching element that has a value gets a null element, which
                // keeps each row the same length as the header list.
                row.addRowElement(getRowElement(rowElements, (Header)newHeaders.get(j))); 
            }
            querylist.addRow(row);
        }
        return querylist;
    }

    /**
     * Finds the first element whose header mnemonic matches and whose value is non-null. Elements
     * with a null value are passed over, so a later duplicate carrying a value wins, and null is
     * returned when none qualifies.
     */
    private RowElement getRowElement(List elements, Header header)
    {
        RowElement rowElement = null;
        RowElement rowElement2 = null;
        for (int i = 0; i < elements.size(); i++) {
             rowElement = (RowElement)elements.get(i);
             Header header2 = rowElement.getHeader();
             if(header2.getMnemonicPath().getMnemonic().equals(header.getMnemonicPath().getMnemonic())) {
                 if (rowElement.getValue() != null)
                      return rowElement;
             }
        }
        return rowElement2;
    }
    
    /**
     * Warnings accumulate in the order added; the list is created on the first call.
     */
    protected void addWarning(int code, String description, String details) {
        if (this.warnings == null) {
            this.warnings = new ArrayList<XMLAPIWarning>();
        }
        XMLAPIWarning warning = new XMLAPIWarning(code, description, details);
        warnings.add(warning);
    }
    
    /**
     * Returns null when no warning has been added, and otherwise the live list itself, so a
     * caller's changes affect later reads.
     */
    protected List<XMLAPIWarning> getWarnings() {
        return this.warnings;
    }
}
