/*
 * Reads the script file location from the environment after the superclass creation step and keeps
 * it as a URL, which subclasses fetch through getFileUrl.
 */
package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.util.net.URLHelper;

import java.net.URL;

import javax.ejb.CreateException;

@Deprecated
public abstract class AbstractScriptedSendAutomator extends AbstractSendAutomator {

	private static final long serialVersionUID = 4989059780062930103L;

	private URL fileUrl;

	public void ejbCreate() throws CreateException {
		// Superclass creation runs first, before the configuration lookup below.
		super.ejbCreate();
		try {
			// The looked-up value is converted with toString before it is turned into a URL.
			this.fileUrl = URLHelper.createURL(
					this.getConfig(
							"http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:fileUrl").toString());
			if (log.isDebugEnabled()) {
				log.debug("retrieved automation map configuration parameter "
						+ "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:fileUrl"
						+ ": " + this.fileUrl);
			} // if
		} catch (Exception x) {
			log.error("NamingException thrown creating AbstractScriptedAutomator instance", x);
			throw new CreateException(x.getMessage());
		}// try
	}

	/**
	 * Null until ejbCreate has completed.
	 */
	protected URL getFileUrl() { return this.fileUrl; }

}
