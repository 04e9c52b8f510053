/*
 * Merges operational order jeopardy entities into one new OperationalOrderJeopardyType inside a
 * fresh OperationalMetadataOverridesDocument, and maps any node of that merged model back to the
 * entity it came from. OrderJeopardyValidator.buildOrderJeopardyEntity does the copying and tags
 * each copy in the document's properties map. getAncestorElement reads those tags back, climbing
 * parent by parent until it finds a tagged node or an OperationalOrderJeopardyType.
 */
package oracle.communications.ordermanagement.orderjeopardy.model.validation;

import com.oracle.xmlns.communications.ordermanagement.model.OperationalMetadataOverridesDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OperationalOrderJeopardyType;

import java.util.Collection;

import oracle.communications.ordermanagement.validation.ModelValidator;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class OperationalOrderJeopardyValidator extends ModelValidator<OperationalOrderJeopardyType> {

	/**
	 * @see
	 * oracle.communications.ordermanagement.validation.ModelValidator
	 * #buildAllMetadataModel(java.util.Collection)
	 */
	@Override
	protected OperationalOrderJeopardyType buildAllMetadataModel(
			Collection<OperationalOrderJeopardyType> ojByOpEntities) {

		OperationalMetadataOverridesDocument ojByOpEntityDoc = OperationalMetadataOverridesDocument.Factory
				.newInstance();

		OperationalOrderJeopardyType solutionModel = ojByOpEntityDoc
				.addNewOperationalMetadataOverrides().addNewOrderJeopardy();

		// The entities are OperationalOrderJeopardyType, so their policies go through the
		// operational branch, which casts this model to the same type.
		OrderJeopardyValidator.buildOrderJeopardyEntity(ojByOpEntities, solutionModel);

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
		} else if (source instanceof OperationalOrderJeopardyType) {
			ret = source;
		} else {
			// With no tag and not the entity type, step to the parent and retry; a child of a
			// copied policy then resolves through that policy's tag.
			XmlCursor cur = source.newCursor();
			cur.toParent();
			ret = getAncestorElement(cur.getObject());
		}
		return ret;
	}
}
