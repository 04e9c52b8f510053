/*
 * Registers and unregisters automator events with a remote event dispatcher, which it looks up
 * once through a WebLogic JNDI context during construction. The static methods route an
 * AutomatorInfo first by automator type and then by event type to the matching dispatcher call.
 * The instance methods print the details to standard output when clientSide is set, then delegate
 * to the static ones with the looked-up dispatcher. Registering and unregistering route the same
 * way, so an automator is removed under the same keys it was added with.
 */
package oracle.communications.ordermanagement.automation.deploy;

import com.brivanex.oms.OMSException;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.eventengine.EventDispatcher;
import oracle.communications.ordermanagement.eventengine.EventDispatcherRemote;

import org.apache.commons.lang3.StringUtils;

import weblogic.jndi.WLInitialContextFactory;

public class RegisterEventHandler {

    /**
     * Prefix of task notification names; registering and unregistering build the name identically
     * so the dispatcher can match them.
     */
    private static final String TASK_NOTIFICATION_MARK = "om:tn";
    
    private final String url;
    private final String userName;
    private final String password;
    private EventDispatcher eventDisp;
    /**
     * Package-visible; the constructor always overwrites this default with its argument.
     */
    boolean clientSide = true;

    /**
     * Connects at once, so a failed lookup surfaces as this constructor's exception and every
     * instance holds a dispatcher.
     */
    public RegisterEventHandler(String url, String jndiRoot, String user, String passwd, boolean clientSide) throws NamingException, CreateException, RemoteException, OMSException {
    	this.url = url;
        this.userName = user;
        this.password = passwd;
        this.clientSide = clientSide;
        
        initialize();
    }
    
    /**
     * An automator without a receiver type is skipped silently. Type strings are compared
     * case-sensitively. An automator type other than taskAutomator or notificationAutomator raises
     * OMSException, and so does a notification event type other than ORDER, SYSTEM or TASK.
     */
    public static void registerEvent(EventDispatcher eventDispatcher, AutomatorInfo autoInfo) throws OMSException, RemoteException {

    	if (autoInfo.getReceiverType() == null) {
            return;
        }
    	
        if ("taskAutomator".equals(autoInfo.getAutomatorType()))
        {
            // Register a task automator automatically.
            eventDispatcher.registerTaskEvent(autoInfo.getMnemonic(), autoInfo.getTaskExecutionModes(),
            		autoInfo.getPluginJndiName(), autoInfo.getNamespace(), autoInfo.getVersion());
        }
        else if ("notificationAutomator".equals(autoInfo.getAutomatorType()))
        {
            // Order notifications need a non-null milestone, since its toString is what gets
            // passed on.
            if (AutomatorInfo.EventType.ORDER.equals(autoInfo.getEventType()))
            {
                eventDispatcher.registerOrderNotificationEvent(
                		autoInfo.getOrderType(), autoInfo.getOrderSource(),
                		autoInfo.getOrderMilestone().toString(), autoInfo.getPluginJndiName(), autoInfo.getNamespace(), autoInfo.getVersion(),
                		autoInfo.getNotificationViewMnemonic());
            }
            else if (AutomatorInfo.EventType.SYSTEM.equals(autoInfo.getEventType()))
            {
            	// StringUtils.isBlank treats null, empty and whitespace-only as blank. If either
            	// component value is blank, both fall back to the cartridge namespace and version,
            	// so a half-set pair is never mixed.
            	if(StringUtils.isBlank(autoInfo.getComponentNamespace()) || StringUtils.isBlank(autoInfo.getComponentVersion())){
            		eventDispatcher.registerSystemNotificationEvent(
            				autoInfo.getMnemonic(), autoInfo.getPluginJndiName(), autoInfo.getNamespace(), autoInfo.getVersion());
            	} else {
            		eventDispatcher.registerSystemNotificationEvent(
            				autoInfo.getMnemonic(), autoInfo.getPluginJndiName(), autoInfo.getComponentNamespace(), autoInfo.getComponentVersion());
            	}
            }
            else if (AutomatorInfo.EventType.TASK.equals(autoInfo.getEventType()))
            {
                // Example: mnemonic "approve", task state "completed" and mode names "do" give
                // "om:tn-approve-completed/do"; the state and the mode list are also passed
                // separately.
                String notificationName = TASK_NOTIFICATION_MARK +
                    "-" + autoInfo.getMnemonic() +
                    "-" + autoInfo.getTaskState() + 
                    "/" + autoInfo.getExecutionModeNamesAsString();

                eventDispatcher.registerTaskNotificationEvent(autoInfo.getMnemonic(), notificationName, autoInfo.getTaskState(), autoInfo.getNamespace(), autoInfo.getVersion(),
                		autoInfo.getTaskExecutionModes()); 
            }
            else
            	throw new OMSException("Invalid notification event automator type: " + autoInfo.getEventType());
        }
        else
        {
            throw new OMSException("Invalid automator type: " + autoInfo.getAutomatorType());
        }
    }

    /**
     * Uses the dispatcher found at construction; with no receiver type it returns before anything
     * is printed.
     */
    public void registerEvent(AutomatorInfo autoInfo) throws OMSException, RemoteException {

    	if (autoInfo.getReceiverType() == null) {
            return;
        }
    	
    	if (clientSide) {
    		System.out.println("Registering event in OSM Server:\n\t" + 
    				"Type: " + autoInfo.getReceiverType() + "\n\t"
                    + "Mnemonic: " + (autoInfo.getMnemonic() == null ? "n/a" : autoInfo.getMnemonic()) + "\n\t"
                    + "Exec Modes: " + autoInfo.getTaskExecutionModes() + "\n\t"
                    + "Jndi Name: " + autoInfo.getPluginJndiName() + "\n\t"
                    + "Cartridge Namespace: " + autoInfo.getNamespace() + "\n\t"
                    + "Cartridge Version: " + autoInfo.getVersion());
    	}
    	registerEvent(eventDisp, autoInfo);
    }

    public static void unregisterEvent(EventDispatcher eventDispatcher, AutomatorInfo autoInfo) throws OMSException, RemoteException {

    	if (autoInfo.getReceiverType() == null) {
            return;
        }
    	
        if ("taskAutomator".equals(autoInfo.getAutomatorType()))
        {
            // Unregister task automator automatically.
        	eventDispatcher.unregisterTaskEvent(autoInfo.getMnemonic(), autoInfo.getPluginJndiName(), autoInfo.getNamespace(), autoInfo.getVersion());
        }
        else if ("notificationAutomator".equals(autoInfo.getAutomatorType()))
        {
            if (AutomatorInfo.EventType.ORDER.equals(autoInfo.getEventType()))
            {
            	eventDispatcher.unregisterOrderNotificationEvent(
                        autoInfo.getOrderType(), autoInfo.getOrderSource(), autoInfo.getOrderMilestone().toString(), autoInfo.getPluginJndiName(), autoInfo.getNamespace(), autoInfo.getVersion());
            }
            else if (AutomatorInfo.EventType.SYSTEM.equals(autoInfo.getEventType()))
            {
              
            	// Uses the same fallback rule as registration, so the unregister key matches the
            	// registered one.
            	if(StringUtils.isBlank(autoInfo.getComponentNamespace()) || StringUtils.isBlank(autoInfo.getComponentVersion())){
            		eventDispatcher.unregisterSystemNotificationEvent(
            				autoInfo.getMnemonic(), autoInfo.getPluginJndiName(), autoInfo.getNamespace(), autoInfo.getVersion());
            	} else {
            		eventDispatcher.unregisterSystemNotificationEvent(
            				autoInfo.getMnemonic(), autoInfo.getPluginJndiName(), autoInfo.getComponentNamespace(), autoInfo.getComponentVersion());
            	}
            }
            else if (AutomatorInfo.EventType.TASK.equals(autoInfo.getEventType()))
            {
                
                // Must equal the registration name exactly, because unregistering passes only this
                // name, the mnemonic and the cartridge, not the state or the modes.
                String notificationName = TASK_NOTIFICATION_MARK +
                        "-" + autoInfo.getMnemonic() +
                        "-" + autoInfo.getTaskState() + 
                        "/" + autoInfo.getExecutionModeNamesAsString();
                
                eventDispatcher.unregisterTaskNotificationEvent(autoInfo.getMnemonic(), notificationName, autoInfo.getNamespace(), autoInfo.getVersion());          
            }
            else
            	throw new OMSException("Invalid notification event automator type: " + autoInfo.getEventType());
        }
        else
        {
        	throw new OMSException("Invalid automator type: " + autoInfo.getAutomatorType());
        }		
    }

    public void unregisterEvent(AutomatorInfo autoInfo) throws OMSException, RemoteException {

    	if (autoInfo.getReceiverType() == null) {
            return;
        }
    	
    	if (clientSide) {
    		System.out.println("Unregistering event in OSM Server:\n\t" + 
    				"Type: " + autoInfo.getReceiverType() + "\n\t"
                    + "Mnemonic: " + (autoInfo.getMnemonic() == null ? "n/a" : autoInfo.getMnemonic()) + "\n\t"
                    + "Exec Modes: " + autoInfo.getTaskExecutionModes() + "\n\t"
                    + "Jndi Name: " + autoInfo.getPluginJndiName() + "\n\t"
                    + "Cartridge Namespace: " + autoInfo.getNamespace() + "\n\t"
                    + "Cartridge Version: " + autoInfo.getVersion());
    	}   	
		unregisterEvent(eventDisp, autoInfo);
    }

    /**
     * Asks the remote dispatcher to reload its metadata cache; any RemoteException propagates to
     * the caller.
     */
    public void refreshCache() throws RemoteException {
        System.out.println("\nRefreshing MetaData Cache in OSM Server...");
        eventDisp.refreshCache();
    }

    private void initialize() throws NamingException, CreateException, RemoteException, OMSException {
        InitialContext ctx = getInitialContext();
        // The cast fails with ClassCastException if the object bound under the portable name is
        // not an EventDispatcherRemote.
        eventDisp = (EventDispatcherRemote) ctx.lookup(EventDispatcherRemote.PORTABLE_JNDI_NAME);
    }

    private InitialContext getInitialContext() throws NamingException { 

        // Properties is a Hashtable, so a null url, user name or password makes put throw
        // NullPointerException before any connection is attempted.
        Properties env = new Properties();
        
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                       WLInitialContextFactory.class.getName());

        env.put(Context.PROVIDER_URL, url);

        env.put(Context.SECURITY_PRINCIPAL, userName);

        env.put(Context.SECURITY_CREDENTIALS, password);

        return new InitialContext(env);
    }
}
