/*
 * Decides a mapped target order item's new action value, either by evaluating an XQuery
 * action-mapping expression or by looking it up in a table of source-to-target action pairs. The
 * mapping comes from the rule itself or, failing that, from the relationship specification that
 * the rule's relationship type names. map writes the chosen action into the target's action
 * property and records a breadcrumb only when the action actually changes. Action values and
 * property names are always read through the model's special ACTION property.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.ActionMapType;
import com.oracle.xmlns.communications.ordermanagement.model.ActionMappingType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecificationType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.transformation.NoSuchEntityException;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModel;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItemProperty;
import oracle.communications.ordermanagement.rule.XMLRuleException;

/**
 * Mapper implementation for mapping specifications that are specified via an action mapping
 * XQuery expression or an action mapping table.
 */
public class ActionMapper implements Mapper {

  /**
   * Used in place of a null action during table lookup, so a table entry whose source action or
   * "from" value is "NONE" matches items that carry no action value.
   */
  private static final String NO_ACTION = "NONE";

  /**
   * Names under which the source and current target actions are bound as parameters for the XQuery
   * action-mapping expression.
   */
  private static final String SOURCE_VALUE = "sourceValue";

  private static final String CURRENT_TARGET_VALUE = "currentTargetValue";

  private final MappingRuleType rule;

  private final OrderTransformationModel model;

  public ActionMapper(final MappingRuleType rule,
      final OrderTransformationModel model) {

    this.rule = rule;
    this.model = model;
  }

  /**
   * Returns true only when a non-null new action differs from the target's current one. For
   * example, source ADD, target without action, table gives ADD: the value is written and true is
   * returned; if the target already has ADD, nothing is written and false is returned.
   */
  @Override
  public boolean map(final OrderItem source,
      final MappedOrderItem target) throws TransformationException {

    boolean somethingChanged = false;

    // A null mapping means neither the rule nor its relationship specification defines action
    // mapping, so the target is left untouched.
    ActionMappingType mapping = getActionMapping(rule);

    if (mapping != null) {
      final String sourceAction = getAction(source);
      final String currentTargetAction = getAction(target);

      String newTargetAction = null;
      // An expression, when set, takes precedence over the action map table.
      if (mapping.isSetActionMappingExpression()) {
        newTargetAction = evaluateAdvancedActionMapping(source, target, mapping);
      } else {
        newTargetAction =
            evaluateSimpleActionMapping(sourceAction, currentTargetAction, mapping);
      }

      // A null result means no mapping matched; an equal value is skipped so an unchanged target
      // gets neither a rewrite nor a breadcrumb.
      if (newTargetAction != null && (currentTargetAction == null || !currentTargetAction
          .equals(newTargetAction))) {
        // The property name is resolved from the target's own order item spec, not the source's.
        final String actionPropertyName = getActionPropertyName(target);
        MappedOrderItemProperty property = target.addProperty(actionPropertyName);
        property.mapAttributeValue(newTargetAction, actionPropertyName,
            MappedOrderItemProperty.NO_MODIFIERS);
        // Ties the change to this source and rule; BreadcrumbManager ignores a repeat for the same
        // source id and rule.
        target.getBreadcrumbsManager().addEntityMapping(source, rule);
        somethingChanged = true;
      }
    }

    return somethingChanged;
  }

  /**
   * The rule's own action mapping wins; otherwise the relationship specification is consulted, and
   * null is returned when neither supplies one.
   */
  private ActionMappingType getActionMapping(final MappingRuleType rule)
      throws NoSuchEntityException {
    ActionMappingType result = null;

    if (rule.getActionMapping() != null) {
      result = rule.getActionMapping();
    } else {
      RelationshipSpecificationType relationship =
          model.getRelationshipSpecification(rule.getRelationshipType());

      if (relationship != null) {
        result = relationship.getActionMapping();
      }
    }

    return result;
  }

  private String getActionPropertyName(final OrderItem item) throws NoSuchEntityException {
    return model.getSpecialOrderItemProperty(OrderTransformationModel.SpecialOrderItemProperty.ACTION,
        item.getOrderItemSpecRef());
  }

  /**
   * @return the value of the action attribute of the order item or <code>null</code> if no value
   *         of that attribute is present.
   */
  public String getAction(final OrderItem item) throws NoSuchEntityException {
    return model.getSpecialOrderItemPropertyValue(
        OrderTransformationModel.SpecialOrderItemProperty.ACTION, item);
  }

  /**
   * A missing action is bound as an empty list rather than null, so the expression always receives
   * a bound value.
   */
  private Object getActionForXQuery(final OrderItem item) throws NoSuchEntityException {
    final String action = getAction(item);
    return action == null ? Collections.emptyList() : action;
  }

  /**
   * Binds both actions, evaluates the expression against the target's element and returns the
   * string form of the first result item. An empty result gives null, meaning no change; items
   * after the first are ignored. Evaluation failures are rethrown with the rule's universal name.
   */
  public String evaluateAdvancedActionMapping(final OrderItem source, final MappedOrderItem target,
      final ActionMappingType mapping) throws TransformationException {
    try {
      final Map<String, Object> parameters = new HashMap<>();
      parameters.put(SOURCE_VALUE, getActionForXQuery(source));
      parameters.put(CURRENT_TARGET_VALUE, getActionForXQuery(target));

      List<Object> result =
          model.getXqueryExpressionRuleHelper().evaluateList(
              mapping.getActionMappingExpression()
              , target.getElement(), parameters);

      return result.isEmpty() ? null : result.get(0).toString();
    } catch (XMLRuleException e) {
      throw new TransformationException("Failed to evaluate action mapping expression for rule "
          + OrderItems.getUniversalName(rule), e);
    }
  }

  /**
   * First-match lookup: action maps are scanned in order, and within the first one whose source
   * action matches, the first target action with no "from" or a "from" equal to the current target
   * action wins. Example: source and target have no action, so both become "NONE"; an entry NONE
   * with target [from=NONE, to=ADD] yields ADD. If a matching source entry has no fitting target
   * action, later entries with the same source action are still tried. Returns null when nothing
   * matches.
   */
  public String evaluateSimpleActionMapping(final String sourceActionParameter,
      final String currentTargetActionParameter, final ActionMappingType mapping) {
    String targetAction = null;

    final String sourceAction = sourceActionParameter == null ? NO_ACTION : sourceActionParameter;

    final String currentTargetAction =
        currentTargetActionParameter == null ? NO_ACTION : currentTargetActionParameter;

    actionmapping: for (ActionMapType am : mapping.getActionMapArray()) {
      if (sourceAction.equals(am.getSourceAction())) {
        for (ActionMapType.TargetAction targetAction2 : am.getTargetActionArray()) {
          if (!targetAction2.isSetFrom() || currentTargetAction.equals(targetAction2.getFrom())) {
            targetAction = targetAction2.getTo();
            // The labelled break leaves both loops at once, so later entries can never override
            // the first match.
            break actionmapping;
          }
        }
      }
    }

    return targetAction;
  }

}
