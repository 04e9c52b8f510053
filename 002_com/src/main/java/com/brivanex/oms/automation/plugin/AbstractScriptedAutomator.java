/*
 * Adds a step to plugin creation: after the base setup, it reads the script file location from the
 * environment and keeps it as a URL for subclasses to use while running.
 */
package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.util.net.URLHelper;

import java.net.URL;

import javax.ejb.CreateException;
import javax.naming.NamingException;

@Deprecated
public abstract class AbstractScriptedAutomator extends AbstractAutomator {

	private static final long serialVersionUID = 8505301001575954441L;

	private URL fileUrl;

	public void ejbCreate() throws CreateException {
		// The base ejbCreate must run first, because getConfig reads the environment context it
		// sets up.
		super.ejbCreate();

		try {
			Object url = this.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:fileUrl");

			// The stored value is converted with toString, so the entry may hold any type whose
			// text form is a URL.
			this.fileUrl = URLHelper.createURL(url.toString());

			if (log.isDebugEnabled()) {
				log.debug(
						"retrieved automation map configuration parameter " +
						"http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:fileUrl" +
						": " + this.fileUrl);
			}
		} catch (NamingException x) {
			log.error(
				"NamingException thrown creating AbstractScriptedAutomator instance",
				x);
			throw new CreateException(x.getMessage());
		}
	}

	/**
	 * Null until ejbCreate has completed.
	 */
	protected URL getFileUrl() {
		return this.fileUrl;
	}
}
