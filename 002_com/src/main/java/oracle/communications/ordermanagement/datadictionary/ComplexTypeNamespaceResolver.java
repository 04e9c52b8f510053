package oracle.communications.ordermanagement.datadictionary;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolver for NamespaceManager instances.
 * Provides a NamespaceManager based on a current solution context.
 *
 */
public final class ComplexTypeNamespaceResolver {
    private static final Log LOG = LogFactory.getLog(ComplexTypeNamespaceResolver.class);
    /**
     * The map is a ConcurrentHashMap, so managers may be added while others read.
     */
    private final transient Map<Long, NamespaceManager> solutionNsMgrs = new ConcurrentHashMap<Long, NamespaceManager>();

    /**
     * A shared instance is built eagerly, and setInstance can replace it.
     */
    private static ComplexTypeNamespaceResolver defaultNsMgr = new ComplexTypeNamespaceResolver();

    /**
     * Registering the default entry under -1 is what lets getNamespaceManager always return a
     * manager.
     */
    private ComplexTypeNamespaceResolver() {
        // There will always be a "catch-all" default namespace manager under
        // solution id -1. This manager will only be used if a solution
        // specific manager is not present.
        putNamespaceManager(-1L, new DefaultNamespaceManager());
    }

    /**
     * Retrieve the current NamespaceManager
     * @return the current style namespace manager
     */
    public NamespaceManager getNamespaceManager() {
        // create a place to hold the namespace manager that will start with
        // the default version.
        ObjectHolder<NamespaceManager> namespaceMgr = new ObjectHolder<NamespaceManager>(solutionNsMgrs.get(Long.valueOf(-1L)));
        // A null solution context would throw when it is unboxed below.
        Long solutionId = SolutionContext.getSolutionContext();

        // retrieve the namespace manager for the current context.
        NamespaceManager solutionNsMgr = solutionNsMgrs.get(solutionId.longValue());

        // If the current solution id already has a namespace manager, use it.
        if (solutionNsMgr != null) {
            namespaceMgr.setObject(solutionNsMgr);
        }

        return namespaceMgr.getObject();
    }

    /**
     * Sets the current NamespaceManager
     * @param solutionId the solution id to set
     * @param solutionNsMgr the NamespaceManager for the specific solution
     */
    public void putNamespaceManager(long solutionId, NamespaceManager solutionNsMgr) {

        // A null manager is ignored, so an existing entry can never be cleared this way.
        if (solutionNsMgr != null) {
            solutionNsMgrs.put(solutionId, solutionNsMgr);
            if (LOG.isDebugEnabled()) {
                LOG.debug("NamespaceManager set to solution id:" + solutionId);
            }
        }
    }

    /**
     * Retrieve the static singleton instance for this namespace manager.
     * @return the only instance of this namespace manager
     */
    public static ComplexTypeNamespaceResolver getInstance() {
        return defaultNsMgr;
    }

    /**
     * instance setter.  This method provides a mechanism to replace the current namespace manager.
     * @param resolver the new Namespace Manager
     */
    public static void setInstance(final ComplexTypeNamespaceResolver resolver) {
        // The field is not volatile, so other threads may not see the replacement at once.
        defaultNsMgr = resolver;
    }

    /**
     * Factory method for creating a ComplexTypeNamespaceResolver.
     * @return a new instance of this class
     */
    public static ComplexTypeNamespaceResolver createComplexTypeNamespaceResolver() {
        return new ComplexTypeNamespaceResolver();
    }
}
