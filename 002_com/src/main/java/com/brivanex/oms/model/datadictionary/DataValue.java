/*
 * Abstract base for typed values: each keeps its DataType and a null flag that only subclasses
 * set. For Java serialization it stores the type's dictionary ID and looks the type up again after
 * reading.
 */
package com.brivanex.oms.model.datadictionary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class DataValue implements Serializable
{
    private static final long serialVersionUID = 6898669894488757597L;
    protected transient DataType dataType;
    /**
     * Serialized in place of the transient dataType; taken from the type's dictionary ID in the
     * constructor, so a null type fails there.
     */
    private final long dataTypeId;
    private boolean isNull = false;

    public DataValue(DataType _type)
    {
        dataType = _type;
        dataTypeId = _type.getDataDictionaryID();
    }

    /**
     * Returns a String representation of the DataValue
     */
    public abstract String toString();

    /**
     * Returns the DataType
     */
    public DataType getDataType()
    {
        return dataType;
    }

    /**
     * Determine if the value is null
     */
    public boolean isNull()
    {
        return isNull;
    }

    /**
     * Set the null flag. Intended for subclasses.
     */
    protected void setNull(boolean flag)
    {
        isNull = flag;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Runs after dataTypeId has been read back, so the transient dataType is restored; without
        // it getDataType would return null after deserialization.
        dataType = DataDictionary.findDataTypeByID(dataTypeId);
    }

}
