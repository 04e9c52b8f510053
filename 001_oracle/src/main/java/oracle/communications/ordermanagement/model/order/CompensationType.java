/*
 * Wraps one of three compensation kinds, amend, cancel and fallout, each tied to a one-letter
 * database code and a constant of the XML binding enum. Instances are built from the database code
 * through Type.valueOfDb, compare equal when they wrap the same Type, and hash through the XML
 * constant. getExecutionModes lazily builds one instance per kind and caches them in a static list
 * shared by all callers.
 */
package oracle.communications.ordermanagement.model.order;

import com.metasolv.provisioning.ws.xmlbean.OrderCompensationType;
import com.brivanex.oms.OMSException;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompensationType {

    private static final Log log = LogFactory.getLog(CompensationType.class);
	public static final String AMEND_TYPE = "A";
	public static final String CANCEL_TYPE = "C";
	public static final String FALLOUT_TYPE = "F";
	
	/**
	 * List of supported compensation types.
	 */
	public enum Type {

		AMEND(AMEND_TYPE, OrderCompensationType.AMEND),
		CANCEL(CANCEL_TYPE, OrderCompensationType.CANCEL),
		FALLOUT(FALLOUT_TYPE, OrderCompensationType.FALLOUT);

		private final String dbValue;
		private final OrderCompensationType.Enum xmlValue;

		private Type(String dbValue, OrderCompensationType.Enum xmlValue) {
			this.dbValue = dbValue;
			this.xmlValue = xmlValue;
		}

		public String dbValue() {
			return dbValue;
		}

		public OrderCompensationType.Enum xmlValue() {
			return xmlValue;
		}

		/**
		 * Maps a one-letter code back to its constant; null yields null rather than an exception,
		 * while any other unknown code, such as "X", throws RuntimeException.
		 */
		public static Type valueOfDb(final String dbValue) {
			if (dbValue == null) {
				return null;
			}
			if (AMEND.dbValue.equals(dbValue)) {
				return AMEND;
			} else if (CANCEL.dbValue.equals(dbValue)) {
				return CANCEL;
			} else if (FALLOUT.dbValue.equals(dbValue)) {
				return FALLOUT;
			}

			throw new RuntimeException("Invalid database value:" + dbValue
					+ " for enum " + Type.class);
		}

		/**
		 * Matches against the string form of the XML constant, which is also what toString
		 * returns, so valueOfXml(AMEND.toString()) gives AMEND; unknown or null input throws
		 * RuntimeException.
		 */
		public static Type valueOfXml(final String xmlValue) {
			if (AMEND.xmlValue().toString().equals(xmlValue)) {
				return AMEND;
			} else if (CANCEL.xmlValue().toString().equals(xmlValue)) {
				return CANCEL;
			} else if (FALLOUT.xmlValue().toString().equals(xmlValue)) {
				return FALLOUT;
			}

			throw new RuntimeException("Invalid xml value:" + xmlValue
					+ " for enum " + Type.class);
		}

		/**
		 * Takes a name in toString form, not the Java enum name, and returns its one-letter
		 * database code.
		 */
		public static String dbValue(final String value) {
			if (AMEND.toString().equals(value)) {
				return AMEND.dbValue;
			} else if (CANCEL.toString().equals(value)) {
				return CANCEL.dbValue;
			} else if (FALLOUT.toString().equals(value)) {
				return FALLOUT.dbValue;
			}

			throw new RuntimeException("Invalid value:" + value
					+ " for enum " + Type.class);
		}

		@Override
		public String toString() {
			return this.xmlValue().toString();
		}
	}

	private final Type enumValue;
	/**
	 * Stays null until the first call to getExecutionModes fills it; after that every caller gets
	 * the same list.
	 */
	private static Collection<CompensationType> types;

	/**
	 * A null code leaves enumValue null, since valueOfDb returns null for it instead of throwing.
	 */
	public CompensationType(String dbValue) throws OMSException {
		this.enumValue = Type.valueOfDb(dbValue);
	}

	public static Collection<CompensationType> getExecutionModes() {
		if (types == null) {
			try {
				types = new ArrayList<CompensationType>();
				types.add(new CompensationType(AMEND_TYPE));
				types.add(new CompensationType(CANCEL_TYPE));
				types.add(new CompensationType(FALLOUT_TYPE));
			} catch (OMSException e) {
				log.error(e);
			}
		}

		return types;
	}

	public String getValue() {
		return String.valueOf(getEnumValue());
	}
	
	@Override
	public boolean equals(final Object o) {
		if (o instanceof CompensationType) {
			return ((CompensationType)o).getEnumValue() == getEnumValue();
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return "CompensationType [" + getEnumValue() + "]";
	}
	
	@Override
	public int hashCode() {
		return getEnumValue().xmlValue().hashCode();
	}

	public Type getEnumValue() {
		return enumValue;
	}
}
