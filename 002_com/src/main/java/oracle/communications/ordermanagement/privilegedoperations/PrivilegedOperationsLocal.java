package oracle.communications.ordermanagement.privilegedoperations;

import javax.ejb.Local;

/**
 * Extends {@link PrivilegedOperations} for use as an EJB {@link Local} interface.
 * <p>
 * Exposes a portable JNDI name for general lookup.
 * </p>
 *
 */
@Local
public interface PrivilegedOperationsLocal extends PrivilegedOperations
{
    /**
     * The portable global JNDI name is built from this interface's class name, so renaming or
     * moving the interface changes the lookup string.
     */
    String PORTABLE_JNDI_NAME = "java:global/oms/osm-core-ejbs/PrivilegedOperationsBean!"
            + PrivilegedOperationsLocal.class.getName();
}
