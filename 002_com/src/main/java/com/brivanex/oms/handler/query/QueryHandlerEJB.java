/*
 * Runs a user's query and returns the matching orders as a table. process takes the preferences,
 * an optional sort header and the query from the QueryRequest, and executes a ListProxy built from
 * them. It then turns the result set into table rows with TableUtilities and sets the headers
 * selected in the query preferences. The result set and proxy are closed in a finally block.
 */
package com.brivanex.oms.handler.query;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.OrderSummaryAccessHandler;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.lists.ListProxy;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.TableUtilities;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.QueryRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.QueryResponse;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryHandlerEJB extends OrderSummaryAccessHandler {
	private static final Log log = LogFactory.getLog(QueryHandlerEJB.class);
    /**
     * Set anew on each call. Null means the request's sort header could not be read.
     */
    private SortedHeader sortedHeader = null;

	public QueryHandlerEJB() {
	}

	/**
	 * Entry point from the third tier into this service.
	 * 
	 * @param request request from client
	 * @return QueryResponse instance
	 * @exception OMSException if called with null parameters
	 */
	@Override
	public Response process(Request request)
		throws OMSException, SQLException, ProxyException {
		if (request == null) {
			throw new ParameterException("passed Request object in process() is null");
		}
		ListProxy listProxy = null;
		ResultSet resultSet = null;
        QueryResponse response = null;
		try {
			//get username from request
			String username = request.getUserID();
			// True for XML and web-service clients; this flag is handed to row construction.
			boolean isXMLREquest =
				request.isClientType(Request.XML_CLIENT) || request.isClientType(Request.WS_CLIENT);
			
			//Get current Preferences.
			Preferences preferences = ((QueryRequest) request).getPreferences();
			// A bad sort header is not an error: the query still runs, only without a sorted
			// header set on the proxy.
			try {
				sortedHeader = ((QueryRequest) request).getSortedHeader();
			} catch (com.brivanex.oms.request.BadParameterException bpe) {
				sortedHeader = null;
			}

			List headerList = preferences.getQueryPreferences().getSelectedHeaders();
			OMSTable querylist = new OMSTable();
			Query query = ((QueryRequest) request).getQuery();
			listProxy =
				new ListProxy(
					username,
					getUserInfo(),
					preferences,
					query,
					request.getLocale(),(((QueryRequest) request).getRequestedDomainId()));
			if (sortedHeader != null) {
				listProxy.setSortedHeader(sortedHeader);
			}
			resultSet = listProxy.execute();
			// The table returned here replaces the empty one passed in, and that returned table is
			// the one that gets headers and goes into the response.
			querylist =
				TableUtilities.constructQueryTableRows(
					getDBFormatFactory(),
					username,
					getUserInfo(),
					querylist,
					resultSet,
					preferences,
					isXMLREquest,
					request.getLocale(),
					query.isMaxRowsSet(),
					query.getOffset());
			querylist.setHeaders(headerList);
			
			response = new QueryResponse(querylist);
			
		} catch (com.brivanex.oms.request.BadParameterException bpe) {
			throw new ParameterException(bpe.getMessage());
        } finally {
            // The result set is closed before the proxy. Any failure becomes an OMSException
            // carrying only the message, and it replaces an exception already leaving the try
            // block.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (listProxy != null) {
                    listProxy.close();
                }
            } catch (Exception e) {
                throw new OMSException(e.getMessage());
            }
        }
		return response;
	}
}
