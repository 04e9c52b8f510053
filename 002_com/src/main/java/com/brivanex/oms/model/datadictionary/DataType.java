package com.brivanex.oms.model.datadictionary;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

/**
 *
 * An interface for accessing data dictionary
 * <br />
 * Known subtypes of this <code>DataType</code> interface: <br /> <br />
 *
 * <ul>
 * <li>FixedHeaderDataType</li>
 * <li>BaseDataType</li>
 * </ul>
 */

public interface DataType extends Serializable
{
    //Following constants are the indices of the codes in
    // the typeCode[]
    public static final int CONTAINER = 0;
    /**
     * Each constant is the index of its code in typeCode, so both must change together. For
     * example, PHONE = 7 gives typeCode[7] = "PH".
     */
    public static final int CODETABLE = 1;
    public static final int CURRENCY = 2;
    public static final int DATE = 3;
    public static final int GROUP = 4;
    public static final int LOOKUP = 5;
    public static final int NUMERIC = 6;
    public static final int PHONE = 7;
    public static final int REFERENCE = 8;
    public static final int TEXT = 9;
    public static final int BOOLEAN = 10;
    public static final int DATETIME = 11;
    public static final int XML = 12;
    public static final int DURATION = 13;
    public static final int COMPLEX_TYPE = 14;
    public static final int COMPLEX_ROOT = 15;

    /**
     * The public static array can be changed by any caller, which would affect every type code
     * lookup.
     */
    public static final String typeCode[] =
    {"CN", "CT", "CY", "DT", "GR", "LK", "NM", "PH", "RF", "TX", "YN", "DTM", "XML", "TP", "CM", "CR"};

    /**
     * Gets the mnemonic.
     * @return the assigned mnemonic (never <code>null</code>).
     */
    String getMnemonic();

    /**
     * Gets the data type.
     * @return the assigned data type.
     */
    int getType();
    
    /**
     * Check this data type is of the specified type.
     * @param dataType the data type to compare with.
     * @return whether or not data type of this data type matches the specified type.
     * @see #getType()
     */
    boolean isType(int dataType);

    /**
     * Gets the string value representing the type of this data type.
     * @return the assigned string value representing the type of this data type.
     */
    String getTypeCode();

    /**
     * Gets the business name.
     * @return the assigned business name (may be <code>null</code>).
     */
    String getBusinessName();

    /**
     * Gets the length.
     * @return the assigned length.
     */
    int getLength();

    /**
     * Gets the mask for this data type.
     * @return the mask for this data type (may be <code>null</code>).
     */
    String getMask();

    /**
     * Gets the lookups for this data type.
     * @return the data dictionary lookups assigned to this data type. The set assigned is never <code>null</code>.
     */
    Set<Lookup> getLookups();

    /**
     * Finds the lookup for this data type with the specified code value.
     * @param code the code to use for finding the lookup.
     * @return the matching data dictionary lookup or <code>null</code> if none found.
     * @throws NullPointerException if <code>code</code> is <code>null</code>.
     */
    Lookup findLookupByCode(String code);

    /**
     * Gets whether or not the value of this data type is stored as numeric.
     * @return <code>true</code> if stored as a numeric type, <code>false</code> otherwise.
     */
    boolean isNumericStorage();

    /**
     * Gets whether or not the value of this data type is stored as text.
     * @return <code>true</code> if stored as a textual type, <code>false</code> otherwise.
     */
    boolean isTextStorage();

    /**
     * Gets whether or not the value of this data type is stored as CLOB.
     * @return <code>true</code> if stored as a CLOB type, <code>false</code> otherwise.
     */
    boolean isClobStorage();
    
    /**
     * Gets the cartridge identifier.
     * @return the assigned cartridge id.
     */
    long getCartridgeID();
    
    /**
     * Gets whether or not this data type is marked as significant.
     * @return <code>true</code> if this data type is significant, <code>false</code> otherwise.
     */
    boolean isSignificant();

    /**
     * Gets the distinct schema of a data type
     * @return list of schema of a data type (never <code>null</code>)
     */
    List<String> getSchema();
    
    /**
     * Gets the distinct schema URI of a data type
     * @return list of schema URI of a data type (never <code>null</code>)
     */
    List<URI> getSchemaURI();

    /**
     * Gets the immutable list of insignificant selectors for this data dictionary.
     * @return the assigned insignificant selectors (will never be <code>null</code>)
     */
    List<XQueryExpression> getInsignificantSelectors();

    /**
     * Gets the data dictionary ID.
     * @return the assigned data dictionary ID.
     */
    long getDataDictionaryID();
    
    /*
     * Gets the complex type name.
     */
    String getComplexTypeName();
    
    /*
     * Gets the complex type namespace.
     */
    String getComplexTypeNamespace();
    
    /*
     * Gets the flag which indicates whether the 
     * attribute is a complex type child element
     */
    boolean isComplexTypeChildElement();
    
    /*
     * Gets the element context of complex type child element.
     */
    String getElementContext();
}
