/*
 * Static helpers that read values from a servlet request and filter saved query preferences for
 * display. Several helpers check request attributes before the request's own data. The include
 * attributes set by RequestDispatcher.include take precedence over the request URI and path info.
 * An attribute of a given name takes precedence over a parameter of that name. The class keeps no
 * state apart from a logger that getLog creates on first use.
 */
package com.brivanex.oms.jsp.util;

import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.userinfo.NamedQuery;
import com.brivanex.oms.model.userinfo.UserInfoMgr;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.ejb.CreateException;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import oracle.communications.ordermanagement.userinfo.QueryFilter;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.PreferenceName;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper methods for processing form and query-string parameters, and
 * JSP/Servlet requests.
 *
 */
public class RequestHelper {
	/**
	 * Stays null until getLog first runs.
	 */
	private static Log LOG;
	
    /**
     * True only while handling an include, because the container sets the include request_uri
     * attribute only then. getRequestURI uses this check to choose the URI of the included
     * resource.
     */
    public static boolean isIncludeRequest(HttpServletRequest request) {
        return(null != request.getAttribute("javax.servlet.include.request_uri"));
    }

    /**
     * Resolution order: the "xml-request-type" attribute, then the include path info, then the
     * path info. The include path info comes first for a request reached through
     * RequestDispatcher.include, where getPathInfo describes the outer request. Returns null if
     * none of the three is set.
     */
    public static String getRequestType(HttpServletRequest request) throws Exception {
		String requestType = (String)request.getAttribute("xml-request-type");

		if (requestType == null) {
			requestType =(String)request.getAttribute("javax.servlet.include.path_info");

			if (requestType == null) {
				requestType = request.getPathInfo();
			}
		}

		return requestType;
	}

    /**
     * During an include, getRequestURI on the request itself returns the outer request's URI, so
     * the include attribute is read instead.
     */
    public static String getRequestURI(HttpServletRequest request) {
        return(isIncludeRequest(request)?
              (String)request.getAttribute("javax.servlet.include.request_uri") :
              request.getRequestURI());
    }

    /**
     * An attribute of the given name takes precedence over a parameter. A null or empty parameter
     * gives defaultValue. For example, parameter "42" with no attribute gives 42, and parameter ""
     * gives defaultValue.
     */
    public static long getLongAttrOrParam(HttpServletRequest request, String name, long defaultValue) {
        long value = defaultValue;
        if (request.getAttribute(name) != null) {
            Object val = request.getAttribute(name);
            if (val instanceof Long) {
                value = ((Long)val).longValue();
            } else {
                // An attribute that is not a Long is cast to String and parsed, so "7" gives 7.
                value = Long.parseLong((String)val);
            }
        }
        else if (request.getParameter(name) != null && !"".equals(request.getParameter(name))) {
            value = Long.parseLong(request.getParameter(name));
        }
        return value;
    }



    /**
     * The checked exceptions from loading the session are rethrown wrapped in RuntimeException, so
     * callers need no throws clause.
     */
    public static UserInfo getUserInfo(HttpServletRequest request){
        try {
            return (JSPUtil.loadOMSSession(request)).getUserInfo();
        }
        catch (RemoteException  rex) {
            throw new RuntimeException(rex);
        }
        catch (NamingException e1) {
            throw new RuntimeException(e1);
        }
        catch (CreateException e2) {
            throw new RuntimeException(e2);
        }
    }
    
    /**
	 * @param queryPrefNames - set of query preference names
	 * @param info - user info
	 * @return returns set of query preference names which are correct and displayable
	 */
	@SuppressWarnings("unchecked")
	public static Set<PreferenceName> filterTaskClientQueryPrefNames(Set<PreferenceName> queryPrefNames, UserInfo info) {
		// LinkedHashSet keeps the preferences in their input order.
		Set<PreferenceName> filtered = new LinkedHashSet<PreferenceName>(queryPrefNames.size());
		UserInfoMgr userInfoMgr = MetaDataManager.getMetaData().getUserInfoManager();
		for (PreferenceName queryPrefName : queryPrefNames) {
			// Preferences that are not NamedQuery instances are dropped.
			if (queryPrefName instanceof NamedQuery) {
				NamedQuery namedQuery = (NamedQuery) queryPrefName;
				Collection<QueryFilter> filters = (Collection<QueryFilter>) namedQuery.getQueryFilters();
				// Filters are loaded from the database only when the query has none yet. If
				// loading fails, the error is logged and the query is skipped, so it never reaches
				// the result.
				if(CollectionUtils.isEmpty(filters)){
					try {
						userInfoMgr.loadNamedQueryFromDB(info, namedQuery);
						filters = (Collection<QueryFilter>) namedQuery.getQueryFilters();
					} catch (Exception e) {
						getLog().error("Error occured while loading saved query from database. Query name: " + namedQuery.getName(), e);
						continue;
					}		
				}
				filtered.add(queryPrefName);
			}
		}
		return filtered;
	}
	
	/**
	 * Returns the input unchanged when it is null, empty or made only of digits, and null
	 * otherwise. For example, "123" gives "123", while "-5" and "12a" give null because isDigits
	 * rejects signs and letters.
	 */
	public static String validateInteger(String input) {
		String validated;

		if ((StringUtils.isEmpty(input)) || (NumberUtils.isDigits(input))) {
			// null, empty string or integer are ok
			validated = input;
		} else {
			validated = null;
		}
		return validated;
	}

	private static Log getLog() {
		if(LOG == null){
			LOG = LogFactory.getLog(RequestHelper.class);
		}
		return LOG;
	}
}
