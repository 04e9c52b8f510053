/*
 * Holds one cell of a list row: the column header that describes it and the value read for that
 * column. Either field may be null, and the no-argument constructor leaves both null.
 */
package com.brivanex.oms.model.lists;

import java.io.Serializable;

import oracle.communications.ordermanagement.model.datadictionary.Header;

public class RowElement implements Serializable
{
    private static final long serialVersionUID = 7606218578070718976L;

    protected Header columnHeader = null;

    /**
     * The value is stored as a plain Object, so its type depends on the header and whoever builds
     * the element.
     */
    protected Object value = null;

    public RowElement()  
    {
        this.columnHeader = null;
        this.value = null;
    }

    public RowElement(Header header, Object val) 
     {
        this.columnHeader = header;
        this.value = val;
    }

    public void setHeader(Header header)
     {
        columnHeader = header;
    }

    public Header getHeader() 
    {
        return columnHeader;
    }

    public void setValue(Object val)
    {
        value = val;
    }

    public Object getValue()
     {
        return value;
    }
}
