package com.brivanex.oms.model.datadictionary;

import java.io.Serializable;

/*
 * A header together with the sort direction it should be shown in.
 */
public class SortedHeader implements Serializable {
    private static final long serialVersionUID = 747509648668608382L;
    private final Header header;
    private String sortDirection;

    /**
     * No header, default direction; equalsHeader always returns false for this instance.
     */
    public SortedHeader() {
        header = null;
        sortDirection = "(Default)";
    }

    public SortedHeader(Header header, String sortDirection) {
        this.header = header;
        // Any direction other than "ASC", "DESC", "(Default)" or "(None)" becomes "DESC". A null
        // direction throws NullPointerException.
        if (sortDirection.equals("ASC") || sortDirection.equals("DESC") || sortDirection.equals("(Default)")
                || sortDirection.equals("(None)")) {
            this.sortDirection = sortDirection;
        } else {
            this.sortDirection = "DESC";
        }
    }

    public Header getHeader() {
        return header;
    }

    public String getSortDirection() {
        return sortDirection;
    }

    public boolean equalsHeader(Header header) {
        if (this.header == null) {
            return false;
        }
        // Headers match by mnemonic path only.
        if (this.header.getMnemonicPath().equals(header.getMnemonicPath())) {
            return true;
        }
        return false;
    }
}
