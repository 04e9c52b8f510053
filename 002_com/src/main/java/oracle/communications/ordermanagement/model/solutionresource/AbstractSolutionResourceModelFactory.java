/*
 * Base for factories of a shared model. The constructor builds a SolutionResourceEntityProvider
 * for the entity type and registers it with the XmlObjectMetaData singleton, and getModel
 * delegates to that provider.
 */
package oracle.communications.ordermanagement.model.solutionresource;

import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public abstract class AbstractSolutionResourceModelFactory<M, MT extends XmlObject> {
	
	private static final Log LOG = LogFactory.getLog(AbstractSolutionResourceModelFactory.class);
	
    protected final SolutionResourceEntityProvider<M,MT> provider;
 
	private static final int DEFAULT_CONCURRENCY_LEVEL = 3;
	private static final int MAX_CONCURRENCY_LEVEL = 500;
	private static final int MIN_CONCURRENCY_LEVEL = 1;

	/**
	 * The concurrency level, which is the number of model copies the provider keeps, is read from
	 * the named system property.
	 */
	public AbstractSolutionResourceModelFactory(String entityType, String concurrencyLevelParam, SolutionResourceModelRetriever<M,MT> retriever) {
		this(entityType, getConcurrencyLevel(concurrencyLevelParam), retriever);
	}

	public AbstractSolutionResourceModelFactory(String entityType, int concurrencyLevel, SolutionResourceModelRetriever<M,MT> retriever) {
		provider = new SolutionResourceEntityProvider<M,MT>(entityType, concurrencyLevel, retriever);
        XmlObjectMetaData.instance().registerProvider(provider);
	}

	private static int getConcurrencyLevel(String concurrencyLevelParam) {

		int level = DEFAULT_CONCURRENCY_LEVEL;

		try {

			// An unset property gives 3, and 900 is clamped to 500 while 0 becomes 1. Non-numeric
			// text or a null or empty property name throws, is logged and yields 3.
			level = Integer.valueOf(System.getProperty(concurrencyLevelParam, String.valueOf(DEFAULT_CONCURRENCY_LEVEL)));
			level = Math.max(level, MIN_CONCURRENCY_LEVEL);
			level = Math.min(level, MAX_CONCURRENCY_LEVEL);

		} catch (Exception x) {

			LOG.warn(x.getMessage(), x);

			level = DEFAULT_CONCURRENCY_LEVEL;

		}

		return level;

	}

    public M getModel() {
        return provider.getModel();
    }

}
