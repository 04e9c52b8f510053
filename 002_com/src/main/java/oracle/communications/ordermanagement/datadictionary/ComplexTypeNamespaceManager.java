/*
 * Builds lookup tables from an array of complex types once, in the constructor, and answers the
 * interface's queries from them. Each type is indexed by id and by name/namespace key in both
 * directions, and by its "{namespace}name" full name. Each namespace gets a generated prefix.
 * Lookups that miss return fixed fallback values instead of null.
 */
package oracle.communications.ordermanagement.datadictionary;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.util.HashMap;
import java.util.Map;

public class ComplexTypeNamespaceManager extends BaseComplexTypeEntityManager implements NamespaceManager {
    /**
     * Static, so the counter is shared by every instance and keeps rising across managers; it is
     * never reset.
     */
    private static int prefixCount = 1;
    private static final String prefix = "ct";

    private final transient Map<String, ComplexType> fullNameToEntityMap = new HashMap<String, ComplexType>();
    private final transient Map<Long, EntityKey> entityIdToKeyMap = new HashMap<Long, EntityKey>();
    private final transient Map<EntityKey, Long> entityKeyToIdMap = new HashMap<EntityKey, Long>();
    private final transient Map<String, String> namespacePrefixMap = new HashMap<String, String>();

    public ComplexTypeNamespaceManager(final ComplexType[] complexTypes) {
        if (complexTypes != null) {
            for (ComplexType complexType : complexTypes) {

                String name = getEntityName(complexType);
                String namens = getEntityNamespace(complexType);
                // The full-name lookups further down only match strings in exactly this
                // "{namespace}name" form.
                String fullName = "{" + namens + "}" + name;

                EntityKey key = EntityKey.createEntityKey(name, namens);

                Long complexTypeId = complexType.getId().longValue();
                entityIdToKeyMap.put(complexTypeId, key);
                entityKeyToIdMap.put(key, complexTypeId);
                // A prefix is drawn for every type, not every namespace, so a later type in the
                // same namespace replaces the earlier prefix. For example, types in namespaces A,
                // A, B with the counter at 1 leave A mapped to ct2 and B to ct3.
                namespacePrefixMap.put(namens, getNextPrefix());
                fullNameToEntityMap.put(fullName, complexType);

            }
        }
    }

    @Override
    public long getComplexTypeId(final String typeName, final String typeNamespace) {
        Long complexTypeId = entityKeyToIdMap.get(new EntityKey(typeName, typeNamespace, ComplexType.type));
        // An unknown name/namespace yields id 1 rather than null.
        return (complexTypeId == null) ? 1L : complexTypeId.longValue();
    }

    @Override
    public String getComplexTypeNamespaceById(final long complexTypeId) {
        EntityKey key = entityIdToKeyMap.get(complexTypeId);
        // The same fallback namespace is returned by the full-name lookup below.
        return (key == null) ? "urn:com:metasolv:oms:xmlapi:1" : key.getNamespace();
    }

    @Override
    public String getComplexTypeNameById(final long complexTypeId) {
        EntityKey key = entityIdToKeyMap.get(complexTypeId);
        return (key == null) ? "omsAny" : key.getName();
    }

    @Override
    public String getNamespacePrefix(String namespace) {
        String prefix = "";

        // An unregistered namespace gets an empty prefix, not null.
        if (namespacePrefixMap.containsKey(namespace)) {
            prefix = namespacePrefixMap.get(namespace);
        }

        return prefix;
    }

    private String getNextPrefix() {
        StringBuilder prefixBuilder = new StringBuilder(prefix);
        prefixBuilder.append(prefixCount++);
        return prefixBuilder.toString();
    }

    @Override
    public String getNamespacePrefixFromComplexTypeFullName(String fullName) {
        String prefix = "";

        // The prefix comes from the type's namespace, so it follows the last-assigned rule of the
        // constructor.
        ComplexType complexType = fullNameToEntityMap.get(fullName);
        if (complexType != null) {
            String namespace = getEntityNamespace(complexType);
            prefix = getNamespacePrefix(namespace);
        }

        return prefix;
    }

    @Override
    public String getNamespaceFromComplexTypeFullName(String fullName) {
        String namespace = "urn:com:metasolv:oms:xmlapi:1";
        ComplexType complexType = fullNameToEntityMap.get(fullName);
        if (complexType != null) {
            namespace = getEntityNamespace(complexType);
        }

        return namespace;
    }
}
