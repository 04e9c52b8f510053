/*
 * Runs a user's order query and returns the matching rows as a table. process reads the user,
 * preferences, optional sort header and query from the request, executes a ListProxy built from
 * them, and turns the result set into table rows. It then attaches the headers selected in the
 * query preferences. The finally block closes the result set and then the proxy, on success and on
 * failure.
 */
package com.brivanex.oms.handler.query;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.OrderSummaryAccessHandler;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.datadictionary.SortedHeader;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.lists.ListProxy;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.TableUtilities;
import com.brivanex.oms.model.userinfo.Preferences;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.QueryRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.QueryResponse;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryHandlerEJB extends OrderSummaryAccessHandler {

    private static final Log log = LogFactory.getLog(QueryHandlerEJB.class);
    /**
     * Instance field overwritten on every process call, so its value only holds for the call in
     * progress.
     */
    private SortedHeader sortedHeader = null;

    public QueryHandlerEJB() {
    }

    /**
     * Creates a table, to which the query results will be added.
     *
     * Creates a list proxy for the query and executes it. Once the query is
     * executed, fills the table with the resulting rows.
     *
     * @param request the encapsulated query that the user has submitted
     * @return a response object containing a table of orders (the queried list data)
     */
    @Override
    public Response process(Request request) throws OMSException, SQLException, ProxyException {

        if (request == null) {
            // The casts below assume a QueryRequest; any other non-null type fails with
            // ClassCastException.
            throw new ParameterException("passed Request object in process() is null");
        }
        ListProxy listProxy = null;
        ResultSet resultSet = null;

        try {
            try {
                String username = request.getUserID();
                // Client types 0 and 3 are both treated as XML requests by the row construction.
                boolean isXMLREquest = request.isClientType(0) || request.isClientType(3);
                Preferences preferences = ((QueryRequest) request).getPreferences();

                try {
                    // A bad or absent sort header is not an error; the query simply runs without
                    // setSortedHeader.
                    sortedHeader = ((QueryRequest) request).getSortedHeader();
                } catch (BadParameterException ignored) {
                    sortedHeader = null;
                }

                List headerList = preferences.getQueryPreferences().getSelectedHeaders();

                OMSTable querylist = new OMSTable();

                Query query = ((QueryRequest) request).getQuery();
                listProxy = new ListProxy(username, getUserInfo(), preferences, query, request.getLocale(), ((QueryRequest) request).getRequestedDomainId());
                if (sortedHeader != null) {
                    listProxy.setSortedHeader(sortedHeader);
                }

                resultSet = listProxy.execute();
                // The table passed in is replaced by the returned one, so the headers are set on
                // the returned table afterwards; the query's max-rows flag and offset are passed
                // through to the row construction.
                querylist = TableUtilities.constructQueryTableRows(getDBFormatFactory(), username, getUserInfo(), querylist, resultSet, preferences, isXMLREquest, request.getLocale(), query.isMaxRowsSet(), query.getOffset());
                querylist.setHeaders(headerList);

                QueryResponse queryResponse = new QueryResponse(querylist);
                return queryResponse;
            } catch (BadParameterException e) {
                // Parameter errors from the request getters leave as ParameterException with the
                // original message.
                throw new ParameterException(e.getMessage());
            }
        } finally {

            // A failure while closing becomes an OMSException, and by Java's rules an exception
            // thrown from this finally block replaces any exception or response from the try
            // block.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (listProxy != null) {
                    listProxy.close();
                }
            } catch (Exception ex) {
                throw new OMSException(ex.getMessage());
            }

        }

    }
}
