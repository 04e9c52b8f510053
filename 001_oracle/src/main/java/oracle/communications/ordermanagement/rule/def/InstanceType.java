/*
 * Maps an instance kind between its stored database code and its XML type name, and wraps the
 * resolved kind as a serializable value. The constructor picks the lookup from the TypeSource.
 * Each lookup compares the string against the three enum constants in turn, so an unknown string
 * fails at construction rather than later.
 */
package oracle.communications.ordermanagement.rule.def;

import java.io.Serializable;

public class InstanceType implements Serializable {

	private static final long serialVersionUID = 7552782379330327404L;
	// warning, do not change these strings values. They are persistent.
	public static final String DB_EXTERNAL_INSTANCE_TYPE = "externalInstance";
	public static final String DB_INLINE_INSTANCE_TYPE = "inlineInstance";
	public static final String DB_XQUERY_INSTANCE_TYPE = "xqueryInstance";

	public static final String XML_EXTERNAL_INSTANCE_TYPE = "externalInstanceType";
	public static final String XML_INLINE_INSTANCE_TYPE = "inlineInstanceType";
	public static final String XML_XQUERY_INSTANCE_TYPE = "xqueryInstanceType";

	public static enum TypeSource {
		DB_SOURCE, XML_SOURCE
	};

	public static enum Type {
		EXTERNAL_INSTANCE(DB_EXTERNAL_INSTANCE_TYPE, XML_EXTERNAL_INSTANCE_TYPE), INLINE_INSTANCE(
				DB_INLINE_INSTANCE_TYPE, XML_INLINE_INSTANCE_TYPE), XQUERY_INSTANCE(
				DB_XQUERY_INSTANCE_TYPE, XML_XQUERY_INSTANCE_TYPE);

		private final String dbValue;
		private final String xmlValue;

		private Type(String dbValue, String xmlValue) {
			this.dbValue = dbValue;
			this.xmlValue = xmlValue;
		}

		public String dbValue() {
			return dbValue;
		}

		public String xmlValue() {
			return xmlValue;
		}

		/**
		 * Matching is exact and case-sensitive; null or any unlisted string, such as
		 * inlineinstance, throws a RuntimeException that names the bad value.
		 */
		public static Type valueOfDb(String dbValue) {
			if (EXTERNAL_INSTANCE.dbValue.equals(dbValue)) {
				return Type.EXTERNAL_INSTANCE;
			} else if (INLINE_INSTANCE.dbValue.equals(dbValue)) {
				return Type.INLINE_INSTANCE;
			} else if (XQUERY_INSTANCE.dbValue.equals(dbValue)) {
				return Type.XQUERY_INSTANCE;
			} else {
				throw new RuntimeException("Invalid database value:" + dbValue
						+ " for enum " + Type.class);
			}
		}

		public static Type valueOfXml(String xmlValue) {
			if (EXTERNAL_INSTANCE.xmlValue().equals(xmlValue)) {
				return Type.EXTERNAL_INSTANCE;
			} else if (INLINE_INSTANCE.xmlValue().equals(xmlValue)) {
				return Type.INLINE_INSTANCE;
			} else if (XQUERY_INSTANCE.xmlValue().equals(xmlValue)) {
				return Type.XQUERY_INSTANCE;
			} else {
				throw new RuntimeException("Invalid xml value:" + xmlValue
						+ " for enum " + Type.class);
			}
		}

		/**
		 * Prints the XML type name, so string concatenation shows xqueryInstanceType rather than
		 * the constant name XQUERY_INSTANCE.
		 */
		@Override
		public String toString() {
			return xmlValue();
		}
	}

	private final Type enumType;

	/**
	 * Any source other than DB_SOURCE, including null, is read as an XML value.
	 */
	public InstanceType(String value, TypeSource source) {
		if (source == TypeSource.DB_SOURCE) {
			enumType = Type.valueOfDb(value);
		} else {
			enumType = Type.valueOfXml(value);
		}
	}

	public Type getEnumType() {
		return enumType;
	}
}
