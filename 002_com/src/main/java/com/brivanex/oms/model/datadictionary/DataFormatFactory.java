package com.brivanex.oms.model.datadictionary;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A DataFormatFactory is used to create Formatter implementations that can format DataValue instances.
 * A DataFormatFactory can only create formatters for a specified Locale. Formatters are cached per
 * data type key.
 */
public class DataFormatFactory {

    /**
     * The HashMap caches are unsynchronized, so the factory is not meant for concurrent use.
     */
    private final Map<Object, DataFormat> dataFormats;

    private final Map<Object, DataFormat> displayDataFormats;

    private final Locale locale;

    /**
     * Construct a new formatter factory for the specified locale.
     * Format instances obtained from this instance will use that locale.
     *
     * @param locale the locale to use, not null
     */
    public DataFormatFactory(final Locale locale) {
    	this.locale = locale;
        dataFormats = new HashMap<Object, DataFormat>();
        displayDataFormats = new HashMap<Object, DataFormat>();
    }

    /**
     * Create a DataFormat instance for the specified key and locale.
     * The default implementation returns a DataFormat based on the type component of key.
     * <br>
     *
     * @param key a key object indicating the DataFormat type, not null
     * @param locale the Locale to associate with the DataFormat, not null
     * @return a new DataFormat, non-null
     * @see #createDataFormatFromKey
     */
    protected DataFormat newDataFormat(final Object key, final Locale locale) {
        DataFormat dataFormat = null;

        // A FixedHeaderDataType key reaches this point only for fixed type PROCESS_STATUS (see
        // getFixedHeaderDataTypeKey). Other fixed types are keyed by an Integer type instead.
        if (key instanceof FixedHeaderDataType) {

            final int type = ((FixedHeaderDataType) key).getFixedType();

            switch (type) {
                // mnemonic based fixed type
                case FixedHeaderDataType.PROCESS_STATUS:
                    dataFormat = new DVProcessStatusFormat();
                    break;
                default:
                    throw new RuntimeException(" no DataFormat for key " + key);
            }

        } else {

            // Any key that is not a FixedHeaderDataType must be an Integer, or the cast throws.
            final int dataType = ((Integer) key).intValue();

            switch (dataType) {
                case DataType.CURRENCY:
                    dataFormat = new DVCurrencyFormat(locale);
                    break;
                case DataType.DATE:
                    dataFormat = new DVDateFormat(locale);
                    break;
                case DataType.LOOKUP:
                    dataFormat = new DVLookupFormat();
                    break;
                case DataType.NUMERIC:
                    dataFormat = new DVNumericFormat(locale);
                    break;
                case DataType.PHONE:
                    dataFormat = new DVPhoneFormat();
                    break;
                // TEXT and DURATION share DVTextFormat, so durations are checked only against the
                // mask and length.
                case DataType.TEXT:
                case DataType.DURATION:
                	dataFormat = new DVTextFormat();
                	break;
                case DataType.BOOLEAN:
                    dataFormat = new DVBooleanFormat();
                    break;
                case DataType.DATETIME:
                    dataFormat = new DVDateTimeFormat(locale);
                    break;
                case DataType.XML:
                    dataFormat = new DVXmlFormat();
                    break;
                // CONTAINER, CODETABLE, GROUP, REFERENCE, COMPLEX_TYPE and COMPLEX_ROOT have no
                // format, and asking for one throws.
                default:
                    throw new RuntimeException(" no DataFormat for type " + dataType);
            }
        }

        return dataFormat;
    }

    /**
     * Create a DataFormat instance for the specified key and locale.
     * The default implementation delegates to {@link #newDataFormat(Object, Locale)}.
     * Other implementations may override this to construct appropriate display format
     * instances.
     *
     * @param key a key object indicating the DataFormat type, not null
     * @param locale the Locale to associate with the DataFormat, not null
     * @return a new DataFormat, non-null
     * @see #createDisplayDataFormatFromKey
     */
    protected DataFormat newDisplayDataFormat(final Object key, final Locale locale) {
        return newDataFormat(key, locale);
    }


    /**
     * Creates a DataFormat instance for the specified data type.
     *
     * @param type the data type to create a formatter for
     * @return a new DataFormat, non-null
     */
    public DataFormat createDataFormat(final DataType type) {
        final Object key = getDataTypeKey(type);
        return createDataFormatFromKey(key);
    }

    /**
     * Creates a DataFormat instance for the specified data type suitable for displaying.
     *
     * @param type the data type to create a formatter for
     * @return a new DataFormat, non-null
     * @see #newDisplayDataFormat
     */
    public DataFormat createDisplayDataFormat(final DataType type) {
        final Object key = getDataTypeKey(type);
        return createDisplayDataFormatFromKey(key);
    }

    /**
     * Creates a Format instance for the specified key.
     * Invoked from the createDataFormat method, the default implementation delegates
     * to the newDataFormat method to create a DataFormat instance and caches the result.
     *
     * @param key a key object that uniquely identifies the DataFormat in current locale, not null.
     * @return a new DataFormat, non-null
     */
    protected DataFormat createDataFormatFromKey(final Object key) {
        // Cached formats are shared by every caller using this factory, so a returned format must
        // not be changed.
        DataFormat formatter = dataFormats.get(key);
        if (formatter == null) {
            formatter = newDataFormat(key, locale);
            dataFormats.put(key, formatter);
        }
        return formatter;
    }

    /**
     * Creates a Format instance for the specified data type suitable for displaying.
     * Invoked from the createDataFormat, the default implementation delegates
     * to the newDisplayDataFormat method to create a DataFormat instance and caches the result.
     * Implementations may also return null if no need to cache as display format is the same as data format.
     *
     * @param key a key object that uniquely identifies the DataFormat in current locale, not null.
     * @return a new DataFormat or null if no need to cache as display format is the same as data format.
     * @see #newDisplayDataFormat
     */
    protected DataFormat createDisplayDataFormatFromKey(final Object key) {
        DataFormat formatter = displayDataFormats.get(key);
        if (formatter == null) {
            formatter = newDisplayDataFormat(key, locale);
            // A null result is not cached, so it is created again on every call.
            if (formatter != null) {
            	displayDataFormats.put(key, formatter);
            }
        }
        return formatter;
    }

    /**
     * Get a DVDateTimeFormat instance.
     *
     * @return a DVDateTimeFormat, non-null.
     */
    public DVDateTimeFormat createDateTimeDataFormat() {
        return (DVDateTimeFormat) createDataFormatFromKey(getDataTypeTypeKey(DataType.DATETIME));
    }

    /**
     * Return a key object that uniquely identifies the DataFormat instance for
     * the data type and locale.
     * The default implementation uses the type component of the dataType argument.
     *
     * @param dataType a DataType, non-null
     * @return a key object that uniquely identifies this data type in current locale
     */
    protected Object getDataTypeKey(final DataType dataType) {

        if (dataType instanceof FixedHeaderDataType) {
            return getFixedHeaderDataTypeKey((FixedHeaderDataType) dataType);
        }

        return getDataTypeTypeKey(dataType.getType());
    }

    /**
     * Return the key part object for the dataType attribute of a DataType.
     * The default implementation returns an Integer based on the type argument.
     *
     * @param type the DataType type attribute.
     * @return return non-null
     */
    protected Object getDataTypeTypeKey(final int type) {
        // Integer keys compare by value, so the new Integer per call still hits the same cache
        // entry.
        return new Integer(type);
    }

    /**
     * Return the key part object for a FixedHeaderDataType implementation.
     * The default implementation returns the dataType unchanged if processStatus based,
     * otherwise returning getDataTypeTypeKey(dataType.getType()).
     *
     * @param dataType a FixedHeaderDataType, non-null
     * @return return non-null
     */
    protected Object getFixedHeaderDataTypeKey(final FixedHeaderDataType dataType) {
        if (dataType.getFixedType() == FixedHeaderDataType.PROCESS_STATUS) {
            // The data type instance itself is the key, so the cache hit depends on that type's
            // equals and hashCode.
            return dataType;
        } else {
            return getDataTypeTypeKey(dataType.getType());
        }
    }
}
