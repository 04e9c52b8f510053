/*
 * Resolves XML external entities from entries of a PAR archive rather than the file system. The
 * constructor builds a file-URL prefix for the working directory. resolveEntity strips that prefix
 * from a system ID and looks up the rest as a URI in the archive; a null return lets the parser
 * resolve the entity itself.
 */
package com.brivanex.oms.cartridgemgmt.PAR;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PARFileEntityResolver implements EntityResolver {
    private static final Log LOG = LogFactory.getLog(PARFileEntityResolver.class);
    private final PARFile par;

    String xmlIncludePathPrefix = "file://" + SystemUtils.USER_DIR + "/";

	public PARFileEntityResolver(PARFile par) {
		this.par = par;

        // On Windows the prefix is rebuilt from File.toURI, whose path uses forward slashes; if
        // that fails, the default prefix stays.
        if(SystemUtils.IS_OS_WINDOWS) {
            try {
                URI uri = new File(SystemUtils.USER_DIR).toURI();
                this.xmlIncludePathPrefix = uri.getScheme() + "://" + uri.getPath();
            } catch (Exception x) {
                LOG.warn("Unable to create url", x);
            }
        }
    }

	@Override
	public InputSource resolveEntity(String publicID, String systemID) throws SAXException, IOException {
        try {
            String systemIdToResolve = StringUtils.substringAfter(systemID, xmlIncludePathPrefix);

            URI toResolveUri;

            // substringAfter gives an empty string when the prefix is absent, so the whole system
            // ID is looked up unchanged.
            if (StringUtils.isEmpty(systemIdToResolve)) {
                toResolveUri = new URI(systemID);
            } else {
                toResolveUri = new URI(systemIdToResolve);
            }

            StreamZipEntry matchingEntry = this.par.getEntry(toResolveUri);
            if(matchingEntry == null) {
                return null;
            }

            InputSource is = new InputSource(matchingEntry.getInputStream());
            is.setPublicId(publicID);
            is.setSystemId(systemID);
            return is;
        } catch(URISyntaxException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
