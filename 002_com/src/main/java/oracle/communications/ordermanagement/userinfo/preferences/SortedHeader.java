package oracle.communications.ordermanagement.userinfo.preferences;

import java.io.Serializable;

import oracle.communications.ordermanagement.model.datadictionary.Header;

/**
 * Class represents a user header preferences for sorting ordering in a table.
 */
public class SortedHeader implements Serializable {

    private static final long serialVersionUID = 747509648668608382L;

    /*
     * Instance of Header
     */
    private final Header header;

    /*
     * Sort direction field
     */
    private String sortDirection;

    /**
     * No header with the default direction; equalsHeader always returns false for such an entry.
     */
    public SortedHeader() {
        this.header = null;
        this.sortDirection = TablePreferences.DEFAULT_SORT_STRING;
    }

    public SortedHeader(Header header, String sortDirection) {
        this.header = header;
        // A null sortDirection throws NullPointerException here; any unrecognised text becomes
        // descending, so "asc" in lower case ends up as DESC.
        if ( // Check sortDirection value, be sure it is set to known value
                sortDirection.equals(TablePreferences.ASCENDING_STRING)
                        || sortDirection
                                .equals(TablePreferences.DESCENDING_STRING)
                        || sortDirection
                                .equals(TablePreferences.DEFAULT_SORT_STRING)
                        || sortDirection
                                .equals(TablePreferences.DEFAULT_NONE_SORT_STRING)) {
            this.sortDirection = sortDirection;
        } else {
            this.sortDirection = TablePreferences.DESCENDING_STRING;
        }
    }

    /**
     * Returns Header Object
     * 
     * @return Header Object
     */
    public Header getHeader() {
        return this.header;
    }

    /**
     * Returns the sortDirection
     * 
     * @return String sort direction
     */
    public String getSortDirection() {
        return this.sortDirection;
    }

    /**
     * Return true if this sorted header is for the header provided
     */
    public boolean equalsHeader(final Header header) {
        if (this.header == null) {
            return false;
        }
        // Headers match by mnemonic path, not by identity; a null argument throws here unless this
        // entry has no header.
        if (this.header.getMnemonicPath().equals(header.getMnemonicPath())) {
            return true;
        }
        return false;
    }

}
