package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.model.MetaDataManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Abstract class containing a value according to its DataType, can be
 * serialized (as opposed to DataType)
 */

public abstract class DataValue implements Serializable {

	private static final long serialVersionUID = 6898669894488757597L;

	/**
	 * Transient because the type is restored by ID on deserialization rather than written out.
	 */
	protected transient DataType dataType;

	/**
	 * Serialized DataType ID
	 */
	private final long dataTypeId;
	/**
	 * Stays false unless a subclass calls setNull.
	 */
	private boolean isNull = false;

	public DataValue(DataType dataType) {
		this.dataType = dataType;
		this.dataTypeId = dataType.getDataDictionaryID();
	}

	@Override
	public abstract String toString();

	public DataType getDataType() {
		return dataType;
	}

	public boolean isNull() {
		return isNull;
	}

	protected void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The getDataDictionary call runs before the lookup so the dictionary is loaded when
		// findDataTypeByID resolves dataTypeId back to the type.
		in.defaultReadObject(); // dataType will be lost in deserialization;
		MetaDataManager.getMetaData().getDataDictionary();
		this.dataType = DataDictionary.findDataTypeByID(this.dataTypeId);
	}

}
