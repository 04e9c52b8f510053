package oracle.communications.ordermanagement.javaee;

/**
 * OSM JavaEE service.
 */
public interface JavaEEService
{
    /**
     * OSM internal name.
     */
    public final static String APPLICATION_NAME = "oms"; //$NON-NLS-1$

}
