/*
 * Answers a notification-definitions request by loading, for the requested cartridge IDs, every
 * matching definition row from the database through GetNotificationDefinitionsProxy. process
 * stores the cartridge IDs in a field, then getNotifications runs the proxy query and turns each
 * row into a NotificationDefinition with createNotification, leaving out ORCH_COMP_ERROR
 * definitions. The result is an unmodifiable set kept in the query's order, wrapped in a response.
 */
package oracle.communications.ordermanagement.handler.notificationlist;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.communications.ordermanagement.handler.notificationlist.GetNotificationDefinitionsProxy.ColumnName;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition.Type;
import oracle.communications.ordermanagement.request.GetNotificationDefinitionsRequest;
import oracle.communications.ordermanagement.response.GetNotificationDefinitionsResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GetNotificationDefinitionsHandler extends AbstractHandlerEJB
{
    private static final Log LOG = LogFactory.getLog(GetNotificationDefinitionsHandler.class);

    /** proxy used to access the database */
    private GetNotificationDefinitionsProxy proxy = null;
    
    /**
     * Set by getRequestParameters and read by getNotifications, so the two must run in that order
     * within one process call.
     */
    private Set<Long> cartridgeIds;

    /**
     * Any other request type is rejected with IllegalArgumentException and no query runs.
     */
    @Override
    public Response process(Request request) throws SQLException, ProxyException
    {
        if(request instanceof GetNotificationDefinitionsRequest)
        {
            GetNotificationDefinitionsRequest getNotificationsRequest = (GetNotificationDefinitionsRequest)request;
            getRequestParameters(getNotificationsRequest);
            Set<NotificationDefinition> notifications = getNotifications();
            return new GetNotificationDefinitionsResponse(notifications);
        }
        else
        {
            throw new IllegalArgumentException(
                    ("Request " + request + " is not instance of " + GetNotificationDefinitionsRequest.class));
        }
    }

    private void getRequestParameters(GetNotificationDefinitionsRequest request)
    {
        cartridgeIds = request.getCartridgeIds();
    }

    /**
     * A null or empty cartridge ID set returns an empty set without opening a proxy or touching
     * the database.
     */
    private Set<NotificationDefinition> getNotifications() throws ProxyException, SQLException
    {
        final Set<NotificationDefinition> notifications = new LinkedHashSet<NotificationDefinition>();
        
        if(CollectionUtils.isNotEmpty(cartridgeIds))
        {
            final GetNotificationDefinitionsProxy proxy = getProxy();
            proxy.setCartridgeIds(cartridgeIds);
            try
            {
                // The result set is closed by try-with-resources before the finally block closes
                // the proxy.
                try(final ResultSet rs = proxy.execute())
                {
                    while(rs.next())
                    {
                        final NotificationDefinition notificationDefinition = createNotification(rs);
                        // ORCH_COMP_ERROR definitions are read like the rest but left out of the
                        // result.
                        if(!notificationDefinition.isType(Type.ORCH_COMP_ERROR))
                        {
                            // The linked set keeps the row order of the query, which is sorted by
                            // description, and keeps one entry for rows that compare equal.
                            notifications.add(notificationDefinition);
                        }
                    }
                }
            }
            finally
            {
                proxy.close();
            }
        }
        
        return Collections.unmodifiableSet(notifications);
    }

    /**
     * Reads the current row by column position, using the ColumnName indexes that match the
     * proxy's select list.
     */
    private NotificationDefinition createNotification(ResultSet rs) throws SQLException
    {
        final long id = rs.getLong(ColumnName.NOTIFICATION_ID.getIndex());
        final String mnemonic = rs.getString(ColumnName.NOTIFICATION_MNEMONIC.getIndex());

        final String description = rs.getString(ColumnName.NOTIFICATION_DESCRIPTION.getIndex());

        final long cartridgeId = rs.getLong(ColumnName.CARTRIDGE_ID.getIndex());
        final NotificationDefinition notification =
                new NotificationDefinition(id,
                        mnemonic,
                        description,
                        (CartridgeDef)MetaDataManager.getMetaData().getMetaDataAccessorForID(cartridgeId,
                                CartridgeDef.class));

        notification.setAuthor(rs.getString(ColumnName.AUTHOR.getIndex()));

        final String emailString = rs.getString(ColumnName.E_MAIL.getIndex());
        // Only the exact value "Y" turns email on; null or any other value leaves it false.
        final boolean email = "Y".equals(emailString);
        notification.setEmail(email);

        notification.setInterval(rs.getString(ColumnName.INTERVAL.getIndex()));

        final String loopSource = rs.getString(ColumnName.LOOP_SOURCE.getIndex());
        // Loop source and text are set only when the column is not SQL NULL.
        if(loopSource != null)
        {
            notification.setLoopSource(loopSource);
        }

        final String loopText = rs.getString(ColumnName.LOOP_TEXT.getIndex());
        if(loopText != null)
        {
            notification.setLoopText(loopText);
        }

        notification.setPriority(rs.getInt(ColumnName.PRIORITY.getIndex()));

        notification.setRuleId(rs.getLong(ColumnName.RULE_ID.getIndex()));

        // Status and type must match enum constant names exactly; an unknown name throws
        // IllegalArgumentException and a null one throws NullPointerException.
        notification.setStatus(NotificationDefinition.Status.valueOf(rs.getString(ColumnName.STATUS.getIndex())));

        notification.setType(NotificationDefinition.Type.valueOf(rs.getString(ColumnName.TYPE.getIndex())));

        final long workgroupViewId = rs.getLong(ColumnName.ORDER_VIEW_SEQ_ID.getIndex());
        // getLong returns 0 for SQL NULL, so wasNull tells a missing view ID apart from a real 0,
        // and a missing one is left unset.
        if(!rs.wasNull())
        {
            notification.setWorkgroupViewID(workgroupViewId);
        }

        notification.setCount(rs.getLong(ColumnName.COUNT.getIndex()));

        if(!notification.isType(NotificationDefinition.Type.PROCESS))
        {
            // PROCESS-type notifications do not have timing information.
            notification.setLastStart(noDateToNull(rs.getTimestamp(ColumnName.LAST_START.getIndex())));
            notification.setLastFinish(noDateToNull(rs.getTimestamp(ColumnName.LAST_FINISH.getIndex())));
            notification.setNextStart(noDateToNull(rs.getTimestamp(ColumnName.NEXT_START.getIndex())));
        }

        if(LOG.isDebugEnabled())
        {
            LOG.debug("Loaded notification : " + notification);
        }

        return notification;
    }
    
    /**
     * Turns the proxy's NO_DATE marker into null and returns any other value, including null,
     * unchanged.
     */
    private Date noDateToNull(Date date)
    {
        if(GetNotificationDefinitionsProxy.NO_DATE.equals(date))
        {
            return null;
        }
        else
        {
            return date;
        }
    }

    /**
     * Returns the proxy given through setProxy; without one, each call builds a new proxy that is
     * not kept.
     */
    private GetNotificationDefinitionsProxy getProxy()
    {
        if(proxy == null)
        {
            return new GetNotificationDefinitionsProxy();
        }
        else
        {
            return proxy;
        }
    }

    /**
     * Supplies the proxy that getProxy returns instead of a new one.
     */
    public void setProxy(GetNotificationDefinitionsProxy proxy)
    {
        this.proxy = proxy;
    }

}
