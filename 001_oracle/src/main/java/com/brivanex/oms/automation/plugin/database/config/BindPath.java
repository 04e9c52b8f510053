package com.brivanex.oms.automation.plugin.database.config;

import com.brivanex.oms.automation.plugin.database.XPathUtil;

import oracle.communications.ordermanagement.util.Validate;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Pairs the configured path text with its compiled XPath. Equality and hash use only the text, so
 * two instances built from the same string are interchangeable as map keys.
 */
public class BindPath {
    
    /** The String representation of the path. */
    private final String pathAsString;
    
    private final XPath path;

    /**
     * Creates a BindPath using the given path.
     * @param path the path to be used by this BindPath; expected to be a valid XPath expression
     */
    BindPath(String path) {
        String trimmed = XPathUtil.trimLeadingSlash(path);
        Validate.notEmpty(trimmed, "Empty/null BindPath XPath [{0}] is illegal.", new Object[]{path});
        // The text is stored as given, leading slash included, while the XPath is compiled from
        // the stripped form. So "/a" and "a" evaluate alike but are not equal.
        this.pathAsString = path;
        try {
            this.path = XPathUtil.createXPath(trimmed);
        } catch (JaxenException e) {
            // The loader catches this along with every other exception and rewraps it as
            // DatabasePluginException.
            throw new IllegalArgumentException("Path expression [" + path + "] is not valid XPath.", e);
        }
    }
    
    /**
     * Returns the String representation of the path.
     * @return the String representation of the path
     */
    public String getPathAsString() {
        return pathAsString;
    }
    
    /**
     * Returns the path as a compiled XPath expression.
     * @return the path as a compiled XPath expression
     */
    public XPath getPath() {
        return this.path;
    }
    
    public String toString() {
        return pathAsString;
    }

    public boolean equals(Object obj){
        if(this == obj){
            return true;
        }
        if(!(obj instanceof BindPath)){
            return false;
        }
        final BindPath other = (BindPath)obj;
        return pathAsString.equals(other.getPathAsString());
    }
 
    public int hashCode(){
        int result = 17;
        result = 37 * result + pathAsString.hashCode();
        return result;
    }
    
}
