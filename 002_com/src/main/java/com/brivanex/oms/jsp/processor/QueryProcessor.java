/*
 * Prepares the request and session for the order query page from the user's saved or default query
 * preferences. It first settles which named query applies by comparing the user's current query
 * with the name and id passed as request attributes. It then loads that saved query's table
 * preferences or builds defaults, stores them in the session, and builds a SessionQuery from
 * either the saved filters or a fresh query over the non-entity cartridges. Headers, sort
 * settings, filter types, the row mode and the saved query names, with a localized placeholder
 * entry, are set as request attributes for the view.
 */
package com.brivanex.oms.jsp.processor;

import com.brivanex.oms.jsp.util.JSPUtil;
import com.brivanex.oms.jsp.util.Keys;
import com.brivanex.oms.jsp.util.RequestHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.userinfo.NamedQuery;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.util.I18NResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.communications.ordermanagement.helper.QueryHelper;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.SessionQuery;
import oracle.communications.ordermanagement.userinfo.QueryFilter;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.PreferenceName;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferenceName;

public class QueryProcessor extends RequestProcessorSupport {


    /**
     * Scope number passed both when loading a saved query and when listing the user's query names.
     */
    public static final int QUERY_PREF = 2;


    @Override
    public void processRequest(HttpServletRequest req)
            throws Exception {
        TablePreferences pref = null;
        SessionQuery query = null;
        // unpack user info
        UserInfo ui = getUserInfo(req);
        List<Header> selectedHeaders = null;
        List<Header> sortHeaders;
        NamedQuery savedQuery = null;

        // get user multi preference
        Preferences prefs = ui.getPreferences();
        String preferenceName = JSPUtil.safeGetCurrentQuery(req, ui);
        // A current query name that is null, empty or the literal text "null" counts as no query
        // selected yet.
        boolean newUser = preferenceName == null || ("").equals(preferenceName) || ("null").equals(preferenceName);
        String preferenceNameAttr = (String) req.getAttribute("preferenceName");
        boolean noPreferenceNameAttr = preferenceNameAttr == null || ("").equals(preferenceNameAttr) || ("null").equals(preferenceNameAttr);
        boolean useLatestQuery = false;
        // A non-numeric id makes parseInt below throw NumberFormatException out of this method.
        String preferenceIdAttr = (String) req.getAttribute("preferenceId");
        // preference id 0 selects the default query
        if (preferenceIdAttr != null && !("").equals(preferenceIdAttr) && !("null").equals(preferenceIdAttr)
                && Integer.parseInt(preferenceIdAttr) == 0) {
            useLatestQuery = true;
        }

        // With no current query, the attribute name wins. With no attribute name, the current name
        // stays unless id 0 was sent, in which case the empty attribute value replaces it and
        // forces a new query. Otherwise an attribute name that differs from the current one,
        // ignoring case, replaces it.
        if (newUser) {
            preferenceName = preferenceNameAttr;
        } else if (noPreferenceNameAttr) {
            if (useLatestQuery)
                preferenceName = preferenceNameAttr;
        } else if (!preferenceName.equalsIgnoreCase(preferenceNameAttr)) {
            preferenceName = preferenceNameAttr;
        }

        // Same null, empty or "null" test as above, now applied to the resolved name.
        boolean newQuery = preferenceName == null || ("").equals(preferenceName) || ("null").equals(preferenceName);

        // Only a named query without the id 0 request loads saved preferences; every other case
        // falls to the defaults.
        if (!newQuery && !useLatestQuery) {
            savedQuery = (NamedQuery) ui.getPrefName(preferenceName, ui.getName(), QUERY_PREF);
            pref = savedQuery.getPref();
        } else {

            // The default path resets the query preferences to the fixed query headers plus the
            // user's flexible headers and selects the default header list.
            pref = prefs.getQueryPreferences();

            Map<String, Header> availableHeaders =
                UserInfoMgr.createHeaderMap(FixedHeader.getAvailableQueryFixedHeaders(),
                        ui.getFlexibleHeadersForNonEntityCartridges());

            pref.setAvailableHeaders(availableHeaders);
            pref.setSelectedHeaders(new ArrayList<Header>(FixedHeader.getDefaultQueryHeaders()));
        }

        // Kept in the session under "query-preference"; a loaded saved query is also passed by its
        // ID to UserInfoMgr.
        req.getSession().setAttribute("query-preference", pref);
        if (savedQuery!=null){
            UserInfoMgr.updateQueryMultiPref(ui, savedQuery.getID());
        }
        selectedHeaders = pref.getSelectedHeaders();
        // Sort choices start from a separate copy of the selected headers, so changing one list
        // does not alter the other.
        sortHeaders = new LinkedList<Header>(selectedHeaders);
        // Sort positions run from 1 to 5, so both key arrays are read at indexes 1 through 5 and
        // need at least six entries.
        for (int y = 1; y <= 5; y++) {
            SortedHeader sh = pref.getNthSortedHeader(y);
            req.setAttribute(Keys.PREF_SORT_HEADERS[y], sh.getHeader());
            req.setAttribute(Keys.PREF_SORT_ORDERS[y], sh.getSortDirection());
        }

        req.setAttribute("prefs", "queryResults");
        req.setAttribute("availableHeaders", pref.getAvailableHeaders());
        req.setAttribute("selectedHeaders", selectedHeaders);
        req.setAttribute("sortHeaders", sortHeaders);


        MetaData md = MetaDataManager.getMetaData();

        // A loaded saved query supplies its own filters and single-row flag; the fallback passes
        // no filters and a single-row flag of true.
        if (!newQuery && !useLatestQuery) {
            List<QueryFilter> filters;
            boolean singleRow;
            if (savedQuery != null) {
                filters = savedQuery.getQueryFilters();
                singleRow = savedQuery.getSingleRow();
            }
            else {
                filters = Collections.<QueryFilter>emptyList();
                singleRow = true;
            }
            query = QueryHelper.createSessionQuery(ui.newQuery(new ArrayList<>(md.getNonEntityCartridges()),
                    filters, pref, singleRow));
        }
        else {
            // New queries and id-0 requests get a fresh query over the non-entity cartridges with
            // no saved filters passed in.
            query = QueryHelper.createSessionQuery(ui.createQuery(new ArrayList<>(md.getNonEntityCartridges())));
        }
        req.getSession().setAttribute("query-parameters", query);

        req.setAttribute("processFilters",
                query.getProcessFilterTypes(ui, pref));

        req.setAttribute("detailFilters", query.getDetailFilterTypes(ui,
                pref));

        req.setAttribute("query", query);
        // The row mode is shown as "order" when the query gives one row per order, otherwise as
        // "task".
        String singleRowStr = query.isSingleRowPerOrder() ? "order"
                : "task";
        req.setAttribute("singleRow", singleRowStr);

        Locale locale = I18NResources.getLocale(req);
        String UNTITLED = I18NResources.getText(
                "query.untitled", locale);
        String SELECTION = I18NResources
        .getText(
                "query.please_selectorsave_aquery",
                locale);

        // Saved query names in the query scope, narrowed by RequestHelper for this user.
        Set<PreferenceName> prefNames = ui.getOrderPrefNamesbyScope(QUERY_PREF);
        prefNames = RequestHelper.filterTaskClientQueryPrefNames(prefNames,ui);

            // With id 0, a named request shows the localized selection prompt if its name equals
            // that prompt and the untitled label otherwise, while an unnamed one shows untitled.
            // Without id 0, an unnamed query shows the selection prompt and a named one shows its
            // own name.
            if (useLatestQuery) {
                if (!newQuery) {
                    if(SELECTION.equals(preferenceName)){
                        if(!prefNames.isEmpty()){
                            // The placeholder entry joins the name list only when saved names
                            // already exist, so an empty list stays empty.
                            prefNames.add(new PreferenceName(new UserPreferenceName(SELECTION, 0L, 0L, "", false)));
                        }
                        req.setAttribute("preferenceName", SELECTION);
                    }else{
                        if(!prefNames.isEmpty()){
                            prefNames.add(new PreferenceName(new UserPreferenceName(UNTITLED, 0L, 0L, "", false)));
                        }
                        req.setAttribute("preferenceName", UNTITLED);
                    }

                } else {
                    req.setAttribute("preferenceName", UNTITLED);
                }

            } else {
                if (newQuery){
                    if(!prefNames.isEmpty()){
                        prefNames.add(new PreferenceName(new UserPreferenceName(SELECTION, 0L, 0L, "", false)));
                    }
                    req.setAttribute("preferenceName", SELECTION);
                }
                else{
                    req.setAttribute("preferenceName", preferenceName);
                }

            }

        req.setAttribute("preferenceNames", prefNames);

    }

}
