/*
 * Supplies parameter bindings that are looked up from the commercial entity model for one fixed
 * entity type and product spec. It overrides three of the inherited evaluator's hooks, and each
 * one calls getEntityParameterBinding again, so the model factory is queried on every call. A
 * failed lookup is logged and treated like a missing binding. In that case the hooks return a null
 * data type reference, an empty property array or a null binding. hasEntityParameterBinding runs
 * the same lookup, so callers can check whether a binding exists before they evaluate.
 */
package oracle.communications.ordermanagement.entity.impl;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexDataTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityParameterBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityParameterSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.ParameterBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.ParameterPropertyType;

import java.util.Collections;

import oracle.communications.ordermanagement.entity.exception.EntityModelException;
import oracle.communications.ordermanagement.entity.exception.InvalidEntityTypeException;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.AbstractParameterEvaluator;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends the parameter evaluator to support resolving parameter bindings off of the Commercial Entity definition,
 * in the context of a product specification.
 */
public class EntityParameterEvaluator extends AbstractParameterEvaluator {

    private static final Log LOG = LogFactory.getLog(EntityParameterEvaluator.class);

    private final CommercialEntityModelFactory modelFactory;
    private final String entityType;
    private final String productSpec;

    public EntityParameterEvaluator(CommercialEntityModelFactory modelFactory, String entityType, String productSpecName) {
        // Java requires super to run first, so the base is given a new XQuery helper and an empty
        // map before the Validate checks reject a null argument.
        super(new XQueryExpressionRuleHelper(), Collections.emptyMap());
        Validate.notNull(modelFactory, "Commercial Entity Model is null");
        Validate.notNull(entityType, "Entity Type is null");
        Validate.notNull(productSpecName, "Product Spec Name is null");
        this.modelFactory = modelFactory;
        this.entityType = entityType;
        this.productSpec = productSpecName;
    }

    /**
     * Copies the name and namespace of the binding's entity parameter spec into a new complex data
     * type reference, or returns null when no binding is found.
     */
    @Override
    protected ComplexDataTypeRefType getComplexDataType() {
        EntityParameterBindingType entityBinding = getEntityParameterBinding();
        if(entityBinding != null) {
            EntityParameterSpecRefType entityRef = entityBinding.getEntityParameterSpec();
            ComplexDataTypeRefType cdtRefType = ComplexDataTypeRefType.Factory.newInstance();
            cdtRefType.setName(entityRef.getName());
            cdtRefType.setNamespace(entityRef.getNamespace());
            return cdtRefType;            
        }
        return null;
    }

    /**
     * Returns an empty array when no binding is found, so callers can iterate over the result
     * without a null check.
     */
    @Override
    protected ParameterPropertyType[] getParameterBindingProperties() {
        EntityParameterBindingType entityBinding = getEntityParameterBinding();
        if(entityBinding != null) {
            return entityBinding.getParameterBindingArray();
        }
        return new ParameterPropertyType[0];
    }

    /**
     * paramSpecName is ignored, so every parameter spec name receives the same entity-level
     * binding.
     */
    @Override
    protected ParameterBindingType getParameterBindingType(String paramSpecName) {
        return getEntityParameterBinding();
    }

    /**
     * The result is not cached, so each call goes back to the factory. Both lookup exceptions are
     * logged and then become null, which callers cannot tell apart from a binding that simply does
     * not exist.
     */
    private EntityParameterBindingType getEntityParameterBinding() {
        try {
            return modelFactory.getEntityParameterBindings(entityType, productSpec);
        } catch(InvalidEntityTypeException | EntityModelException e) {
            LOG.error(String.format("Cannot find the entity parameter binding for entity=[%s] and product spec=[%s]", entityType,
                    productSpec), e);
        }
        return null;
        
    }    

    /**
     * Performs a full factory lookup on each call, just like the evaluation hooks do.
     */
    public boolean hasEntityParameterBinding() {
        return getEntityParameterBinding() != null;
    }
}
