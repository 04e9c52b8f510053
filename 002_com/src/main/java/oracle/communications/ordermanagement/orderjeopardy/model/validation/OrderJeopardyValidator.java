/*
 * Merges order jeopardy entities into one OrderJeopardyType built in a fresh
 * OrderJeopardyDocument, and maps nodes of the merged model back to their source entity. The
 * static buildOrderJeopardyEntity does the copying for this class and for the operational and
 * by-operational validators in this package. For each entity it appends copies of the policy, the
 * condition, the notification view and every notify role. It records the source entity for each
 * copy in the document's properties map. getAncestorElement reads those records back, or otherwise
 * walks up through parents.
 */
package oracle.communications.ordermanagement.orderjeopardy.model.validation;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractNotificationType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OperationalOrderJeopardyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyPolicyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyType;

import java.util.Collection;

import oracle.communications.ordermanagement.validation.ModelValidator;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class OrderJeopardyValidator extends ModelValidator<OrderJeopardyType> {

	/**
	 * @see
	 * oracle.communications.ordermanagement.validation.ModelValidator
	 * #buildAllMetadataModel(java.util.Collection)
	 */
	@Override
	protected OrderJeopardyType buildAllMetadataModel(
			Collection<OrderJeopardyType> ojEntities) {

		OrderJeopardyDocument ojEntityDoc = OrderJeopardyDocument.Factory
				.newInstance();

		OrderJeopardyType solutionModel = ojEntityDoc.addNewOrderJeopardy();

		buildOrderJeopardyEntity(ojEntities, solutionModel);

		// return the solution model
		return solutionModel;
	}

	/**
	 * The solution model must be of the same kind as any entity that carries a policy, because
	 * each policy branch casts it to that entity's type; an entity of neither kind still has its
	 * condition, view and roles copied.
	 */
	@SuppressWarnings("rawtypes")
	static void buildOrderJeopardyEntity(
			Collection ojEntities,
			AbstractNotificationType solutionModel) {

		for (AbstractNotificationType ojEntity : (Collection<AbstractNotificationType>) ojEntities) {
			if (ojEntity instanceof OrderJeopardyType) {
				OrderJeopardyPolicyType policy = ((OrderJeopardyType) ojEntity)
						.getPolicy();
				OrderJeopardyPolicyType newPolicy = ((OrderJeopardyType) solutionModel)
						.addNewPolicy();
				newPolicy.set(policy);
				newPolicy.documentProperties().put(newPolicy, ojEntity);
			} else if (ojEntity instanceof OperationalOrderJeopardyType) {
				OrderJeopardyPolicyType policy = ((OperationalOrderJeopardyType) ojEntity)
						.getPolicy();
				OrderJeopardyPolicyType newPolicy = ((OperationalOrderJeopardyType) solutionModel)
						.addNewPolicy();
				newPolicy.set(policy);
				newPolicy.documentProperties().put(newPolicy, ojEntity);
			}

			// One condition and one notification view are appended per entity, so merging three
			// entities gives three of each, each tagged with its own entity.
			EntityReferenceType condition = ojEntity.getCondition();
			EntityReferenceType newCondition = solutionModel.addNewCondition();
			newCondition.set(condition);
			newCondition.documentProperties().put(newCondition, ojEntity);

			EntityReferenceType view = ojEntity.getNotificationView();
			EntityReferenceType newView = solutionModel.addNewNotificationView();
			newView.set(view);
			newView.documentProperties().put(newView, ojEntity);

			// An entity with no notify roles adds nothing in this loop.
			for (EntityReferenceType notifyRole : ojEntity.getNotifyRoleArray()) {
				EntityReferenceType newRole = solutionModel.addNewNotifyRole();
				newRole.set(notifyRole);
				newRole.documentProperties().put(newRole, ojEntity);
			}
		}
	}

	/**
	 * @see
	 * oracle.communications.ordermanagement.validation.ModelValidator
	 * #getAncestorElement(org.apache.xmlbeans.XmlObject)
	 */
	@Override
	protected XmlObject getAncestorElement(XmlObject source) {
		XmlObject ret;
		// Policies and copied references map back to their source entity through
		// documentProperties. Other nodes walk up to the enclosing OrderJeopardyType.
		if (source instanceof OrderJeopardyPolicyType) {
			// A policy is looked up by its tag only and never walks up.
			ret = (XmlObject) source.documentProperties().get(source);
		} else if (source instanceof EntityReferenceType
				&& source.documentProperties().get(source) != null) {
			ret = (XmlObject) source.documentProperties().get(source);
		} else if (source instanceof OrderJeopardyType) {
			ret = source;
		} else {
			// For example, a child node of a copied notify role has no tag, so the walk rises once
			// to that role and returns the entity recorded for it.
			XmlCursor cur = source.newCursor();
			cur.toParent();
			ret = getAncestorElement(cur.getObject());
		}
		return ret;
	}
}
