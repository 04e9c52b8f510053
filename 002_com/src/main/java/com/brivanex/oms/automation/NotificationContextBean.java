/*
 * Holds the identity of a system-wide notification for automation code: a name, id, cartridge id,
 * namespace and version fixed at construction, and optionally an order id. The notification type
 * is always SYSTEM_NOTIFICATION in this class. XML resolution requests go to whatever
 * CatalogModuleUriResolver.getSystemCatalogUriResolver() returns. Each credential lookup builds a
 * fresh PasswordCredStore and wraps any failure in AutomationException, so callers see one checked
 * exception type.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.security.credstore.PasswordCredStore;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.xml.transform.URIResolver;

import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ext.EntityResolver2;

public class NotificationContextBean implements NotificationContext {

	private static final long serialVersionUID = 3544395820230522681L;
    
	/**
	 * These final fields are assigned once, in the first constructor, and have no setters.
	 */
	private final long notificationId;                            
    private final int notificationType;
    private final String notificationName;
	
	private long notificationHistoryId;
	/**
	 * Not final because the second constructor overwrites it after delegating to the first one.
	 */
	private long orderId;

    private final long cartridgeId;
	private final String namespace;
	private final String version;

	/**
	 * Builds a context not tied to an order, so getOrderId returns -1 for contexts made this way.
	 */
	public NotificationContextBean (
        String notificationName, 
        long notificationId,
        long cartridgeId, 
        String namespace, 
        String version) 
            throws CreateException {
		this.notificationName = notificationName;
		this.notificationId = notificationId;
        this.cartridgeId = cartridgeId;
		notificationType = SYSTEM_NOTIFICATION;
		this.namespace = namespace;
		this.version = version;
		orderId = -1L;
	}
	
	/**
	 * Delegates first, so the type is still SYSTEM_NOTIFICATION, then replaces the -1 order id.
	 * For example, orderId 42 makes getOrderId return 42 instead of -1.
	 */
	public NotificationContextBean (
        String notificationName, 
        long notificationId,
        long cartridgeId, 
        String namespace, 
        String version,
        long orderId) 
            throws CreateException {
		this(notificationName, notificationId, cartridgeId, namespace, version);
		this.orderId = orderId;
	}

    public int getNotificationType() {
        return notificationType;
    }

    public String getNotificationName() {
        return notificationName;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public long getNotificationHistoryId() {
        return notificationHistoryId;
    }

    public long getOrderId() {
		return orderId;
	}
	
	public long getCartridgeId() {
		return cartridgeId;
	}

	public String getNamespace() {
        return namespace;
    }

    public String getVersion() {
        return version;
    }
	
	public void _finalizeCheck() throws AutomationException {
    }

	/**
	 * Each of the three resolver getters returns the result of the same static call, typed as
	 * EntityResolver2, LSResourceResolver or URIResolver. SAX, DOM load/save and XSLT lookups
	 * therefore all go through the system catalog resolution.
	 */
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
     * Looks up a credential by map and key in a newly created PasswordCredStore. Any exception,
     * including one from the store's constructor, is rethrown as AutomationException with the
     * original as its cause.
     */
    public String getCredential(String map, String key)
        throws AutomationException, RemoteException
    {
        try {
            PasswordCredStore pwdCredStore = new PasswordCredStore();
            return pwdCredStore.getCredential(map, key);            
        } catch (Exception e) {
            throw new AutomationException(
                "Fail to find password credential with specified map and key name.", e);
        }
    }
    
    /**
     * Follows the getCredential pattern but looks up by user name, and it wraps failures with the
     * same message text.
     */
    public String getOsmCredentialPassword(String username)
        throws AutomationException, RemoteException
    {
    	try {
    		PasswordCredStore pwdCredStore = new PasswordCredStore();
    		return pwdCredStore.getOsmCredentialPassword(username);            
    	} catch (Exception e) {
    		throw new AutomationException(
    				"Fail to find password credential with specified map and key name.", e);
    	}
    }
    
    /**
     * Returns the credential as a DOM Document rather than a String, and wraps failures as
     * getCredential does.
     */
    public Document getCredentialAsXML(String map, String key)
        throws AutomationException, RemoteException
    {
        try {
            PasswordCredStore pwdCredStore = new PasswordCredStore();
            return pwdCredStore.getCredentialAsXML(map, key);            
        } catch (Exception e) {
            throw new AutomationException(
                "Fail to find password credential with specified map and key name.", e);
        }
    }
    public String processXMLRequest(String xmlRequest)
        throws RemoteException, OMSException
    {
        return null;
    }

    public Document processXMLRequestDom(Element xmlRequest)
        throws RemoteException, OMSException
    {
        return null;
    }

    public String processXMLRequest(
        String xmlRequest,
        boolean requireNewTransaction)
        throws RemoteException, OMSException
    {
        return null;
    }

    public Document processXMLRequestDom(
        Element xmlRequest,
        boolean requireNewTransaction)
        throws RemoteException, OMSException
    {
        return null;
    }
}
