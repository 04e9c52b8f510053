/*
 * Supplies the recognition framework with entity-specific context. The name and namespace come
 * from the entity definition, the type is always entity, and the property to recognize is the
 * given entity property. Evaluation gets a new XQuery helper on each call and no XQuery
 * parameters, values passed to setProperty are dropped, and the parameter spec key is the only
 * state that changes after construction.
 */
package oracle.communications.ordermanagement.entity.impl;

import com.oracle.xmlns.communications.ordermanagement.model.CommercialEntityDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.ParameterPropertyType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.ParameterRecognitionContext;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;

import org.apache.commons.lang3.Validate;
import org.w3c.dom.Node;

public class EntityParameterRecognitionContext implements ParameterRecognitionContext {

    private static final String CONTEXT_TYPE = "entity";

    private final EntityPropertyType recognitionProp;

    private final CommercialEntityDefinitionType entityDefinitionType;

    /**
     * Null until setParameterSpecKey is called.
     */
    private String parameterSpecKey;

    /**
     * 
     * {@code EntityParameterRecognitionContext} is a class saving meta data for Entity recognition. 
     * This metadata are regarding to a real parameter, so if more than one parameters have this metadata,
     * they have duplicate copies.
     * 
     * @param entityDefinitionType {@code CommercialEntityDefinitionType} instance
     * @param recognitionProp {@code ParameterPropertyType} instance which is the parameter needs to be recognized
     */
    public EntityParameterRecognitionContext(CommercialEntityDefinitionType entityDefinitionType,
        ParameterPropertyType recognitionProp) {
        Validate.notNull(entityDefinitionType, "Entity Definition is null");
        Validate.notNull(recognitionProp, "Entity Recognition property is null");
        // Throws IllegalArgumentException for any property that is not an EntityPropertyType,
        // which guarantees the cast below succeeds.
        Validate.isInstanceOf(EntityPropertyType.class, recognitionProp);
        this.entityDefinitionType = entityDefinitionType;
        this.recognitionProp = (EntityPropertyType) recognitionProp;
    }

    @Override
    public ParameterPropertyType getRecognitionProperty() {
        return recognitionProp;
    }

    @Override
    public XQueryExpressionRuleHelper getXQueryExpressionRuleHelper() {
        // A new helper is created on each call, so no helper state is shared between evaluations.
        return new XQueryExpressionRuleHelper();
    }

    @Override
    public Map<String, Object> getXqueryParams() {
        // The returned map is immutable, so callers cannot add parameters through it.
        return Collections.emptyMap();
    }

    @Override
    public String getContextName() {
        return entityDefinitionType.getName();
    }

    @Override
    public String getContextNamespace() {
        return entityDefinitionType.getNamespace();
    }

    @Override
    public String getContextType() {
        return CONTEXT_TYPE;
    }

    @Override
    public void setProperty(ParameterPropertyType property, List<Node> propertyValue) {
    }

    @Override
    public String getParameterSpecKey() {
        return parameterSpecKey;
    }

    @Override
    public void setParameterSpecKey(String paramSpec) {
        parameterSpecKey = paramSpec;
    }
}
