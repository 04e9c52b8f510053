package com.brivanex.oms.j2ee.deploytool.automation;

import java.io.File;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class implements the EntityResolver Intercept so that we can get local
 * copy of the DTD file instead of going across the internet to the BEA to get
 * the DTD files
 */

public class MyResolver implements EntityResolver {

    private String sdkpath = null;

    public MyResolver() {
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        try {

            if (systemId.equals("http://java.sun.com/dtd/ejb-jar_2_0.dtd")) {
                // With no SDK path set, an empty prefix makes the path root-relative, e.g.
                // "/automationdeploy_bin/ejb-jar_2_0.dtd".
                if (sdkpath == null) {
                    sdkpath = "";
                }
                return new InputSource((new File(sdkpath
                        + "/automationdeploy_bin/ejb-jar_2_0.dtd")).toURL()
                        .toExternalForm());

            } else if (systemId
                    .equals("http://www.bea.com/servers/wls810/dtd/weblogic-ejb-jar.dtd")) {
                if (sdkpath == null) {
                    sdkpath = "";
                }
                return new InputSource(
                        (new File(sdkpath
                                + "/automationdeploy_bin/weblogic810-ejb-jar.dtd"))
                                .toURL().toExternalForm());

            }

        } catch (Exception ex) {
            // Failure to build the file URL is only printed and null is returned, so the parser
            // falls back to fetching the DTD its own way.
            System.out.println("Can not get DTD file");
            return null;
        }
        return null;
    }

    public void setSdkpath(String sdkpath) {
        this.sdkpath = sdkpath;
    }

}
