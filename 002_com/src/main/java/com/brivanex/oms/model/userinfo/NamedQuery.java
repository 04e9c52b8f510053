/*
 * Wraps a UserNamedQuery, passing it to the PreferenceName constructor and reading almost every
 * property straight from it, so later changes to the wrapped query show through this object. Only
 * the on-task flag is held here. Two static helpers search a filter list for the first filter that
 * matches a position or a header, and return null when none matches.
 */
package com.brivanex.oms.model.userinfo;

import java.io.Serializable;
import java.util.List;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.userinfo.QueryFilter;
import oracle.communications.ordermanagement.userinfo.preferences.PreferenceName;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;

import org.apache.commons.collections4.CollectionUtils;

public class NamedQuery extends PreferenceName implements Serializable {

    private static final long serialVersionUID = -6051411026941058385L;

    private final UserNamedQuery userNamedQuery;

    /**
     * Kept only on this wrapper, never copied to the wrapped query; it is false until set.
     */
    private boolean namedQueryOnTask;

    public boolean isNamedQueryOnTask() {
        return namedQueryOnTask;
    }

    public void setNamedQueryOnTask(boolean namedQueryOnTask) {
        this.namedQueryOnTask = namedQueryOnTask;
    }

    public NamedQuery(UserNamedQuery userNamedQuery) {
        super(userNamedQuery);
        this.userNamedQuery = userNamedQuery;
    }

    protected UserNamedQuery getUserNamedQuery() {
        return userNamedQuery;
    }

    public boolean isPromptForValue() {
        return userNamedQuery.isPromptForValue();
    }

    /**
     * The wrapped getPref loads preferences through the user preference cache when none are set
     * yet, so this call may reach the database.
     */
    public TablePreferences getPref() {
        return userNamedQuery.getPref();
    }

    public boolean getSingleRow() {
        return userNamedQuery.getSingleRow();
    }

    public List<QueryFilter> getQueryFilters() {
        return userNamedQuery.getQueryFilters();
    }

    public boolean isAutoExecute() {
        return userNamedQuery.isAutoExecute();
    }

    public boolean isShowInList() {
        return userNamedQuery.isShowInList();
    }

    public boolean isImmutable() {
        return userNamedQuery.isImmutable();
    }

    /**
     * Gets the query filter by position.
     * 
     * @param queryFilters
     *            the query filters
     * @param position
     *            the position
     * @return the query filter by position
     */
    public static QueryFilter getQueryFilterByPosition(List<QueryFilter> queryFilters, int position) {
        // A null or empty list skips the loop and returns null; when several filters share a
        // position, the first in list order wins.
        if (CollectionUtils.isNotEmpty(queryFilters)) {
            for (QueryFilter queryFilter : queryFilters) {
                if (queryFilter.getPosition() == position) {
                    return queryFilter;
                }
            }
        }

        return null;
    }

    /**
     * Gets the query filter by header.
     * 
     * @param queryFilters
     *            the query filters
     * @param header
     *            the header
     * @return the query filter by header
     */
    public static QueryFilter getQueryFilterByHeader(List<QueryFilter> queryFilters, Header header) {
        if (CollectionUtils.isNotEmpty(queryFilters)) {
            for (QueryFilter queryFilter : queryFilters) {
                // A FlexibleHeader filter matches on an equal mnemonic path. If its path differs,
                // the else branch still tries plain equals, and any other header type is matched
                // only by equals.
                if (queryFilter.getHeader() instanceof FlexibleHeader
                        && queryFilter.getHeader().getMnemonicPath().equals(header.getMnemonicPath())) {
                    return queryFilter;
                } else if (queryFilter.getHeader().equals(header)) {
                    return queryFilter;
                }
            }
        }

        // Reached when no filter matched, or when the list is null or empty.
        return null;
    }

}
