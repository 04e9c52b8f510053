/*
 * Extends the automator base so that bean creation also resolves a script location. After the base
 * setup it reads one configuration entry, whose name joins three namespace-qualified keys with
 * "-", converts its string form to a URL and keeps it for subclasses.
 */
package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.util.net.URLHelper;

import java.net.URL;

import javax.ejb.CreateException;
import javax.naming.NamingException;

/**
 * Base class for Automators that use a script whose location is read as a URL from the
 * automator's configuration when the bean is created.
 */

@Deprecated
public abstract class AbstractScriptedAutomator extends AbstractAutomator {

    private static final long serialVersionUID = 8505301001575954441L;
    
    /**
     * Null until ejbCreate succeeds.
     */
    private URL fileUrl;
    
    /* (non-Javadoc)
     * @see com.brivanex.oms.automation.plugin.AbstractAutomator#ejbCreate()
     */
    @Override
    public void ejbCreate() throws CreateException {
        
        // Must run first: getConfig reads the environment context that the base creation sets up.
        super.ejbCreate();
        
        try {
        
            // A missing entry throws NamingException, which is logged and turned into a
            // CreateException carrying only its message.
            Object config = getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-"
                    + "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-"
                    + "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:fileUrl");
            
            // The entry's string form is converted, so any stored object type works as long as its
            // text is a valid URL.
            fileUrl = URLHelper.createURL(config.toString());
            
            if (log.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("retrieved automation map configuration parameter ");
                sb.append("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-");
                sb.append("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-");
                sb.append("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:fileUrl");
                sb.append(": ").append(fileUrl);
                log.debug(sb.toString());
            }
            
        } catch (NamingException x) {
            log.error("NamingException thrown creating AbstractScriptedAutomator instance", x);
            throw new CreateException(x.getMessage());
        }
        
    }
    
    /**
     * Returns the URL of the script file.
     * @return URL
     */
    protected URL getFileUrl() {
        return fileUrl;
    } 

}
