package oracle.communications.ordermanagement.model.solutionresource;

import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * Providing basic functions to simplify creating solution resource models. The job of this class is to register
 * {@link SolutionResourceEntityProvider} and get model by delegate to provider.
 *
 * @param <M> The SolutionResourceModel model type
 * @param <MT> The SolutionResourceModel model XML type
 */
public abstract class AbstractSolutionResourceModelFactory<M, MT extends XmlObject> {
    private static final Log LOG = LogFactory.getLog(AbstractSolutionResourceModelFactory.class);

    /**
     * SolutionResourceEntityProvider to get provide model for specific type.
     */
    protected final SolutionResourceEntityProvider<M, MT> provider;

    private static final int DEFAULT_CONCURRENCY_LEVEL = 8;
    private static final int MAX_CONCURRENCY_LEVEL = 500;
    private static final int MIN_CONCURRENCY_LEVEL = 1;

    /**
     * Constructor to create a AbstractSolutionResourceModelFactory instance.
     *
     * @param entityType The Solution Resource Model type.
     * @param concurrencyLevelParam The name of the system property holding the concurrency level.
     * @param retriever Method {@link SolutionResourceModelRetriever#getSolutionResourceModel(XmlObject)} will be called
     *            to create a new model or update an existing model when the xml data is changed.
     */
    public AbstractSolutionResourceModelFactory(String entityType, String concurrencyLevelParam, SolutionResourceModelRetriever<M, MT> retriever) {
        this(entityType, getConcurrencyLevel(concurrencyLevelParam), retriever);
    }

    /**
     * Constructor to create a AbstractSolutionResourceModelFactory instance.
     *
     * @param entityType The Solution Resource Model type.
     * @param concurrencyLevel The concurrency level of the provider.
     * @param retriever Method {@link SolutionResourceModelRetriever#getSolutionResourceModel(XmlObject)} will be called
     *            to create a new model or update an existing model when the xml data is changed.
     */
    public AbstractSolutionResourceModelFactory(String entityType, int concurrencyLevel, SolutionResourceModelRetriever<M, MT> retriever) {
        provider = new SolutionResourceEntityProvider<M, MT>(entityType, concurrencyLevel, retriever);
        // The provider is registered in the constructor, so every factory instance adds its own
        // provider to the shared metadata registry.
        XmlObjectMetaData.instance().registerProvider(provider);
    }

    private static int getConcurrencyLevel(String concurrencyLevelParam) {
        int level = DEFAULT_CONCURRENCY_LEVEL;
        try {
            // A missing property falls back to the default 8. A non-numeric value throws
            // NumberFormatException, and a null parameter name makes System.getProperty throw, so
            // both reach the catch below.
            level = Integer.valueOf(System.getProperty(concurrencyLevelParam, String.valueOf(DEFAULT_CONCURRENCY_LEVEL)));
            // Clamps into the range 1..500, e.g. 0 becomes 1 and 900 becomes 500.
            level = Math.max(level, MIN_CONCURRENCY_LEVEL);
            level = Math.min(level, MAX_CONCURRENCY_LEVEL);
        } catch (Exception x) {
            LOG.warn(x.getMessage(), x);
            // Any parse failure is logged and replaced by the default rather than stopping
            // construction.
            level = DEFAULT_CONCURRENCY_LEVEL;
        }

        return level;
    }


    /**
     * Get the SolutionResourceModel from the underlying provider. If the xmlData of these SolutionResources are
     * updated, These models will be updated.
     *
     * @return SolutionResourceModel
     */
    public M getModel() {
        return provider.getModel();
    }
}
