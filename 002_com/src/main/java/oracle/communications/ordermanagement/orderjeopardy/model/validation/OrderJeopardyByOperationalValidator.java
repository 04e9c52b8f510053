/*
 * Merges order jeopardy by-operational entities into one new OrderJeopardyByOperationalType inside
 * a fresh OrderJeopardyByOperationalDocument, and maps nodes of that model back to their source
 * entity. OrderJeopardyValidator.buildOrderJeopardyEntity copies the conditions, views, notify
 * roles and any policies, and tags each copy in the document's properties map. getAncestorElement
 * reads those tags, climbing through parents until it finds a tagged node or the entity type.
 */
package oracle.communications.ordermanagement.orderjeopardy.model.validation;

import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyByOperationalDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyByOperationalType;

import java.util.Collection;

import oracle.communications.ordermanagement.validation.ModelValidator;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class OrderJeopardyByOperationalValidator extends
		ModelValidator<OrderJeopardyByOperationalType> {

	/**
	 * @see
	 * oracle.communications.ordermanagement.validation.ModelValidator
	 * #buildAllMetadataModel(java.util.Collection)
	 */
	@Override
	protected OrderJeopardyByOperationalType buildAllMetadataModel(
			Collection<OrderJeopardyByOperationalType> ojByOpEntities) {

		OrderJeopardyByOperationalDocument ojByOpEntityDoc = OrderJeopardyByOperationalDocument.Factory
				.newInstance();

		OrderJeopardyByOperationalType solutionModel = ojByOpEntityDoc
				.addNewOrderJeopardyByOperational();

		// The model passed here serves as the target for every copied element and as the root that
		// untagged nodes climb to.
		OrderJeopardyValidator
				.buildOrderJeopardyEntity(ojByOpEntities, solutionModel);

		// return the solution model
		return solutionModel;
	}

	/**
	 * @see
	 * oracle.communications.ordermanagement.validation.ModelValidator
	 * #getAncestorElement(org.apache.xmlbeans.XmlObject)
	 */
	@Override
	protected XmlObject getAncestorElement(XmlObject source) {
		XmlObject ret;
		if (source.documentProperties().get(source) != null) {
			// A copied element maps back to the entity it came from.
			ret = (XmlObject) source.documentProperties().get(source);
		} else if (source instanceof OrderJeopardyByOperationalType) {
			ret = source;
		} else {
			// With no tag and not the entity type, step to the parent and retry; a child of a
			// copied notify role resolves through that role's tag.
			XmlCursor cur = source.newCursor();
			cur.toParent();
			ret = getAncestorElement(cur.getObject());
		}
		return ret;
	}

}
