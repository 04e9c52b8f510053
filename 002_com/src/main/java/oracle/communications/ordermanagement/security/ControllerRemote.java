package oracle.communications.ordermanagement.security;

import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.security.Controller;

import java.io.Serializable;
import java.util.Map;

import javax.ejb.Remote;

/**
 * Controller Remote Business Interface
 */
@Remote
public interface ControllerRemote extends Controller {
    /**
     * Built from the class name at runtime; the constant below spells the same name out literally,
     * for use where a compile-time constant is required.
     */
    final String PORTABLE_JNDI_NAME = "java:global/oms/osm-core-ejbs/ControllerBean!" + ControllerRemote.class.getName();
    final  String PORTABLE_JNDI_NAME_STATIC = "java:global/oms/osm-core-ejbs/ControllerBean!oracle.communications.ordermanagement.security.ControllerRemote";


    /**
     * Process a External Listener automation message.
     * 
     * @param pListenerID listenerID
     * @param pMessageType message type
     * @param pContextMap context parameters
     * @throws AutomationException in case of automation exceptions
     */
    void processExternalListenerAutomationMessage(String pListenerID, String pMessageType, Map<String, ? extends Serializable> pContextMap) throws AutomationException;

}
