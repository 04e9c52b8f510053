/*
 * A message-driven receiver for replies from plugins: for each incoming JMS message it builds a
 * cluster request context and either processes it on this server or forwards it to another
 * server's physical JMS destination. getAllEnv reads the plugin name, cartridge namespace and
 * version, correlation settings and destination from the bean environment. The routing choice
 * depends on the cartridge dispatch mode and on whether the controller reports the order as local.
 * The dispatch mode is cached per instance and becomes stale when a class-wide refresh timestamp,
 * updated by a listener registered in the static block, moves past the instance's last check.
 */
package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.annotation.Resource;
import javax.ejb.CreateException;
import javax.ejb.EJB;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.Context;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.automation.plugin.AbstractExternalReceiverDispatcher;
import oracle.communications.ordermanagement.cluster.BusinessRequestRouter;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.cluster.message.impl.AutomationClusterRequestContextImpl;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.security.ControllerRemote;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This bean is to receive the reply messages from Custom plugins,
 * correlates them to Orders/Notifications.
 * </p>
 */
public class AutomationDispatcherImpl
  extends AbstractExternalReceiverDispatcher {
    
    /**
     * Injected by the container and exposed to the base class through getController; it is used
     * for dispatch-mode, order-ownership and remote-destination queries.
     */
    @EJB(lookup = "java:global/oms/osm-core-ejbs/ControllerBean!oracle.communications.ordermanagement.security.ControllerRemote")
    private ControllerRemote controller;
    @Resource
    private MessageDrivenContext ctx;
    
  private static Log LOG =
    LogFactory.getLog(AutomationDispatcherImpl.class);
  
  /**
   * Shared by all instances and advanced only by the refresh listener; it starts at class load
   * time.
   */
  private static long lastRefreshTimeInMillis = System.currentTimeMillis();
  /**
   * Starts at 0 so the first getDispatchMode call always fetches, since dispatchMode is also null
   * then.
   */
  private long lastPluginDispatchModeCheck = 0;
  private PluginDispatchMode dispatchMode = null;

  /**
   * Constructor
   */
  public AutomationDispatcherImpl() {
  }
  
  

  /**
   * Gets all the environment entry properties.
   *
   * @exception javax.ejb.CreateException ejb create exception.
   *
   */
  protected  void getAllEnv(Context env) throws CreateException {
    try {
      String pluginName = (String)env.lookup("pluginJndiName");
      setPluginName(pluginName);

      String cartridgeNamespace = (String)env.lookup("cartridgeNamespace");
      String cartridgeVersion = (String)env.lookup("cartridgeVersion");
      setNamespaceVersion(cartridgeNamespace, cartridgeVersion);
      setPluginJNDIName(pluginName, cartridgeNamespace, cartridgeVersion);

      // The value must match one of the two names exactly; any other value selects plain
      // text-message correlation, which needs no extra environment entry.
      String corType = (String)env.lookup("correlation-type");
      if (corType.equals("MessagePropertyCorrelation")) {
        setCorrelationType(Correlation.MSG_PROP_CORRELATION);
        // The property name is looked up only in this mode, and the XPath only in the XML-body
        // mode.
        setCorrelationIdPropName((String)env.lookup("correlation-property"));
      } else if (corType.equals("XmlBodyCorrelation")) {
        setCorrelationType(Correlation.XML_BODY_CORRELATION);
        setXmlBodyCorrelationXpath((String)env.lookup("correlation-select"));
      } else {
        setCorrelationType(Correlation.TEXT_MSG_CORRELATION);
      }

      //get the destination queue
      setDestinationJndiName((String)env.lookup("destinationJndiName"));

    } catch (NamingException ne) {
      // Any missing entry aborts bean creation, and the CreateException carries only the naming
      // error's message.
      throw new CreateException(ne.getMessage());
    }
  }

  
  /**
   * Route request to remote JMS destination.
   */

    private void routeRequestToRemoteJMSDestination(ClusterRequestContext cctx,
                                            String destinationConfigName) throws RemoteException,
                                                                                 OMSException,
                                                                                 AutomationException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("Local Physical JMS Destination: ").append(destinationConfigName).toString());
        }
        // The controller maps the order ID and the local destination's configuration name to the
        // physical destination on the server that owns the order.
        String remotePhysicalJMSDestination =
            getController().getRemotePhysicalJMSDestination(cctx.getOrderId(),
                                                            destinationConfigName);
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("Remote Physical JMS Destination: ").append(remotePhysicalJMSDestination).toString());
        }
        try {
            // The original message is forwarded unchanged, and no response is awaited.
            JMSHelper.instance(remotePhysicalJMSDestination).sendMessageNoResponse(cctx.getMessage());
        } catch (JMSException e) {
            throw new OMSException(new StringBuilder("Error in sending JMS message to remote JMS destination - ").append(remotePhysicalJMSDestination).toString(),
                                   e);
        }
    
  }
  
  BusinessRequestRouter requestRouter = new BusinessRequestRouter() {
    public void routeRequest(ClusterRequestContext cctx, String destinationConfigName)
      throws RemoteException, OMSException {
      try{
        /*If CartridgeDispatchMode is INTERNAL and orderId is -1, the message has no order,
         * so process it locally. Otherwise process locally only if the order belongs to this server.
         */
      if (getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL
              && (cctx.getOrderId() == -1)) {
          onLocalMessage(cctx);
      }else if(getController().isLocalRequest(cctx.getOrderId())){
        onLocalMessage(cctx);
      } else {
          routeRequestToRemoteJMSDestination(cctx, destinationConfigName);
      }
      }catch (AutomationException x) {
          // NoSuchObjectException is itself a RemoteException, so it is wrapped in an unchecked
          // exception here rather than passing through as a RemoteException.
          throw new OMSException(x.getMessage(),x);    
      }catch (NoSuchObjectException x) {
        throw new RuntimeException (x.getMessage(),x);    
      }
     
    }
  };
  
    //A refresh event marks the cached dispatch mode as stale.
    static {
        // When no registry is available, no listener is added, so after its first fetch each
        // instance keeps its dispatch mode for good.
        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        if (refreshListenerRegistry != null) {
            refreshListenerRegistry.addListener(new RefreshListener() {

                @Override
                public void refresh() {
                    lastRefreshTimeInMillis = System.currentTimeMillis();
                }

            });
        }
    }

  protected BusinessRequestRouter getBusinessRequestRouter(){
    return requestRouter;
  }
  
  /**
   * Returns the dispatch mode for this cartridge
   * on this plugin. The value is cached until the next refresh event.
   */
  protected PluginDispatchMode getDispatchMode(String cartridgeNamespace,String cartridgeVersion) {
      // Fetched again when not yet cached or when a refresh has happened since the last check;
      // lastPluginDispatchModeCheck is kept per instance, so each instance sees every refresh
      // independently of the others.
      if (dispatchMode == null || lastRefreshTimeInMillis > lastPluginDispatchModeCheck) {
          // The plugin with this specific JNDI name uses the default dispatch mode instead of
          // querying the controller.
          if("mslv/oms/oms1/internal/ejb/EmailPlugin".equals(getPluginJNDIName())){
            dispatchMode = getDefaultDispatchMode();
          }else{
            try {
                dispatchMode = getDispatchModeFromCore(cartridgeNamespace,cartridgeVersion);
            } catch (Exception e) {
              // Controller failures surface as unchecked exceptions, so they also reach
              // routeRequest and getClusterRequestContext that way.
              throw new RuntimeException(e.getMessage(), e);
            }
          }
          // Storing the refresh timestamp rather than the current time: if a refresh at 1000
          // follows a check stored as 500, the next call refetches and stores 1000. Later calls
          // compare 1000 > 1000, which is false, and reuse the cache. Only one value is held per
          // instance, whatever arguments are passed.
          lastPluginDispatchModeCheck = lastRefreshTimeInMillis;
      }
      return dispatchMode;
  }

  private PluginDispatchMode getDispatchModeFromCore(String cartridgeNamespace,String cartridgeVersion) throws RemoteException, AutomationException {
    PluginDispatchMode dispatchMode = null;
   dispatchMode = getController().getCartridgeDispatchMode(cartridgeNamespace,
                                                                       cartridgeVersion);
    return dispatchMode;
  }
  
  /**
   * Provides the cluster request context information
   * @param message
   * @return the context, or null if it could not be created
   */
  protected ClusterRequestContext getClusterRequestContext(Message message){
      ClusterRequestContext ctx = null;
      // An INTERNAL context gets order ID -1, which the router's first check then handles locally.
      if(getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL){
          /**
          * If DispatchMode is INTERNAL, the order id is set to -1.
          */
          ctx = new AutomationClusterRequestContextImpl(-1, message, null/* correlationId is not used */);
          return ctx;
        }
        try {
            // Outside INTERNAL mode, the context is built from the message using the configured
            // correlation type and plugin name; a failure is logged and null is returned.
            ctx =
                    createClusterRequestContext(message, getCorrelationType(),
                                                getPluginName());
        } catch (Exception ex) {
            LOG.error("Error on creating cluster request context", ex);
        }
        return ctx;
    }

    @Override
    protected Controller getController() {
        return controller;
    }

    @Override
    protected MessageDrivenContext getMessageDrivenContext() {
        return ctx;
    }
  

}
