package oracle.communications.ordermanagement.datadictionary;

import com.metasolv.oms.orderModel.x2002.x06.x25.KeyDefType;
import com.metasolv.oms.orderModel.x2002.x06.x25.ViewRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.NamedElementType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.SchemaType;

/**
 * 
 * ComplexTypeManager provides convenience methods to work with instances of
 * ComplexType.
 * 
 */
public final class ComplexTypeManager extends BaseComplexTypeEntityManager {
    /**
     * Keys are built from name and namespace, so two types sharing both keep only the last one
     * here, while entityIdMap keeps each id.
     */
    private final transient Map<EntityKey, ComplexType> entityMap = new HashMap<EntityKey, ComplexType>();
    private final transient Map<Long, ComplexType> entityIdMap = new HashMap<Long, ComplexType>();
    private final transient Map<EntityKey, Set<EntityKey>> parentChildMap = new HashMap<EntityKey, Set<EntityKey>>();
    private final transient Map<String, EntityKey> entityFullNameToKeyMap = new HashMap<String, EntityKey>();
    private final transient Map<EntityKey, Map<String, NamedElementType>> entityElementsMap = new HashMap<EntityKey, Map<String, NamedElementType>>();
    private final transient Map<EntityKey, Map<String, ComplexTypeElementAttribute>> overrideAttrMap = new HashMap<EntityKey, Map<String, ComplexTypeElementAttribute>>();
    private final transient Map<EntityKey, KeyDefType> entityKeyMap = new HashMap<EntityKey, KeyDefType>();

    /**
     * A null array leaves every map empty, and every lookup then returns null, an empty collection
     * or false.
     */
    public ComplexTypeManager(final ComplexType[] complexTypes) {
        if (complexTypes != null) {
            // _parentChildMap is a temp map that will be immediately
            // transformed into parentChildMap below. This temp map addresses
            // the issue where 1 or more leaf nodes in the tree may be processed
            // before its parent node. Since the child may also be a parent of
            // another child, the map entry is created but the set it holds will
            // be empty. The transformed parentChildMap ensures each members set
            // is fully populated with any of its children.
            Map<EntityKey, Set<EntityKey>> _parentChildMap = new HashMap<EntityKey, Set<EntityKey>>();
            // The first pass registers every type before any link is made, so the second pass can
            // find a parent that appears later in the array.
            for (ComplexType complexType : complexTypes) {
                EntityKey key = EntityKey.createEntityKey(getEntityName(complexType), getEntityNamespace(complexType));
                entityMap.put(key, complexType);
                entityIdMap.put(complexType.getId().longValue(), complexType);

                // put into entityFullNameToKeyMap {namespace}complexType
                StringBuilder fullName = new StringBuilder("{");
                fullName.append(getEntityNamespace(complexType)).append("}");
                fullName.append(getEntityName(complexType));
                entityFullNameToKeyMap.put(fullName.toString(), key);

                // Add entry to _parentChildMap that will contain the Set of
                // direct children for each parent (or leaf node) in the tree.
                _parentChildMap.put(key, createEntityKeySet());
            }

            // Using _parentChildMap, add each complex type to the child set of
            // its parent node.
            for (ComplexType complexType : complexTypes) {
                // Elements are resolved in a second pass because processChildElements walks up to
                // parents through getEntity, which needs every type already in entityMap.
                EntityKey key = EntityKey.createEntityKey(getEntityName(complexType), getEntityNamespace(complexType));
                ComplexTypeRefType refParent = complexType.getExtends();
                if (refParent != null) {
                    // A parent that is not in the array is ignored, so the type is then treated as
                    // having no parent for the child sets.
                    processParentChildRelationship(key, refParent, _parentChildMap);
                }
                processChildElements(complexType);
            }

            // Process the map to transform it into parentChildMap. Each entry
            // gets all direct and indirect non-abstract children, plus itself
            // if it is not abstract.
            for (EntityKey key : entityMap.keySet()) {
                Set<EntityKey> allExtChilds = createEntityKeySet();
                Set<EntityKey> childs = _parentChildMap.get(key);
                addChildren(_parentChildMap, allExtChilds, childs);
                ComplexType complexType = entityMap.get(key);
                // A type counts as concrete unless the abstract flag is both set and true.
                if (!complexType.isSetAbstract() || !complexType.getAbstract()) {
                    allExtChilds.add(key);
                }
                parentChildMap.put(key, allExtChilds);
            }

        }
    }

    private Set<EntityKey> createEntityKeySet() {
        return new HashSet<EntityKey>();
    }

    private void processParentChildRelationship(EntityKey key, ComplexTypeRefType refParent, Map<EntityKey, Set<EntityKey>> parentChildMap) {
        // Process the parent reference. Get the parent key and add ourselves
        // as a child of the parent.
        String name = refParent.getName();
        String namespace = refParent.getNamespace();
        EntityKey parentKey = EntityKey.createEntityKey(name, namespace);
        // An unknown parent has no set, so the child link is dropped.
        Set<EntityKey> childSet = parentChildMap.get(parentKey);
        if (childSet != null) {
            childSet.add(key);
        }
    }

    /**
     * The parent is resolved first, so that its inherited elements, overrides and key definition
     * already hold the full chain before they are copied.
     */
    private void inheritsParent(EntityKey key, ComplexTypeRefType refParent, Map<String, NamedElementType> elements, Map<String, ComplexTypeElementAttribute> overrideAttrs) {
        EntityKey parentKey = EntityKey.createEntityKey(refParent.getName(), refParent.getNamespace());
        ComplexType parentComplexType = getEntity(parentKey);

        if (parentComplexType != null) {
            // This recurses up the extends chain; a type that is its own ancestor would loop
            // without end.
            processChildElements(parentComplexType);

            Map<String, NamedElementType> parentElements = entityElementsMap.get(parentKey);
            if (parentElements != null) {
                // Parent elements go in before the type's own, so they come first in the order,
                // and a same-named own element replaces the value while keeping the parent's
                // position.
                elements.putAll(parentElements);
            }

            Map<String, ComplexTypeElementAttribute> parentAttrs = overrideAttrMap.get(parentKey);
            if (parentAttrs != null) {
                overrideAttrs.putAll(parentAttrs);
            }

            KeyDefType keyDef = entityKeyMap.get(parentKey);
            if (keyDef != null) {
                // The inherited key definition is stored before the type's own, so
                // processChildElements can replace it with the type's own.
                entityKeyMap.put(key, keyDef);
            }

        }
    }

    /**
     * overrideAttrs already holds the copied parent overrides, so a parent's entry for the same
     * path is copied and the copy updated, leaving the parent's entry unchanged.
     */
    private void processOverrideAttrs(ComplexType complexType, Map<String, ComplexTypeElementAttribute> overrideAttrs) {
        ComplexType.Overrides[] overrides = complexType.getOverridesArray();
        for (ComplexType.Overrides override : overrides) {
            String elementPath = override.getElementPath();
            // An inherited entry is the same object held in the parent's map, so the type's
            // override starts from a copy of it.
            ComplexTypeElementAttribute inheritedAttr = overrideAttrs.get(elementPath);
            ComplexTypeElementAttribute overrideAttr = ComplexTypeElementAttribute.createComplexTypeElementAttribute();
            if (inheritedAttr != null) {
                overrideAttr.setSignificant(inheritedAttr.isSignificant());
                overrideAttr.setDefaultValue(inheritedAttr.getDefaultValue());
                overrideAttr.setEditable(inheritedAttr.isEditable());
                for (ViewRuleType viewRule : inheritedAttr.getViewRules()) {
                    overrideAttr.addOrReplaceViewRule(viewRule);
                }
            }

            // For each attribute, only override if it is set (non-default).
            if (override.isSetSignificant()) {
                overrideAttr.setSignificant(override.getSignificant());
            }

            if (override.isSetDefaultValue()) {
                overrideAttr.setDefaultValue(override.getDefaultValue());
            }

            if (override.isSetEditable()) {
                overrideAttr.setEditable(override.getEditable());
            }

            ViewRuleType[] viewRules = override.getViewRuleArray();
            if (viewRules != null) {
                for (ViewRuleType viewRule : viewRules) {
                    // View rules accumulate with the inherited ones, and addOrReplaceViewRule
                    // decides which of them are replaced.
                    overrideAttr.addOrReplaceViewRule(viewRule);
                }
            }

            overrideAttrs.put(elementPath, overrideAttr);
        }
    }

    /**
     * This runs at most once per key and is memoized in entityElementsMap, so the constructor's
     * loop and the recursion from inheritsParent never redo a type.
     */
    private void processChildElements(ComplexType complexType) {

        EntityKey key = EntityKey.createEntityKey(getEntityName(complexType), getEntityNamespace(complexType));
        // If the complex type is not in the elements map, process the
        // complex type's elements.
        if (!entityElementsMap.containsKey(key)) {
            // Map is used to maintain order of elements and avoid
            // dups
            @SuppressWarnings("PMD.LooseCoupling")
            Map<String, NamedElementType> elements = new LinkedHashMap<String, NamedElementType>();
            Map<String, ComplexTypeElementAttribute> overrideAttrs = new HashMap<String, ComplexTypeElementAttribute>();

            // Add this complex type parent elements
            ComplexTypeRefType ref = complexType.getExtends();
            if (ref != null) {
                // Inheritance must run before the own elements and overrides are applied, so that
                // the type's values win.
                inheritsParent(key, ref, elements, overrideAttrs);
            }

            NamedElementType[] elementsList = complexType.getElementArray();

            for (NamedElementType type : elementsList) {
                String name = type.getName();
                elements.put(name, type);
            }

            // The map is stored only after the parent chain is done, so a cycle is never cut short
            // by this check.
            entityElementsMap.put(key, elements);

            processOverrideAttrs(complexType, overrideAttrs);
            overrideAttrMap.put(key, overrideAttrs);

            if (complexType.isSetKeyDef() && complexType.getKeyDef() != null) {
                entityKeyMap.put(key, complexType.getKeyDef());
            }
        }

    }

    /**
     * This gathers direct and indirect concrete children depth first, and abstract types are
     * skipped but still walked through.
     */
    private void addChildren(Map<EntityKey, Set<EntityKey>> parentChildMap, Set<EntityKey> allExtChilds, Set<EntityKey> currentChilds) {

        for (EntityKey key : currentChilds) {
            // Every key here was added in the first constructor pass, so the lookup is not null.
            ComplexType complexType = entityMap.get(key);

            if (!complexType.isSetAbstract() || !complexType.getAbstract()) {
                allExtChilds.add(key);
            }

            Set<EntityKey> childs = parentChildMap.get(key);
            // A cycle in extends would make this recursion run without end.
            addChildren(parentChildMap, allExtChilds, childs);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * oracle.communications.ordermanagement.datadictionary.BaseComplexTypeEntityManager
     * #getEntity(java.lang.String, java.lang.String)
     */
    public ComplexType getEntity(String name, String namespace) {
        return getEntity(new EntityKey(name, namespace, ComplexType.type));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * oracle.communications.ordermanagement.datadictionary.BaseComplexTypeEntityManager
     * #getEntity(java.lang.String, java.lang.String,
     * org.apache.xmlbeans.SchemaType)
     */
    public ComplexType getEntity(String name, String namespace, SchemaType schemaType) {
        return getEntity(new EntityKey(name, namespace, schemaType));
    }

    public ComplexType getEntity(EntityKey entityKey) {
        return entityMap.get(entityKey);
    }

    public ComplexType getEntity(long nodeId) {
        return entityIdMap.get(nodeId);
    }

    /**
     * Returns a collection of all complex types that extend the argument
     * ComplexType. The list excludes any abstract complex types. If the
     * ComplexType is not abstract, the list also contains the type itself.
     * 
     * @param complexType
     *            ComplexType to check for extenders
     * @return list of ComplexTypes extending the argument type.
     */
    public List<ComplexType> getConcreteTypes(ComplexType complexType) {
        return getConcreteTypes(parentChildMap, complexType);
    }

    /**
     * An unknown type has no set, so the loop throws on null.
     */
    private List<ComplexType> getConcreteTypes(Map<EntityKey, Set<EntityKey>> parentChildMap, ComplexType complexType) {

        List<ComplexType> childComplexTypes = new ArrayList<ComplexType>();

        String name = getEntityName(complexType);
        String namespace = getEntityNamespace(complexType);
        // The key is built with ComplexType.type, matching the keys that createEntityKey produced
        // in the constructor.
        EntityKey key = new EntityKey(name, namespace, ComplexType.type);
        Set<EntityKey> childs = parentChildMap.get(key);

        for (EntityKey childKey : childs) {
            ComplexType childComplexType = getEntity(childKey);
            if (childComplexType != null) {
                childComplexTypes.add(childComplexType);
            }
        }
        return Collections.unmodifiableList(childComplexTypes);
    }

    /**
     * Checks whether the name and namespace identify a complex type.
     * 
     * @param name
     *            complex type name
     * @param namespace
     *            complex type namespace
     * @return boolean corresponding to the existence of the name in the
     *         list of complex types.
     * 
     */
    public boolean isComplexType(String name, String namespace) {

        return findComplexType(name, namespace) != null;
    }

    /**
     * Returns ComplexType corresponding to name and namespace.
     * 
     * @param name
     *            complex type name
     * @param namespace
     *            complex type namespace
     * @return ComplexType corresponding to name and namespace. Or null if it
     *         does not exist.
     * 
     */
    public ComplexType findComplexType(String name, String namespace) {

        return getEntity(name, namespace);
    }

    /**
     * Returns a collection of all complex type elements that are direct or
     * inherited children of the named ComplexType.
     * 
     * @param name
     *            complex type name
     * @param namespace
     *            complex type namespace
     * @return unmodifiable list of elements, empty if the type is unknown
     * 
     */
    public List<NamedElementType> getComplexTypeElements(String name, String namespace) {
        List<NamedElementType> emptyList = Collections.emptyList();
        ObjectHolder<List<NamedElementType>> typeElements = new ObjectHolder<List<NamedElementType>>(emptyList);

        EntityKey key = new EntityKey(name, namespace, ComplexType.type);
        Map<String, NamedElementType> elementsMap = entityElementsMap.get(key);
        if (elementsMap != null) {
            // Copying the values keeps the list in inheritance order, parents first, and leaves
            // the internal map untouched.
            List<NamedElementType> returnList = new ArrayList<NamedElementType>();
            returnList.addAll(elementsMap.values());
            typeElements.setObject(returnList);
        }
        return Collections.unmodifiableList(typeElements.getObject());
    }

    /**
     * Convenience method (@see
     * ComplexTypeManager#getComplexTypeElements(String name, String namespace))
     * using the name and namespace of the argument complexType
     * 
     * @param complexType
     *            complex type, may be null
     * @return unmodifiable list of elements, empty if complexType is null
     */
    public List<NamedElementType> getComplexTypeElements(ComplexType complexType) {
        List<NamedElementType> emptyList = Collections.emptyList();
        ObjectHolder<List<NamedElementType>> typeElements = new ObjectHolder<List<NamedElementType>>(emptyList);

        if (complexType != null) {
            typeElements.setObject(getComplexTypeElements(getEntityName(complexType), getEntityNamespace(complexType)));
        }

        return Collections.unmodifiableList(typeElements.getObject());
    }

    /**
     * Returns the override attributes of the named complex type, keyed by
     * element path.
     * 
     * @param name
     *            complex type name
     * @param namespace
     *            complex type namespace
     * @return unmodifiable map of override attributes, empty if the type is unknown
     * 
     */
    public Map<String, ComplexTypeElementAttribute> getComplexTypeAttributes(String name, String namespace) {
        Map<String, ComplexTypeElementAttribute> emptyMap = Collections.emptyMap();
        ObjectHolder<Map<String, ComplexTypeElementAttribute>> overrideAttrs = new ObjectHolder<Map<String, ComplexTypeElementAttribute>>(emptyMap);

        EntityKey key = new EntityKey(name, namespace, ComplexType.type);
        Map<String, ComplexTypeElementAttribute> overrideAttrMap = this.overrideAttrMap.get(key);
        if (overrideAttrMap != null) {
            @SuppressWarnings("PMD.LooseCoupling")
            Map<String, ComplexTypeElementAttribute> returnList = new HashMap<String, ComplexTypeElementAttribute>();
            returnList.putAll(overrideAttrMap);
            overrideAttrs.setObject(returnList);
        }
        return Collections.unmodifiableMap(overrideAttrs.getObject());
    }

    /**
     * Convenience method (@see
     * ComplexTypeManager#getComplexTypeAttributes(String name, String
     * namespace)) using the name and namespace of the argument complexType
     * 
     * @param complexType
     *            complex type, may be null
     * @return unmodifiable map of override attributes, empty if complexType is null
     */
    public Map<String, ComplexTypeElementAttribute> getComplexTypeAttributes(ComplexType complexType) {
        Map<String, ComplexTypeElementAttribute> emptyMap = Collections.emptyMap();
        ObjectHolder<Map<String, ComplexTypeElementAttribute>> overrideAttrs = new ObjectHolder<Map<String, ComplexTypeElementAttribute>>(
                emptyMap);

        if (complexType != null) {
            overrideAttrs.setObject(getComplexTypeAttributes(getEntityName(complexType), getEntityNamespace(complexType)));
        }

        return Collections.unmodifiableMap(overrideAttrs.getObject());
    }

    /**
     * Returns the key definition of the named complex type, own or inherited.
     * 
     * @param name
     *            complex type name
     * @param namespace
     *            complex type namespace
     * @return key definition, or null if none
     * 
     */
    public KeyDefType getComplexTypeKeyDef(String name, String namespace) {

        EntityKey key = new EntityKey(name, namespace, ComplexType.type);
        return entityKeyMap.get(key);
    }

    /**
     * Convenience method (@see
     * ComplexTypeManager#getComplexTypeKeyDef(String name, String namespace))
     * using the name and namespace of the argument complexType
     * 
     * @param complexType
     *            complex type
     * @return key definition, or null if none
     */
    public KeyDefType getComplexTypeKeyDef(ComplexType complexType) {

        // A null complexType is not guarded here, unlike the other convenience overloads.
        return getComplexTypeKeyDef(getEntityName(complexType), getEntityNamespace(complexType));
    }

    /**
     * @param baseName
     *            name
     * @param baseNamespace
     *            namespace
     * @return true if the complex type exists and is abstract
     */
    public boolean isAbstract(String baseName, String baseNamespace) {

        EntityKey eKey = new EntityKey(baseName, baseNamespace, ComplexType.type);
        ComplexType cpxType = getEntity(eKey);

        // An abstract flag that is unset gives the schema default from getAbstract.
        return cpxType == null ? false : cpxType.getAbstract();

    }

    /**
     * @param baseName
     *            name of a complexType
     * @param baseNamespace
     *            namespace of a complexType
     * @param extName
     *            extension name of a complexType
     * @param extNamespace
     *            extension namespace of a complexType
     * @return true if the extension type is the base type or one of its
     *         concrete extenders
     */
    public boolean isExtend(String baseName, String baseNamespace, String extName, String extNamespace) {

        // A concrete extender is found through the set in parentChildMap, and equality of the
        // names also counts, so an abstract base is still true for itself.
        ObjectHolder<Boolean> isExtend = new ObjectHolder<Boolean>(Boolean.FALSE);

        EntityKey baseKey = new EntityKey(baseName, baseNamespace, ComplexType.type);
        EntityKey extendKey = new EntityKey(extName, extNamespace, ComplexType.type);
        Set<EntityKey> externdingTypes = parentChildMap.get(baseKey);

        if (externdingTypes != null) {
            if (externdingTypes.contains(extendKey)) {
                isExtend.setObject(Boolean.TRUE);
            }
        }

        // baseName and baseNamespace must not be null here.
        if (baseName.equals(extName) && baseNamespace.equals(extNamespace)) {
            isExtend.setObject(Boolean.TRUE);
        }

        return isExtend.getObject().booleanValue();

    }

    /**
     * @param baseNameAndNamespace
     *            full name of complexType {namespace}complexType
     * @param extNameAndNamespace
     *            full name of extend complexType {namespace}complexType
     * @return true if the extension type is the base type or one of its
     *         concrete extenders
     */
    public boolean isExtend(String baseNameAndNamespace, String extNameAndNamespace) {

        ObjectHolder<Boolean> isExtend = new ObjectHolder<Boolean>(Boolean.FALSE);

        // Empty or null names give false without any lookup.
        if (!StringUtils.isEmpty(baseNameAndNamespace) && !(StringUtils.isEmpty(extNameAndNamespace))) {

            EntityKey baseKey = entityFullNameToKeyMap.get(baseNameAndNamespace);
            EntityKey extendKey = entityFullNameToKeyMap.get(extNameAndNamespace);
            if (baseKey != null && extendKey != null) {
                Set<EntityKey> externdingTypes = parentChildMap.get(baseKey);
                if (externdingTypes != null) {
                    if (externdingTypes.contains(extendKey)) {
                        isExtend.setObject(Boolean.TRUE);
                    }
                }
            }

            // Equal strings are true even for names that are not known types.
            if (baseNameAndNamespace.equals(extNameAndNamespace)) {
                isExtend.setObject(Boolean.TRUE);
            }

        }
        return isExtend.getObject().booleanValue();

    }

    /**
     * Get all complexTypes
     * 
     * @return Collection of ComplexType
     */
    public Collection<ComplexType> getAllComplexTypes() {
        return Collections.unmodifiableCollection(entityMap.values());
    }

    /**
     * Getting a list of ComplexType. This list starts with the given complex type "name"/"namespace" followed by its ancestors up the inheritance hierarchy
     * 
     * @param name
     *            ComplexType name
     * @param namespace
     *            ComplexType namespace
     * @return List of ComplexType
     */
    public List<ComplexType> getAncestors(String name, String namespace) {
        // The chain stops at the first parent that cannot be found; a cycle in extends would loop
        // without end.
        List<ComplexType> ancestors = new ArrayList<ComplexType>();

        ComplexType complexType = findComplexType(name, namespace);
        if (complexType != null) {
            ancestors.add(complexType);

            ObjectHolder<ComplexTypeRefType> refParent = new ObjectHolder<ComplexTypeRefType>(complexType.getExtends());
            while (refParent.getObject() != null) {
                String parentName = refParent.getObject().getName();
                String parentNamespace = refParent.getObject().getNamespace();

                ComplexType parentComplexType = findComplexType(parentName, parentNamespace);
                if (parentComplexType == null) {
                    refParent.setObject(null);
                } else {
                    ancestors.add(parentComplexType);
                    refParent.setObject(parentComplexType.getExtends());
                }
            }
        }
        return ancestors;
    }

}
