/*
 * Keeps the label and Header for filter types that extend it and takes identity from the header
 * alone. equals and hashCode both go through getID, so two filter types with different labels but
 * the same mnemonic path and cartridge ID are equal, even across different FilterType classes.
 */
package com.brivanex.oms.model.filter;

import com.brivanex.oms.model.datadictionary.Header;

abstract public class BaseFilterType implements FilterType {
    private String labelName;
    private Header header;

    protected BaseFilterType(String labelName, Header header) {
        setLabelName(labelName);
        setHeader(header);
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.model.filter.FilterType#getLabelName()
     */
    public String getLabelName() {
        return labelName;
    }

    private void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    private void setHeader(Header header) {
        this.header = header;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.model.filter.FilterType#getHeader()
     */
    public Header getHeader() {
        return header;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.model.filter.FilterType#getID()
     */
    public String getID() {
        // If the path prints as P and the cartridge ID is 4, the ID is P_4; a null header makes
        // this, equals and hashCode throw NullPointerException.
        return getHeader().getMnemonicPath().toString() + "_"
                + String.valueOf(getHeader().getCartridgeID());
    }

    public boolean equals(Object o) {
        if (o instanceof FilterType
                && ((FilterType)o).getID().equals(getID())) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        int result=17;
          result = 37*result + getID().hashCode();
        return result;
      }
}
