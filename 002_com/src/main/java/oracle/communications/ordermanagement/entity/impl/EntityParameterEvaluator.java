/*
 * Adapts the commercial model's entity parameter binding for one entity type and product spec to
 * the abstract parameter evaluator, which evaluates with an XQuery rule helper and a fixed
 * parameter map. Each hook queries the model factory again. A lookup failure is logged and treated
 * as no binding, so the hooks return null or an empty property array instead of throwing.
 * hasEntityParameterBinding lets callers check for a binding before evaluating.
 */
package oracle.communications.ordermanagement.entity.impl;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexDataTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityParameterBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityParameterSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.ParameterBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.ParameterPropertyType;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.entity.exception.EntityModelException;
import oracle.communications.ordermanagement.entity.exception.InvalidEntityTypeException;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.AbstractParameterEvaluator;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EntityParameterEvaluator extends AbstractParameterEvaluator {

    private static final Log LOG = LogFactory.getLog(EntityParameterEvaluator.class);

    private final CommercialEntityModelFactory modelFactory;

    private final String entityType;

    private final String productSpec;

    /**
     * Both maps hold one XQuery parameter keyed in {namespace}local form. The response map sets it
     * to true and the request map sets it to false, and the constructor passes one of these shared
     * instances to the superclass.
     */
    private static final Map<String, Object> ResponseMappingParams = new HashMap<>();

    private static final Map<String, Object> RequestMappingParams = new HashMap<>();

    static {
        ResponseMappingParams.put(
            "{http://xmlns.oracle.com/communications/ordermanagement/binding}ResponseOfferMapping", true);
        RequestMappingParams.put(
            "{http://xmlns.oracle.com/communications/ordermanagement/binding}ResponseOfferMapping", false);
    }

    /**
     *
     * @param modelFactory
     * @param entityType
     * @param productSpec
     * @param responseMapping whether the order recognition is happening for response mapping
     */
    public EntityParameterEvaluator(CommercialEntityModelFactory modelFactory, String entityType, String productSpec,
        boolean responseMapping) {
        // The superclass is built before the checks below; Validate.notNull throws
        // NullPointerException with the given message.
        super(new XQueryExpressionRuleHelper(), responseMapping ? ResponseMappingParams : RequestMappingParams);
        Validate.notNull(modelFactory, "Commercial Entity Model is null");
        Validate.notNull(entityType, "Entity Type is null");
        Validate.notNull(productSpec, "Product Spec Name is null");
        this.modelFactory = modelFactory;
        this.entityType = entityType;
        this.productSpec = productSpec;

    }

    @Override
    protected ComplexDataTypeRefType getComplexDataType() {
        EntityParameterBindingType entityBinding = getEntityParameterBinding();
        if (entityBinding != null) {
            EntityParameterSpecRefType entityRef = entityBinding.getEntityParameterSpec();
            // Copies the spec reference's name and namespace into a new complex data type
            // reference, the form the superclass expects.
            ComplexDataTypeRefType cdtRefType = ComplexDataTypeRefType.Factory.newInstance();
            cdtRefType.setName(entityRef.getName());
            cdtRefType.setNamespace(entityRef.getNamespace());
            return cdtRefType;
        }
        return null;
    }

    @Override
    protected ParameterPropertyType[] getParameterBindingProperties() {
        EntityParameterBindingType entityBinding = getEntityParameterBinding();
        if (entityBinding != null) {
            return entityBinding.getParameterBindingArray();
        }
        // Returning an empty array instead of null lets callers loop over the result without a
        // null check.
        return new ParameterPropertyType[0];
    }

    @Override
    protected ParameterBindingType getParameterBindingType(String parameterSpecKey) {
        // The key is ignored: the entity type and product spec are fixed per instance, so every
        // parameter shares the one binding.
        return getEntityParameterBinding();
    }

    private EntityParameterBindingType getEntityParameterBinding() {
        try {
            return modelFactory.getEntityParameterBindings(entityType, productSpec);
        } catch (InvalidEntityTypeException | EntityModelException e) {
            LOG.error(String.format("Cannot find the entity parameter binding for entity=[%s] and product spec=[%s]", entityType,
                productSpec), e);
        }
        return null;
    }

    public boolean hasEntityParameterBinding() {
        return getEntityParameterBinding() != null;
    }

}
