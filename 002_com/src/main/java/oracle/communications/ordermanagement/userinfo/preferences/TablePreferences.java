package oracle.communications.ordermanagement.userinfo.preferences;

import com.brivanex.oms.model.datadictionary.FixedHeader;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.userinfo.UserListColumn;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Class represents user header preferences for display a table.
 */
public class TablePreferences  implements Serializable {

    private static final long serialVersionUID = 4223364003744822912L;

    /**
     * The numeric codes and the ASC/DESC strings describe the same directions; SortedHeader
     * accepts only the strings.
     */
    public static final int ASCENDING = 0;

    public static final int DESCENDING = 1;

    public static final int DEFAULT = -1;

    public static final String ASCENDING_STRING = "ASC";

    public static final String DESCENDING_STRING = "DESC";

    public static final String DEFAULT_SORT_STRING = "(Default)";

    public static final String DEFAULT_NONE_SORT_STRING = "(None)";

    public static final String DEFAULT_NOTIFICATIONS_SORT_STRING = "Notification Timestamp";
    
    /**
     * Keyed by mnemonic path; starts empty and read-only, so columns are dropped until
     * setAvailableHeaders is called.
     */
    private Map<String, Header> availableHeaderList = Collections.emptyMap();
    
    private LinkedList<SortedHeader> sortOrder = new LinkedList<SortedHeader>();
    
    private List<Header> selectedHeaderList;
    
    private String prefName = "";
    
    private Map<Header, String> selectedHeadersWidth;

    /**
     * Set Selected header widths.
     * @param shw map of headers and their width
     */
    public void setSelectedHeadersWidth(Map<Header, String> shw) {
        selectedHeadersWidth = shw;
    }

    /**
     * Get map of header and width for display
     * @return map of headers and their width
     */
    public Map<Header, String> getSelectedHeadersWidth() {
        return this.selectedHeadersWidth;
    }

    /**
     * Instances come from the factory methods, so notification tables get the subclass with its
     * default columns.
     */
    protected TablePreferences() {
    }

    public static TablePreferences createNLTablePreferences() {
        return new NotificationTablePreferences();
    }
    
    public static TablePreferences createWLTablePreferences() {
        return new TablePreferences();
    }
    
    public static TablePreferences createQLTablePreferences() {
        return new TablePreferences();
    }

    /**
     * Extract a list of headers from a set of user list columns.
     * @param userListColumns set of user list columns
     */
    public void setSelectedHeadersFromUserColumns(final Set<UserListColumn> userListColumns) {
        List<Header> selectedHeaders = new ArrayList<Header>();
        LinkedList<SortedHeader> sortedHeaders = new LinkedList<SortedHeader>();
        userListColumnsToHeaders(userListColumns, selectedHeaders, sortedHeaders);
        // Set headers
        setSelectedHeaders(selectedHeaders);
        setSortOrder(sortedHeaders);
    }
    
    private void userListColumnsToHeaders(Set<UserListColumn> sortedUserListCols, 
            List<Header> selectedHeaders, 
            LinkedList<SortedHeader> sortedHeaders) {
        // Also replaces the width map, so widths from earlier calls are lost even when the column
        // set is null.
        selectedHeaders.clear();
        this.selectedHeadersWidth = new HashMap<Header, String>();
        sortedHeaders.clear();
        // Five fixed sort slots: slot 1 is "(Default)" and slots 2 to 5 are "(None)", so a sort
        // index from 1 to 5 always has a slot.
        sortedHeaders.add(new SortedHeader(null, DEFAULT_SORT_STRING));
        for (int defaultNone = 1; defaultNone < 5; defaultNone++)
            sortedHeaders.add(new SortedHeader(null, DEFAULT_NONE_SORT_STRING));
        if (sortedUserListCols == null)
            return;
        for (UserListColumn ulc : sortedUserListCols) {
            Header header = this.availableHeaderList.get(ulc.getMnemonicPath());
            if (header == null) {
                continue;
            }
            selectedHeaders.add(header);
            // Set up the width for each column
            this.selectedHeadersWidth.put(header, ulc.getWidth());
            // Columns sorted by anything other than ASC or DESC keep their placeholder slot; a
            // null sort type on a sortable column throws.
            if (ulc.isSortable() && 
               (ulc.getSortType().equals(ASCENDING_STRING)
                || ulc.getSortType().equals(DESCENDING_STRING))) {
                SortedHeader sortedHeader = new SortedHeader(header, ulc.getSortType());
                // Sort index is 1-based; index 3 fills slot 2. An index outside 1 to 5 throws
                // IndexOutOfBoundsException, and a later column with the same index overwrites an
                // earlier one.
                sortedHeaders.set(ulc.getSortIndex() - 1, sortedHeader);
            }
        }
        
    }

    /**
     * Return a list of headers that user wants to display on the table.
     * @return a list of headers.
     */
    public List<Header> getSelectedHeaders() {
        if (this.selectedHeaderList == null) {
            return Collections.emptyList();
        }
        return this.selectedHeaderList;
    }

    /**
     * Return a list of available headers that can be displayed on the table.
     * @return a list of headers.
     */
    public List<Header> getAvailableHeaders() {
        // Returns a copy in insertion order; changing it does not change the available headers.
        return new ArrayList<Header>(this.availableHeaderList.values());
    }

    /**
     * Returns a list of available fixed headers for worklist display
     * @return a list of headers
     */
    public List<FixedHeader> getFixedHeaders() {
        
        LinkedList<FixedHeader> fixedHeaderList = new LinkedList<FixedHeader>();
        for (Header header : availableHeaderList.values()) {
            if (header instanceof FixedHeader) {
                fixedHeaderList.add((FixedHeader) header);
            }
        }
        return fixedHeaderList;
    }

    /**
     * Return a list of available flexible headers for worklist display
     * @return a list of flexible headers
     */
    public List<FlexibleHeader> getFlexibleHeaders() {
        LinkedList<FlexibleHeader> flexibleHeaderList = new LinkedList<FlexibleHeader>();
        for (Header header : this.availableHeaderList.values()) {
            if (header instanceof FlexibleHeader) {
                flexibleHeaderList.add((FlexibleHeader) header);
            }
        }
        return flexibleHeaderList;
    }

    /**
     * Return a list flexible headers sorted by display name for worklist display
     * @return a sorted list of flexible headers
     */
    public List<FlexibleHeader> getSortedFlexibleHeaders() {

        // Get an unsorted list of flexible headers.
        List<FlexibleHeader> sortedFlexibleHeaderList = getFlexibleHeaders();

        // Create a comparator for sorting.
        Comparator<FlexibleHeader> comparator = new Comparator<FlexibleHeader>() {

            // Uses the default locale's collator, so display names sort by language rules rather
            // than by raw character codes.
            private final Collator collator = Collator.getInstance();

            @Override
            public int compare(FlexibleHeader o1, FlexibleHeader o2) {
                String string1 = o1.getDisplayName();
                String string2 = o2.getDisplayName();
                return this.collator.compare(string1, string2);
            }

            @Override
            public boolean equals(Object o) {
                return super.equals(o);
            }
        };

        // Sort list.
        Collections.sort(sortedFlexibleHeaderList, comparator);

        return sortedFlexibleHeaderList;
    }

    /**
     * Returns all the sort order headers.
     * @return a list of {@link SortedHeader} objects.
     */
    public LinkedList<SortedHeader> getSortOrder() {
        return sortOrder;
    }

    /**
     * Sets the sort order
     * @param sortOrder a list of {@link SortedHeader} objects.
     */
    public void setSortOrder(LinkedList<SortedHeader> sortOrder) {
        // The list is held, not copied; clearSortOrder and addHeaderToSort change the caller's
        // list too.
        this.sortOrder = sortOrder;

    }

    /**
     * Clears the sort order list.
     */
    public void clearSortOrder() {
        this.sortOrder.clear();
    }

    /**
     * Returns the preference name associated with this preference.
     * @return name of preference.
     */
    public String getPrefName() {
        return this.prefName;
    }

    /**
     * Sets the preference name
     * @param prefName name of preference.
     */
    public void setPrefName(String prefName) {
        this.prefName = prefName;
    }

    public void addHeaderToSort(SortedHeader sortedHeader) {
        this.sortOrder.add(sortedHeader);
    }

    public void setAvailableHeaders(Map<String, Header> allHeader) {
        // Use linked hash map to retain order of all headers.
        this.availableHeaderList = new LinkedHashMap<String, Header>(allHeader);
    }

    /**
     * Duplicates are removed with equals, keeping the first occurrence and its position; null
     * input leaves an empty list.
     */
    public void setSelectedHeaders(List<Header> selectedHeaders) {
        // Create new header list excluding duplicates.
        this.selectedHeaderList = new ArrayList<Header>();
        if (selectedHeaders != null) {
            for (Header header : selectedHeaders) {
                if (!this.selectedHeaderList.contains(header)) {
                    this.selectedHeaderList.add(header);
                }
            }
        }
    }

    public boolean hasSortOrder() {
        if (this.sortOrder.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Return the first sorted header in the list
     */
    public SortedHeader getPrimarySortedHeader() {
        if (hasSortOrder()) {
            return this.sortOrder.getFirst();
        }
        return new SortedHeader(null, DEFAULT_SORT_STRING);
    }
    
    /**
     * Return the nth sorted header in the list
     * @param index
     * @return nth sorted header
     */
    public SortedHeader getNthSortedHeader(int index) {
        // Index is 1-based; index 1 always returns a value, even with an empty sort order.
        if (index == 1)
            return getPrimarySortedHeader();
        // Get the nth header
        if (this.sortOrder.size() > index - 1) {
            return this.sortOrder.get(index-1);
        }
        // If it's the first one, default slightly different
        if (index <= 1)
            return new SortedHeader(null, DEFAULT_SORT_STRING);
        else
            return new SortedHeader(null, DEFAULT_NONE_SORT_STRING);
}

    
    /** 
     * Colmn preferences for notifications.
     */
    private static class NotificationTablePreferences extends TablePreferences {

        private static final long serialVersionUID = 9157408392795219226L;

        /**
         * Built once per class load; all instances start from this same list, which is copied
         * again by setSelectedHeaders.
         */
        private static final List<Header> DEFAULT_NOTIFICATION_HEADERS =
            new ArrayList<Header>(FixedHeader.getDefaultNotificationHeaders());

        protected NotificationTablePreferences() {
            super.setSelectedHeaders(DEFAULT_NOTIFICATION_HEADERS);
        }

        @Override
        public void setSelectedHeaders(List<Header> selectedHeaders) {
            // Fall back to the default columns when none are given
            if (CollectionUtils.isEmpty(selectedHeaders)) {
                super.setSelectedHeaders(DEFAULT_NOTIFICATION_HEADERS);
            } else {
                super.setSelectedHeaders(selectedHeaders);
            }
        }
    }
}
