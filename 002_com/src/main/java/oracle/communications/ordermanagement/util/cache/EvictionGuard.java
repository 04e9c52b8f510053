package oracle.communications.ordermanagement.util.cache;

import oracle.communications.ordermanagement.util.TransactionalResourceGuard;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton transactional resource guard for evicting cache entries.
 */
public class EvictionGuard extends TransactionalResourceGuard<Long, Long>
{
    /**
     * Logger is declared but not used in this class.
     */
    private static final Log LOG = LogFactory.getLog(EvictionGuard.class);

    /** instance */
    private static EvictionGuard evictionGuard = new EvictionGuard();

    /**
     * Constructs a new instance of this class.
     */
    protected EvictionGuard()
    {
    }

    /** 
     * Obtain the instance of this class.
     *
     * @return instance of this class.
     */
    public static EvictionGuard instance()
    {
        // Always the one instance created when the class loads.
        return evictionGuard;
    }
}
