package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.util.net.URLHelper;

import java.net.URL;

import javax.ejb.CreateException;

/**
 * Base class for Send Automators that use a script whose location is read as a URL from the
 * automator's configuration when the bean is created.
 */
@Deprecated
public abstract class AbstractScriptedSendAutomator extends AbstractSendAutomator {

    private static final long serialVersionUID = 4989059780062930103L;

    private URL fileUrl;
    
    /* (non-Javadoc)
     * @see com.brivanex.oms.automation.plugin.AbstractSendAutomator#ejbCreate()
     */
    @Override
    public void ejbCreate() throws CreateException {
        
        super.ejbCreate();

        try {
        
            // Same three-part key as the non-send variant; here any exception, including a bad
            // URL, fails bean creation.
            Object config = getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-"
                    + "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-"
                    + "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:fileUrl");
            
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
            
        } catch (Exception x) {
            // The message says NamingException, but this catch covers every exception type, so the
            // logged cause may be of another kind.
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
