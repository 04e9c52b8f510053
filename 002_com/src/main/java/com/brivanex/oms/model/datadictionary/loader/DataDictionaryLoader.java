package com.brivanex.oms.model.datadictionary.loader;

import com.brivanex.oms.model.datadictionary.DataType;

import java.util.Map;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;

/**
 * Implementations fill the given map, keyed by Long, with data types read through the cartridge
 * accessor.
 */
public interface DataDictionaryLoader {
	
	/**
	 * Loads the data into the data dictionary.
	 * 
	 * @param accessor
	 * @param nameToDataType
	 */
	public void loadData(IDEntityMetaDataAccessor<CartridgeDef> accessor, Map<Long, DataType> nameToDataType);
	
}
