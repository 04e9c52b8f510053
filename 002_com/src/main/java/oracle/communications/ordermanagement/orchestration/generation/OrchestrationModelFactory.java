/*
 * Holds one factory instance, created when the class loads, that supplies the orchestration model
 * loaded through the solution-resource base class and a plan generator bound to that model. The
 * static accessors all read this single instance. The nested retriever pulls the orchestration
 * model type out of each parsed XML document and builds a Model from the collected types. The
 * inner wrapper fetches the model on every call and delegates plan creation and serialization to
 * OrchestrationPlanGeneratorImpl, turning failures into OrchestrationPlanGeneratorException.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationProcessType;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import oracle.communications.ordermanagement.model.solutionresource.AbstractSolutionResourceModelFactory;
import oracle.communications.ordermanagement.model.solutionresource.SolutionResourceEntityProvider;
import oracle.communications.ordermanagement.model.solutionresource.SolutionResourceModelRetriever;

import org.apache.xerces.impl.xpath.XPathException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;

public final class OrchestrationModelFactory extends
        AbstractSolutionResourceModelFactory<Model, OrchestrationModelType> {

    private static final String XML_TYPE = "orchestrationModel";

    private static final String CONCURRENCY_LEVEL_PARAM = "oracle.communications.ordermanagement.orchestration.generation.model.ConcurrencyLevel";

    /**
     * The constructor is private, so this eager instance is the only one and every static accessor
     * reads it.
     */
    private static final OrchestrationModelFactory instance = new OrchestrationModelFactory();

    private OrchestrationPlanGenerator planGenerator;

    private OrchestrationModelFactory() {
        super(XML_TYPE, CONCURRENCY_LEVEL_PARAM,
                new SolutionResourceModelRetrieverImpl());
        // An inner-class instance, tied to this factory so it can call getModel through the
        // enclosing reference.
        this.planGenerator = new OrchestrationPlanGeneratorImplWrapper();
    }

    /**
     * Returns the same generator object on every call; nothing in this method throws the declared
     * exception.
     */
    public static OrchestrationPlanGenerator getOrchestrationPlanGenerator()
            throws OrchestrationPlanGeneratorException {
        return instance.planGenerator;
    }

    public static Model getOrchestrationPlanModel()
            throws OrchestrationPlanGeneratorException {
        return instance.getModel();
    }

    public static SolutionResourceEntityProvider<Model, OrchestrationModelType> getSolutionResourceEntityProvider() {
        return instance.provider;
    }

    static class SolutionResourceModelRetrieverImpl
            implements
            SolutionResourceModelRetriever<Model, OrchestrationModelType> {

        @Override
        public OrchestrationModelType retrieveModelType(XmlObject obj) {
            // The cast requires each object to be an OrchestrationModelDocument; any other type
            // fails with ClassCastException.
            return ((OrchestrationModelDocument) obj).getOrchestrationModel();
        }

        @Override
        public Model createModel(long cartridgeId,
                Collection<OrchestrationModelType> modelObjects) {

            // The cartridge id is ignored; the model is built from all of the supplied types.
            return new Model(modelObjects);
        }

    }

    class OrchestrationPlanGeneratorImplWrapper implements
            OrchestrationPlanGenerator {

        @Override
        public OrchestrationPlan createOrchestrationPlan(
                OrchestrationProcessType orchProcess, Document order)
                throws OrchestrationPlanGeneratorException {
            try {
                // Fetched per call rather than once, so each plan uses whatever model the factory
                // holds at that moment.
                Model solutionModel = OrchestrationModelFactory.this.getModel();
                return OrchestrationPlanGeneratorImpl.createOrchestrationPlan(
                        orchProcess, solutionModel, order);
            } catch (XPathException e) {
                throw new OrchestrationPlanGeneratorException(
                        "Could not create Orchestration Plan", e);
            } catch (Exception e) {
                // Any other exception, including one raised by getModel, is wrapped with the same
                // message and keeps its cause.
                throw new OrchestrationPlanGeneratorException(
                        "Could not create Orchestration Plan", e);
            }
        }

        @Override
        public void serializeOrchestrationPlan(
                OrchestrationPlan orchestrationPlan, Writer output)
                throws OrchestrationPlanGeneratorException {
            // Only IOException is wrapped; runtime exceptions from serialization propagate
            // unchanged.
            try {
                OrchestrationPlanGeneratorImpl.serializeOrchestrationPlan(
                        orchestrationPlan, output);
            } catch (IOException e) {
                throw new OrchestrationPlanGeneratorException(
                        "Exception serializing Orchestration Plan", e);
            }
        }

        @Override
        public OrchestrationPlan createOrchestrationPlan(
                OrchestrationProcessType orchProcess, Document order,
                long baseOrderId)
                throws OrchestrationPlanGeneratorException {
            try {
                Model solutionModel = OrchestrationModelFactory.this.getModel();
                // Same as the two-argument form, but also passes the base order id through to the
                // implementation.
                return OrchestrationPlanGeneratorImpl.createOrchestrationPlan(
                        orchProcess, solutionModel, order, baseOrderId);
            } catch (XPathException e) {
                throw new OrchestrationPlanGeneratorException(
                        "Could not create Orchestration Plan", e);
            } catch (Exception e) {
                throw new OrchestrationPlanGeneratorException(
                        "Could not create Orchestration Plan", e);
            }
        }

    }

}
