package com.brivanex.oms.jsp.xmlapi;

import com.brivanex.oms.OMSErrorCodes;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.MandatoryCheckException;
import com.brivanex.oms.handler.OrderTransactionNotAllowedException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.jsp.exceptions.XMLAPIException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DVText;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.model.lists.RowElement;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.util.xml.XMLHelper;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The definition of Order request processor.
 * All XMLAPI action processors handling order should extend this class.
 */
abstract class GenericOrderProcessor extends InternalRequestProcessor {
    private static Log log = LogFactory.getLog(GenericOrderProcessor.class);
    /**
     * A document in this namespace selects the mode in which namespace and version attributes are
     * honoured. Any other namespace is treated as the legacy form, which allows only cartridge ID
     * 1.
     */
    protected static final String RESPONSE_BODY = "xmlns=\"urn:com:metasolv:oms:xmlapi:1\"";
    //name of the processor class
    protected String processorName= null;
    //the responseRootTag will be used when building the XML response.
    protected String responseRootTag = null;
    protected String responseName = null;
    

    /**
     * Final and null, so this field is never anything but null.
     */
    private final String docNamespace = null;
    

    /**
     * XML API request processor. Stores the XML response, or an error message,
     * in the "XML_API_RESPONSE" request attribute.
     *
     * @param request
     */
    public void processRequest(HttpServletRequest request) {
        Request orderRequest = null;
        Response orderResponse = null;
        Document theXMLSource = null;
        String result = null;
        UserInfo userInfo = null;

        theXMLSource = createDocument(request);
        if (log.isDebugEnabled()) {
            log.debug("XML source [" + XMLHelper.asXML(theXMLSource) + "]");
        }
        // The namespace must be set before the try block, because getCartridge and the error
        // builders below choose their behaviour by it.
        this.setDocumentNamespace((String)request.getAttribute("xml-namespace"));

        try {
            //will throw OMSException
            userInfo = getUserInfoInternal(request);

            processParameters(theXMLSource, userInfo);

            orderRequest = createOrderRequest(userInfo);
            //will throw OMSException
            orderResponse = dispatchInternal(request, orderRequest, userInfo);

            result = formatResponse(orderResponse);
        } catch (OMSException ex) {
            String newMsg = ex.getMessage();
            if ((ex instanceof MandatoryCheckException)) {
                ViewNode firstFailedNode = ((MandatoryCheckException) ex).getFirstViewNode();
                // Builds a summary of the missing mandatory fields from the first failing node, in
                // place of the exception text.
                newMsg = ""
                        + (((MandatoryCheckException)ex).getNumOfNodes())
                        + " fields are missing. The first field: node is "
                         + firstFailedNode.getMnemonicPath().toString() + ", node type is " + firstFailedNode.getNodeTypeCode();
            }
            log.error("An error [" + ex.getErrorCode() +" " +ex.getErrorDescription()
                    +"] occurred processing XML request. The message was: " + newMsg, ex);
            // The detail text is logged but left out of the response for this exception type.
            if(ex instanceof OrderTransactionNotAllowedException) {
                newMsg = "";
            }
            result = XMLProcessorUtil.createErrorMsg((String)request.getAttribute("xml-request-type"),
                    String.valueOf(ex.getErrorCode()), ex.getErrorDescription(), newMsg, getDocumentNamespace());
        } catch (XMLAPIException ex) {
            // Integer.parseInt throws NumberFormatException if ex.code is not numeric, which would
            // escape processRequest.
            log.error("An error [" + Integer.parseInt(ex.code)+" " +ex.description
                    +"] occurred processing XML request. The message was: " + ex.detail );
            result = XMLProcessorUtil.createErrorMsg(ex.command, ex.code, ex.description, ex.detail, getDocumentNamespace());
        }

        request.setAttribute("XML_API_RESPONSE", result);
    }

    private Document createDocument(HttpServletRequest request) {
        return (Document)request.getAttribute("xml-document");
    }

    /**
     * Any lookup failure, including a missing remote user, becomes InternalErrorException, so
     * callers handle only OMSException.
     */
    protected UserInfo getUserInfoInternal(HttpServletRequest request)  throws InternalErrorException {
        try {
            return MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(request.getRemoteUser());
        }catch (Exception ex) {
            throw new InternalErrorException("Could not locate user information", ex);
        }
    }

    //dispatch the request, wrapping non-OMS failures in an InternalErrorException
    protected Response dispatchInternal(HttpServletRequest httpRequest, Request request, UserInfo userInfo)
                                                throws OMSException {

        try {
            return dispatch (httpRequest, request, userInfo);
        } catch (RemoteException ex) {
            throw new InternalErrorException("Could not send request to server", ex);
        } catch (OMSException x) {
              throw x;
        } catch(Exception x) {
              throw new InternalErrorException("Could not send request to server", x);
        }
    }

    


    /**
     * Retrieve cartridge information from the MetaData object based on the name/value
     * pair attributes in the XML string.
     *
     * @param ns - String - the namespace of the cartridge.
     * @param ver - String - version of the cartridge.
     * @param userInfo - the user info object.
     * @return The CartridgeDef object.
     */
    @Override
    protected CartridgeDef getCartridge(String ns, String ver, UserInfo userInfo)
    throws OMSException, XMLAPIException{
        CartridgeDef cartridge = null;

        //reset the value to null if they are "".
        String namespace = ns;
        String version = ver;
        if ("".equals(namespace)) {
            namespace = null;
        }

        if ("".equals(version)) {
            version = null;
        }

        // In this namespace, no namespace and no version falls back to cartridge 1. A version
        // without a namespace is error 152, and an unknown pair is 150.
        if (GenericOrderProcessor.RESPONSE_BODY.equals(this.getDocumentNamespace())) {
           // backwards compatibility - empty values
           if (namespace == null) {
              if (version != null) {
                 throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.INVALID_NAMESPACE_MNEMONIC), "Request parameter error",
                                             "Invalid namespace mnemonic.");
              } else {
                 cartridge = userInfo.getCartridge(1L);
                 if (cartridge == null) {
                     throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.NO_LEGACY_DATA_FOUND), "Request parameter error",
                                  "No legacy data found.  Namespace and Version need to be supplied.");
                 }
              }
           } else {
              if (version == null) {
                  try {
                    version = userInfo.getDefaultVersion(namespace);
                  } catch (Exception e) {
                      throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.DEFAULT_VERSION_NOT_FOUND), "Request parameter error",
                              "Default version not found.");
                  }

                  // Unlike the explicit-version branch, this result is not null-checked, so the
                  // method can return null here.
                  cartridge = userInfo.getCartridge(namespace, version);
              } else {
                 cartridge = userInfo.getCartridge(namespace, version);
                 if (cartridge == null) {
                     throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.NAMESPACE_VERSION_NOT_FOUND), "Request parameter error",
                             "Namespace/version not found.");
                 }
              }
           }
        } else {
           // non backwards compatible and no cartridge attributes were found
           if (namespace != null || version != null) {
               throw new ParameterException("Unknown attributes:  namespace: " + String.valueOf(namespace) +
                                            " version: " + String.valueOf(version));
           } else {
              cartridge = userInfo.getCartridge(1L);
              if (cartridge == null) {
                  throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.NO_LEGACY_DATA_FOUND), "Request parameter error",
                           "No legacy data found.  Namespace and Version need to be supplied.");
              }
           }
        }

        return cartridge;
    }

    /**
     * Get the cartridge ID based on the namespace and version attribute values
     * in the XML string.
     *
     * @param node - the node representing the cartridge element, got after parsed the incoming XML string.
     * @param userInfo - UserInfo object.
     * @return long the cartridge ID.
     * @exception OMSException
     * @exception XMLAPIException
     */
    @Override
    protected long getCartridgeIDFromAttributes(Node node, UserInfo userInfo)
    throws OMSException, XMLAPIException{
        return getCartridgeIDFromAttributes(node, userInfo, false);
    }


    /**
     * Get the cartridge ID based on the namespace and version attribute values
     * in the XML string.
     *
     * @param node - the node representing the cartridge element, got after parsed the incoming XML string.
     * @param userInfo - UserInfo object.
     * @param isQueryRequest - if true, -1 is returned when neither namespace nor version is given.
     * @return long the cartridge ID.
     * @exception OMSException
     * @exception XMLAPIException
     */
    protected long getCartridgeIDFromAttributes(Node node, UserInfo userInfo, boolean isQueryRequest)
    throws OMSException, XMLAPIException{
        String namespace = null;
        String version = null;

        if (GenericOrderProcessor.RESPONSE_BODY.equals(this.getDocumentNamespace())) {
           if(node.getNodeType() == Node.ELEMENT_NODE) {
                 Element elem = (Element)node;
                 namespace = elem.getAttribute("namespace");
                 version = elem.getAttribute("version");
           }
           else {
               throw new ParameterException(" Invalid node type. Expecting element node.");
           }
           //reset the value to null if it is "".
           if ("".equals(namespace)) {
              namespace = null;
           }

           if ("".equals(version)) {
              version = null;
           }

           if (namespace == null) {
               if (version == null) {
                   if (isQueryRequest)
                       return ((long)-1);
                   throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.NAMESPACE_VERSION_NOT_FOUND), "Request parameter error",
                                               "Namespace/version not found.");
               }
               else {
                   throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.INVALID_NAMESPACE_MNEMONIC), "Request parameter error",
                                                "Invalid namespace mnemonic.");
               }
           } else {
               if (version == null) {
                   try {
                     version = userInfo.getDefaultVersion(namespace);
                   } catch (Exception e) {
                       throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.DEFAULT_VERSION_NOT_FOUND), "Request parameter error",
                               "Default version not found.");
                   }
               }
               if((userInfo.getCartridge(namespace, version)) == null) {
                   throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.NAMESPACE_VERSION_NOT_FOUND), "Request parameter error",
                           "Namespace/version not found.");
               }
               // The pair, including one with a default version, is verified above, so a cartridge
               // is present here.
               return (userInfo.getCartridge(namespace, version)).getID();
           }
        } else {
           // backwards compatibility is off, but node doesn't have namespace and version attributes
           // need to return cartridge id of the legacy namespace.
           if (userInfo.getCartridge(1L) == null){
                throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.NO_LEGACY_DATA_FOUND), "Request parameter error",
                            "No legacy data found.  Namespace and Version need to be supplied.");
           }
           else return 1;
        }
    }

    /**
     * Retrieve cartridge information from the MetaData object based on the name/value
     * pair attributes in the XML string. Order API Request.
     *
     * @param nspace String the namespace of the cartridge.
     * @param vers String The version of the cartridge.
     * @param userInfo UserInfo.
     * @return An unmodifiable set of the matching CartridgeDef objects.
     * @exception OMSException
     * @exception XMLAPIException
     */
    @Override
    protected Set<CartridgeDef> getCartridges(String nspace, String vers, UserInfo userInfo)
    throws OMSException, XMLAPIException{
        String namespace = nspace;
        String version = vers;
        Iterator<CartridgeDef> iter;

        if ("".equals(namespace)) {
            namespace = null;
        }
        if ("".equals(version)) {
            version = null;
        }

        // backwards compatibility off, but namespace and version were found
        if (!(GenericOrderProcessor.RESPONSE_BODY.equals(this.getDocumentNamespace()))
              && (namespace != null || version != null)) {
              throw new ParameterException("Unknown attributes:  namespace: " + String.valueOf(namespace) +
                                          " version: " + String.valueOf(version));
        }

        //Create the set of CartridgeDef (Set<CartridgeDef>)
        Set<CartridgeDef> cartridges = new HashSet<CartridgeDef>();
        // Get the MetaData
        MetaData metaData = MetaDataManager.getMetaData();

        // Only namespace "*" is a wildcard when version is absent. It gathers every
        // default-version cartridge, so the result may be empty.
        if(version == null) {
            if (namespace == null) {
                // For urn:com:metasolv:oms:xmlapi:1, namespace AND version
                // must be entered.
               if (GenericOrderProcessor.RESPONSE_BODY.equals(this.getDocumentNamespace())) {
                   throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.NAMESPACE_VERSION_NOT_FOUND), "Request parameter error",
                                                "Namespace/version not found.");
               } else {
                  // If legacy response, then it's backwards compatible.
                  if (userInfo.getCartridge(1L) == null) {
                      throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.NO_LEGACY_DATA_FOUND), "Request parameter error",
                                           "No legacy data found.  Namespace and Version need to be supplied.");
                  } else {
                      cartridges.add(userInfo.getCartridge(1L));
                  }
               }
            } else if("*".equals(namespace)) {
                // Get ALL the cartridges with default version
                iter = (metaData.getCartridges()).iterator();
                while(iter.hasNext()) {
                    CartridgeDef car = iter.next();
                    if (car != null && car.isDefaultVersion()) {
                        cartridges.add(car);
                    }
                }
            }else {
               // A namespace with a default version but no matching cartridge gives an empty set,
               // not an error.
               try {
                  version = userInfo.getDefaultVersion(namespace);

                  CartridgeDef car = userInfo.getCartridge(namespace, version);
                  if (car != null) {
                      cartridges.add(car);
                  }
               }
               catch(Exception ex) {
                   throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.DEFAULT_VERSION_NOT_FOUND), "Request parameter error",
                              "Default version not found.");

               }
            }

        } else {
            if (namespace == null) {
                throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.INVALID_NAMESPACE_MNEMONIC), "Request parameter error",
                                 "Invalid namespace mnemonic.");
            }
            // Both wildcards give every cartridge. Namespace "*" with a concrete version gives
            // every cartridge at that version. An explicit namespace with an explicit version must
            // match, or error 150 is raised.
            if ("*".equals(version)) {
                if("*".equals(namespace)) {
                    // Get ALL the cartridges with any version
                    cartridges = metaData.getCartridges();
                }else{
                    cartridges = metaData.getCartridge(namespace);
                }
            }else {
               if("*".equals(namespace)) {
                   // Get ALL the cartridges with specific version
                   iter = (metaData.getCartridges()).iterator();
                   while(iter.hasNext()) {
                       CartridgeDef car = iter.next();
                       if (car != null) {
                          CartridgeDef newCartridge = userInfo.getCartridge(car.getMnemonic(), version);
                          if (newCartridge != null) {
                              cartridges.add(newCartridge);
                          }
                       }
                   }
               } else {
                   CartridgeDef car = userInfo.getCartridge(namespace, version);
                   if (car != null) {
                      cartridges.add(car);
                   } else {
                       throw new XMLAPIException(processorName, String.valueOf(OMSErrorCodes.NAMESPACE_VERSION_NOT_FOUND), "Request parameter error",
                           "Namespace/version not found.");
                   }
               }
            }
        }

        // Read-only view. For the "*" version cases it wraps the set returned by MetaData itself,
        // not a copy made here.
        return Collections.unmodifiableSet(cartridges);
    }

       /*
        * To remove the dulicated rows created by Multiple cartridges, Since namespace parameter can be
        * * or Namespace parameter can be * with version parameter ; where if there are more than one cartridges
        * with same mnenomic
        *
     */

    @Override
    @SuppressWarnings("unchecked")
   protected OMSTable removeDuplicateRows(OMSTable table){
       List headers = table.getHeaders();
       List rowsList = table.getRows();
       OMSTable querylist = new OMSTable();
       querylist.setHeaders(new ArrayList());
       querylist.setRows(new ArrayList());

       CartridgeDef cartridgeNew ;
       CartridgeDef cartridgeOld = null;

       boolean valueExist = false;

       //Collect headers creates for different cartridges which are having same path and namespace and neglect other headers
      for(int i=0; i< headers.size(); i++) {

          Header header1 = (Header) headers.get(i);
          List queryHeaders = querylist.getHeaders();
          valueExist = false;

          //Check for the status of the header 'if header1 has duplicates in querylist '
          for (int j = 0; j < queryHeaders.size(); j++) {
              Header header2 = (Header) queryHeaders.get(j);
              if (header2 !=null && header2 != null) {

                  if(header1.getMnemonicPath().equals(header2.getMnemonicPath())) {
                      valueExist = true ;

                      // Only header2 is type-checked, so header1 is assumed to be flexible too
                      // whenever header2 is.
                      if(header2 instanceof FlexibleHeader) {
                          FlexibleHeader flexHeader1 =  (FlexibleHeader)header1;
                          FlexibleHeader flexHeader2 =  (FlexibleHeader)header2;

                          cartridgeNew = flexHeader1.getCartridge();
                          cartridgeOld = flexHeader2.getCartridge();

                          // Example: the held header is from a non-default cartridge at time T1
                          // and the new one is from a non-default cartridge at T2 > T1, so the new
                          // one replaces it. If the held header's cartridge were the default, it
                          // would stay.
                          if(cartridgeNew.isDefaultVersion() || ((cartridgeNew.getTimeStamp().compareTo(cartridgeOld.getTimeStamp()) > 0) && !(cartridgeOld.isDefaultVersion()))) {
                                   querylist.setHeaderAt(j,header1);
                          }
                     }
                 }
              }
          }
          if(!valueExist) {
              querylist.addHeader(header1);
          }
      } // end of headers
               List newHeaders = querylist.getHeaders();
      /*set values to elements in each row based on newHeaders and if different header has no value
       * then empty value is assigned to that Header in that particular cell
       */
      boolean rowElementExist=false;

      // The same Row objects are reused and their element lists replaced in header order. A header
      // with no non-null value in the row gets a DVText with a null value.
      for(int i=0; i< rowsList.size(); i++) {
          Row row = (Row) rowsList.get(i);
          List rowElements = new ArrayList(row.getElements());
          row.clearElements();
          List tmprowElements =new ArrayList();
          for (int j = 0; j < newHeaders.size(); j++) {
                  RowElement tmpEl = getRowElement(rowElements,(Header)newHeaders.get(j));
                  if (tmpEl != null  ){
                      tmprowElements.add(tmpEl);
                  } else  {
                      tmprowElements.add(new RowElement((Header) newHeaders.get(j), new DVText (((Header) newHeaders.get(j)).getDataType(), null)));
                  }
              }
              row.setElements(tmprowElements);
              querylist.addRow(row);
            }

             return querylist;
      }



    /**
     * Matches by mnemonic path and skips elements whose value is null. Returns null when no
     * element matches with a value.
     */
    private RowElement getRowElement(List elements, Header header) {
        RowElement rowElement = null;
        RowElement rowElement2 = null;
        Header header2;
        for (int i = 0; i < elements.size(); i++) {
            rowElement = (RowElement) elements.get(i);
            header2 = rowElement.getHeader();
            if (header2.getMnemonicPath().equals(header.getMnemonicPath())) {
                if(rowElement.getValue() != null)
                    return rowElement;
            }
        }
        return rowElement2;
    }

}
