/*
 * Local EJB view of the user session, with a portable global JNDI name for lookup; calling remove
 * lets the container discard the bean.
 */
package oracle.communications.ordermanagement.security;

import com.brivanex.oms.security.OMSSession;

import javax.ejb.Local;
import javax.ejb.Remove;

/**
 * User Session Local Interface
 */
@Local
public interface UserSessionLocal extends OMSSession {
    public static final String PORTABLE_JNDI_NAME = "java:global/oms/osm-core-ejbs/UserSessionBean!" + UserSessionLocal.class.getName();

    @Remove
    void remove();
}
