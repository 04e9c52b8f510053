package oracle.communications.ordermanagement.datadictionary;

/**
 * Constant names and values shared by the path parser and the XML reader; the methods map complex
 * types to ids and namespaces.
 */
public interface NamespaceManager {

	// the attribute type of XML element
	String COMPLEX_TYPE_ATTR = "type";

	// the attribute mnemonic of XML element
	String OSM_MNEMONIC = "mnemonic";
	
	/**
	 * Attribute name of the index clause in a mnemonic path.
	 */
	String OSM_INDEX = "index";

	// the temporary attribute for storing complextype's name
	String COMPLEX_TYPE_NAME = "osm_complex_type_name";

	
	// the temporary attribute for storing complextype's namespace
	String COMPLEX_TYPE_NS = "osm_complex_type_namespace";

	/**
	 * Prefixed type attribute; its value is "prefix:name" and is resolved through an
	 * "xmlns:prefix" declaration.
	 */
	String SCHEMA_TYPE = "xsi:type";

	// the text for building the XML element's attribute (through concatenating with the prefix of the corresponding namespace)
	String SCHEMA_ATTR_PS = "xmlns:";

	// the default complexType id (complexType "omsAny")
	long OSM_TYPE_ID = 1;

	//the default name of OSM complexType
	String OSM_TYPE_NAME = "omsAny";

	//the default namespace of OSM complexType
	String OSM_NS_URI = "urn:com:metasolv:oms:xmlapi:1";

	//The name of XMLSchema namespace prefix
	String XSI_ATTR = "xmlns:xsi";

	//the namespace uri of XMLSchema namespace prefix
	String XSI_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema-instance";

	//get id of complexType with the given namespace
	long getComplexTypeId(String complexTypeName, String namespaceUri);

	//get complexType's namespace by id
	String getComplexTypeNamespaceById(long complexTypeId);

	//get complexType's name by id
	String getComplexTypeNameById(long complexTypeId);

	//get prefix of namespace by its uri
	String getNamespacePrefix(String namespaceUri);

	// extract namespace prefix from complexTypeFullName
	String getNamespacePrefixFromComplexTypeFullName(String complexTypeFullName);

	// extract namespace uri from complexTypeFullName
	String getNamespaceFromComplexTypeFullName(String complexTypeFullName);

}
