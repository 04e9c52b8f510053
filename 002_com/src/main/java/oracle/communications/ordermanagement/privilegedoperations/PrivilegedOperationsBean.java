package oracle.communications.ordermanagement.privilegedoperations;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.dbparameters.DbParametersHandlerEJB;
import com.brivanex.oms.handler.listusers.ListUsersHandlerEJB;
import com.brivanex.oms.j2ee.J2EEConst;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.priviledgeoperations.PriviledgedOperationsHome;
import com.brivanex.oms.request.DbParametersRequest;
import com.brivanex.oms.request.ListUsersRequest;
import com.brivanex.oms.response.DbParametersResponse;
import com.brivanex.oms.response.ListUsersResponse;
import com.brivanex.oms.util.MBeanUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.ejb.LocalHome;
import javax.ejb.Stateless;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless session bean behind {@link PrivilegedOperationsLocal}: the operations that need the
 * rights of the bean's security identity rather than those of its caller; its local home is the
 * older view that DbParametersHandlerEJB looks up as ejb/PriviledgedOperations.
 */
@Stateless(name = "PrivilegedOperationsBean")
@LocalHome(PriviledgedOperationsHome.class)
public class PrivilegedOperationsBean implements PrivilegedOperationsLocal
{
    private static final Log LOG = LogFactory.getLog(PrivilegedOperationsBean.class);

    @Override
    public MetaData getMetaData()
    {
        // Reads the meta data the manager holds at the time of each call; nothing is kept in the
        // bean.
        return MetaDataManager.getMetaData();
    }

    /**
     * Refreshes the meta data on every server through the business request balancer.
     */
    @Override
    public void refreshMetaData()
    {
        BusinessRequestBalancer.instance().refreshMetadata();
    }

    @Override
    public void refreshLocalServerMetaData()
    {
        // Refreshes this server only, unlike refreshMetaData, which goes to every server.
        BusinessRequestBalancer.instance().refreshLocalServerMetaData();
    }

    @Override
    public ListUsersResponse processListUsersRequest(ListUsersRequest request) throws OMSException
    {
        return ListUsersHandlerEJB.processListUsersRequest(request);
    }

    public DbParametersResponse processDbParametersRequest(DbParametersRequest request) throws OMSException
    {
        return DbParametersHandlerEJB.processDbParametersRequest(request);
    }

    /**
     * Connects to the domain runtime MBean server of the administration server.
     */
    @Override
    public MBeanServerConnection getWeblogicMBeanConnection() throws Exception
    {
        // The URL is the server's JMX base, then the protocol prefix, then the JNDI name of the
        // administration server's domain runtime MBean server.
        JMXServiceURL serviceURL = new JMXServiceURL(MBeanUtil.getJmxUrl() + J2EEConst.JMX_URL_PREFIX
                + J2EEConst.ADMINSERVER_DOMAIN_RUNTIME_MBEAN_SERVER_JNDI);
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Tells JMXConnectorFactory in which package to find the provider for the URL's protocol.
        // Without it, connect fails with a MalformedURLException for an unknown protocol.
        env.put("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote");
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Connecting to MBean server at " + serviceURL);
        }
        // Only the connection is returned, and the connector is not closed here.
        return JMXConnectorFactory.connect(serviceURL, env).getMBeanServerConnection();
    }

    @Override
    public Map<String, Set<String>> getLDAPUserAncestorsMap() throws NamingException, OMSException
    {
        // A new service is created on each call; nothing is cached.
        return new J2EEServiceFactory().createJ2EEService().getLDAPUserAncestorsMap();
    }

    /**
     * Returns null when the users could not be read from the authentication providers.
     */
    @Override
    public Set<String> getAllUsersFromLDAP() throws NamingException, ProxyException
    {
        return MBeanUtil.getUsersFromLDAPSafe();
    }
}
