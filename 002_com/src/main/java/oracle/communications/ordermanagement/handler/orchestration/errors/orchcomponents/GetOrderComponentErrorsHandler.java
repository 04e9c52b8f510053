/*
 * Builds a summary of all errors recorded against the components of one order. process runs a
 * database proxy for the order id and hands the returned rows to convertErrors. For each row,
 * convertErrors replays its history entries in order to work out past resolved errors, the current
 * error state, the latest promised fix time and issuer, and whether the error got worse after a
 * user acknowledged it. The per-component sets, counts and maps built along the way are packed
 * into a GetOrderComponentErrorsResponse, and the proxy is closed on every path.
 */
package oracle.communications.ordermanagement.handler.orchestration.errors.orchcomponents;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.GetOrderComponentErrorsProxy;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.OrderComponentErrorResolutionStatus;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes.OrderComponentErrorChangeOracleType;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes.OrderComponentErrorOracleTableType;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes.OrderComponentErrorOracleType;
import oracle.communications.ordermanagement.request.GetOrderComponentErrorsRequest;
import oracle.communications.ordermanagement.response.GetOrderComponentErrorsResponse;
import oracle.communications.ordermanagement.response.GetOrderComponentErrorsResponse.Error;
import oracle.communications.ordermanagement.response.GetOrderComponentErrorsResponse.ErrorState;

import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.map.LazyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetOrderComponentErrorsHandler extends AbstractHandlerEJB {

    private static final Log LOG = LogFactory.getLog(GetOrderComponentErrorsHandler.class);

    @Override
    public Response process(Request request) throws OMSException, SQLException, ProxyException {
        // The cast assumes the dispatched request is a GetOrderComponentErrorsRequest; any other
        // type fails with ClassCastException before the proxy is created.
        GetOrderComponentErrorsRequest req = (GetOrderComponentErrorsRequest) request;
        Long orderId = req.getOrderId();

        // closeQuietly runs in the finally block, so the proxy is closed also when execute or the
        // conversion throws.
        GetOrderComponentErrorsProxy proxy = new GetOrderComponentErrorsProxy(orderId);
        try {
            proxy.execute();
            OrderComponentErrorOracleTableType errors = proxy.getErrors();
            return convertErrors(errors);
        } finally {
            proxy.closeQuietly();
        }
    }

    /**
     * Transforms the order component errors from OrderComponentErrorOracleType list, as returned by DB proxy, to
     * a GetOrderComponentErrorsResponse.
     * @param errors the errors to transform
     * @return transformed errors
     */
    private GetOrderComponentErrorsResponse convertErrors(OrderComponentErrorOracleTableType errors) {
        if (LOG.isTraceEnabled()) {
            String dbSchemaName = errors.getDbSchemaName();
            LOG.trace(String.format("Converting %d errors from schema %s", errors.getErrors().size(), dbSchemaName));
        }
        // Errors order component node indexes
        Set<Long> idsOfOrderComponentsWithErrorsTotal = new HashSet<Long>();
        Set<Long> idsOfOrderComponentsWithUnresolvedErrors = new HashSet<Long>();
        // Holds one count per node index, written once at the end of each row, so a later row for
        // the same node index overwrites an earlier count rather than adding to it.
        Map<Long, Integer> resolvedErrorCountsByOrderComponent = new HashMap<Long, Integer>();
        Set<Long> idsOfOrderComponentsWaitingForFirstAcknowledgement = new HashSet<Long>();
        // These two promise maps carry state across history entries and across rows of the same
        // component. User acknowledgements overwrite them and a clear entry removes them, so the
        // value read when an Error is built is the most recent promise still in force.
        Map<Long, Timestamp> latestPromisedFixTimestampsByOrderComponentId =
            new HashMap<Long, Timestamp>();
        Map<Long, String> latestPromisedFixIssuerByOrderComponentId =
            new HashMap<Long, String>();

        // Key: order component node index, value: the current unresolved error of that component
        Map<Long, Error> currentErrors = new HashMap<Long, Error>();
        // Resolved errors per order component node index; the lists are created on first access
        Map<Long, List<Error>> resolvedErrors = LazyMap.lazyMap(
            new HashMap<Long, List<Error>>(),
            new Factory<List<Error>>() {
                @Override
                public List<Error> create() {
                    return new ArrayList<Error>();
                }
            });
        // Equals one for each row whose current status is not UNRESOLVED, plus one for each
        // RESOLVED_OCOIS_CLEARED history entry across all rows.
        int errorsResolvedCounter = 0;

        for (OrderComponentErrorOracleType orderComponentError : errors.getErrors()) {
            Long orderComponentNodeIndex = orderComponentError.getOrderComponentNodeIndex();
            Boolean errorCurrentlyAcknowledged = orderComponentError.getAcknowledged();
            // Restarts at zero for each row and counts the same events as errorsResolvedCounter,
            // but for this row only.
            int errorsResolvedCounterOnErrorComponent = 0;

            idsOfOrderComponentsWithErrorsTotal.add(orderComponentNodeIndex);

            if (orderComponentError.getResolutionStatus() == OrderComponentErrorResolutionStatus.UNRESOLVED) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Adding order component node index %d to the list of erroneous components",
                        orderComponentNodeIndex));
                }
                idsOfOrderComponentsWithUnresolvedErrors.add(orderComponentNodeIndex);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                        "Increasing the order and component resolved error counters for order component %d",
                        orderComponentNodeIndex));
                }
                // A row that is currently not unresolved counts as one resolution here, in
                // addition to any cleared entries found in its history below.
                errorsResolvedCounterOnErrorComponent++;
                errorsResolvedCounter++;
            }

            // Acknowledgement state of the error, built up while replaying its history entries
            Boolean nextAckIsFirstAckOnNewOrReopendError = Boolean.TRUE;
            Boolean userAcknowledgementFound = Boolean.FALSE;
            Boolean deteriorationAfterUserAcknowledgement = Boolean.FALSE;
            Timestamp errorCreationTS = null;
            for (OrderComponentErrorChangeOracleType historyEntry: orderComponentError.getHistory()) {
                OrderComponentErrorResolutionStatus resolutionStatus = historyEntry.getResolutionStatus();
                // Entries with UNKNOWN status are logged and skipped entirely, so they neither set
                // the creation time nor change any acknowledgement state.
                if (resolutionStatus == OrderComponentErrorResolutionStatus.UNKNOWN) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error("An order component error configuration with UNKNOWN resolution state got read from the DB");
                    }
                    continue;
                }
                // The first usable entry of an episode gives its creation time; the clear branch
                // resets it to null so the next entry starts a new episode.
                if (errorCreationTS == null) {
                    errorCreationTS = historyEntry.getChangeTS();
                }
                if (LOG.isTraceEnabled()) {
                    LOG.trace("The resolution status is " + resolutionStatus);
                    LOG.trace("The creation timestamp is " + errorCreationTS);
                }

                // Handle error wrap up
                if (resolutionStatus == OrderComponentErrorResolutionStatus.RESOLVED_OCOIS_CLEARED) {
                    errorsResolvedCounterOnErrorComponent++;
                    errorsResolvedCounter++;
                    nextAckIsFirstAckOnNewOrReopendError = Boolean.TRUE;
                    // The clearing entry becomes a RESOLVED Error with the episode's creation
                    // time, the promise in force at that moment and the clear time as its
                    // resolution time; hasMoreErrors is false for every resolved Error.
                    Error historicError = new Error(
                        ErrorState.RESOLVED,
                        errorCreationTS,
                        latestPromisedFixTimestampsByOrderComponentId.get(orderComponentNodeIndex),
                        latestPromisedFixIssuerByOrderComponentId.get(orderComponentNodeIndex),
                        false,
                        historyEntry.getChangeTS());
                    // resolvedErrors is a LazyMap, so get creates and stores an empty list on
                    // first access for this node index, and the add never meets null.
                    List<Error> orderComponentResolvedErrors = resolvedErrors.get(orderComponentNodeIndex);
                    orderComponentResolvedErrors.add(historicError);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Assembled GetOrderComponentErrorResponse.Error object for a historic error: " + historicError);
                    }
                    // All per-episode state is reset here. For example, history [unresolved at t1,
                    // user ack with promise p, cleared at t2, unresolved at t3] yields one
                    // resolved Error (t1, p, t2), then starts a new episode at t3 with no promise.
                    errorCreationTS = null;
                    latestPromisedFixTimestampsByOrderComponentId.remove(orderComponentNodeIndex);
                    latestPromisedFixIssuerByOrderComponentId.remove(orderComponentNodeIndex);
                    deteriorationAfterUserAcknowledgement = Boolean.FALSE;
                    userAcknowledgementFound = Boolean.FALSE;
                    continue;
                }

                // Track the promised fix timestamp and issuer of the most recent user acknowledgement
                if (historyEntry.getAcknowledged()) {
                    // Only acknowledgements not made by the system count, so a system
                    // acknowledgement leaves all flags and promise maps unchanged.
                    if (isAcknowledgedByUser(historyEntry)) {
                        userAcknowledgementFound = Boolean.TRUE;
                        nextAckIsFirstAckOnNewOrReopendError = Boolean.FALSE;
                        if (historyEntry.getPromisedFixTS() != null) {
                            latestPromisedFixTimestampsByOrderComponentId.put(
                                orderComponentNodeIndex, historyEntry.getPromisedFixTS());
                        } else {
                            // A user acknowledgement without a promised fix time drops any earlier
                            // promise, while the issuer is always overwritten, even with null.
                            latestPromisedFixTimestampsByOrderComponentId.remove(orderComponentNodeIndex);
                        }

                        latestPromisedFixIssuerByOrderComponentId.put(orderComponentNodeIndex,
                            historyEntry.getPromiseIssuer());
                    }
                } else if (userAcknowledgementFound) {
                    // An unacknowledged entry after a user acknowledgement in the same episode
                    // marks the error as having got worse. Only a clear entry or a current user
                    // acknowledgement on the row resets this flag.
                    deteriorationAfterUserAcknowledgement = Boolean.TRUE;
                }
            }
            // Apply the promise info of the current error configuration
            if (orderComponentError.getPromisedFixTS() != null) {
                // The row's own values take precedence over its history. A promised time on the
                // row replaces the map value; when the row has none but is user-acknowledged, the
                // promise is removed, as in the history rule above.
                latestPromisedFixTimestampsByOrderComponentId.put(
                    orderComponentNodeIndex, orderComponentError.getPromisedFixTS());
            } else if (errorCurrentlyAcknowledged && isAcknowledgedByUser(orderComponentError)) {
                latestPromisedFixTimestampsByOrderComponentId.remove(orderComponentNodeIndex);
            }

            // A null issuer on the row leaves the issuer found in history in place.
            if (orderComponentError.getPromiseIssuer() != null) {
                latestPromisedFixIssuerByOrderComponentId.put(
                    orderComponentNodeIndex, orderComponentError.getPromiseIssuer());
            }

            // Gather info about current error state
            OrderComponentErrorResolutionStatus resolutionStatus = orderComponentError.getResolutionStatus();
            // Stays null for an unexpected resolution status
            Error currentErrorConfiguration;
            switch (resolutionStatus) {
                case UNRESOLVED:
                    // An unacknowledged error is new if no user acknowledgement happened since it was created or reopened
                    boolean isNewError = !errorCurrentlyAcknowledged && nextAckIsFirstAckOnNewOrReopendError;
                    if (isNewError) {
                        idsOfOrderComponentsWaitingForFirstAcknowledgement.add(orderComponentNodeIndex);
                    }
                    // For example, a never-acknowledged row with no user acknowledgement in its
                    // current episode gives NEW. A row acknowledged now, or one with a user
                    // acknowledgement earlier in the episode, gives UNRESOLVED.
                    ErrorState currentErrorState = isNewError ? ErrorState.NEW : ErrorState.UNRESOLVED;
                    // A current user acknowledgement on the row overrides any deterioration
                    // recorded in its history.
                    if (orderComponentError.getAcknowledged() && isAcknowledgedByUser(orderComponentError)) {
                        userAcknowledgementFound = Boolean.TRUE;
                        deteriorationAfterUserAcknowledgement = Boolean.FALSE;
                    }
                    // True when history shows the error got worse after a user acknowledgement, or
                    // when a user acknowledged it earlier but the row is not acknowledged now. For
                    // example, history [user ack, unacknowledged entry] with an unacknowledged row
                    // gives true; the same history with a user-acknowledged row gives false.
                    boolean hasMoreErrors = deteriorationAfterUserAcknowledgement
                        || (!orderComponentError.getAcknowledged() && userAcknowledgementFound);

                    if (LOG.isTraceEnabled()) {
                    LOG.trace("currentErrorState: " + currentErrorState);
                    LOG.trace("userAcknowledgementFound: " + userAcknowledgementFound);
                    LOG.trace("deteriorationAfterUserAcknowledgement: " + deteriorationAfterUserAcknowledgement);
                    LOG.trace("hasMoreErrors: " + hasMoreErrors);
                    }

                    currentErrorConfiguration = new Error(
                        currentErrorState,
                        errorCreationTS == null ? orderComponentError.getChangeTS() : errorCreationTS,
                        latestPromisedFixTimestampsByOrderComponentId.get(orderComponentNodeIndex),
                        latestPromisedFixIssuerByOrderComponentId.get(orderComponentNodeIndex),
                        hasMoreErrors,
                        null);
                    // Only unresolved rows go into currentErrors; if one node index has two
                    // unresolved rows, the later row replaces the earlier.
                    currentErrors.put(orderComponentNodeIndex, currentErrorConfiguration);
                    break;

                case RESOLVED_COMPONENT_COMPLETION:
                case RESOLVED_OCOIS_CLEARED:
                    currentErrorState = ErrorState.RESOLVED;
                    // A resolved row is appended to the component's list after any errors already
                    // cleared in its history, with the row's change time as the resolution time.
                    currentErrorConfiguration = new Error(
                        currentErrorState,
                        errorCreationTS,
                        latestPromisedFixTimestampsByOrderComponentId.get(orderComponentNodeIndex),
                        latestPromisedFixIssuerByOrderComponentId.get(orderComponentNodeIndex),
                        false,
                        orderComponentError.getChangeTS());
                    resolvedErrors.get(orderComponentNodeIndex).add(currentErrorConfiguration);
                    break;

                // Just log the fact to raise awareness
                default:
                    if (LOG.isErrorEnabled()) {
                        LOG.error("Received a current order component error configuration with UNKNOWN resolution state "
                            + orderComponentError);
                    }
                    // Nothing is added to currentErrors or resolvedErrors for this row, although
                    // it was already counted as resolved at the top of the loop, since its status
                    // is not UNRESOLVED.
                    currentErrorState = null;
                    currentErrorConfiguration = null;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Assembled GetOrderComponentErrorResponse.Error object for a current error: "
                    + currentErrorConfiguration);
            }
            // Stored after the whole row is processed, so the count covers both the row's own
            // status and the cleared entries in its history.
            resolvedErrorCountsByOrderComponent.put(orderComponentNodeIndex, errorsResolvedCounterOnErrorComponent);
        }
        // Copy the lazy map into a plain HashMap for the response
        Map<Long, List<Error>> resolvedErrorsSerializable = new HashMap<Long, List<Error>>(resolvedErrors);
        resolvedErrorsSerializable.putAll(resolvedErrors);
        // A node index appears as a key in the resolved errors map only if a list was requested
        // for it, because LazyMap adds keys only on get.
        GetOrderComponentErrorsResponse getOrderComponentErrorsResponse = new GetOrderComponentErrorsResponse(
            idsOfOrderComponentsWithErrorsTotal,
            idsOfOrderComponentsWithUnresolvedErrors,
            idsOfOrderComponentsWaitingForFirstAcknowledgement,
            resolvedErrorCountsByOrderComponent,
            errorsResolvedCounter,
            currentErrors,
            resolvedErrorsSerializable);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Returning response " + getOrderComponentErrorsResponse);
        }
        return getOrderComponentErrorsResponse;
    }

    /**
     * Any entry not marked as acknowledged by the system counts as a user acknowledgement; this
     * method does not check the acknowledged flag, so callers test it first. The current error row
     * is passed here too, so its type is usable wherever a change entry is expected.
     */
    private boolean isAcknowledgedByUser(OrderComponentErrorChangeOracleType orderComponentError) {
        return !orderComponentError.isAcknowledgedBySystem();
    }
}
