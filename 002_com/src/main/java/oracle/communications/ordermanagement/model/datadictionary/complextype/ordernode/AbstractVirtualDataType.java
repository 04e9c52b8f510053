package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;

import java.net.URI;
import java.util.List;

import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

/**
 * DataType implementation which wraps an existing DataType instance.
 */
public abstract class AbstractVirtualDataType implements DataType {

    private static final long serialVersionUID = -585027335427689107L;
    /** The wrapped DataType instance */
    protected final DataType dataType;
    /** The cartridgeId of the wrapped instance */
    protected final long cartridgeId;

    /**
     * Constructs the virtual data type.
     * 
     * @param dataType The wrapped DataType instance.
     * @param cartridgeId The cartridgeId of the wrapped instance.
     */
    public AbstractVirtualDataType(DataType dataType, long cartridgeId) {

        // Every delegated getter reaches this wrapped instance; only the cartridge is kept
        // separately.
        this.dataType = dataType;
        this.cartridgeId = cartridgeId;
    }

    /**
     * Creates a new Lookup instance using the provided values.
     * 
     * @param code The code of the Lookup.
     * @param desc The description of the Lookup.
     * @return A new Lookup instance.
     */
    public Lookup createLookup(String code, String desc) {

        return new Lookup(code, desc);
    }

    @Override
    public int getType() {

        return this.dataType.getType();
    }

    @Override
    public boolean isType(int type) {

        return this.dataType.isType(type);
    }

    @Override
    public String getTypeCode() {

        return this.dataType.getTypeCode();
    }

    @Override
    public long getCartridgeID() {

        // Returns the cartridge given at construction, not the wrapped type's own.
        return this.cartridgeId;
    }

    @Override
    public List<String> getSchema() {

        return this.dataType.getSchema();
    }

    @Override
    public List<URI> getSchemaURI() {

        return this.dataType.getSchemaURI();
    }

    @Override
    public List<XQueryExpression> getInsignificantSelectors() {

        return this.dataType.getInsignificantSelectors();
    }

    @Override
    public long getDataDictionaryID() {

        return this.dataType.getDataDictionaryID();
    }

    @Override
    public String getComplexTypeName() {

        return this.dataType.getComplexTypeName();
    }

    @Override
    public String getComplexTypeNamespace() {

        return this.dataType.getComplexTypeNamespace();
    }

    @Override
    public boolean isComplexTypeChildElement() {

        return this.dataType.isComplexTypeChildElement();
    }

    @Override
    public String getElementContext() {

        return this.dataType.getElementContext();
    }

}
