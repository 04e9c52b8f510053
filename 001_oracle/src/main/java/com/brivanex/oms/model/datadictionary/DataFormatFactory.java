/*
 * Creates one DataFormat per data-type key for a fixed locale and caches it, keeping ordinary and
 * display formats in separate caches. Each public method turns a DataType into a key with
 * getDataTypeKey and looks that key up. On a miss it builds the format through newDataFormat or
 * newDisplayDataFormat and stores it. Subclasses change the mapping by overriding the protected
 * key and factory methods.
 */
package com.brivanex.oms.model.datadictionary;

import java.util.HashMap;
import java.util.Locale;

public class DataFormatFactory {
	/**
	 * Ordinary formats, keyed by the result of getDataTypeKey; entries are never removed.
	 */
	private final HashMap dataFormats;
	private final HashMap displayDataFormats;
	/**
	 * Passed to every format this factory creates; it stays the same for the factory's lifetime.
	 */
	private final Locale locale;

	public DataFormatFactory(Locale locale) {
		this.locale = locale;
		dataFormats = new HashMap();
		displayDataFormats = new HashMap();
	}

	/**
	 * Fixed-header keys switch on getFixedType, and any other key is cast to Integer. Unknown
	 * codes throw RuntimeException, so this never returns null.
	 */
	protected DataFormat newDataFormat(Object key, Locale locale) {
		/* assume datatype */
		DataFormat dataFormat = null;

		if (key instanceof FixedHeaderDataType) {
			int type = (((FixedHeaderDataType) key).getFixedType());
			switch (type) {

			case FixedHeaderDataType.PROCESS_STATUS:
				dataFormat = new DVProcessStatusFormat(locale);
				break;

			default:
				throw new RuntimeException(" no DataFormat for key " + key);
			}
		} else {
			int dataType = ((Integer) key).intValue();
			switch (dataType) {
			case 9:
			case 13:
				dataFormat = new DVTextFormat(locale);
				break;

			case 6:
				dataFormat = new DVNumericFormat(locale);
				break;

			case 10:
				dataFormat = new DVBooleanFormat(locale);
				break;

			case 5:
				dataFormat = new DVLookupFormat(locale);
				break;

			case 12:
				dataFormat = new DVXmlFormat(locale);
				break;

			case 3:
				dataFormat = new DVDateFormat(locale);
				break;

			case 11:
				dataFormat = new DVDateTimeFormat(locale);
				break;

			case 2:
				dataFormat = new DVCurrencyFormat(locale);
				break;

			case 7:
				dataFormat = new DVPhoneFormat(locale);
				break;

			default:
				throw new RuntimeException(" no DataFormat for type " + dataType);
			}
		}
		return dataFormat;
	}

	/**
	 * Display formats default to the same classes, but they are separate instances cached apart
	 * from the ordinary ones.
	 */
	protected DataFormat newDisplayDataFormat(Object key, Locale locale) {
		return newDataFormat(key, locale);
	}

	public DataFormat createDataFormat(DataType type) {
		Object key = getDataTypeKey(type);

		return createDataFormatFromKey(key);
	}

	public DataFormat createDisplayDataFormat(DataType type) {
		Object key = getDataTypeKey(type);
		return createDisplayDataFormatFromKey(key);
	}

	protected DataFormat createDataFormatFromKey(Object key) {
		DataFormat formatter = (DataFormat) dataFormats.get(key);
		if (formatter == null) {
			formatter = newDataFormat(key, locale);
			dataFormats.put(key, formatter);
		}

		return formatter;
	}

	/**
	 * A null returned by an overriding newDisplayDataFormat is not cached, so the next call for
	 * that key tries to create it again.
	 */
	protected DataFormat createDisplayDataFormatFromKey(Object key) {
		DataFormat formatter = (DataFormat) displayDataFormats.get(key);
		if (formatter == null) {
			formatter = newDisplayDataFormat(key, locale);
			if (formatter != null) {
				displayDataFormats.put(key, formatter);
			}
		}
		return formatter;
	}

	// create DVDateTimeFormat - None of fixed header data formats
	public DVDateTimeFormat createDateTimeDataFormat() {
		// Shares the cached code-11 entry with createDataFormat.
		return (DVDateTimeFormat) createDataFormatFromKey(getDataTypeTypeKey(11));
	}

	protected Object getDataTypeKey(DataType dataType) {
		if (dataType instanceof FixedHeaderDataType) {
			return getFixedHeaderDataTypeKey((FixedHeaderDataType) dataType);
		}
		return getDataTypeTypeKey(dataType.getType());
	}

	/* override this metod to provide key based on datatype type */
	protected Object getDataTypeTypeKey(int type) {
		return new Integer(type);
	}

	/* override this method to provide key based on fixed data type type */
	protected Object getFixedHeaderDataTypeKey(FixedHeaderDataType dataType) {
		// A PROCESS_STATUS type is its own cache key, so it gets DVProcessStatusFormat. Other
		// fixed types fall back to their base getType() code; for example, a base code of 6 shares
		// the DVNumericFormat used by ordinary code-6 types.
		if (dataType.getFixedType() == FixedHeaderDataType.PROCESS_STATUS) {
			// need to use fixed header dv process staus - specific dv process
			// status to be used in overriden factory if required
			return dataType;
		}
		return getDataTypeTypeKey(dataType.getType());
	}
}
