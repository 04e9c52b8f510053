package oracle.communications.ordermanagement.datadictionary;

/**
 * This implementation of the NamespaceManager interface is intended to be
 * a placeholder in case clients need access to an implementation of NamespaceManager
 * without the overhead called for by implementors.
 */
public class DefaultNamespaceManager implements NamespaceManager {

	/**
	 * Every id maps to this one namespace, whatever its value.
	 */
	@Override
	public String getComplexTypeNamespaceById(long complexTypeId) {
		// only one namespace used--this is the ootb oms namespace
		return "urn:com:metasolv:oms:xmlapi:1";
	}

	@Override
	public long getComplexTypeId(String xsiType, String xsiTypeNamespace) {
		// Every type name and namespace maps to id 1.
		return 1;
	}

	@Override
	public String getComplexTypeNameById(long complexTypeId) {
		return "omsAny";
	}

	@Override
	public String getNamespacePrefix(String namespace) {
		// No prefixes are ever issued; callers receive an empty string.
		return "";
	}

	@Override
	public String getNamespacePrefixFromComplexTypeFullName(String fullName) {
		return "";
	}

	@Override
	public String getNamespaceFromComplexTypeFullName(String fullName) {
		return "urn:com:metasolv:oms:xmlapi:1";
	}

}
