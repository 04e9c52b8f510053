/*
 * Prepares the query screen. It first settles which saved query is current, using the session's
 * current query and the request's preferenceName and preferenceId. It then chooses table
 * preferences from the session copy, the user's default query layout or the named query's own
 * layout, and builds or reuses a session query. Headers, sort settings, filter types, the query
 * and the saved query names all go into request attributes. A preference ID of 0 marks the default
 * query, which never takes its layout or query from the session.
 */
package com.brivanex.oms.jsp.processor;

import com.brivanex.oms.jsp.util.JSPUtil;
import com.brivanex.oms.jsp.util.RequestHelper;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.SortedHeader;
import com.brivanex.oms.model.userinfo.NamedQuery;
import com.brivanex.oms.model.userinfo.PreferenceName;
import com.brivanex.oms.model.userinfo.Preferences;
import com.brivanex.oms.model.userinfo.QueryFilter;
import com.brivanex.oms.model.userinfo.TablePreferences;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.model.userinfo.UserPreferenceName;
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
import oracle.communications.ordermanagement.model.filter.SessionQuery;

public class QueryProcessor extends RequestProcessorSupport{

    // preference scope of saved queries
    public static final int QUERY_PREF = 2;

    public void processRequest(HttpServletRequest request) throws Exception {

        TablePreferences tablePreferences = null;
        SessionQuery sessionQuery = null;

        UserInfo info = getUserInfo(request);
        List selectedHeaders = null;
        NamedQuery namedQuery = null;

        Preferences pref = info.getPreferences();
        String currentQuery = JSPUtil.safeGetCurrentQuery(request, info);
        // Null, the empty string and the text "null" all count as unset, here and in the two
        // checks below.
        boolean oldCurrentUnset = (currentQuery == null
                                || "".equals(currentQuery)
                                || "null".equals(currentQuery));

        String prefNameAttr = (String)request.getAttribute("preferenceName");
        boolean prefNameUnset = (prefNameAttr == null
                                 || "".equals(prefNameAttr)
                                 || "null".equals(prefNameAttr));
        boolean isDefQuery = false;
        String queryId = (String) request.getAttribute("preferenceId");
        if (queryId != null &&
            !"".equals(queryId) &&
            !"null".equals(queryId)) {

            // Only an ID that parses to 0 marks the default query, and parseInt throws on any
            // non-empty text that is not a number.
            if (Integer.parseInt(queryId)==0) isDefQuery = true;
        }

        // Examples: with no current query and preferenceName Q1, the result is Q1. Current A with
        // no preferenceName stays A, unless the default ID was sent, which leaves it unset.
        // Current A with preferenceName a stays A because case is ignored, while B replaces it.
        if (oldCurrentUnset) {
            currentQuery = prefNameAttr;
        } else if (prefNameUnset) {
            if (isDefQuery) {
                currentQuery = prefNameAttr;
            }
        } else {
            if (!currentQuery.equalsIgnoreCase(prefNameAttr)) {
                currentQuery = prefNameAttr;
            }
        }

        boolean currentUnset =
            (currentQuery == null
             || "".equals(currentQuery)
             || "null".equals(currentQuery));

        // The layout held in the session is reused only when no query was current before this
        // request and the default was not asked for.
        if (oldCurrentUnset && !isDefQuery) {
            tablePreferences = (TablePreferences)
                request.getSession().getAttribute("query-preference");
        }

        // With no session layout, an unset name or the default ID sets fixed plus flexible
        // available headers and the default selection on the user's query preferences. Any other
        // name loads that saved query's own layout.
        if (tablePreferences == null) {
            if (currentUnset || isDefQuery) {
                tablePreferences = pref.getQueryPreferences();
                Map availableHeaders =
                    UserInfoMgr.createHeaderMap(FixedHeader.
                                               getAvailableQueryFixedHeaders(),
                                                info.getFlexibleHeadersForNonEntityCartridges());
                tablePreferences.setAvailableHeaders(availableHeaders);
                tablePreferences.setSelectedHeaders(new ArrayList(FixedHeader.
                                                                  getDefaultQueryHeaders()));
            } else {
                namedQuery =
                        (NamedQuery)info.getPrefName(currentQuery, info.getName(), QUERY_PREF);
                tablePreferences = namedQuery.getPref();
            }
        }

        // namedQuery is set only on the path that loaded a saved query, so its ID is passed on
        // only then.
        if (namedQuery != null) {
            UserInfoMgr.updateQueryMultiPref(info, namedQuery.getID());
        }

        selectedHeaders = tablePreferences.getSelectedHeaders();
        // A separate list copied from the selected headers, so sortHeaders and selectedHeaders
        // never share one list.
        List sortHeaders = new LinkedList(selectedHeaders);
        SortedHeader sortOrder =
            tablePreferences.getPrimarySortedHeader();
        SortedHeader sortedHeader2 =
            tablePreferences.getNthSortedHeader(2);

        request.setAttribute("prefs", "queryResults");
        request.setAttribute("availableHeaders",
                             tablePreferences.getAvailableHeaders());
        request.setAttribute("selectedHeaders", selectedHeaders);
        request.setAttribute("sortOrder", sortOrder.getSortDirection());
        request.setAttribute("sortHeader", sortOrder.getHeader());
        request.setAttribute("sortHeaders", sortHeaders);
        request.setAttribute("sortHeader2", sortedHeader2.getHeader());
        request.setAttribute("sortOrder2", sortedHeader2.getSortDirection());

        if (oldCurrentUnset && !isDefQuery) {
            sessionQuery =
                (SessionQuery) request.getSession().getAttribute("query-parameters");

            // An invalid session query is rebuilt over the non-entity cartridges, using the named
            // query's filters and single-row flag when one was loaded, and it is stored back in
            // the session. A valid one is kept.
            if (sessionQuery != null && !sessionQuery.isQueryValid()) {
                if (namedQuery == null)
                    sessionQuery =
                            QueryHelper.createSessionQuery(info.createQuery(new ArrayList(info.getMetaData().getNonEntityCartridges())));
                else
                    sessionQuery =
                            QueryHelper.createSessionQuery(info.newQuery(new ArrayList(info.getMetaData().getNonEntityCartridges()),
                                    namedQuery.getQueryFilters(),
                                                                         tablePreferences,
                                                                         namedQuery.getSingleRow()));
                request.getSession().setAttribute("query-parameters",
                                                  sessionQuery);
            }
        }

        // Built here when the session gave nothing or was skipped, and, unlike the rebuild above,
        // this query is not put in the session.
        if (sessionQuery == null) {
            if (currentUnset || isDefQuery) {
                sessionQuery = QueryHelper.createSessionQuery(info.createQuery(new ArrayList(info.getMetaData().getNonEntityCartridges())));
            } else {
                List<QueryFilter> queryFilters = null;
                boolean showSingleRow;
                if (namedQuery != null) {
                    queryFilters = namedQuery.getQueryFilters();
                    showSingleRow = namedQuery.getSingleRow();
                } else {
                    // Reached when a name is set but the layout came from the session: the query
                    // then gets no filters and a single-row flag of true.
                    queryFilters = Collections.emptyList();
                    showSingleRow = true;
                }
                sessionQuery =
                        QueryHelper.createSessionQuery(info.newQuery(new ArrayList(info.getMetaData().getNonEntityCartridges()), queryFilters, tablePreferences,
                                                                     showSingleRow));
            }
        }

        request.setAttribute("processFilters",
                             sessionQuery.getProcessFilterTypes(info,
                                                                tablePreferences));
        request.setAttribute("detailFilters",
                             sessionQuery.getDetailFilterTypes(info,
                                                               tablePreferences));
        request.setAttribute("query", sessionQuery);
        // true becomes the attribute value order, false becomes task.
        String singleRowType = sessionQuery.isSingleRowPerOrder() ? "order" : "task";
        request.setAttribute("singleRow", singleRowType);

        Locale locale = I18NResources.getLocale(request);
        String untitled = I18NResources.getText("query.untitled", locale);
        String pleaseSelectAquery = I18NResources.getText("query.please_selectorsave_aquery", locale);


        // The selection list holds the saved names of scope QUERY_PREF after RequestHelper filters
        // them. A placeholder entry with ID 0 is added below only when this list is not empty.
        Set<PreferenceName> queryPrefNames=
            RequestHelper.filterTaskClientQueryPrefNames(info.getOrderPrefNamesbyScope(QUERY_PREF), info);

        // Shown name: the default ID with a name equal to the localized please-select text keeps
        // that text, and the default ID with any other name or none shows untitled. With no
        // default, an unset name shows please-select and a set name is shown as it is.
        if(isDefQuery){
            if(!currentUnset){
                if(pleaseSelectAquery.equals(currentQuery)){
                    if (!queryPrefNames.isEmpty()) {
                        queryPrefNames.add(new PreferenceName(new UserPreferenceName(pleaseSelectAquery,
                                                                                     0, 0,
                                                                                     "", false)));
                    }
                    request.setAttribute("preferenceName", pleaseSelectAquery);
                }else{
                    if (!queryPrefNames.isEmpty()) {
                        queryPrefNames.add(new PreferenceName(new UserPreferenceName(untitled,
                                                                                     0, 0,
                                                                                     "", false)));
                    }
                    request.setAttribute("preferenceName", untitled);
                }
            }else{
                request.setAttribute("preferenceName", untitled);
            }
        }else{
            if(currentUnset){
                if (!queryPrefNames.isEmpty()) {
                    queryPrefNames.add(new PreferenceName(new UserPreferenceName(pleaseSelectAquery,
                                                                                 0, 0,
                                                                                 "", false)));
                }
                request.setAttribute("preferenceName",pleaseSelectAquery);
            }else{
                request.setAttribute("preferenceName", currentQuery);
            }
        }

        request.setAttribute("preferenceNames", queryPrefNames);

    }
}
