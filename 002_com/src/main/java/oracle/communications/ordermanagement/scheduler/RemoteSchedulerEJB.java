package oracle.communications.ordermanagement.scheduler;

import javax.ejb.Remote;

/**
 * The <code>RemoteSchedulerEJB</code> interface provides remote 
 * access to <code>SchedulerEJB</code>.
 */
@Remote
public interface RemoteSchedulerEJB extends TimerServiceProvider {

    /**
     * Portable JNDI name for the <code>SchedulerEJB</code>.
     */
    public static final String PORTABLE_JNDI_NAME = "java:global/oms/osm-core-ejbs/SchedulerEJB"
                                                        + "!" + RemoteSchedulerEJB.class.getName();
}
