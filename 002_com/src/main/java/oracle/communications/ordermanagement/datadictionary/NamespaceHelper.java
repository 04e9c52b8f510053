package oracle.communications.ordermanagement.datadictionary;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/*
 * Helper class to process all the mnemonic path related to complex type.
 */
public final class NamespaceHelper {

	private static final char LSB = '['; // Left square bracket "["
	private static final char LCB = '{'; // Left curly bracket "{"
	private static final char RCB = '}'; // Right curly bracket "}"
	private static final char QTM = '\''; // The QTM (quote mark) character is
	// an apostrophe (')
	private static final char DQTM = '"'; // The DQTM (double quotemark)

	// character is a
	// doublequote(")
	private static final char EQN = '='; // The EQN (equal) sign is (=)

	private static final String ASN = "@"; // The at sign is @
	private static final String COLON = ":"; // The colon is ':'

	private transient String mnemonic = ""; // mnemonic has been assigned the
	// empty string ("")

	private transient String complexTypeNs = NamespaceManager.OSM_NS_URI; // complexTypeNs
	// has
	// been
	// assigned
	// a
	// default
	// value
	private transient String complexTypeName = NamespaceManager.OSM_TYPE_NAME; // complexTypeName has been assigned
	// type "omsAny"
	private transient long complexTypeId = NamespaceManager.OSM_TYPE_ID; // complexTypeId is a long primitive type
	// and is assigned the value NamespaceManager.OSM_TYPE_ID
	private transient String indexId = null;

	/**
	 * The method create new NamespaceHelper object
	 * 
	 * @param path
	 * @return NamespaceHelper object
	 */
	public static NamespaceHelper createNamespaceHelper(final String path) {

		return new NamespaceHelper(path);

	}// end createNamespaceHelper

	/**
	 * The method create new NamespaceHelper object
	 * 
	 * @param element
	 * @return NamespaceHelper object
	 */
	public static NamespaceHelper createNamespaceHelper(final Element element) {

		return new NamespaceHelper(element);

	}// end createNamespaceHelper

	/**
	 * Constructor
	 * 
	 * @param path
	 */
	public NamespaceHelper(final String path) {

		final NamespaceManager namespaceManager = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();

		// the path is not null and not the empty string
		if (path != null && path.length() > 0) {

			final Map<String, String> attrs = getAllAttrs(path); // attributes parsed from the mnemonic path

			if (attrs.containsKey(NamespaceManager.OSM_MNEMONIC)) {

				mnemonic = attrs.get(NamespaceManager.OSM_MNEMONIC);

			} // end if statement

			if (attrs.containsKey(NamespaceManager.OSM_INDEX)) {
				indexId = attrs.get(NamespaceManager.OSM_INDEX);
			} // end if statement

			if (attrs.containsKey(NamespaceManager.COMPLEX_TYPE_NAME)) {
				complexTypeName = attrs.get(NamespaceManager.COMPLEX_TYPE_NAME);
			} // end if statement

			if (attrs.containsKey(NamespaceManager.COMPLEX_TYPE_NS)) {
				complexTypeNs = attrs.get(NamespaceManager.COMPLEX_TYPE_NS);
			} // end if statement

			// The id is looked up again even when no type clause was found, using whichever of
			// name and namespace are still the defaults.
			complexTypeId = namespaceManager.getComplexTypeId(complexTypeName, complexTypeNs);

		} // end if statement

	}// end NamespaceHelper method

	/**
	 * Constructor
	 * 
	 * @param element
	 */
	public NamespaceHelper(final Element element) {

		if (element != null) {

			mnemonic = element.getLocalName() == null ? element.getNodeName() : element.getLocalName();
			final NamedNodeMap attrsMap = element.getAttributes();

			if (attrsMap != null) {

				populateTypeNamespaceInfo(element, attrsMap);

			} // end if statement

		} // end if statement
	}// end NamespaceHelper method

	/**
	 * This method determines if the type is a complex type
	 * 
	 * @return true if complexTypeId is not the default OSM type id
	 */
	public boolean isComplexType() {

		// Any id other than the omsAny id counts as complex, including whatever the manager
		// returns for an unknown type.
		return complexTypeId != NamespaceManager.OSM_TYPE_ID;
	}// end isComplexType method

	/**
	 * This method returns mnemonic
	 * 
	 * @return mnemonic
	 */
	public String getMnemonic() {

		return mnemonic;

	}// end getMnemonicmethod

	/**
	 * This method returns complexTypeId
	 * 
	 * @return complexTypeId
	 */
	public long getComplexTypeId() {

		return complexTypeId;

	}// end getComplexTypeId method

	/**
	 * This method returns complexTypeName
	 * 
	 * @return complexTypeName
	 */
	public String getComplexTypeName() {

		return complexTypeName;

	}// end getComplexTypeName method

	/**
	 * This method returns complexTypeNs
	 * 
	 * @return complexTypeNs
	 */
	public String getComplexTypeNamespace() {

		return complexTypeNs;

	}// end getComplexTypeNamespace method

	/**
	 * This method sets indexId
	 */
	public void setIndexId(final String indexId) {

		this.indexId = indexId;

	}// end setIndexId method

	/**
	 * This method gets indexId
	 * 
	 * @return indexId
	 */
	public String getIndexId() {

		return indexId;
	}// end getIndexId method

	// This method return something like
	// "workOrder[@type='{urn:com:metasolv:oms:xmlapi:1}omsAny']"
	/**
	 * This method returns the mnemonic with its type clause
	 * 
	 * @return mnemonic and type
	 */
	public String getMnemonicAndType() {

		final StringBuilder mnemonicBuilder = new StringBuilder(getMnemonic());
		mnemonicBuilder.append(LSB).append(ASN).append(NamespaceManager.COMPLEX_TYPE_ATTR).append(EQN).append(QTM);

		mnemonicBuilder.append(LCB).append(getComplexTypeNamespace()).append(RCB).append(getComplexTypeName())
				.append(QTM).append(']');

		return mnemonicBuilder.toString();

	}// end getMnemonicAndType

	// This method return something like
	// "workOrder[@type='{urn:com:metasolv:oms:xmlapi:1}omsAny' and @index='1']" or
	// "workOrder[@type='{urn:com:metasolv:oms:xmlapi:1}omsAny']"

	/**
	 * This method returns the mnemonic with its type clause and, if present, its index clause
	 * 
	 * @return mnemonic, type and index
	 */
	public String getMnemonicAndTypeWithIndexIfPersent() {

		final StringBuilder mnemonicBuilder = new StringBuilder(getMnemonic());
		mnemonicBuilder.append(LSB).append(ASN).append(NamespaceManager.COMPLEX_TYPE_ATTR).append(EQN).append(QTM);
		mnemonicBuilder.append(LCB).append(getComplexTypeNamespace()).append(RCB).append(getComplexTypeName())
				.append(QTM);

		// An empty index is treated like a missing one, so no "@index=''" clause is ever written.
		if (StringUtils.isNotEmpty(indexId)) {

			mnemonicBuilder.append(" and ").append(ASN).append(NamespaceManager.OSM_INDEX).append(EQN).append(QTM)
					.append(indexId).append(QTM).append(']');

		} else {
			mnemonicBuilder.append(']');
		} // end if statement

		return mnemonicBuilder.toString();

	}// end getMnemonicAndTypeWithIndexIfPersent method

	// This method return somthing like "a" or "a[@index='1']"
	/**
	 * This method returns the mnemonic with its index clause if present
	 * 
	 * @return mnemonic and index
	 */
	public String getMnemonicWithIndexIfPersent() {

		final StringBuilder mnemonicBuilder = new StringBuilder(getMnemonic());
		if (StringUtils.isNotEmpty(indexId)) {

			mnemonicBuilder.append(LSB).append(ASN).append(NamespaceManager.OSM_INDEX).append(EQN).append(QTM)
					.append(indexId).append(QTM).append(']');

		} // end if statement

		return mnemonicBuilder.toString();

	}// end getMnemonicWithIndexIfPersent method

	/**
	 * This method reads the complex type name and namespace from the "type" or
	 * "xsi:type" attribute of the element
	 * 
	 * @param element
	 * @param attrsMap
	 * 
	 */
	private void populateTypeNamespaceInfo(final Element element, final NamedNodeMap attrsMap) {

		final Map<String, String> attrs = new HashMap<String, String>();
		int i = 0;

		for (; i < attrsMap.getLength(); i++) {
			final Node node = attrsMap.item(i);
			final String nodeName = node.getNodeName();

			// A plain "type" value must have the "{ns}name" form; without braces name and
			// namespace stay as they were, but the id is still recomputed.
			if (nodeName.equals(NamespaceManager.COMPLEX_TYPE_ATTR)) {

				final String xsiTypeValue = node.getNodeValue();

				if (StringUtils.isEmpty(xsiTypeValue) == false) {

					getTypeAndNamespaceValue(attrs, xsiTypeValue);
				} // end if statement

				if (attrs.containsKey(NamespaceManager.COMPLEX_TYPE_NAME)) {

					complexTypeName = attrs.get(NamespaceManager.COMPLEX_TYPE_NAME);
				}

				if (attrs.containsKey(NamespaceManager.COMPLEX_TYPE_NS)) {

					complexTypeNs = attrs.get(NamespaceManager.COMPLEX_TYPE_NS);
				} // end if statement

				final NamespaceManager namespaceManager = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();

				complexTypeId = namespaceManager.getComplexTypeId(complexTypeName, complexTypeNs);

				break; // break statement. This breaks the for loop
			}

			// Attributes other than the two type attributes are skipped.
			if (!nodeName.equals(NamespaceManager.SCHEMA_TYPE)) {
				continue; // continue statement. Continue with the for loop.
			}

			final String xsiTypeValue = node.getNodeValue();

			if (!StringUtils.isEmpty(xsiTypeValue)) {

				extractTypeNamespaceInfo(element, attrsMap, xsiTypeValue);
			}

			break; // break statement. This breaks the for loop
		} // for loop

	}// end populateTypeNamespaceInfo method

	/**
	 * This method reads the complex type name and namespace from a prefixed
	 * "xsi:type" value
	 * 
	 * @param element
	 * @param attrsMap
	 * @param xsiTypeValue
	 */
	private void extractTypeNamespaceInfo(final Element element, final NamedNodeMap attrsMap, String xsiTypeValue) {

		// Only a value of the form "prefix:name" is used; a value with no colon or more than one
		// leaves the defaults in place.
		if (!StringUtils.isEmpty(xsiTypeValue)) {

			final String[] parts = xsiTypeValue.split(COLON); // prefix and local name

			if (parts.length == 2) {

				final String namespaceAttr = NamespaceManager.SCHEMA_ATTR_PS + parts[0];

				Node namespaceAttrNode = attrsMap.getNamedItem(namespaceAttr);
				for (Node n = element.getParentNode(); namespaceAttrNode == null && n instanceof Element; n = n.getParentNode()) {
					namespaceAttrNode = ((Element) n).getAttributes().getNamedItem(namespaceAttr);
				}

				// For "p:Order" the namespace is taken from the nearest "xmlns:p" attribute on this
				// element or an ancestor.
				if (namespaceAttrNode == null) { // no namespace declaration in scope, use the element's namespace

					complexTypeNs = element.getNamespaceURI();

				} else {

					complexTypeNs = namespaceAttrNode.getNodeValue();

				} // end if statement else statement

				complexTypeName = parts[1];

				final NamespaceManager namespaceManager = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();

				complexTypeId = namespaceManager.getComplexTypeId(complexTypeName, complexTypeNs);

			} // end if statement

		} // end if statement

	}// end extractTypeNamespaceInfo method

	/**
	 * This method returns the quoted value of a clause, trying quotes first and
	 * then double quotes
	 * 
	 * @param clauseValue
	 */
	private String getClauseValue(final String clauseValue) {

		String value = getClauseValue(clauseValue, QTM);

		if (value == null) {

			value = getClauseValue(clauseValue, DQTM);
		}

		return value;

	}// end getClauseValue method

	/**
	 * This method returns the value between the first two occurrences of the
	 * given quote character
	 * 
	 * @param clauseValue
	 * @param chQuoteOrDoubleQuote
	 */
	private String getClauseValue(final String clauseValue, final char chQuoteOrDoubleQuote) {

		String value;

		if (StringUtils.isEmpty(clauseValue) == false) {

			final int beginIndex = clauseValue.indexOf(chQuoteOrDoubleQuote);
			int endIndex = 0;

			if (beginIndex >= 0) {

				endIndex = beginIndex + 1;
			}

			// When no opening quote is found the search runs from 0 and the result is rejected by
			// the check below.
			endIndex = clauseValue.indexOf(chQuoteOrDoubleQuote, endIndex);

			// Requires beginIndex > 0, so a quote in the first position is not accepted; the
			// callers pass text starting with "=", so the quote is never at 0 there.
			if (beginIndex > 0 && endIndex > 0) {

				value = clauseValue.substring(beginIndex + 1, endIndex);

			} else {

				value = null;
			}// end if statement
		} else {

			value = null;
		} // end if statement

		return value;

	}// end getClauseValue method

	/**
	 * This method puts the complex type name and namespace of a value like
	 * "{namespace}name" into attrs
	 * 
	 * @param attrs
	 * @param nameAndNs
	 */
	private void getTypeAndNamespaceValue(final Map<String, String> attrs, final String nameAndNs) {

		// Uses the last closing brace, so in "{a}b}c" the namespace is "a}b" and the name "c".
		final int nsBeginIndex = nameAndNs.indexOf(LCB);
		final int nsEndIndex = nameAndNs.lastIndexOf(RCB);

		if (nsBeginIndex >= 0 && nsEndIndex > 0) {

			final String complexTypeNs = nameAndNs.substring(nsBeginIndex + 1, nsEndIndex);

			final String complexTypeName = nameAndNs.substring(nsEndIndex + 1);

			attrs.put(NamespaceManager.COMPLEX_TYPE_NAME, complexTypeName);
			attrs.put(NamespaceManager.COMPLEX_TYPE_NS, complexTypeNs);
		} // end if statement

	}// end getTypeAndNamespaceValue method

	/**
	 * This method parses a single "name='value'" clause into attrs
	 * 
	 * @param attrs
	 * @param clause
	 */

	private void getOneClause(final Map<String, String> attrs, final String clause) {

		final int idx = clause.indexOf(EQN);

		// idx > 0 rejects a clause with no name before the equals sign.
		if (idx > 0) {

			// The value is taken from the text starting at "=", for example "='{ns}t' and " gives
			// "{ns}t".
			final String clauseValue = getClauseValue(clause.substring(idx));

			if (!StringUtils.isEmpty(clauseValue)) {

				final String clausename = clause.substring(0, idx).trim();

				if (clausename.equals(NamespaceManager.OSM_INDEX)) {

					attrs.put(NamespaceManager.OSM_INDEX, clauseValue);

				} else if (clausename.equals(NamespaceManager.COMPLEX_TYPE_ATTR)) {

					// Clause names other than index and type are ignored.
					getTypeAndNamespaceValue(attrs, clauseValue);

				} // end if statement - else if statement

			} // end if statement

		} // end if statement

	}// end getOneClause method

	/**
	 * This method parses all the clauses separated by "@" into attrs
	 * 
	 * @param attrs
	 * @param allClauses
	 */
	private void getAllClauses(final Map<String, String> attrs, final String allClauses) {

		// Splitting on "@" means a "@" inside a quoted value would split that value.
		final String[] clauses = allClauses.split(ASN);

		for (final String clause : clauses) {

			if (!StringUtils.isEmpty(clause)) {

				getOneClause(attrs, clause);

			}
		}

	}// end getAllClauses method

	/**
	 * This method returns the mnemonic and the clause attributes of a mnemonic path
	 * 
	 * @param mnemonicPath
	 */
	private Map<String, String> getAllAttrs(final String mnemonicPath) {

		String mnemonic;
		final Map<String, String> attrs = new HashMap<String, String>();

		if (StringUtils.isEmpty(mnemonicPath) == false) {

			final int idxStartMnemonic = mnemonicPath.indexOf('[');

			// A path starting with "[" has no mnemonic before it and is taken whole as the
			// mnemonic.
			if (idxStartMnemonic > 0) {

				mnemonic = mnemonicPath.substring(0, idxStartMnemonic);

				final String allclauses = mnemonicPath.substring(idxStartMnemonic);

				if (!StringUtils.isEmpty(allclauses)) {

					getAllClauses(attrs, allclauses);
				}

			} else {
				mnemonic = mnemonicPath;
			}

			// The mnemonic is always put into the map for a non-empty path, so the constructor
			// always replaces the empty default.
			attrs.put(NamespaceManager.OSM_MNEMONIC, mnemonic);
		}

		return attrs;

	}

}
