package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.ParameterPropertyType;

import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;

import org.w3c.dom.Node;

/**
 * The context in which a parameter is recognized.
 */
public interface ParameterRecognitionContext {

    /**
     * @return The ParameterPropertyType associated to the context.
     */
    ParameterPropertyType getRecognitionProperty();
    
    /**
     * @return The XQueryExpressionRuleHelper associated to the context.
     */
    XQueryExpressionRuleHelper getXQueryExpressionRuleHelper();
    
    /**
     * @return The XQuery params associated to the context.
     */
    Map<String, Object> getXqueryParams();
    
    /**
     * @return The name of the context object.
     */
    String getContextName();
    
    /**
     * @return The namespace of the context object.
     */
    String getContextNamespace();
    
    /**
     * @return The type of the context object.
     */
    String getContextType();
    
    /**
     * @return The parameter spec key associated to the context.
     */
    String getParameterSpecKey();
    
    /**
     * Sets the parameter spec key for the context.
     * @param parameterSpecKey - The parametersSpecKey to set.
     */
    void setParameterSpecKey(String parameterSpecKey);
    
    /**
     * Sets a parameter property for the recognition context.
     * @param property - The ParameterPropertyType to set the property of.
     * @param properties - The list of nodes property to set to the parameter.
     */
    void setProperty(ParameterPropertyType property, List<Node> properties);
    
}
