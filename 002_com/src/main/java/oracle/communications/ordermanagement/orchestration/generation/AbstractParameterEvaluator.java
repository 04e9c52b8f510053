package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexDataTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.ParameterBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.ParameterPropertyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;

import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.Validate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * An implementation of <tt>XXXXParameterInType</tt> and <tt>XXXXParameterOutType</tt> provides all of the XPath/XQuery
 * logic required to perform the evaluation of the set of parameters specified in the implemented type.
 * </p>
 *
 *
 *
 */
public abstract class AbstractParameterEvaluator {

    // Constants for shared naming in declaring name spaces
    private static final String CDT_PREFIX = "cdt";

    private static final String XSI_PREFIX = "xsi";

    private final XQueryExpressionRuleHelper expressionRuleHelper;

    /**
     * Never null after construction, so evaluation can pass it on without checks.
     */
    private final Map<String, Object> xqueryParams;

    /**
     * @return Gets the complex data type definition which the parameters need to be appended into
     */
    protected abstract ComplexDataTypeRefType getComplexDataType();

    /**
     * @return Gets the parameter bindings for the required base parameters specified on the parameter in spec
     */
    protected abstract ParameterPropertyType[] getParameterBindingProperties();

    /**
     * @return Gets the parameter binding with the required base parameters on the parameter in spec, and any associated property bindings
     */
    protected abstract ParameterBindingType getParameterBindingType(String parameterSpecKey);

    /**
     * Constructs a new <tt>AbstractParameterEvaluator</tt>.
     *
     * @param xqueryHelper The XQuery helper used to evaluate XPath expressions
     */
    protected AbstractParameterEvaluator(final XQueryExpressionRuleHelper xqueryHelper, Map<String, Object> xqueryParams) {
        Validate.notNull(xqueryHelper, "XQuery Helper is null");
        this.expressionRuleHelper = xqueryHelper;
        // Null and empty maps are both replaced by an immutable empty map; a non-empty map is kept
        // by reference, so later changes by the caller are seen.
        if (MapUtils.isNotEmpty(xqueryParams)) {
            this.xqueryParams = xqueryParams;
        } else {
            this.xqueryParams = Collections.emptyMap();
        }
    }

    /**
     * Evaluates a parameter type and returns a derived list of parameter values.
     *
     * @param parameterName         The parameter property name
     * @param parameterNamespace    The parameter property namespace
     * @param parameterSpecKey      The parameter spec key
     * @param nodeContext           The context node for the evaluation
     * @return the set of values for the parameter
     * @throws XMLRuleException
     */
    public List<Node> evaluate(final String parameterName,
                               final String parameterNamespace,
                               final String parameterSpecKey,
                               final Node nodeContext)
            throws XMLRuleException {
        List<Node> result = null;

        // A property is only built when a complex data type is defined.
        ComplexDataTypeRefType cdtRef = getComplexDataType();
        // The result holds at most one element: the property element when a type is defined,
        // otherwise an immutable empty list.
        if (cdtRef != null) {
            result = new ArrayList<Node>(1);

            String cdtNamespace = cdtRef.getNamespace();
            String cdtType = cdtRef.getName();

            // Evaluate the parameter binding properties
            final ParameterBindingType binding = getParameterBindingType(parameterSpecKey);
            // A missing binding still produces the property element, just with no children.
            final List<Node> dynParamsPropBindingResults = evaluateAssociatedParamBinding(binding, nodeContext);

            // Add the property to this result.
            final Element propertyElem = createPropertyElement(parameterName,
                    parameterNamespace,
                    cdtNamespace,
                    cdtType,
                    dynParamsPropBindingResults);
            result.add(propertyElem);
        } else {
            // Without a complex data type no value is appended.
            result = Collections.emptyList();
        }

        return result;

    }


    private List<Node> evaluateAssociatedParamBinding(final ParameterBindingType binding,
                                                      final Node nodeContext)
            throws XMLRuleException {
        final List<Node> values;

        // Only evaluate dynamic parameter if the binding is defined.
        if (binding != null) {
            // Evaluate the parameter binding parameters
            final ParameterPropertyType[] paramBindingProperties = getParameterBindingProperties();
            // Properties come from getParameterBindingProperties(), not from the binding looked up
            // by spec key; that binding only decides whether to evaluate at all.
            values = evaluateParamBinding(paramBindingProperties, nodeContext, this.expressionRuleHelper, this.xqueryParams);
        } else {
            values = Collections.emptyList();
        }

        return values;
    }

    private List<Node> evaluateParamBinding(final ParameterPropertyType[] bindingParameters,
                                            final Node nodeContext,
                                            final XQueryExpressionRuleHelper xqueryHelper,
                                            final Map<String, Object> xqueryParams)
            throws XMLRuleException {
        final List<Node> values = new ArrayList<Node>();

        // Evaluate the multiple property definitions.
        for (final ParameterPropertyType prop : bindingParameters) {
            // Get the xpath to evaluate against the context and choose to evaluate as nodes.
            final List<Node> result = xqueryHelper.evaluateListAsNodes(prop.getNodesetExpression(), nodeContext, xqueryParams);
            values.addAll(result);
        }

        return values;
    }

    private Element createPropertyElement(final String name,
                                          final String namespace,
                                          final String cdtNamespace,
                                          final String cdtType,
                                          final List<Node> children) {
        // A new document is built per call, so each returned element belongs to its own document
        // and callers must import it before appending elsewhere.
        final DocumentBuilder builder = XMLHelper.getDocumentBuilder("oracle.xml.jaxp.JXDocumentBuilderFactory", true, false, false);

        final Document doc = builder.newDocument();
        // Add the top level element to the mapping context
        final Element propElem = doc.createElementNS(namespace, name);

        // Ensure that the correct namespaces are declared for the 'xsi:type' attribute that will be added below. 
        propElem.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + CDT_PREFIX, cdtNamespace);
        propElem.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + XSI_PREFIX, XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);

        // Set the 'xsi:type' for the parameter property element to the given complex data type. 
        propElem.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, XSI_PREFIX + ":type", CDT_PREFIX + ":" + cdtType);

        // Also record the type as a plain attribute in {namespace}name form.
        propElem.setAttribute("type", "{" + cdtNamespace + "}" + cdtType);

        // Append the returned DOM nodes into the generated output
        for (final Node child : children) {
            // importNode copies deeply because the evaluated nodes belong to another document and
            // cannot be appended directly; the source nodes are left unchanged.
            final Node deepCopy = doc.importNode(child, true);
            propElem.appendChild(deepCopy);
        }

        return propElem;
    }
}
