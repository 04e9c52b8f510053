/*
 * Reads password credentials from the JPS credential store and hands them back in several shapes.
 * getPasswordCredential does the lookup inside a privileged action and turns each listed failure
 * into this package's CredStoreException; the other public methods call it first and only reformat
 * its name and password, as a "name/password" string, a bare password or a parsed XML document.
 */
package com.brivanex.oms.security.credstore;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.CredentialExpiredException;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Convenience class for reading user credentials from the Oracle
 * password credential store.
 */
public class PasswordCredStore
{
	private static final Log LOG = LogFactory.getLog(PasswordCredStore.class);

	private static final String OSM_CREDENTIAL_MAPNAME = "osm";
	
	/**
	 * With OSM_CREDENTIAL_MAPNAME, this fixes where getOsmCredentialPassword looks: map "osm", key
	 * this prefix followed by the user name.
	 */
	private static final String OSM_CREDENTIAL_KEYNAME_PREFIX = "osmUser_";

	/**
	 * Never returns null: a missing entry throws instead, so callers use the result directly.
	 */
	public PasswordCredential getPasswordCredential( final String map, final String key ) throws CredStoreException
	{
		try
		{
			// The store instance is shared through CredStore, which looks it up when none is held
			// yet.
			final CredentialStore jpsStore = CredStore.getJPSCredentialStore();
			// The read runs as a privileged action; a checked exception thrown inside run()
			// reaches the catches below wrapped in PrivilegedActionException.
			PasswordCredential pwdCredential =
					(PasswordCredential) AccessController.doPrivileged(
							new PrivilegedExceptionAction<Credential>()
							{
								@Override
								public Credential run() throws Exception
								{
									return jpsStore.getCredential( map, key );
								}
							}, null );
			if( pwdCredential == null )
				throw new CredStoreException( "Failed to get password credential with specific map and key names." );
			if( LOG.isDebugEnabled() )
				LOG.debug( "Credential found in store for user " + pwdCredential.getName() );
			return pwdCredential;
		}
		catch( CredentialExpiredException e )
		{
			throw new CredStoreException( "Failed to get password credential: credential is expired.", e );
		}
		catch( oracle.security.jps.service.credstore.CredStoreException e )
		{
			// The fully qualified name is the JPS exception of the same simple name, not this
			// package's class that is thrown.
			throw new CredStoreException( "Failed to get password credential: credential store error.", e );
		}
		catch( AccessControlException e )
		{
			throw new CredStoreException( "Failed to get password credential: cannot access credential store.", e );
		}
		catch( JpsException e )
		{
			throw new CredStoreException( "Failed to get instance of credential store.", e );
		}
		catch( PrivilegedActionException e )
		{
			throw new CredStoreException( "Failed to get password credential: JPS denied access to credential store.",
					e );
		}
	}
	
	public String getCredential( final String map, final String key ) throws CredStoreException
	{
		PasswordCredential pwdCredential = getPasswordCredential(map, key);
		// For example, name "app" with password "pw1" gives "app/pw1".
		return pwdCredential.getName() + "/" + String.copyValueOf(pwdCredential.getPassword());
	}

	public String getOsmCredentialPassword( final String username ) throws CredStoreException
	{
		// For username "u1" this reads key "osmUser_u1" in map "osm" and returns only the
		// password.
		PasswordCredential pwdCredential = getPasswordCredential(OSM_CREDENTIAL_MAPNAME, OSM_CREDENTIAL_KEYNAME_PREFIX + username);
		return String.copyValueOf(pwdCredential.getPassword());
	}

	public Document getCredentialAsXML(final String map, final String key) throws CredStoreException, SAXException
	{
		PasswordCredential pwdCredential = getPasswordCredential(map, key);
		
		StringBuffer content = new StringBuffer(200);
		// Both values are escaped, so a password holding '<' or '&' still parses as text, e.g.
		// "a<b" becomes "a&lt;b".
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
			.append("<Credential xmlns=\"urn:com:metasolv:oms:xmlapi:1")
			.append("\"><Username>").append(escapeXml(pwdCredential.getName())).append("</Username>")
			.append("<Password>").append(escapeXml(String.copyValueOf(pwdCredential.getPassword()))).append("</Password></Credential>");
	
		// A SAXException from parsing is not wrapped here and reaches the caller as is.
		return XMLHelper.parseText(content.toString(), true,  false, true);
	}

	// Escapes XML markup characters so credential values are kept as text content.
	private static String escapeXml(final String value)
	{
		// String.valueOf turns a null value into the text "null" instead of failing.
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		// Each of the five markup characters becomes its entity and all others are copied
		// unchanged, e.g. O'K & co becomes O&apos;K &amp; co.
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
