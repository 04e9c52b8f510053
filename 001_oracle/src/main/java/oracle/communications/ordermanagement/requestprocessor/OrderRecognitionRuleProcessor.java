package oracle.communications.ordermanagement.requestprocessor;

import com.metasolv.provisioning.ws.xmlbean.CartridgeType;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationRequestType;
import com.metasolv.provisioning.ws.xmlbean.OrderDataType;
import com.metasolv.provisioning.ws.xmlbean.OrderSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderRecognitionRuleDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrderRecognitionRuleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;
import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Node;

/**
 * Recognizes create order payloads by the order recognition rules of the loaded cartridges (model
 * entities of type orderRecognitionRule). The rules are tried by descending relevancy, and the
 * first whose condition holds on the payload gives the order to create: the rule's own cartridge
 * and version, its order type and source, the reference and the order data that its expressions
 * build, and, as the fail reason, what its validation returns.
 */
public class OrderRecognitionRuleProcessor extends XmlEntityProvider implements RequestProcessor {

	private static final Log LOG = LogFactory.getLog(OrderRecognitionRuleProcessor.class);

	public static final String XML_TYPE = "orderRecognitionRule";

	/**
	 * One shared immutable empty map: no rule expression gets external parameters.
	 */
	private static final Map<String, Object> NO_PARAMETERS = Collections.emptyMap();

	/**
	 * A loaded rule with the cartridge it belongs to, and the helper that evaluates its expressions,
	 * prepared when the rule is loaded so that recognitions only read it.
	 */
	private static final class Rule {
		final OrderRecognitionRuleType definition;
		final String cartridgeName;
		final String cartridgeVersion;
		/**
		 * One helper per rule, holding that rule's parsed expressions.
		 */
		final XQueryExpressionRuleHelper xqueryHelper = new XQueryExpressionRuleHelper();

		Rule(OrderRecognitionRuleType definition, String cartridgeName, String cartridgeVersion) {
			this.definition = definition;
			this.cartridgeName = cartridgeName;
			this.cartridgeVersion = cartridgeVersion;
		}
	}

	/**
	 * The loaded rules, most relevant first; replaced as a whole when the model is loaded again.
	 */
	private volatile List<Rule> rules = Collections.emptyList();

	/**
	 * Registers with the XML metadata, which hands over the loaded rules now and on each reload.
	 */
	public OrderRecognitionRuleProcessor() {
		super(XML_TYPE);
		// Until the metadata hands over rules, the list is empty and every recognition returns
		// null.
		XmlObjectMetaData.instance().registerProvider(this);
	}

	@Override
	protected void setXmlObjects(List<? extends XmlObject> xmlObjects) {
		// Built aside and published in one write below, so a recognition during a reload sees
		// either the old rules or the new ones, never a half-built list.
		List<Rule> newRules = new ArrayList<Rule>();
		for (XmlObject xmlObject : xmlObjects) {
			// The cartridge name and version are document properties keyed by the entity's
			// namespace plus the property name.
			String namespace = getXmlObjectNamespaceURI(xmlObject);
			Rule rule = new Rule(((OrderRecognitionRuleDocument) xmlObject).getOrderRecognitionRule(),
					(String) xmlObject.documentProperties().get(namespace + CARTRIDGE_NAME_PROPERTY),
					(String) xmlObject.documentProperties().get(namespace + CARTRIDGE_VERSION_PROPERTY));
			try {
				rule.xqueryHelper.parseXmlMetadataEntity(rule.definition);
				newRules.add(rule);
			} catch (Exception e) {
				LOG.error("Order recognition rule " + rule.definition.getName() + " of cartridge " + rule.cartridgeName
						+ " cannot be prepared", e);
			}
		}
		// stable: rules of equal relevancy keep the order of their cartridges
		Collections.sort(newRules, new Comparator<Rule>() {
			@Override
			public int compare(Rule a, Rule b) {
				// b before a gives descending relevancy, for example 10 before 5. Integer.compare
				// avoids the overflow a subtraction could cause.
				return Integer.compare(b.definition.getRelevancy(), a.definition.getRelevancy());
			}
		});
		// Read-only, since recognitions on other threads iterate it.
		rules = Collections.unmodifiableList(newRules);
	}

	@Override
	public CreateOrderBySpecTemplate recognizeOrder(Node createOrderContent) {
		for (Rule rule : rules) {
			boolean recognized;
			try {
				// An evaluation error skips this rule, and the next one is tried.
				recognized = rule.xqueryHelper.evaluateBoolean(rule.definition.getCondition(), createOrderContent, NO_PARAMETERS);
			} catch (XMLRuleException e) {
				LOG.error("Order recognition rule " + rule.definition.getName() + " could not be evaluated", e);
				continue;
			}
			if (recognized) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Order recognized by rule " + rule.definition.getName());
				}
				// The first matching rule wins, and later rules are not evaluated.
				return createTemplate(rule, createOrderContent);
			}
		}
		// Null when no rule matches, including when no rules are loaded.
		return null;
	}

	private static CreateOrderBySpecTemplate createTemplate(Rule rule, Node createOrderContent) {
		OrderRecognitionRuleType definition = rule.definition;
		XQueryExpressionRuleHelper helper = rule.xqueryHelper;
		CreateOrderBySpecificationRequestType request = CreateOrderBySpecificationRequestType.Factory.newInstance();
		OrderSpecificationType specification = request.addNewSpecification();
		CartridgeType cartridge = specification.addNewCartridge();
		cartridge.setName(rule.cartridgeName);
		cartridge.setVersion(rule.cartridgeVersion);
		specification.setType(definition.getOrderType());
		specification.setSource(definition.getOrderSource());
		// The data element is added before any expression runs, so it exists even when evaluation
		// fails below.
		OrderDataType data = request.addNewData();

		String failOrderReason = null;
		XMLRuleException failure = null;
		// A failure in the reference, data or validation stops the remaining steps. The template
		// is still returned with what was filled, a diagnostic, and a null fail reason.
		try {
			if (definition.isSetReference()) {
				request.setReference(helper.evaluateString(definition.getReference(), createOrderContent, NO_PARAMETERS));
			}
			Node dataNode = data.getDomNode();
			for (Node node : helper.evaluateListAsNodes(definition.getOrderData(), createOrderContent, NO_PARAMETERS)) {
				// The payload nodes belong to another document; appending them directly would
				// raise WRONG_DOCUMENT_ERR.
				dataNode.appendChild(XMLHelper.adoptOrImportNode(dataNode.getOwnerDocument(), node));
			}
			if (definition.isSetValidation()) {
				List<String> reasons = new ArrayList<String>();
				for (Object reason : helper.evaluateList(definition.getValidation(), createOrderContent, NO_PARAMETERS)) {
					// Example: an element with the text "missing id" and the string "bad type"
					// join to "missing id; bad type".
					reasons.add(reason instanceof Node ? XMLHelper.getText((Node) reason) : String.valueOf(reason));
				}
				// A validation that returns nothing leaves the fail reason null: the order is
				// valid.
				if (!reasons.isEmpty()) {
					failOrderReason = StringUtils.join(reasons, "; ");
				}
			}
		} catch (XMLRuleException e) {
			LOG.error("Order recognition rule " + definition.getName() + " could not be evaluated", e);
			failure = e;
		}

		CreateOrderBySpecTemplate template = new CreateOrderBySpecTemplate(request, failOrderReason);
		if (failure != null) {
			template.addDiagnosticMessage("Order recognition rule " + definition.getName() + " failed: ", failure);
		}
		return template;
	}
}
