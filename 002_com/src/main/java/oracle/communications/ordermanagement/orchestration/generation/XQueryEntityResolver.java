package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.EntityType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.xmlmetadata.EntityKey;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.SchemaType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XQueryEntityResolver {

    /**
     * Compiled lazily without synchronization; concurrent first calls may each compile it, which
     * yields equivalent patterns.
     */
    private static Pattern univNamePattern;
    private final Model model;

    private Log log;


    public XQueryEntityResolver(Model model) {
        Validate.notNull(model, "Model is null");
        this.model = model;
    }

    /**
     * Finds an entity based on given schema type and value. The value can contain absolute QName, relative QName.
     * Absolute QName is string value like "{namespace}localName". Absolute QName consists from
     * namespace and local name. Absolute QName must be encapsulated between '{' and '}'. Relative QName is string value
     * like prefix:name where prefix is mapped with namespace. Prefix to namespace bindings are specific for target
     * system. OSM system uses namespace in place of prefix. Relative QName support is deprecated now. The relative QName
     * uses one of two binding mechanisms: namespace or default namespace. Relative QName has three forms:
     * prefix:NCName, NamespaceURI:NCName or :NCName where prefix is some string and NamespaceURI is another string. In
     * first and second cases entity namespace is determined by the corresponded namespace. In third case entity
     * namespace is determined as default namespace. The NCName is non-colonized name which means entity local (short)
     * name.
     *
     * @param type
     *            entity schema type
     * @param valueNodes
     *            list with values which may contain absolute QName, relative QName or separate values for entity
     *            namespace and local name represented by the object attributes.
     * @param defaultNamespace
     *            default namespace will be used as namespace in case missing entity namespace attribute
     * @return found entity
     */
    public EntityType findEntity(SchemaType type, List<Node> valueNodes, String defaultNamespace) {
        EntityType entity = null;
        // Only the first node is examined; remaining nodes are ignored, and a null or empty list
        // gives null.
        if (CollectionUtils.isNotEmpty(valueNodes)) {
            Node first = valueNodes.get(0);
            entity = findEntity(type, first, defaultNamespace);
        }
        return entity;
    }

    /**
     * Finds an entity based on given schema type and value. The value can contain absolute QName, relative QName.
     * Absolute QName is string value like "{namespace}localName". Absolute QName consists from
     * namespace and local name. Absolute QName must be encapsulated between '{' and '}'. Relative QName is string value
     * like prefix:name where prefix is mapped with namespace. Prefix to namespace bindings are specific for target
     * system. OSM system uses namespace in place of prefix. Relative QName support is deprecated now. The relative QName
     * uses one of two binding mechanisms: namespace or default namespace. Relative QName has three forms:
     * prefix:NCName, NamespaceURI:NCName or :NCName where prefix is some string and NamespaceURI is another string. In
     * first and second cases entity namespace is determined by the corresponded namespace. In third case entity
     * namespace is determined as default namespace. The NCName is non-colonized name which means entity local (short)
     * name.
     *
     * @param type
     *            entity schema type
     * @param value
     *            object string value which may contain absolute QName, relative QName or separate values for entity
     *            namespace and local name represented by the object attributes.
     * @param defaultNamespace
     *            default namespace will be used as namespace in case missing entity namespace attribute
     * @return found entity
     */
    public EntityType findEntity(SchemaType type, Node value, String defaultNamespace) {
        EntityType entity = null;
        if (value != null) {
            String stringValue = XMLHelper.getText(value);
            if (StringUtils.isNotBlank(stringValue)) {
                // try with universal name
                Matcher matcher = createUniversalNameMatcher(stringValue);
                if (matcher.matches()) {
                    entity = findEntityByUniversalName(type, matcher, defaultNamespace);
                }
            }

            // if we don't have entity it tries with namespace and local name
            if (entity == null) {
                if (value instanceof Element) {
                    Element elem = (Element) value;
                    String name = elem.getAttribute("name");
                    // if namespace is blank, default namespace will be used
                    String namespace = StringUtils.defaultIfBlank(elem.getAttribute("namespace"), defaultNamespace);
                    entity = getEntity(type, namespace, name);
                }
            }

            // if we don't have entity it tries with namespace prefix (deprecated)
            if (entity == null && StringUtils.isNotBlank(stringValue)) {
                String[] split = stringValue.split(":(?=[^:]*$)", 2);
                String namespace;
                String name;
                if (split.length == 2) {
                    // if namespace is missing, default namespace will be used
                    if (split[0].isEmpty()) {
                        namespace = defaultNamespace;
                    }
                    else {
                        namespace = split[0];
                    }
                    name = split[1];
                }
                else {
                    namespace = defaultNamespace;
                    name = split[0];
                }
                entity = getEntity(type, namespace, name);

                // The warning is logged only when this deprecated form actually resolved an
                // entity.
                if (entity != null) {
                    getLog().warn("Colon-separated syntax '" + stringValue + "' is deprecated; use universal syntax '{"
                            + namespace + "}" + name + "' instead.");
                }
            }

        }
        return entity;
    }

    /**
     * Finds an entity based on given schema type and absolute QName. Absolute QName is string value like
     * "{namespace}localName". Absolute QName consists from namespace and local name. Absolute QName
     * must be encapsulated between '{' and '}'.
     *
     * @param type
     *            entity schema type
     * @param universalName
     *            object string value which is absolute QName.
     * @param defaultNamespace
     *            default namespace will be used as namespace in case missing entity namespace attribute
     * @return found entity
     */
    public EntityType findEntityByUniversalName(SchemaType type, String universalName, String defaultNamespace) {
        EntityType entity = null;
        if (StringUtils.isNotBlank(universalName)) {
            Matcher matcher = createUniversalNameMatcher(universalName);
            if (matcher.matches()) {
                entity = findEntityByUniversalName(type, matcher, defaultNamespace);
            }
        }
        return entity;
    }

    private EntityType findEntityByUniversalName(SchemaType type, Matcher matcher, String defaultNamespace) {
        int namespaceIndex = 2;
        int localNameIndex = 3;

        // Group 2 is null when no braces were given, so the default namespace is used; a blank
        // braced namespace also falls back.
        String namespace = StringUtils.defaultIfBlank(matcher.group(namespaceIndex), defaultNamespace);
        String name = matcher.group(localNameIndex);
        return getEntity(type, namespace, name);
    }

    /**
     * Returns an entity based on given schema type, namespace and local name.
     *
     * @param type
     *            entity schema type
     * @param namespace
     *            entity namespace
     * @param name
     *            entity local (short) name
     * @return resolved entity
     */
    public EntityType getEntity(SchemaType type, String namespace, String name) {
        EntityType entity = null;
        // A null type or a blank name or namespace returns null without a lookup, so a blank
        // default namespace with an unqualified name finds nothing.
        if (type != null && StringUtils.isNotBlank(name) && StringUtils.isNotBlank(namespace)) {
            EntityKey key = new EntityKey(name, namespace, type);
            try {
                entity = model.getEntity(key);
            }
            catch (Exception e) {
                getLog().warn("Can't find entity identified by namespace="
                        + namespace + "; name="
                        + name + "; type=" + type);
            }
        }
        return entity;
    }

    private Log getLog() {
        if (log == null) {
            log = LogFactory.getLog(XQueryEntityResolver.class);
        }
        return log;
    }

    private static Matcher createUniversalNameMatcher(String stringValue) {
        Pattern pattern = getUniversalNamePattern();
        return pattern.matcher(stringValue);
    }

    // group 1 is not needed
    // 2 group - Namespace URI
    // 3 group - NCName
    private static Pattern getUniversalNamePattern() {
        if (univNamePattern == null) {
            // Group 1 is the optional braced prefix, group 2 the namespace inside it, group 3 the
            // local name; \S+ in group 2 is greedy, so "{a}b}c" yields namespace "a}b" and name
            // "c".
            univNamePattern = Pattern.compile("(\\{(\\S+)\\})?(\\S+)");
        }
        return univNamePattern;
    }

}
