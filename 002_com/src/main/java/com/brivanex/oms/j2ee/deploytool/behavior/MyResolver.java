/*
 * SAX entity resolver that maps three known DTD system ids to local copies under
 * sdkpath/behaviordeploy_bin. Returning null lets the parser fetch the DTD from its system id.
 */
package com.brivanex.oms.j2ee.deploytool.behavior;

import java.io.File;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

//entity resolver class

public class MyResolver implements EntityResolver {
	private String sdkpath = null;

	public MyResolver() {
	}

	// implements the resolveEntity method
	public InputSource resolveEntity(String publicId, String systemId) {
		try {
			if (systemId.equals("http://java.sun.com/dtd/ejb-jar_2_0.dtd")) {
				if (sdkpath == null)
					sdkpath = "";
				File tmp = null;
				if ((tmp = new File(sdkpath + "/behaviordeploy_bin/ejb-jar_2_0.dtd"))
						.exists()) {
					// The file is converted to a URL string because InputSource expects a system
					// id it can open.
					return new InputSource(tmp.toURL().toExternalForm());
				} else
					throw new Exception("Cannot find the DTD file");
			}// if

			else if (systemId
					.equals("http://www.bea.com/servers/wls700/dtd/weblogic-ejb-jar.dtd")) {
				if (sdkpath == null)
					sdkpath = "";
				File tmp = null;
				if ((tmp = new File(sdkpath
						+ "/behaviordeploy_bin/weblogic700-ejb-jar.dtd"))
						.exists()) {
					return new InputSource(tmp.toURL().toExternalForm());
				} else
					throw new Exception("Cannot find the DTD file");
			}// else if

			else if (systemId
					.equals("http://www.bea.com/servers/wls810/dtd/weblogic-ejb-jar.dtd")) {
				if (sdkpath == null)
					sdkpath = "";
				File tmp = null;
				if ((tmp = new File(sdkpath
						+ "/behaviordeploy_bin/weblogic810-ejb-jar.dtd"))
						.exists()) {
					return new InputSource(tmp.toURL().toExternalForm());
				} else
					throw new Exception("Cannot find the DTD file");
			}// else if

		}// try

		catch (Exception ex) {
			System.out.println("Use the default remote DTD file");
			return null;

		}// catch
		return null;

	}// resolveEntity

	public void setSdkpath(String sdkpath) {
		this.sdkpath = sdkpath;
	}

}// class
