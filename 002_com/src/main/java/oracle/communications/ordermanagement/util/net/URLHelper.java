package oracle.communications.ordermanagement.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs2.FileObject;
import org.xml.sax.InputSource;

/**
 * Static helpers that turn URIs into URLs and read URL content; not instantiable.
 */
public class URLHelper {
    
    /**
     * This scheme prefix instructs the framework to treat the URI as a classpath resource.
     */
    public static final String CLASSPATH_URL_PROTOCOL = "classpath:";

    /**
     * This scheme prefix instructs the framework to treat the URI as a classpath resource.
     */
    public static final String CLASSPATH_SHORT_URL_PROTOCOL = "cp:";

    /**
     * Scheme prefix for resource URIs.
     */
    public static final String CLASSPATH_RES_URL_PROTOCOL = "res:";
    
    // Prevent instantiation
    private URLHelper() {
        
    }
    
    /**
     * Creates a URL from a URI using the System Catalog URI Resolver as needed to resolve the URL.
     */
    public static URL createURL(String uri) {
        // A null URI yields a null URL rather than an exception.
        if (uri == null)
            return null;

        URL url = null;
        try {
            // Resolution goes through the system catalog resolver, so catalog mappings and custom
            // schemes apply before the URL is produced.
            FileObject resources = CatalogUriResolver.getSystemCatalogUriResolver().resolveAsFileObject(uri);
            url = resources.getURL();
        } catch (Exception ex) {
            // Any resolution failure, checked or not, surfaces as an unchecked exception carrying
            // the original cause.
            throw new RuntimeException(ex.getMessage(), ex);
        }
        return url;
    }
    
    /**
     * Converts the target URL into an InputSource.
     */
    public static InputSource getResourceAsInputSource(URL url) throws IOException {
        return new InputSource(URLHelper.getResourceAsReader(url));
    }
    
    /** 
     * Converts the target URL into a Reader.
     */
    public static Reader getResourceAsReader(URL url) throws IOException {
        // Uses the platform default charset; the caller owns the returned reader and must close
        // it.
        return new InputStreamReader(url.openStream());
    }

    /** 
     * Reads the content of the target URL as a String.
     */    
    public static String getResourceAsString(URL url) throws IOException {
        // The reader is closed here in every case, so the caller gets only the text.
        BufferedReader reader = new BufferedReader(getResourceAsReader(url));
        try {
            return IOUtils.toString(reader);
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }
}
