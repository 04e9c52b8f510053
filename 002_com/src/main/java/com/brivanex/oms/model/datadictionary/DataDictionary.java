package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.model.datadictionary.loader.DataDictionaryLoader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;

public class DataDictionary implements
                            Serializable
{

    private static final long serialVersionUID = -8408328231839445400L;
    /**
     * This map is static and shared by all instances. Each constructor loads into the same map, so
     * entries from earlier loads are overwritten or kept, never cleared.
     */
    private static final Map<Long, DataType> dataTypeHashmap = new HashMap<Long, DataType>();

    /**
     * Constructs a new data dictionary instance. 
     * @param loader the data dictionary loader implementation.
     * @param cartridgeDefMetaDataAccessor the entity metadata accessor used to locate cartridge definitions.
     */
    public DataDictionary(DataDictionaryLoader loader,
            IDEntityMetaDataAccessor<CartridgeDef> cartridgeDefMetaDataAccessor) 
    {
        super();
        // The loader logs its own failures and rethrows them, so an incomplete load fails this
        // constructor.
        loader.loadData(cartridgeDefMetaDataAccessor, dataTypeHashmap);
    }

    /**
     * Locates a data type instance by ID.
     * @param id the ID of the data type instance to retrieve.
     * @return the data type instance or <code>null</code> if none was found for the specified ID.
     */
    public static DataType findDataTypeByID(long id)
    {
        // Lookups are by DATA_DICTIONARY_ID only. Types from cartridges that are not VALID, or
        // that resolve to no cartridge, are absent and return null.
        return dataTypeHashmap.get(id);
    }

}
