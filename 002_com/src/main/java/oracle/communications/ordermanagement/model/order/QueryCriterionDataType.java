/*
 * Presents a QueryCriterionHeader as a DataType so that order search criteria can be used where a
 * data dictionary type is expected. Mnemonic, type value, display name and cartridge ID are read
 * live from the header. Every other property returns a fixed neutral answer: zero length, an empty
 * mask, no lookups, no storage kind, no schemas, and null complex-type details.
 */
package oracle.communications.ordermanagement.model.order;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

class QueryCriterionDataType implements DataType
{
    private static final long serialVersionUID = 1L;

    private QueryCriterionHeader associatedHeader;

    /**
     * A null header is rejected at construction, so every delegating method can use
     * associatedHeader without null checks.
     */
    public QueryCriterionDataType(final QueryCriterionHeader header)
    {
        if (header != null)
        {
            this.associatedHeader = header;
        }
        else
        {
            throw new IllegalArgumentException(
                    "null QueryCriterionHeader cannot be used to create a QueryCriterionDataType.");
        }
    }

    @Override
    public String getMnemonic()
    {
        return associatedHeader.getMnemonicPath().getMnemonic();
    }

    @Override
    public int getType()
    {
        return associatedHeader.getDataTypeType();
    }

    @Override
    public boolean isType(final int obj)
    {
        // Compares against the header's current type value, so the answer follows any change in
        // getDataTypeType.
        return obj == getType();
    }

    @Override
    public String getTypeCode()
    {
        // Indexes the typeCode array with the header's type value; getDataTypeType must return a
        // valid index or this throws ArrayIndexOutOfBoundsException.
        return typeCode[getType()];
    }

    @Override
    public String getBusinessName()
    {
        return associatedHeader.getDisplayName();
    }

    @Override
    public int getLength()
    {
        // Criteria carry no length, mask or lookups, so the constant answers here and below mean
        // no restriction.
        return 0;
    }

    @Override
    public String getMask()
    {
        return "";
    }

    @Override
    public Set<Lookup> getLookups()
    {
        return Collections.emptySet();
    }

    @Override
    public Lookup findLookupByCode(final String code)
    {
        return null;
    }

    @Override
    public boolean isNumericStorage()
    {
        // All three storage flags are false, so the criterion matches none of the numeric, text or
        // CLOB storage kinds.
        return false;
    }

    @Override
    public boolean isTextStorage()
    {
        return false;
    }

    @Override
    public boolean isClobStorage()
    {
        return false;
    }

    @Override
    public long getCartridgeID()
    {
        return associatedHeader.getCartridgeID();
    }

    @Override
    public boolean isSignificant()
    {
        return false; // Data type of an Order Search Query Criterion is never significant.
    }

    @Override
    public List<String> getSchema()
    {
        return Collections.emptyList();
    }

    @Override
    public List<URI> getSchemaURI()
    {
        return Collections.emptyList();
    }

    @Override
    public List<XQueryExpression> getInsignificantSelectors()
    {
        return Collections.emptyList();
    }

    @Override
    public long getDataDictionaryID()
    {
        // Zero is returned because the criterion has no data dictionary entry of its own.
        return 0;
    }

    @Override
    public String getComplexTypeName() {
        return null;
    }

    @Override
    public String getComplexTypeNamespace() {
        return null;
    }

    @Override
    public boolean isComplexTypeChildElement() {
        return false;
    }

    @Override
    public String getElementContext() {
        return null;
    }
}
