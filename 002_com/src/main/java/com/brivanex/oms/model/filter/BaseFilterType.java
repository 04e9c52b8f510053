package com.brivanex.oms.model.filter;

import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.FilterType;

/**
 * Base class for all FilterType instances.
 *
 */
public abstract class BaseFilterType implements FilterType {

    private String labelName;    
    private Header header;
    
    protected BaseFilterType(String labelName, Header header) {
        setLabelName(labelName);
        setHeader(header);
    }
    public String getLabelName() {
        return labelName;
    }
    private void setLabelName(String labelName) {
        this.labelName = labelName;
    }
    
    private void setHeader(Header header) {
        this.header = header;
    }
    public Header getHeader() {
        return this.header;
    }
    
    /**
     * @return the mnemonic path and cartridge ID as a string.  
     * If this returns two equal values, and they're coming from two
     * different filter instances, it means that these two 
     * filter instances are semantically identical.
     */
    public String getID() {
    	// The ID joins the mnemonic path and cartridge ID with an underscore, for example path
    	// "a/b" in cartridge 5 gives "a/b_5"; it throws if the header is null.
    	return getHeader().getMnemonicPath().toString()+"_"+String.valueOf(getHeader().getCartridgeID());
    }
    
    /**
     * Two instances of <code>FilterType</code> are equal if they have the same ID
     */
    @Override
    public boolean equals(Object obj){
    	// Equality is by ID alone, so any FilterType with the same ID is equal, whether or not it
    	// is this class.
    	if(obj instanceof FilterType){
    		if(((FilterType)obj).getID().equals(this.getID())){
    			return true;
    		}
    	}
    	return false;
    }
    @Override
    public int hashCode() {
        int result = 17;
        // The hash is derived only from the ID so that it agrees with equals.
        result = 37 * result + getID().hashCode();
        return result;
    }
}
