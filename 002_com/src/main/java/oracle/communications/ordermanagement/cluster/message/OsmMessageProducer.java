/*
 * Declares access to a JNDI InitialContext, a server name, and JMSHelper instances obtained and
 * released per cfJNDIName string.
 */
package oracle.communications.ordermanagement.cluster.message;

import com.brivanex.oms.view.rule.helper.JMSHelper;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public interface OsmMessageProducer {
    
    public InitialContext getContext() throws NamingException;

    public String getServerName();
    
    public JMSHelper getJMSHelper(String cfJNDIName);
    
    public void releaseJMSHelper(String cfJNDIName);

}
