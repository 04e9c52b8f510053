/*
 * Builds, once at construction, a multi-instance definition for each mapping rule item marked
 * multi-instance in the model. It resolves the item's target property path against a complex data
 * type's element tree and finds the single repeating group on that path and its single key. It
 * then records the group path and the key path, and also attaches them to the group's metadata
 * when that is found. Definitions go into a per-item map when the target order item spec is fixed,
 * or into a per-spec map otherwise. getMultiInstanceDefinition reads the per-item map first, and
 * items that fail to load are logged and skipped.
 */
package oracle.communications.ordermanagement.orchestration.transformation.model;

import com.metasolv.oms.orderModel.x2002.x06.x25.KeyDefType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexDataTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.CopyValueMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityToAttributeMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.GroupType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingPropertyRefType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.NamedElementType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.TransformValueMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationSequenceType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.orchestration.transformation.NoSuchEntityException;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple helper class used to initialize multi-instance mapping metadata.
 */
public class MultiInstanceMappingHelper {

    private static final Log LOG = LogFactory.getLog(MultiInstanceMappingHelper.class);

    private final OrderTransformationModel model;
    private final ComplexTypeManager complexTypeMgr;
    /**
     * Keyed by item identity, not by equals; holds definitions whose location does not depend on
     * the target spec.
     */
    private final Map<AbstractMappingRuleItemType, OrderTransformationModel.MultiInstanceDefinition> multiInstanceDefinitionByRuleItem = new IdentityHashMap<AbstractMappingRuleItemType, OrderTransformationModel.MultiInstanceDefinition>();
    /**
     * Keyed by the order item spec's universal name plus the item, for rules without a target
     * order item filter.
     */
    private final Map<MultiKey, OrderTransformationModel.MultiInstanceDefinition> multiInstanceDefinitionByRuleItemAndOrderItemSpec = new HashMap<MultiKey, OrderTransformationModel.MultiInstanceDefinition>();

    public MultiInstanceMappingHelper(OrderTransformationModel model, ComplexTypeManager complexTypeMgr) {
        this.model = model;
        this.complexTypeMgr = complexTypeMgr;
        for (MappingRuleType rule : model.getAllMappingRules()) {
            for (AbstractMappingRuleItemType item : rule.getMappingRuleItemArray()) {
                // A TransformationException for one item logs a warning and leaves the other items
                // unaffected.
                if (item.isSetMultiInstance()) {
                    try {
                        loadMultiInstanceDefinition(rule, item);
                    }
                    catch (TransformationException e) {
                        LOG.warn(
                            "Failed to load multi-instance mapping definition for item " + item.getName() + " of rule " + OrderItems.getUniversalName(rule),
                            e);
                    }
                }
            }
        }

    }

    private void loadMultiInstanceDefinition(MappingRuleType rule, AbstractMappingRuleItemType item)
    throws TransformationException
    {
        MappingPropertyRefType target = null;

        // Only these three item kinds give a target reference; any other kind leaves target null,
        // and nothing is recorded.
        if (item instanceof CopyValueMappingRuleItemType) {
            target = CopyValueMappingRuleItemType.class.cast(item).getTargetPropertyRef();
        }
        if (item instanceof TransformValueMappingRuleItemType) {
            target = TransformValueMappingRuleItemType.class.cast(item).getTargetPropertyRef();
        }
        else if (item instanceof EntityToAttributeMappingRuleItemType) {
            target = EntityToAttributeMappingRuleItemType.class.cast(item).getTargetPropertyRef();
        }
        if (target == null) {
            return;
        }
        String targetProperty = target.getStringValue();
        // An empty property name means the path lies inside the complex data type of the rule's
        // target parameter spec.
        if (targetProperty.isEmpty()) {
            loadMultiInstanceDefinition(rule, item, rule.getTargetOrderItemParameterSpec(), target.getPath());
        }
        else if (rule.isSetTargetOrderItemFilter()){
            loadMultiInstanceDefinition(rule, item, rule.getTargetOrderItemFilter(), target, true);
        }
        else {
            // Without a filter, each distinct target spec of any sequence is tried, and each
            // definition found is stored per spec.
            Set<OrderItemSpecRef> candidateSpecs = new HashSet<OrderItemSpecRef>();
            for (TransformationSequenceType sequence : model.getAllTransformationSequences()) {
                candidateSpecs.add(sequence.getTargetOrderItemSpec());
            }
            for (OrderItemSpecRef candidate : candidateSpecs) {
                loadMultiInstanceDefinition(rule, item, candidate, target, false);
            }
        }
    }

    private void loadMultiInstanceDefinition(MappingRuleType rule, AbstractMappingRuleItemType item, OrderItemParameterSpecRefType parameterSpec, String path)
    throws NoSuchEntityException
    {
        OrderTransformationModel.MultiInstanceDefinition def = getMultiInstanceDefinition(
            rule, item,
            model.getOrderItemParameterSpecification(parameterSpec).getComplexDataType(),
            path
        );
        // A null definition (bad path, no single repeating group, or unusable key) records
        // nothing.
        if (def != null) {
            multiInstanceDefinitionByRuleItem.put(item, def);
        }
    }

    private void loadMultiInstanceDefinition(MappingRuleType rule, AbstractMappingRuleItemType item, OrderItemSpecRef orderItemSpec, MappingPropertyRefType target, boolean unambiguous)
    throws NoSuchEntityException
    {
        ComplexDataTypeRefType cdt;
        String path;
        String targetProperty = target.getStringValue();
        // If the property is the spec's DYNAMIC special property, the path resolves in the rule's
        // target parameter spec type; otherwise it resolves in the order item spec's type with the
        // property name prepended.
        if (targetProperty.equals(model.getSpecialOrderItemProperty(OrderTransformationModel.SpecialOrderItemProperty.DYNAMIC, orderItemSpec))) {
            cdt = model.getOrderItemParameterSpecification(rule.getTargetOrderItemParameterSpec()).getComplexDataType();
            path = target.getPath();
        }
        else {
            cdt = model.getOrderItemSpec(orderItemSpec).getComplexDataType();
            path = target.getStringValue() + target.getPath();
        }
        OrderTransformationModel.MultiInstanceDefinition def = getMultiInstanceDefinition(
            rule, item,
            cdt,
            path
        );
        if (def != null) {
            if (unambiguous) {
                multiInstanceDefinitionByRuleItem.put(item, def);
            }
            else {
                multiInstanceDefinitionByRuleItemAndOrderItemSpec.put(new MultiKey(OrderItems.getUniversalName(orderItemSpec), item), def);
            }
        }
    }

    private OrderTransformationModel.MultiInstanceDefinition getMultiInstanceDefinition(
        MappingRuleType rule, AbstractMappingRuleItemType item,
        ComplexDataTypeRefType complexDataType,
        String targetPath
    ){
        // A path without a leading '/' starts with a property element, which the loop skips by
        // starting at index 1.
        boolean hasProperty = !targetPath.startsWith("/");
        String propertyName = (hasProperty ? OrderItems.getPropertyName(targetPath) : "");
        NamedElementType[] cdtPath = getCDTPath(complexTypeMgr, complexDataType, targetPath);
        if (cdtPath == null) {
            return null;
        }
        GroupType instance = null;
        String instancePath = "";
        GroupMetadataImpl groupMetaDataImpl = null;
        // instancePath collects names up to and including the first repeating group: for
        // "/site/address/street" where only address repeats, it becomes "/site/address".
        for (int i = (hasProperty ? 1 : 0); i < cdtPath.length; i++) {
            NamedElementType namedElement = cdtPath[i];
            if (instance == null) {
                instancePath += '/' + namedElement.getName();
            }
            // Only a group counts as repeating; repeating simple elements are ignored.
            if (namedElement.getMaxOccurs() > 1
                && namedElement instanceof GroupType)
            {
                // A second repeating group on the same path gives no definition.
                if (instance != null) {
                    // Nested multi-instance groups are not supported
                    return null;
                }
                instance = (GroupType)namedElement;
                // Look up the group's metadata so the definition can be attached to it.
                try {
                    // A failed metadata lookup is logged, and the definition is still built, just
                    // not attached.
                    AttributeMetadata metaData = model.getAttributeMetadata(
                        "{" + rule.getTargetOrderItemParameterSpec().getNamespace() + "}" + rule.getTargetOrderItemParameterSpec().getName(),
                        instancePath
                    );
                    if (metaData != null && metaData instanceof GroupMetadataImpl) {
                        groupMetaDataImpl = (GroupMetadataImpl)metaData;
                    }
                }
                catch (NoSuchEntityException e) {
                    LOG.error("Exception while getting attribute metadata:" + instancePath, e);
                }
            }
        }
        if (instance == null) {
            return null;
        }
        KeyDefType keyDef = instance.getKeyDef();
        // Only a key definition with exactly one key yields a definition.
        if (keyDef == null
            || keyDef.getKeyArray().length != 1)
        {
            // Compound keys are not handled.
            return null;
        }
        // Continuing the example, key "./id" becomes "/site/address/id".
        final String keyPath = instancePath + '/' + normalizeKeydefPath(keyDef.getKeyArray(0));
        // The property name is prepended, so the key resolves in the same form as targetPath.
        NamedElementType[] cdtKeyPath = getCDTPath(
            complexTypeMgr,
            complexDataType,
            propertyName + keyPath //Append property name
        );
        // The key must resolve and must end on a non-group element.
        if (cdtKeyPath == null
            || cdtKeyPath[cdtKeyPath.length - 1] instanceof GroupType)
        {
            // The specified key is either invalid or is not at the correct level.
            return null;
        }

        final String finalInstancePath = instancePath;
        OrderTransformationModel.MultiInstanceDefinition multiInstanceDefinition = new OrderTransformationModel.MultiInstanceDefinition() {
            @Override
            public String getInstancePath() {
                return finalInstancePath;
            }
            @Override
            public String getInstanceKeyPath() {
                return keyPath;
            }
        };

        // Attaches the definition only when the group's metadata was found.
        if(groupMetaDataImpl != null) {
            groupMetaDataImpl.setMultiInstanceDefinition(multiInstanceDefinition);
        }

        return multiInstanceDefinition;

    }

    /**
     * Strips a leading "./", so "./id" becomes "id"; other values are returned unchanged.
     */
    private String normalizeKeydefPath(String keyPath) {
        return (keyPath.startsWith("./") ? keyPath.substring(2) : keyPath);
    }

    /**
     * Returns the element matched for each path component, or null if the type has no elements,
     * the path is empty, or any component fails to match.
     */
    public static NamedElementType[] getCDTPath(ComplexTypeManager complexTypeMgr, ComplexDataTypeRefType complexDataType, String path) {
        List<NamedElementType> namedElements = complexTypeMgr.getComplexTypeElements(complexDataType.getName(), complexDataType.getNamespace());
        if (namedElements.isEmpty() || path.isEmpty()) {
            return null;
        }
        NamedElementType[] namedElementsArray = namedElements.toArray(new NamedElementType[namedElements.size()]);
        String[] pathParts = OrderItems.getPathComponents(path);
        NamedElementType[] cdtPath = new NamedElementType[pathParts.length];
        return (getCDTPath(complexTypeMgr, pathParts, cdtPath, namedElementsArray, 0) ? cdtPath : null);
    }

    /**
     * Matches path[level] to the first element with that name and recurses into a group's
     * children; this is true only when the last component matches, and a non-group before the end
     * fails.
     */
    private static boolean getCDTPath(ComplexTypeManager complexTypeMgr, String[] path, NamedElementType[] cdtPath, NamedElementType[] namedElements, int level) {
        NamedElementType matched = null;
        for (NamedElementType namedElement : namedElements) {
            if (path[level].equals(namedElement.getName())) {
                matched = namedElement;
                cdtPath[level] = namedElement;
                break;
            }
        }
        if (matched == null) {
            return false;
        }
        int nextIndex = (level + 1);
        if (nextIndex == path.length) {
            return true;
        }
        if (matched instanceof GroupType) {
            return getCDTPath(complexTypeMgr, path, cdtPath, GroupType.class.cast(matched).getElementArray(), nextIndex);
        }
        return false;
    }

    /**
     * The per-item definition wins; otherwise the per-spec map is read with the target's spec
     * reference and the item, giving null if it holds nothing.
     */
    public OrderTransformationModel.MultiInstanceDefinition getMultiInstanceDefinition(AbstractMappingRuleItemType mappingRuleItem, OrderItem target) {
        OrderTransformationModel.MultiInstanceDefinition result = multiInstanceDefinitionByRuleItem.get(mappingRuleItem);
        if (result == null) {
            result = multiInstanceDefinitionByRuleItemAndOrderItemSpec.get(new MultiKey(target.getOrderItemSpecRef(), mappingRuleItem));
        }
        return result;
    }

}
