package oracle.communications.ordermanagement.util.stats;

import java.io.IOException;
import java.io.Writer;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps one collector per group, sorted by group name, and holds the MBean object name of the
 * manager.
 */
abstract class AbstractExecutionStatsManager 
	implements ExecutionStatsManager
{
    /**
     * Collectors managed by this manager.
     */
    protected final SortedMap<String, ExecutionStatsCollector> collectors =
        new TreeMap<String, ExecutionStatsCollector> ();

    /**
     * Object name associated with this manager.
     */
    private ObjectName objectName;
    
	/**
	 * Flag indicating whether this manager has been disabled.
	 * 
	 * @see #notifyApplicationShutdown()
	 * @see #isDisabled()
	 */
	private boolean isDisabled = false;
   
	public synchronized ObjectName getObjectName() {
		return objectName;
	}

	/**
	 * Constructs a manager instance.
	 * 
	 * @param objectName
	 *            the object name
	 */
	protected AbstractExecutionStatsManager(final ObjectName objectName) {
		this.objectName = objectName;
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public abstract boolean isRegistered();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDisabled() {
        return isDisabled;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public abstract ExecutionStatsCollectorMXBean getRegisteredCollector (String group
    		, final boolean create) throws ExecutionStatsJMException;
    
    /**
     * {@inheritDoc}
     */
    @Override
	public abstract ExecutionStatsContainer.Status getStatus();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRunning() {
        return getStatus() == ExecutionStatsContainer.Status.RUNNING;
    }
    
    /**
     * Returns the collector associated with the specified group, and
     * optionally creates one if the collector does not exist.
     * <p>
     * This method is equivalent to
     * <code>getCollector(ExecutionStatsGroup.checkGroup(objectGroup, false), create, false)</code>.
     *
     * @param objectGroup the object operation group
     * @param create      <code>true</code>, if a new collector must be returned,
     *                    if no such collector yet exists; otherwise, <code>false</code>
     * @return the existing or new collector
     */
    public synchronized ExecutionStatsCollector getCollector(final String objectGroup, final boolean create) {
        try {
            // Registration is not required here, so the checked exception cannot be thrown by the
            // three-argument overload.
            return getCollector(ExecutionStatsGroup.checkGroup(objectGroup, false), create, false);
        } catch (final ExecutionStatsJMException impossible) {
            assert false;
            return null;
        }
    }

    /**
     * <p>
     * Returns the collector associated with the group formatted from the
     * specified subgroups, and creates one if the collector does not exist.
     * <p>
     * This method's behavior is equivalent to
     * <code>getCollector(ExecutionStatsGroup.format(subgroups),true)</code>.
     *
     * @param subgroups the parts of the group
     * @return the existing or new collector
     * @see ExecutionStatsGroup#format
     * @see #getCollector(String,boolean)
     */
    public ExecutionStatsCollector getCollector(final Object... subgroups) {
        // The group parts are formatted into a single group name, and a collector is always
        // created if none exists yet.
        return getCollector(ExecutionStatsGroup.format(subgroups), true);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public abstract ExecutionStatsCollectorMXBean[] getRegisteredCollectors();
    /**
     * {@inheritDoc}
     */
    @Override
    public abstract ExecutionStatsRecord[] getStats();

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract SortedMap<String, ExecutionStatsRecord[]> getStatsByGroup();

    /**
     * {@inheritDoc}
     */
    @Override
	public abstract String[] getStartupFilters();
    
    /**
     * {@inheritDoc}
     */
    @Override
	public abstract void addStartupFilter(final String pattern);
    
    /**
     * {@inheritDoc}
     */
    @Override
	public abstract void removeStartupFilter(final String pattern);
    
    /**
     * {@inheritDoc}
     */
    @Override
	public abstract void clearStartupFilters();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public abstract boolean start();

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract boolean stop();

    /**
     * {@inheritDoc}
     */
    @Override
	public abstract boolean flush();
    
    /**
     * {@inheritDoc}
     */
    @Override
	public abstract boolean dump(String fileName) throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    public Document getStatsAsXML() {
    	final DocumentBuilder builder = XMLHelper.getDocumentBuilder(true, true, false);
        final Document doc = builder.newDocument();
        appendStatsToNode(doc);
        return doc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public abstract Element appendStatsToNode(final Node node);
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void dump(final Writer writer) throws IOException {
    	final OutputFormat format = new OutputFormat();
        format.setMethod("xml");
        format.setEncoding("UTF-8");
        format.setOmitXMLDeclaration(true);
        format.setIndenting(true);
        final XMLSerializer serializer = new XMLSerializer(writer, format);
        serializer.setNamespaces(true);
        serializer.serialize(getStatsAsXML());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void notifyApplicationShutdown() {
        if (!isDisabled()) {
            // Each collector is shut down on its own; an error from one is ignored, so the rest
            // are still disabled.
            for (final ExecutionStatsCollector c : collectors.values())
                try {
    				c.notifyApplicationShutdown();
    			} catch (final Throwable e) {
			}
            // The flag is set only after every collector has been notified; a repeat call does
            // nothing.
            this.isDisabled = true;
            this.objectName = null;
        }
    } // end notifyApplicationShutdown

    /**
     * Returns the collector associated with the specified group, and
     * optionally creates one if the collector does not exist.
     * <p>
     *
     * @param objectGroup          the object operation group
     * @param create               <code>true</code>, if a new collector must be returned,
     *                             if no such collector yet exists; otherwise, <code>false</code>
     * @param mustBeRegistered   <code>true</code>, if the collector returned
     *                             must have a non-<code>null</code> object name (i.e., must be
     *                             registered as an MBean); otherwise, <code>false</code>
     * @return the existing or new collector
     * @throws ExecutionStatsJMException
     *             if the specified
     *             parameter <code>mustBeRegistered</code> is <code>true</code>
     *             and registration of the collector's MBean failed
     * @see ExecutionStatsGroup
     */
    protected synchronized ExecutionStatsCollector getCollector(final String objectGroup,
            final boolean create, final boolean mustBeRegistered) 
            		throws ExecutionStatsJMException {
        // Lookup is by the exact group string, so the caller must pass a group already normalised
        // by checkGroup.
        ExecutionStatsCollector c = collectors.get(objectGroup);
        // An existing but unregistered collector is not replaced, so asking for a registered one
        // fails instead of creating a duplicate.
        if (c != null && mustBeRegistered && !c.isRegistered())
            throw new ExecutionStatsJMException("MBean registration error");
    	if (c == null && create) {
            c = createCollector(objectGroup, mustBeRegistered);
            assert c != null;
            // The new collector is stored under the same key used for the lookup, so later calls
            // return this instance.
            collectors.put(objectGroup, c);
        }
        return c;
    }

    /**
     * <p>
     * Creates a collector instance for the specified group.
     * <p>
     * If this manager is registered, the collector is created with an MBean
     * object name; if that fails and <code>mustBeRegistered</code> is
     * <code>false</code>, an unregistered collector is created instead.
     *
     * @param objectGroup        the object operation group
     * @param mustBeRegistered the flag indicating whether the collector returned
     *                           must have a non-<code>null</code> object name
     * @return the new collector instance
     * @throws ExecutionStatsJMException if the specified
     *             parameter <code>mustBeRegistered</code> is <code>true</code> and
     *             registration of the collector's MBean failed
     */
    protected final ExecutionStatsCollector createCollector(final String objectGroup, final boolean mustBeRegistered)
    		throws ExecutionStatsJMException {
        // The group is checked strictly here, since it becomes part of the MBean object name.
        final String group = ExecutionStatsGroup.checkGroup(objectGroup, true);
        if (isRegistered()) {
            final StringBuilder sb = new StringBuilder();
            sb.append("oracle.communications.ordermanagement");
            // The object name has the form domain:type=...,applicationId=...,group=..., with the
            // group value inserted unquoted.
            sb.append(":type=").append(ExecutionStatsCollectorMXBean.class.getSimpleName());
            sb.append(",applicationId=").append(ExecutionStats.getApplicationId());
            sb.append(",group=").append(group);
            
            try {
            	return createCollector(new ObjectName(sb.toString())
            			, group, mustBeRegistered);
            } catch (final MalformedObjectNameException impossible) {
                // The name is built from fixed parts and a checked group, so it is expected never
                // to be malformed; if it is, the code falls through to an unregistered collector.
                assert false;
            } catch (final ExecutionStatsJMException e) {
            	// Registration errors are swallowed when registration is optional, and the code
            	// falls through to an unregistered collector.
            	if(mustBeRegistered) {
            		throw e;
            	}
            } catch (final RuntimeException e) {
            	// other runtime errors while registering the collector
            	if(mustBeRegistered) {
            		// Other runtime errors are wrapped in the checked exception, so callers only
            		// need to handle one failure type.
            		throw new ExecutionStatsJMException(e);
            	}
            }
        } else if(mustBeRegistered) {
        	// An unregistered manager cannot register collectors, so a required registration fails
        	// at once.
        	throw new ExecutionStatsJMException("MBean registration error");
        }
    	// This is reached only when registration is optional: either the manager is unregistered
    	// or the registration failed.
    	return createCollector((ObjectName)null, group, false);
    } // end createCollector()

    /**
     * Creates a collector instance for the specified group, registered as an
     * MBean if the supplied object name is not <code>null</code>.
     * <p>
     *
     * @param objectName       operation group MBean ObjectName including the type
     *                           and applicationId qualifiers, or <code>null</code> if no MBean
     *                           should be registered
     * @param group            the object operation group
     * @param mustBeRegistered the flag indicating whether the collector returned
     *                           must have a non-<code>null</code> object name
     * @return the new collector instance
     * @throws ExecutionStatsJMException if the specified
     *             parameter <code>mustBeRegistered</code> is <code>true</code> and
     *             registration of the collector's MBean failed
     * @see ExecutionStatsGroup
     */
    protected abstract ExecutionStatsCollector createCollector(final ObjectName objectName,
            final String group, final boolean mustBeRegistered)
            throws ExecutionStatsJMException;
}
