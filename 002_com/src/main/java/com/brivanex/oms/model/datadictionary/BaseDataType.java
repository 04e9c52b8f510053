/*
 * Describes one data dictionary element: id, mnemonic, business name, numeric type, length, mask,
 * cartridge id, lookups and complex-type placement. The constructors translate a type code into a
 * numeric type constant, and the storage predicates classify that type as numeric, CLOB or text.
 * Schemas and insignificant selectors are loaded from the database by this element's id the first
 * time their getters run, then cached. Load failures are logged and leave a partial or empty list.
 * Callers add schema URIs and lookups themselves.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.net.URI;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.jdbc.support.LOBUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseDataType implements DataType {
    private static final long serialVersionUID = -1304944366700755232L;
    private static final Log log = LogFactory.getLog(BaseDataType.class);

    private long id;
    private String mnemonic;
    /**
     * Holds one of the DataType constants; getTypeCode uses it as an index into DataType.typeCode.
     */
    private int type;
    private String businessName;
    private int length;
    private String mask;
    private final Set<Lookup> lookups;
    private long cartridgeId;
    private boolean significant;
    private List<String> schemas;
    private List<URI> schemaURIs;
    private List<XQueryExpression> insignificantSelectors;
    private String complexTypeName;
    private String complexTypeNamespace;
    private String elementContext;
    private boolean isComplexTypeChildElement;

    /**
     * Only the lookup set is created here; schemaURIs stays null, unlike in the other
     * constructors.
     */
    public BaseDataType () {
        this.lookups = new HashSet<Lookup>();
    }

    public BaseDataType (long id, String mnemonic, String type, String business,
            int length, String encrypt, String mask,
            long cartridgeId, String complexTypeName, String complexTypeNamespace,
            String elementContext, boolean isComplexTypeChildElement) {
        super();
        this.id = id;
        this.mnemonic = mnemonic;
        // The mask must be assigned before codeToValue runs, because a "DT" code reads it to
        // choose between DATETIME and DATE.
        this.mask = mask;
        this.type = codeToValue (type);
        this.businessName = business;
        this.length = length;
        this.cartridgeId = cartridgeId;
        this.lookups = new HashSet<Lookup>();
        // schemas stays null so that the first getSchema call loads it from the database.
        this.schemas = null;
        this.schemaURIs = new ArrayList<URI>();
        this.complexTypeName = complexTypeName;
        this.complexTypeNamespace = complexTypeNamespace;
        this.elementContext = elementContext;
        this.isComplexTypeChildElement = isComplexTypeChildElement;
    }

    public BaseDataType (long id, String mnemonic, String type, String business,
                         int length, String encrypt, String mask,
                         long cartridgeId, boolean significant,
                         String complexTypeName, String complexTypeNamespace,
                         String elementContext, boolean isComplexTypeChildElement
                         ) {
        super();
        this.id = id;
        this.mnemonic = mnemonic;
        // Same ordering as above: the mask is set before codeToValue reads it.
        this.mask = mask;
        this.type = codeToValue (type);
        this.businessName = business;
        this.length = length;
        this.cartridgeId = cartridgeId;
        // Only this constructor sets significant; the other leaves it false.
        this.significant = significant;
        this.lookups = new HashSet<Lookup>();
        this.schemas = null;
        this.schemaURIs = new ArrayList<URI>();
        this.complexTypeName = complexTypeName;
        this.complexTypeNamespace = complexTypeNamespace;
        this.elementContext = elementContext;
        this.isComplexTypeChildElement = isComplexTypeChildElement;
    }

    public long getDataDictionaryID () {
        return this.id;
    }

    public void setMnemonic (String mnemonic) {
        this.mnemonic = mnemonic;
    }

    public void setType (int type) {
        this.type = type;
    }

    public void setBusinessName (String businessName) {
        this.businessName = businessName;
    }

    public void setLength (int length) {
        this.length = length;
    }

    public void setMask (String mask) {
        this.mask = mask;
    }

    void addLookup (String code, String description) {
        this.lookups.add (new Lookup (code, description));
    }

    /**
     * A null or empty set is ignored; each lookup is copied into a new Lookup built from its code
     * and description.
     */
    public void addLookups (Set<Lookup> lookups) {
        if (!CollectionUtils.isEmpty (lookups)) {
            for (Lookup lookup : lookups) {
                addLookup (lookup.getCode (), lookup.description ());
            }
        }
    }

    public String getMnemonic() {
        return this.mnemonic;
    }

    public int getType () {
        return this.type;
    }

    public boolean isType(int type) {
        return this.type == type;
    }

    public String getTypeCode () {
        // Looks the code up in DataType.typeCode with the numeric type as index, instead of
        // keeping the code passed to the constructor.
        return DataType.typeCode [this.type];
    }

    public String getBusinessName() {
        return this.businessName;
    }

    public int getLength() {
        return this.length;
    }

    public String getMask() {
        return this.mask;
    }

    public Set<Lookup> getLookups() {
        return this.lookups;
    }

    /**
     * Types CURRENCY and NUMERIC, from codes "CY" and "NM", are stored as numbers.
     */
    public boolean isNumericStorage() {
        boolean result = false;

        // Only the numeric type is examined; mask and length play no part.
        switch (this.type)
        {
            case CURRENCY:
            case NUMERIC:
                result = true;
                break;
            default:
                result = false;
        }

        return (result);
    }

    public boolean isTextStorage ()
    {
        // Text is the fallback: any type other than CURRENCY, NUMERIC or XML, such as DATE or
        // LOOKUP, counts as text storage.
        return (!this.isNumericStorage ()) && (!this.isClobStorage ());
    }

    public boolean isClobStorage ()
    {
        return (this.type == XML);
    }

    public Lookup findLookupByCode (String code) {
        Lookup result = null;

        for (Lookup lookup : this.lookups) {
            // Returns the first lookup whose code equals the argument, in set iteration order, or
            // null when none matches.
            if (lookup.getCode ().equals (code)) {
                result = lookup;
                break;
            }
        }

        return result;
    }

    /**
     * Maps a type code to the numeric type. "DT" becomes DATETIME when the mask is null or contains an
     * 'h' (any case), otherwise DATE. Unknown codes also become DATETIME.
     */
    private int codeToValue (String typeCode) {

        if ("CN".equals (typeCode)) {
            return CONTAINER;
        } else if ("CT".equals (typeCode)) {
            return CODETABLE;
        } else if ("CY".equals (typeCode)) {
            return CURRENCY;
        } else if ("DT".equals (typeCode)) {
            // For example, mask "yyyy-MM-dd HH:mm" contains 'H', which lowercases to 'h' and gives
            // DATETIME, while "dd/MM/yyyy" gives DATE.
            if (this.mask == null)
                return DATETIME;
            else if (this.mask.toLowerCase ().indexOf ("h") > -1)
                return DATETIME;
            else
                return DATE;

        } else if ("GR".equals (typeCode)) {
            return GROUP;
        } else if ("LK".equals (typeCode)) {
            return LOOKUP;
        } else if ("NM".equals (typeCode)) {
            return NUMERIC;
        } else if ("PH".equals (typeCode)) {
            return PHONE;
        } else if ("RF".equals (typeCode)) {
            return REFERENCE;
        } else if ("TX".equals (typeCode)) {
            return TEXT;
        } else if ("YN".equals (typeCode)) {
            return BOOLEAN;
        } else if ("XML".equals (typeCode)) {
            return XML;
        } else if ("CM".equals (typeCode)){
            return COMPLEX_TYPE;
        } else if ("CR".equals (typeCode)){
            return COMPLEX_ROOT;
        }
        else {
            // A null or unrecognized code falls through to DATETIME without consulting the mask,
            // unlike "DT".
            return DATETIME;
        }
    }

    public long getCartridgeID() {
        return this.cartridgeId;
    }

    public boolean isSignificant() {
        return this.significant;
    }

    public List<String> getSchema () {
        // Loaded on the first call and cached; retrieveSchemas creates the list before querying,
        // so a failed load is not retried and keeps whatever rows were read.
        if (this.schemas == null) {
            this.retrieveSchemas ();
        }
        return Collections.unmodifiableList (this.schemas);
    }

    private void retrieveSchemas () {
        DataProxy dataProxy = null;

        this.schemas = new ArrayList<String> ();

        try {
            dataProxy = new DataProxy ();
            dataProxy.setSQLString ("select SCHEMA from OM_XML_SCHEMA WHERE DATA_DICTIONARY_ID = " + this.id);

            ResultSet rs = dataProxy.execute ();
            while (rs.next ()) {
                // Each row's SCHEMA CLOB is read fully into a string, giving one list entry per
                // row.
                Clob clob = rs.getClob ("SCHEMA");
                this.schemas.add (LOBUtil.readClobAsString (clob));                
            }
        }
        catch (ProxyException ex) {
            log.error (ex.getLocalizedMessage (), ex);
        }
        catch (SQLException ex) {
            log.error (ex.getLocalizedMessage (), ex);
        }
        finally {
            // Closing in finally releases the proxy on success and failure alike; a close error is
            // logged at warn level and does not escape.
            try {
                if (dataProxy != null)
                    dataProxy.close ();
            } catch (ProxyException ex) {
                log.warn (ex.getLocalizedMessage (), ex);
            }
        }
    }

    void addSchemaURI (URI schemaURI) {
        this.schemaURIs.add (schemaURI);
    }

    public void addSchemaURIs (List<URI> schemas) {
        // A null list throws NullPointerException; URIs are appended in order, and duplicates are
        // kept.
        for (URI schemaURI : schemas) {
            addSchemaURI (schemaURI);
        }
    }

    public List<URI> getSchemaURI () {
        // The returned view is read-only but reflects later additions.
        return Collections.unmodifiableList (this.schemaURIs);
    }

    public List<XQueryExpression> getInsignificantSelectors() {
        if (this.insignificantSelectors == null) {
            // The list is assigned before loading, so a failed or partial load is cached and never
            // retried for this instance.
            this.insignificantSelectors = new ArrayList<XQueryExpression>();
            retrieveInsignificantSelectors();
        }  
        return Collections.unmodifiableList (this.insignificantSelectors);
    }

    private void retrieveInsignificantSelectors() {
        DataProxy dataProxy = null;

        try {
            dataProxy = new DataProxy();
            dataProxy.setSQLString("select SOURCE from OM_DD_INSIGNIFICANT_SEL, OM_INSIGNIFICANT_SELECTOR where SELECTOR_ID=ID and DATA_DICTIONARY_ID=" + this.id);

            ResultSet rs = dataProxy.execute();
            while (rs.next()) {
                // Each SOURCE text is compiled as an XQuery expression; a compile error stops
                // reading further rows and keeps those already added.
                this.insignificantSelectors.add(new XQueryExpression(rs.getString(1)));
            }

        } catch (ProxyException ex) {
            log.error(ex.getLocalizedMessage(), ex);
        } catch (SQLException ex) {
            log.error(ex.getLocalizedMessage(), ex);
        } catch (XPathException ex) {
            log.error(ex.getLocalizedMessage(), ex);
        } finally {
            try {
                if (dataProxy != null) {
                    dataProxy.close();
                }
            } catch (ProxyException ex) {
                log.warn(ex.getLocalizedMessage(), ex);
            }
        }
    }

    @Override
    public String toString() {
        // For example, business name "Customer Name" with mnemonic "custName" gives "Customer
        // Name[custName]".
        return this.businessName + "[" + this.mnemonic + "]";
    }

    public String getComplexTypeName () {
        return this.complexTypeName;
    }

    public String getComplexTypeNamespace () {
        return this.complexTypeNamespace;
    }

    public boolean isComplexTypeChildElement () {
        return this.isComplexTypeChildElement;
    }

    public String getElementContext () {
        return this.elementContext;
    }
}
