package oracle.communications.ordermanagement.order.cache.compensation;

import oracle.communications.ordermanagement.util.Validate;

/**
 * Wraps one CompensationStage.Type; the constructor fails on an unknown database value, so the
 * wrapped value is never null.
 */
public class CompensationStage {

	public static final String SINGLE_TYPE = "SINGLE";
	public static final String REVERSE_TYPE = "REVERSE";
	public static final String FORWARD_TYPE = "FORWARD";
	/**
	 * Transient, so a serialized copy comes back with a null value, and equals and hashCode then
	 * act on null.
	 */
	private final transient Type enumValue;

	/**
	 * CompensationStage enumeration
	 */
	public static enum Type {

		/**
		 * The SINGLE enumeration corresponds to value "SINGLE"
		 */
		SINGLE(SINGLE_TYPE, SINGLE_TYPE),

		/**
		 * The REVERSE enumeration corresponds to value "REVERSE"
		 */
		REVERSE(REVERSE_TYPE, REVERSE_TYPE),

		/**
		 * The FORWARD enumeration corresponds to value "FORWARD"
		 */
		FORWARD(FORWARD_TYPE, FORWARD_TYPE);

		private final String dbValue;
		private final String xmlValue;

		Type(String dbValue, String xmlValue) {
			this.dbValue = dbValue;
			this.xmlValue = xmlValue;
		}

		/**
		 * Get a database-friendly string value of this compensation stage
		 * 
		 * @return database value
		 */
		public String dbValue() {
			return dbValue;
		}

		/**
		 * Get a xml string value of this compensation stage
		 * 
		 * @return xml value
		 */
		public String xmlValue() {
			return xmlValue;
		}

		/**
		 * Get the compensation stage for a database-friendly string value
		 * 
		 * @param dbValue
		 *            database-friendly string value
		 * @return CompensationStage.Type enum
		 */
		public static Type valueOfDb(String dbValue) {
			// Comparison is exact and case-sensitive; null or any unlisted string reaches the else
			// branch, where Validate.notNull fails because type is still null.
			Type type = null;

			if (SINGLE.dbValue.equals(dbValue)) {
				type = CompensationStage.Type.SINGLE;
			} else if (REVERSE.dbValue.equals(dbValue)) {
				type = CompensationStage.Type.REVERSE;
			} else if (FORWARD.dbValue.equals(dbValue)) {
				type = CompensationStage.Type.FORWARD;
			} else {
				Validate.notNull(type, "Invalid database value: {0} for enum {1}.",
						new Object[]{dbValue, Type.class.getName()});
			}

			return type;
		}

		/**
		 * Get the compensation stage for a xml-friendly string value
		 * 
		 * @param xmlValue
		 *            xml-friendly string value
		 * @return CompensationStage.Type enum
		 */
		public static Type valueOfXml(String xmlValue) {
			Type type = null;

			if (SINGLE.xmlValue().equals(xmlValue)) {
				type = SINGLE;
			} else if (REVERSE.xmlValue().equals(xmlValue)) {
				type = REVERSE;
			} else if (FORWARD.xmlValue().equals(xmlValue)) {
				type = FORWARD;
			} else {
				Validate.notNull(type, "Invalid xml value: {0} for enum {1}.",
						new Object[]{xmlValue, Type.class.getName()});
			}

			return type;
		}

		/**
		 * Get the database-friendly string value of the
		 * CompensationStage.Type value
		 * 
		 * @param value
		 *            for {@link Type}
		 * @return databaseValue
		 */
		public static String dbValue(String value) {
			String dbType = null;

			if (SINGLE.toString().equals(value)) {
				dbType = SINGLE.dbValue;
			} else if (REVERSE.toString().equals(value)) {
				dbType = REVERSE.dbValue;
			} else if (FORWARD.toString().equals(value)) {
				dbType = FORWARD.dbValue;
			} else {
				Validate.notNull(dbType, "Invalid value: {0} for enum {1}.", new Object[]{value, Type.class.getName()});
			}
			
			return dbType;
		}

		/**
		 * Get the string representation of the
		 * CompensationStage.Type value
		 * 
		 * @return xml value
		 */
		@Override
		public String toString() {
			// Returns the xml value instead of the constant name; code that compares toString()
			// results relies on this.
			return xmlValue();
		}
	}

	/**
	 * Create OM model CompensationStage object with a given type
	 * 
	 * @param dbValue
	 *            database-friendly string value
	 */
	public CompensationStage(String dbValue) {
		enumValue = Type.valueOfDb(dbValue);
	}

	/**
	 * Get the string value of this compensation stage
	 * 
	 * @return string value
	 */
	public String getValue() {
		return String.valueOf(getEnumValue());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CompensationStage) {
			// Compares with ==, which is enough because enum constants are single instances.
			return ((CompensationStage) obj).getEnumValue() == getEnumValue();
		}

		return false;
	}

	@Override
	public String toString() {
		return "CompensationType [" + getEnumValue() + "]";
	}

	/**
	 * Get the hash code of this compensation stage.
	 * 
	 * 
	 * @return int hash code
	 */
	@Override
	public int hashCode() {
		// Hashes the xml string, which is consistent with equals because each constant has its own
		// xml value.
		return getEnumValue().xmlValue().hashCode();
	}

	/**
	 * Get this compensation stage value
	 * 
	 * @return CompensationStage.Type
	 */
	public Type getEnumValue() {
		return enumValue;
	}
}
