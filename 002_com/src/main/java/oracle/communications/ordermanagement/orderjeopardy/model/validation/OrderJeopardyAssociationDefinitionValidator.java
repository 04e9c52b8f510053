/*
 * Merges several order jeopardy association definitions into one model and maps nodes of that
 * model back to the association each came from. buildAllMetadataModel creates a fresh
 * ExtendedOrderDefinition element and retypes it as OrderJeopardyAssociationDefinitionType. It
 * then appends a copy of every jeopardy reference and of each extends order specification, and
 * tags each copy in the document's properties map with its source association. getAncestorElement
 * resolves a node through those tags or by walking up to its parent.
 */
package oracle.communications.ordermanagement.orderjeopardy.model.validation;

import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.ExtendedOrderDefinitionDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyAssociationDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderSpecificationType;

import java.util.Collection;

import oracle.communications.ordermanagement.validation.ModelValidator;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class OrderJeopardyAssociationDefinitionValidator extends
		ModelValidator<OrderJeopardyAssociationDefinitionType> {

	/**
	 * @see
	 * oracle.communications.ordermanagement.validation.ModelValidator
	 * #buildAllMetadataModel(java.util.Collection)
	 */
	@Override
	protected OrderJeopardyAssociationDefinitionType buildAllMetadataModel(
			Collection<OrderJeopardyAssociationDefinitionType> ojAssociations) {

		ExtendedOrderDefinitionDocument ojAssociationDoc = ExtendedOrderDefinitionDocument.Factory
				.newInstance();
		// changeType hands back an object of the new schema type, so its result is cast and used
		// as the model rather than the element added just before.
		OrderJeopardyAssociationDefinitionType solutionModel = (OrderJeopardyAssociationDefinitionType) ojAssociationDoc
				.addNewExtendedOrderDefinition().changeType(
						OrderJeopardyAssociationDefinitionType.type);

		for (OrderJeopardyAssociationDefinitionType ojAssociation : ojAssociations) {
			for (EntityReferenceType jeopardy : ojAssociation.getJeopardyArray()) {
				EntityReferenceType newAssociation = solutionModel
						.addNewJeopardy();
				newAssociation.documentProperties()
						.put(newAssociation, ojAssociation);
				newAssociation.set(jeopardy);
			}
			// Each association adds exactly one extends entry, so merging three associations
			// yields three extends elements, each tagged with its own association.
			OrderSpecificationType oSpec = ojAssociation.getExtends();
			OrderSpecificationType newOrderSpec = solutionModel.addNewExtends();
			newOrderSpec.set(oSpec);
			newOrderSpec.documentProperties().put(newOrderSpec, ojAssociation);
		}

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
		// An order specification is resolved by its tag alone, with no walk up; a reference
		// resolves by tag only when one is present, otherwise it climbs like any other node.
		if (source instanceof OrderSpecificationType) {
			ret = (XmlObject) source.documentProperties().get(source);
		} else if (source instanceof EntityReferenceType
				&& source.documentProperties().get(source) != null) {
			ret = (XmlObject) source.documentProperties().get(source);
		} else if (source instanceof OrderJeopardyAssociationDefinitionType) {
			ret = source;
		} else {
			XmlCursor cur = source.newCursor();
			cur.toParent();
			ret = getAncestorElement(cur.getObject());
		}
		return ret;
	}
}
