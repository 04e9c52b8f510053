/*
 * Maps two known EJB descriptor DTD system identifiers to local DTD files under
 * automationdeploy_bin in the SDK path set by setSdkpath. Any other identifier gets null, which
 * leaves the parser to use its default resolution.
 */
package oracle.communications.ordermanagement.automation.deploy;

import java.io.File;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MyResolver implements EntityResolver {

    private String sdkpath = null;

	public InputSource resolveEntity (String publicId, String systemId) {

		try{

			if (systemId.equals("http://java.sun.com/dtd/ejb-jar_2_0.dtd")) {
                // An unset SDK path is stored as empty, so the DTD is looked up under
                // /automationdeploy_bin from the file-system root.
                if (sdkpath == null) 
                    sdkpath = "";
			    return new InputSource(new File(sdkpath + "/automationdeploy_bin/ejb-jar_2_0.dtd").
                            toURI().toURL().toExternalForm());                            
			} else if (systemId.equals("http://www.bea.com/servers/wls810/dtd/weblogic-ejb-jar.dtd")) {
                if (sdkpath == null) 
                    sdkpath = "";
    		    return new InputSource(new File(sdkpath + "/automationdeploy_bin/weblogic810-ejb-jar.dtd").
                            toURI().toURL().toExternalForm());
			} else return null;

		} catch (Exception ex) {
			// Any failure, including a null systemId, prints a message and falls back to default
			// resolution.
			System.out.println("Can not get DTD file");
			return null;
		}

	}

    public void setSdkpath(String sdkpath) {
        this.sdkpath = sdkpath;
    }
}
