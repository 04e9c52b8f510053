package com.brivanex.oms.model.datadictionary;

import java.io.Serializable;

/**
 *<code>Header</code> interface describing a data dictionary header.
 * 
 */
public interface Header extends Serializable {
    
    /**
     * Returns the mnemonic path of this header.
     * 
     * @return mnemonic path of this header
     */
    public MnemonicPath getMnemonicPath();

    /**
     * Returns the localised header name.
     * 
     * @return localised header
     * 
     */
    public String getDisplayName();
    
    /**
     * Type information for values under this header.
     */
    public DataType getDataType();

    /** 
     *  Returns the cartridge id associated with this header.
     *  
     *  @return the cartridge id associated with this header
     */
    public long getCartridgeID();
    /**
     * True when values come from a fixed set, such as lookups or booleans.
     */
    public boolean hasLimitedValueSet();
    /**
     * Whether queries on this header may match several values at once.
     */
    public boolean supportMultipleValuesQuery();
}
