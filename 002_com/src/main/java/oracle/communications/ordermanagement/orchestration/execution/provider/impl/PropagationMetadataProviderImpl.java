/*
 * Loads orchestration model XML and answers two questions: which order view nodes may propagate
 * data forward or in reverse, and whether a mapping rule accepts an external fulfillment state.
 * setXmlObjects clears all state, then collects item specs, propagatable parameters grouped by
 * complex data type and direction, and mapping rules keyed by QName. On the first node query,
 * mnemonic paths are built by joining each item spec's ControlData/OrderItem path with its dynamic
 * parameter name, a type predicate and each sub-parameter path. Those paths are then resolved to
 * node ids against each order type and source's view template and cached. setXmlObjects must run
 * first, since it creates the maps that the queries read.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.impl;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexDataTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.ExternalFulfillmentStateRef;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentStateFilterType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ParameterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.execution.provider.PropagationMetadataProvider;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class PropagationMetadataProviderImpl extends XmlEntityProvider implements PropagationMetadataProvider {

    /**
     * Entity type name handed to the XmlEntityProvider superclass.
     */
    private static final String XML_TYPE = "orchestrationModel";

    private static final Log LOG = LogFactory.getLog(PropagationMetadataProviderImpl.class);

    private final MetaData metadata;

    /**
     * Only parameters with at least one propagation flag are stored, keyed first by complex data
     * type ref and then by direction; a ref whose map would be empty gets no entry.
     */
    private Map<ComplexDataTypeRefType, Map<Direction, Set<ParameterType>>> paramsByCdtRef;
    private Set<OrderItemSpec> itemSpecs;
    /**
     * Resolved view node ids, cached per order type and source and filled on first request by
     * getDirectionalNodeIds.
     */
    private Map<OrderTypeNSource, Map<Direction, Set<Long>>> nodeIds;
    /**
     * Null means not built yet; reset sets it back to null so the next query rebuilds the paths
     * from the newly loaded model.
     */
    private Map<Direction, Set<MnemonicPath>> mnemonicPaths;
    /**
     * Keyed by QName(namespace, name); a later rule with the same QName replaces the earlier one.
     */
    private Map<QName, MappingRuleType> mappingRules;

    private enum Direction {
        FORWARD, REVERSE;
    }

    public PropagationMetadataProviderImpl(MetaData metadata) {
        super(XML_TYPE);
        // The metadata is required because loadDirectionalNodeIds reads order view templates from
        // it.
        if (metadata == null) {
            throw new IllegalArgumentException("Metadata is null.");
        }

        this.metadata = metadata;
    }

    public MetaData getMetadata() {
        return metadata;
    }

    @Override
    public Set<Long> getForwardPropagatableNodeIds(OrderTypeNSource orderDef) {
        Set<Long> notNull;
        // The FORWARD entry is absent when no path exists for that direction. Otherwise the cached
        // set is wrapped read-only so callers cannot change the cache.
        Set<Long> fwd = getDirectionalNodeIds(orderDef).get(Direction.FORWARD);
        if (fwd != null) {
            notNull = Collections.unmodifiableSet(fwd);
        } else {
            //set of forward nodes is not defined
            notNull = Collections.emptySet();
        }
        return notNull;
    }

    @Override
    public Set<Long> getReversePropagatableNodeIds(OrderTypeNSource orderDef) {
        Set<Long> notNull;
        // As in the forward case, REVERSE is absent when no loaded parameter sets the reverse flag
        // or no item spec has a dynamic parameters property, and the caller then gets an empty
        // set.
        Set<Long> rev = getDirectionalNodeIds(orderDef).get(Direction.REVERSE);
        if (rev != null) {
            notNull = Collections.unmodifiableSet(rev);
        } else {
            //set of reverse nodes is not defined
            notNull = Collections.emptySet();
        }
        return notNull;
    }

    private Map<Direction, Set<Long>> getDirectionalNodeIds(OrderTypeNSource orderDef) {
        // A null order definition yields an empty map, so both public getters return an empty set.
        if (orderDef == null) {
            return Collections.emptyMap();
        }
        Map<Direction, Set<Long>> directionalNodeIds = nodeIds.get(orderDef);
        // Each order type and source is resolved once and reused until the next reset.
        if (directionalNodeIds == null) {
            directionalNodeIds = loadDirectionalNodeIds(orderDef);
            nodeIds.put(orderDef, directionalNodeIds);
        }
        return directionalNodeIds;
    }

    private Map<Direction, Set<Long>> loadDirectionalNodeIds(OrderTypeNSource orderDef) {
        Map<Direction, Set<Long>> directionalNodeIds = new EnumMap<Direction, Set<Long>>(Direction.class);
        ViewTemplate viewTemplate = orderDef.getViewTemplate();
        // The template is looked up by view template, order type and order source together,
        // because the same mnemonic path can map to different node ids in different order views.
        OrderViewTemplate orderViewTemplate = getMetadata().getOrderViewTemplate(viewTemplate, orderDef.getOrderType(),
                orderDef.getOrderSource());

        for (Map.Entry<Direction, Set<MnemonicPath>> entry : getPropagatableMnemonicPaths().entrySet()) {
            Direction direction = entry.getKey();
            // A direction gets an entry even if none of its paths resolve, so the getters then see
            // an empty set rather than null.
            Set<Long> nodeIdsForDir = directionalNodeIds.get(direction);
            if (nodeIdsForDir == null) {
                nodeIdsForDir = new HashSet<Long>();
                directionalNodeIds.put(direction, nodeIdsForDir);
            }

            for (MnemonicPath path : entry.getValue()) {
                ViewNode viewNode = orderViewTemplate.findDescendant(path);
                // Paths that this template does not contain are skipped, which lets one shared
                // path set serve order types whose views differ.
                if (viewNode != null) {
                    nodeIdsForDir.add(viewNode.getNodeID());
                }
            }
        }

        return directionalNodeIds;
    }

    private Map<Direction, Set<MnemonicPath>> getPropagatableMnemonicPaths() {
        // The paths are built and debug-logged once per model load, on the first node-id lookup
        // after setXmlObjects.
        if (mnemonicPaths == null) {
            mnemonicPaths = loadPropagatableMnemonicPaths();
            logLoadedPropagatableMnemonicPaths();
        }
        return mnemonicPaths;
    }

    private Map<Direction, Set<MnemonicPath>> loadPropagatableMnemonicPaths() {
        Map<Direction, Set<MnemonicPath>> mnemonicPaths = new EnumMap<Direction, Set<MnemonicPath>>(Direction.class);

        // Paths from all item specs are merged by direction; an identical path from two specs is
        // kept once through MnemonicPath equality in the HashSet.
        for (OrderItemSpec itemSpec : getOrderItemSpecs()) {
            Map<Direction, Set<MnemonicPath>> pathsForItemSpec = loadPathsForItemSpec(itemSpec);

            for (Map.Entry<Direction, Set<MnemonicPath>> entry : pathsForItemSpec.entrySet()) {
                Direction direction = entry.getKey();
                Set<MnemonicPath> paths = entry.getValue();

                Set<MnemonicPath> pathsForDir = mnemonicPaths.get(direction);
                if (pathsForDir == null) {
                    pathsForDir = new HashSet<MnemonicPath>();
                    mnemonicPaths.put(direction, pathsForDir);
                }
                pathsForDir.addAll(paths);
            }
        }

        return mnemonicPaths;
    }

    /**
     * Builds the propagatable mnemonic paths of an item spec, grouped by
     * direction. Item specs without a dynamic parameters property yield an
     * empty map. The item part of the path carries the item's complex type
     * when one is defined: <br>
     * {@code ControlData/OrderItem[@type='{ns}RowType']}
     * </p>
     * otherwise it does not: <br>
     * {@code ControlData/OrderItem}
     * </p>
     */
    private final Map<Direction, Set<MnemonicPath>> loadPathsForItemSpec(OrderItemSpec itemSpec) {
        Map<Direction, Set<MnemonicPath>> pathsForSpec = new EnumMap<Direction, Set<MnemonicPath>>(Direction.class);

        // This is null when the spec names no complex data type, and the item path then carries no
        // type predicate.
        ComplexType itemSpecComplexType = getComplexType(itemSpec);
        String dynamicParamName = getDynamicPropertyName(itemSpec);

        // Without a dynamic parameter name the spec contributes nothing and the empty map is
        // returned.
        if (dynamicParamName != null) {
            // ControlData/OrderItem
            // ControlData/OrderItem[@type='{ns}RowType']
            MnemonicPath itemPath = createItemMnemonicPath(itemSpecComplexType);

            // dynamicParam[@type]/path => all possible paths
            Map<Direction, Set<MnemonicPath>> propagatablePaths = createAllPossiblePaths(dynamicParamName);

            // append all possible paths to item path => itemPath/dynamicParam[@type]/path
            for (Map.Entry<Direction, Set<MnemonicPath>> entry : propagatablePaths.entrySet()) {
                // Paths from every parameter spec are combined with this item's path, whichever
                // item spec those parameters were declared for.
                Direction direction = entry.getKey();
                Set<MnemonicPath> paths = new HashSet<MnemonicPath>();
                pathsForSpec.put(direction, paths);

                for (MnemonicPath propagatablePath : entry.getValue()) {
                    // For example, ControlData/OrderItem[@type='{ns}Row'] joined with
                    // dyn[@type='{pns}P']/a/b gives
                    // ControlData/OrderItem[@type='{ns}Row']/dyn[@type='{pns}P']/a/b.
                    MnemonicPath fullPath = itemPath.append(propagatablePath);
                    paths.add(fullPath);
                }
            }
        }

        return pathsForSpec;
    }

    private Map<Direction, Set<MnemonicPath>> createAllPossiblePaths(String dynamicParameterName) {
        Map<Direction, Set<MnemonicPath>> mnemonicPaths = new EnumMap<Direction, Set<MnemonicPath>>(Direction.class);

        // This forms every combination of complex data type ref, direction and parameter. A
        // parameter flagged for both directions therefore yields the same path under FORWARD and
        // under REVERSE.
        for (Map.Entry<ComplexDataTypeRefType, Map<Direction, Set<ParameterType>>> cdtMapEntry : getPropagatableParamsByCdtRef()
                .entrySet()) {
            ComplexDataTypeRefType cdtRefType = cdtMapEntry.getKey();
            for (Map.Entry<Direction, Set<ParameterType>> dirMapEntry : cdtMapEntry.getValue().entrySet()) {
                Direction direction = dirMapEntry.getKey();

                Set<MnemonicPath> directionPaths = mnemonicPaths.get(direction);
                if (directionPaths == null) {
                    directionPaths = new HashSet<MnemonicPath>();
                    mnemonicPaths.put(direction, directionPaths);
                }

                for (ParameterType param : dirMapEntry.getValue()) {
                    // The parameter's path string is parsed into segments by
                    // MnemonicPath.buildFromString before being appended.
                    String path = param.getPath();
                    MnemonicPath mnemonicPath = createMnemonicPath(dynamicParameterName, cdtRefType, path);
                    directionPaths.add(mnemonicPath);
                }

            }
        }
        return mnemonicPaths;
    }

    @Override
    protected void setXmlObjects(List<? extends XmlObject> data) {
        // Resetting first makes a reload replace the earlier model and drop both caches. Objects
        // that are not OrchestrationModelDocument are ignored.
        reset();
        for (XmlObject obj : data) {
            if (obj instanceof OrchestrationModelDocument) {
                OrchestrationModelDocument modelDoc = (OrchestrationModelDocument) obj;
                processOrchestrationModel(modelDoc.getOrchestrationModel());
            }
        }
    }

    private void processOrchestrationModel(OrchestrationModelType model) {
        if (model != null) {
            // Item specs, parameter specs and mapping rules from several documents accumulate in
            // the shared collections.
            for (OrderItemSpec itemSpec : model.getOrderItemSpecArray()) {
                processItemSpec(itemSpec);
            }

            for (OrderItemParameterSpecificationType paramSpec : model.getOrderItemParameterSpecificationArray()) {
                processParameterSpec(paramSpec);
            }

            for (MappingRuleType mappingRule : model.getMappingRuleArray()) {
                processMappingRule(mappingRule);
            }
        }
        // This runs once per document, even for a null model, so later log entries show the
        // cumulative parameter content.
        logLoadedPropagatableParameters();
    }

    private void processMappingRule(MappingRuleType mappingRule) {
        this.mappingRules.put(new QName(mappingRule.getNamespace(), mappingRule.getName()), mappingRule);
    }

    private void processItemSpec(OrderItemSpec itemSpec) {
        this.itemSpecs.add(itemSpec);
    }

    private void processParameterSpec(OrderItemParameterSpecificationType paramSpec) {
        ComplexDataTypeRefType cdtRef = paramSpec.getComplexDataType();
        // An existing map for the same ref is reused, so parameter specs that name the same
        // complex data type merge their parameters.
        Map<Direction, Set<ParameterType>> propagatableParams = this.paramsByCdtRef.get(cdtRef);
        if (propagatableParams == null) {
            propagatableParams = new HashMap<Direction, Set<ParameterType>>();
        }
        for (ParameterType param : paramSpec.getParameterArray()) {
            processParameter(param, propagatableParams);
        }
        // A spec with no propagatable parameters leaves no entry, so createAllPossiblePaths never
        // sees an empty direction map.
        if (!propagatableParams.isEmpty()) {
            this.paramsByCdtRef.put(cdtRef, propagatableParams);
        }
    }

    private void processParameter(ParameterType param, Map<Direction, Set<ParameterType>> propagatableParams) {
        // The two checks are independent, so a single parameter can be listed under both
        // directions.
        if (isSupportsForwardPropagation(param)) {
            Set<ParameterType> fwdParams = propagatableParams.get(Direction.FORWARD);
            if (fwdParams == null) {
                fwdParams = new HashSet<ParameterType>();
                propagatableParams.put(Direction.FORWARD, fwdParams);
            }
            fwdParams.add(param);
        }
        if (isSupportsReversePropagation(param)) {
            Set<ParameterType> revParams = propagatableParams.get(Direction.REVERSE);
            if (revParams == null) {
                revParams = new HashSet<ParameterType>();
                propagatableParams.put(Direction.REVERSE, revParams);
            }
            revParams.add(param);
        }
    }

    private boolean isSupportsForwardPropagation(ParameterType param) {
        // The flag counts only when it is present and true; an absent flag means no propagation.
        return param.isSetSupportsForwardPropagation() && (param.getSupportsForwardPropagation());
    }

    private boolean isSupportsReversePropagation(ParameterType param) {
        return param.isSetSupportsReversePropagation() && (param.getSupportsReversePropagation());
    }

    private Map<ComplexDataTypeRefType, Map<Direction, Set<ParameterType>>> getPropagatableParamsByCdtRef() {
        // Falls back to an empty map before any model is loaded.
        if (paramsByCdtRef != null) {
            return paramsByCdtRef;
        }
        return Collections.emptyMap();
    }

    private Set<OrderItemSpec> getOrderItemSpecs() {
        if (itemSpecs != null) {
            return itemSpecs;
        }
        return Collections.emptySet();
    }

    private void reset() {
        // Each collection is replaced with a new instance, so results already handed out are not
        // changed by a reload.
        this.nodeIds = new HashMap<OrderTypeNSource, Map<Direction, Set<Long>>>();
        // lazy
        this.mnemonicPaths = null;
        this.paramsByCdtRef = new HashMap<ComplexDataTypeRefType, Map<Direction, Set<ParameterType>>>();
        this.itemSpecs = new HashSet<OrderItemSpec>();
        this.mappingRules = new HashMap<QName, MappingRuleType>();

    }

    private void logLoadedPropagatableParameters() {
        if (LOG.isDebugEnabled()) {
            // The output lists each type as {namespace}name, then each direction, then the XML
            // text of each parameter, indented by level.
            StringBuilder sb = new StringBuilder("Loaded propagatable parameter specifications:")
                    .append(System.lineSeparator());
            for (Map.Entry<ComplexDataTypeRefType, Map<Direction, Set<ParameterType>>> cdtEntry : paramsByCdtRef
                    .entrySet()) {
                ComplexDataTypeRefType cdtRef = cdtEntry.getKey();
                sb.append("{").append(cdtRef.getNamespace()).append("}").append(cdtRef.getName()).append(":")
                        .append(System.lineSeparator());
                for (Map.Entry<Direction, Set<ParameterType>> dirEntry : cdtEntry.getValue().entrySet()) {
                    sb.append("    ").append(dirEntry.getKey()).append(":").append(System.lineSeparator());
                    for (ParameterType param : dirEntry.getValue()) {
                        sb.append("        ").append(param.xmlText()).append(System.lineSeparator());
                    }
                }
            }
            LOG.debug(sb.toString());
        }
    }

    private void logLoadedPropagatableMnemonicPaths() {
        if (LOG.isDebugEnabled()) {
            // Sorting by string form gives a stable, readable log, since HashSet iteration order
            // is arbitrary.
            final Comparator<MnemonicPath> c = new Comparator<MnemonicPath>() {
                @Override
                public int compare(MnemonicPath o1, MnemonicPath o2) {
                    return o1.toString().compareTo(o2.toString());
                };
            };

            StringBuilder sb = new StringBuilder("Loaded propagatable mnemonic paths:").append(System.lineSeparator());
            for (Map.Entry<Direction, Set<MnemonicPath>> entry : mnemonicPaths.entrySet()) {
                sb.append(entry.getKey()).append(":").append(System.lineSeparator());
                Set<MnemonicPath> paths = entry.getValue();
                List<MnemonicPath> sortedPaths = new ArrayList<MnemonicPath>(paths);
                Collections.sort(sortedPaths, c);
                for (MnemonicPath path : sortedPaths) {
                    sb.append("    ").append(path).append(System.lineSeparator());
                }
            }
            LOG.debug(sb.toString());
        }
    }

    /**
     * Creates mnemonic path of the next form:
     * {@code dynamicParamName[@type='{cdtRef.ns}cdtRef.name']/subparamPath}
     */
    private static MnemonicPath createMnemonicPath(String dynamicParameterName,
            ComplexDataTypeRefType dynamicParameterTypeRef, String subParameterPath) {
        // For example, the name dyn with a ref of namespace urn:x and name T gives the first
        // segment dyn[@type='{urn:x}T'].
        String dynamicParameterMnemonic = dynamicParameterName + getCdtTypeDeclaration(dynamicParameterTypeRef);

        MnemonicPath dynamicParameterPath = new MnemonicPath(dynamicParameterMnemonic);
        MnemonicPath subParamPath = MnemonicPath.buildFromString(subParameterPath);

        return dynamicParameterPath.append(subParamPath);
    }

    private static MnemonicPath createItemMnemonicPath(ComplexType complexType) {

        // Every item path starts from the ControlData root.
        MnemonicPath controlDataPath = new MnemonicPath("ControlData");

        String itemPathString = "OrderItem";
        // The type predicate is added only when a complex type was resolved for the spec.
        if (complexType != null) {
            itemPathString = itemPathString + getCdtTypeDeclaration(complexType);
        }
        return controlDataPath.append(itemPathString);

    }

    private static ComplexType getComplexType(OrderItemSpec itemSpec) {

        ComplexDataTypeRefType itemSpecComplexTypeRef = getComplexTypeRef(itemSpec);

        if (itemSpecComplexTypeRef != null) {
            // The type is looked up by name and namespace in the shared manager, and its result is
            // returned unchanged.
            ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();

            return complexTypeMgr.findComplexType(itemSpecComplexTypeRef.getName(),
                    itemSpecComplexTypeRef.getNamespace());
        }
        return null;
    }

    private static String getDynamicPropertyName(OrderItemSpec itemSpec) {
        // Returns null when the spec does not set the property, which makes loadPathsForItemSpec
        // skip the spec.
        if (itemSpec.isSetDynamicParametersProperty()) {
            return itemSpec.getDynamicParametersProperty().getStringValue();
        }
        return null;
    }

    private static ComplexDataTypeRefType getComplexTypeRef(OrderItemSpec itemSpec) {
        if (itemSpec.isSetComplexDataType()) {
            return itemSpec.getComplexDataType();
        }
        return null;
    }

    private static String getCdtTypeDeclaration(ComplexType complexType) {
        String cdtNamespace = complexType.getNamespace();
        String cdtType = complexType.getName();

        return getCdtTypeDeclaration(cdtNamespace, cdtType);
    }

    private static String getCdtTypeDeclaration(ComplexDataTypeRefType cdtRef) {
        String cdtNamespace = cdtRef.getNamespace();
        String cdtType = cdtRef.getName();

        return getCdtTypeDeclaration(cdtNamespace, cdtType);
    }

    private static String getCdtTypeDeclaration(String cdtNamespace, String cdtType) {
        // For example, namespace urn:a and type Row give [@type='{urn:a}Row'].
        return "[@type='{" + cdtNamespace + "}" + cdtType + "']";
    }

	@Override
	public boolean supportsExternalFulfillmentState(QName mappingRuleRef, EntityReferenceType orderComponentSpec,
            String externalFulfillmentState) {
        // An unknown mapping rule QName means the state is not supported.
        MappingRuleType mappingRule = mappingRules.get(mappingRuleRef);
        if (mappingRule != null) {
            for (FulfillmentStateFilterType fulfillmentStateFilter : mappingRule.getFulfillmentStateFilterArray()) {
				EntityReferenceType componentRef = fulfillmentStateFilter.getOrderComponentRef();
	            // A filter applies only when both name and namespace match the given order
	            // component.
	            if (orderComponentSpec.getName().equals(componentRef.getName()) &&
					orderComponentSpec.getNamespace().equals(componentRef.getNamespace())) {
	            	for (ExternalFulfillmentStateRef externalFulfillmentStateReference : fulfillmentStateFilter.getFulfillmentStateRefArray()) {
						// The state must exactly equal the reference's string value; the first
						// match returns true, and if no filter matches the result is false.
						if (externalFulfillmentState.equals(externalFulfillmentStateReference.getStringValue())) {
	            			return true;
	            		}
	            	}
	            }
            }
        }
		return false;
	}

}
