/*
 * Builds attribute metadata for one complex data type and stores it in a map supplied by the
 * caller. Each load first resolves the complex type and uses buildCdtMaps to flatten its element
 * tree into path-keyed maps of simple elements and groups, with paths like "/addr/city".
 * getParentGroupMetadata then builds the enclosing group metadata recursively and caches it in
 * attributeMetadataByPath. Parameter specs are stored by absolute path under the parameter spec's
 * universal name. Order item specs get one map per top-level group, keyed by paths relative to
 * that group. The complex type and the path maps stay on the instance between load calls.
 */
package oracle.communications.ordermanagement.orchestration.transformation.model;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexDataTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;
import com.oracle.xmlns.communications.ordermanagement.model.GroupType;
import com.oracle.xmlns.communications.ordermanagement.model.NamedElementType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ParameterType;
import com.oracle.xmlns.communications.ordermanagement.model.SimpleElementType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads metadata for attributes in a parameter or order item specification into a map keyed by
 * parameter or property name.
 *
 */
public class AttributeMetadataLoader {
    private static final Log LOG = LogFactory.getLog(AttributeMetadataLoader.class);
    /**
     * Output map shared with the caller; keys are either a parameter spec's universal name or an
     * order item's universal name followed by a top-level group path such as "/addr".
     */
    private final Map<String, SortedMap<String, AttributeMetadata>> attributeMetadataByPropertyOrParameter;
    private final ComplexTypeManager complexTypeMgr;
    /**
     * Holds attribute entries and the group entries cached by getParentGroupMetadata, both keyed
     * by absolute path.
     */
    private final SortedMap<String, AttributeMetadata> attributeMetadataByPath = new TreeMap<String, AttributeMetadata>();
    private final Map<String, SimpleElementType> simpleTypeByPath = new HashMap<String, SimpleElementType>();
    private final Map<String, GroupType> groupByPath = new HashMap<String, GroupType>();

    /**
     * Last resolved complex type; it is also used in the group-not-found warning.
     */
    private ComplexType complexType;

    public AttributeMetadataLoader(Map<String, SortedMap<String, AttributeMetadata>> attributeMetadataByPropertyOrParameter, ComplexTypeManager complexTypeMgr) {
        this.attributeMetadataByPropertyOrParameter = attributeMetadataByPropertyOrParameter;
        this.complexTypeMgr = complexTypeMgr;
    }

    /**
     * Loads attribute metadata for the parameters of a parameter specification into the {@code attributeMetadataByPropertyOrParameter} map of the loader.
     *
     * @param parameterSpec The parameter specification from which the complex data type will be extracted and traversed in order to create attribute metadata
     */
    public void load(OrderItemParameterSpecificationType parameterSpec) {
        ParameterType[] parameters = parameterSpec.getParameterArray();

        ComplexDataTypeRefType ref = parameterSpec.getComplexDataType();

        if (ref != null) {
            this.complexType = this.complexTypeMgr.findComplexType(ref.getName(), ref.getNamespace());
        }

        if (this.complexType == null) {
            LOG.debug("Complex data type not found for Parameter spec " + OrderItems.getUniversalName(parameterSpec));
            return;
        }

        // Starts from an empty parent path, so every key in the two path maps begins with "/".
        this.buildCdtMaps("", this.complexTypeMgr.getComplexTypeElements(complexType.getName(), this.complexType.getNamespace()));

        for (ParameterType param : parameters) {
            String path = param.getPath();
            // For "/a/b" this resolves the group "/a"; for a top-level "/x" it returns null, which
            // is accepted below.
            AttributeMetadata parentMetadata = getParentGroupMetadata(path);
            SimpleElementType el = this.simpleTypeByPath.get(path);

            // Skips the parameter when its path is not a simple element, or when it is nested but
            // its group chain could not be resolved.
            if (el == null || parentMetadata == null && !getParentPath(path).isEmpty()) {
                LOG.warn("Complex Data Type Element not found for parameter " + path + " of Parameter spec " + OrderItems.getUniversalName(parameterSpec));
                continue;
            }

            this.attributeMetadataByPath.put(path, new AttributeMetadataImpl(param, el, parentMetadata));
        }

        // The map counts the cached group entries too, and the same map instance is handed to the
        // output map, not a copy.
        if (this.attributeMetadataByPath.size() > 0) {
            String parameterUniversalName = OrderItems.getUniversalName(parameterSpec.getName(), parameterSpec.getNamespace());
            this.attributeMetadataByPropertyOrParameter.put(parameterUniversalName, this.attributeMetadataByPath);
        }
    }

    /**
     * Loads attribute metadata for the properties of the complex data type associated to the OrderItemSpec into the {@code attributeMetadataByPropertyOrParameter} map of the loader.
     *
     * @param orderItemSpec The OrderItemSpec from which the complex data type will be extracted and traversed in order to create attribute metadata
     */
    public void load(OrderItemSpec orderItemSpec) {
        ComplexDataTypeRefType ref = orderItemSpec.getComplexDataType();
        String orderItemUniversalName = OrderItems.getUniversalName(orderItemSpec);
        AttributeMetadata previousGroupMetadata;

        if (ref != null) {
            this.complexType = this.complexTypeMgr.findComplexType(ref.getName(), ref.getNamespace());
        }

        if (this.complexType == null) {
            LOG.debug("Complex data type not found for Order Item spec " + orderItemUniversalName);
            return;
        }
        this.buildCdtMaps("", this.complexTypeMgr.getComplexTypeElements(this.complexType.getName(), this.complexType.getNamespace()));

        // Iterates a HashMap, so the order in which properties are processed is not fixed.
        for (String propertyPath : this.groupByPath.keySet()) {
            // A lastIndexOf of 0 means a single segment such as "/addr"; deeper groups are still
            // reached through the prefix match below.
            if (propertyPath.lastIndexOf('/') != 0) {
                // only top level groups define properties, nested groups are skipped
                continue;
            }

            String propertyPathsPrefix = propertyPath + '/';

            // Reuses one scratch map for each property; clearing it also drops the cached groups,
            // so each property rebuilds its own group metadata.
            this.attributeMetadataByPath.clear();
            for (String path : this.simpleTypeByPath.keySet()) {
                if (!path.startsWith(propertyPathsPrefix)) {
                    continue;
                }

                // A null result means some group between the property and this attribute could not
                // be resolved.
                previousGroupMetadata = this.getParentGroupMetadata(path);
                if (previousGroupMetadata == null) {
                    LOG.warn("Complex Data Type Element not found for attribute " + path + " of Order Item spec " + orderItemUniversalName);
                    continue;
                }

                this.attributeMetadataByPath.put(path, new AttributeMetadataImpl(this.simpleTypeByPath.get(path), previousGroupMetadata));
            }

            if (!this.attributeMetadataByPath.isEmpty()) {
                SortedMap<String, AttributeMetadata> attributeMetadataByPropertyPath = new TreeMap<String, AttributeMetadata>();
                for(String attrPath : this.attributeMetadataByPath.keySet()) {
                    // Strips the property path, so with propertyPath "/addr" the key "/addr/city"
                    // becomes "/city". The cached group entry "/addr" becomes the empty key. A
                    // copy is needed because the scratch map is cleared for the next property.
                    attributeMetadataByPropertyPath.put(attrPath.substring(propertyPath.length()), this.attributeMetadataByPath.get(attrPath));
                }
                this.attributeMetadataByPropertyOrParameter.put(orderItemUniversalName + propertyPath, attributeMetadataByPropertyPath);
            }
        }
    }

    /**
     * Returns null for a top-level path, when a group in the enclosing chain cannot be resolved,
     * or when the parent path is not a group. Otherwise it creates the parent's GroupMetadataImpl
     * once and reuses it from the cache.
     */
    private AttributeMetadata getParentGroupMetadata(String path) {
        String parentPath = getParentPath(path);

        if (parentPath.isEmpty()) {
            return null;
        }

        AttributeMetadata parentMetadata = this.attributeMetadataByPath.get(parentPath);

        // check cache in the attributeMetadataByPath map
        if (parentMetadata != null) {
            return parentMetadata;
        }

        // resolve the metadata of the enclosing group first
        parentMetadata = getParentGroupMetadata(parentPath);
        // A null grandparent is acceptable only when the parent is itself top-level, for example
        // "/a" in "/a/b".
        if (parentMetadata == null && !getParentPath(parentPath).isEmpty()) {
            return null;
        }

        GroupType group = this.groupByPath.get(parentPath);
        if (group == null) {
            LOG.warn("Complex Data Type group not found for path " + parentPath + " of complex type " + OrderItems.getUniversalName(this.complexType));
            return null;
        }

        // The enclosing group's metadata is passed in so the new group can tell whether it sits
        // inside a multivalue ancestor.
        parentMetadata = new GroupMetadataImpl(group, parentMetadata);
        this.attributeMetadataByPath.put(parentPath, parentMetadata);
        return parentMetadata;
    }

    /**
     * "/a/b" gives "/a", and both "/a" and "a" give "".
     */
    private String getParentPath(String path) {
        int lastSeparator = path.lastIndexOf('/');
        return lastSeparator == -1 ? "" : path.substring(0, lastSeparator);
    }

    /**
     * Array overload used when recursing into a group's children; elements that are neither simple
     * elements nor groups are ignored.
     */
    private void buildCdtMaps(String parentPath, NamedElementType[] elements) {
        String elPath;

        for (NamedElementType element : elements) {
            elPath = parentPath + "/" + element.getName();
            if (element instanceof SimpleElementType) {
                this.simpleTypeByPath.put(elPath, (SimpleElementType)element);
            } else if (element instanceof GroupType) {
                GroupType group = (GroupType)element;
                this.groupByPath.put(elPath, group);
                buildCdtMaps(elPath, group.getElementArray());
            }
        }
    }

    /**
     * List overload used for the top-level elements returned by the complex type manager. It
     * applies the same rules as the array form, and a repeated path overwrites the earlier entry.
     */
    private void buildCdtMaps(String parentPath, List<NamedElementType> elements) {
        String elPath;

        for (NamedElementType element : elements) {
            elPath = parentPath + "/" + element.getName();
            if (element instanceof SimpleElementType) {
                this.simpleTypeByPath.put(elPath, (SimpleElementType)element);
            } else if (element instanceof GroupType) {
                GroupType group = (GroupType)element;
                this.groupByPath.put(elPath, group);
                buildCdtMaps(elPath, group.getElementArray());
            }
        }
    }
}
