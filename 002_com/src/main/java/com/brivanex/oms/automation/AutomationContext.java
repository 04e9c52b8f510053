package com.brivanex.oms.automation;

import com.brivanex.oms.OMSException;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ext.EntityResolver2;

/**
 * Contexts are Serializable, so every field an implementation holds must be serializable too.
 */
public interface AutomationContext extends Serializable
{

    /**
     * The RemoteException in these signatures allows a context to be reached remotely.
     */
    public long getCartridgeId() throws RemoteException;

    public String getNamespace() throws RemoteException;

    public String getVersion() throws RemoteException;

    public URIResolver getUriResolver();

    public EntityResolver2 getEntityResolver();

    public LSResourceResolver getLSResourceResolver();

    public void _finalizeCheck() throws AutomationException, RemoteException;

    public String getCredential(String credentialCartridgeId, String credentialLabel) throws AutomationException, RemoteException;

    public String getOsmCredentialPassword(String userName) throws AutomationException, RemoteException;

    public Document getCredentialAsXML(String credentialCartridgeId, String credentialLabel) throws AutomationException, RemoteException;

    /**
     * Send web service request to OMS
     * 
     * @param queryXml
     *            -calling web service
     * @return string representing response from web service
     * @throws OMSException
     */
    public String processXMLRequest(String queryXml) throws RemoteException, OMSException;

    /**
     * Send web service request to OMS and retrieves response
     * 
     * @throws OMSException
     */
    public Document processXMLRequestDom(Element docElement) throws RemoteException, OMSException;

    /**
     * Send web service request to OMS
     * 
     * @param queryXml
     * @param escapeOutput
     *            - if true, escape any output values
     * @return string representing response from web service
     * @throws OMSException
     */
    public String processXMLRequest(String queryXml, boolean escapeOutput) throws RemoteException, OMSException;

    /**
     * Send web service request to OMS and retrieves response
     * 
     * @throws OMSException
     */
    public Document processXMLRequestDom(Element docElement, boolean escapeOutput) throws RemoteException, OMSException;

}
