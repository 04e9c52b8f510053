package oracle.communications.ordermanagement.security;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.security.Controller;

import javax.ejb.Local;

import org.w3c.dom.Document;

/**
 * Controller Local Business Interface
 */
@Local
public interface ControllerLocal extends Controller {
    /**
     * Portable global JNDI name of the local view, built from this interface's class name.
     */
    final String PORTABLE_JNDI_NAME = "java:global/oms/osm-core-ejbs/ControllerBean!" + ControllerLocal.class.getName();

    /**
     * Updates order based on view ID without sending back the updated xml.
     *
     * @param pUserID userID submitting the order
     * @param pOrderXML the xml data for the order
     * @param pViewID view ID of the order
     * @exception OMSException when update occurred
     */
    void updateOrderNoResponseByViewId(String pUserID, long pOrderID, long pViewID, Document pOrderXML) throws OMSException;

    /**
     * Updates order without sending back the updated xml.
     *
     * @param pUserID userID submitting the order
     * @param pOrderXML the xml data for the order
     * @param pHistoryID history ID of the order
     * @exception OMSException when update occurred
     */
    long updateOrderNoResponse(String pUserID, long pOrderID, long pHistoryID, Document pOrderXML) throws OMSException;

}
