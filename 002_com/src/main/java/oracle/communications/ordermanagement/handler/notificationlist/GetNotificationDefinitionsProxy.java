/*
 * Builds and caches the SQL that lists notification definitions for a set of cartridge IDs, with a
 * count of active notifications per definition. setCartridgeId or setCartridgeIds must be called
 * first; they clear the cached SQL so that formSQL rebuilds it and refills the parameter builder,
 * which prepareStatement then applies to the statement. ColumnName fixes the order of the select
 * list, and the handler uses it to read columns by position.
 */
package oracle.communications.ordermanagement.handler.notificationlist;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetNotificationDefinitionsProxy extends PreparedProxy
{

    private static Log log;
    /**
     * Fixed marker timestamp compared with dates read from rows; the handler turns it into null.
     */
    public static final Timestamp NO_DATE;

    static
    {
        Calendar cal = new GregorianCalendar(4712, 11, 31, 0, 0, 0);
        NO_DATE = new Timestamp(cal.getTimeInMillis());
    }

    /**
     * The constant order must match the select list built in formSQL, and COUNT must stay last
     * because formSQL writes the last constant as the count aggregate rather than a table column.
     */
    public static enum ColumnName
    {
        NOTIFICATION_ID, NOTIFICATION_MNEMONIC, NOTIFICATION_DESCRIPTION, RULE_ID, PRIORITY, INTERVAL, AUTHOR, LAST_START, LAST_FINISH, NEXT_START, LOOP_TEXT, LOOP_SOURCE, STATUS, TYPE, E_MAIL, CARTRIDGE_ID, ORDER_VIEW_SEQ_ID, COUNT;

        /**
         * JDBC columns count from 1, so NOTIFICATION_ID maps to 1 and COUNT, the 18th constant,
         * maps to 18, the position of the count column after the 17 prefixed ones.
         */
        public int getIndex()
        {
            return ordinal() + 1;
        }
    }

    private final PreparedStatementParameterBuilder paramBuilder = new PreparedStatementParameterBuilder();
    private String sql;

    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException
    {
        // Binds whatever parameters the builder collected during the last formSQL run.
        this.paramBuilder.prepareStatement(statement);

    }

    @Override
    protected String formSQL() throws Exception                                                                 
    {
        // The SQL is built once and cached. setCartridgeIds and setCartridgeId clear it, so it
        // is rebuilt for new cartridge IDs.
        if(this.sql == null)
        {
            // Cleared before rebuilding so that only the parameters of the new in-list remain.
            this.paramBuilder.reset();
            
            final StringBuilder sqlBuilder = new StringBuilder("select ");

            final ColumnName[] columns = ColumnName.values(); 
            //Modify the columns values to add in "om_notification_def" prefix
            String[] prependedSelects = new String[columns.length-1];
            
            //Skip the last column (COUNT); it is added separately as an aggregate.
            for (int i=0; i<columns.length-1; i++ )
            {
                // Each name is qualified with the definition table, since both joined tables have
                // a notification_id column.
                prependedSelects[i] = "OM_NOTIFICATION_DEF." + columns[i].name();
            }
            
            final StrBuilder columnNameBuilder = new StrBuilder();
            columnNameBuilder.appendWithSeparators( prependedSelects, ",");
            final String columnNames = columnNameBuilder.toString();
            
            sqlBuilder.append(columnNames).append(",count(om_active_notification.notification_id)");

            // The left outer join keeps definitions that have no active rows; counting the joined
            // column then gives 0 for them.
            sqlBuilder.append(" from om_notification_def left outer join om_active_notification on om_notification_def.notification_id = om_active_notification.notification_id");
            
            // Keeps only definitions whose dispatch type has the notify bit set.
            sqlBuilder.append(" where bitand(om_notification_def.dispatch_type, om_const_pkg.notif_dispatch_notify) = om_const_pkg.notif_dispatch_notify");
            
            final StringBuilder inClauseBuilder;
            if(CollectionUtils.isNotEmpty(this.cartridgeIds))
            {
                inClauseBuilder = new StringBuilder(" and om_notification_def.cartridge_id in (");
                // The builder writes the comma-separated placeholders for the cartridge IDs into
                // the in-list.
                this.paramBuilder.appendCommaSeperatedParameters(inClauseBuilder, this.cartridgeIds);
                inClauseBuilder.append(")");
            }
            else
            {
                // Always-false condition; no rows will be returned.
                inClauseBuilder = new StringBuilder(" and 1=2");
            }
            sqlBuilder.append(inClauseBuilder);
            
            // Every selected definition column is grouped so that the count is per definition.
            sqlBuilder.append(" group by ").append(columnNames);
            
            sqlBuilder.append(" order by om_notification_def.notification_description");

            this.sql = sqlBuilder.toString();
        }

        return this.sql;
    }
    
    private Set<Long> cartridgeIds;
    
    /**
     * Replaces any earlier IDs with a single one and forces the SQL to be rebuilt.
     */
    public void setCartridgeId(final long cartridgeId)
    {
        this.sql = null;
        this.cartridgeIds = new HashSet<Long>(1);
        this.cartridgeIds.add(cartridgeId);
    }
    
    /**
     * Copies the given IDs into a new set, so later changes to the caller's set do not reach the
     * query.
     */
    public void setCartridgeIds(final Set<Long> cartridgeIds)
    {
        this.sql = null;
        
        if(CollectionUtils.isNotEmpty(cartridgeIds))
        {
            this.cartridgeIds = new HashSet<Long>(cartridgeIds.size());
            for(Long cartridgeId: cartridgeIds)
            {
                // Null IDs are dropped and logged; for example {5, null} becomes {5} with one
                // error entry.
                if(cartridgeId != null)
                {
                    this.cartridgeIds.add(cartridgeId);
                }
                else
                {
                    getLog().error("Encountered null cartridge ID; skipping.");
                }
            }
        }
        else
        {
            this.cartridgeIds = Collections.emptySet();
        }
        
        // Also true when every given ID was null; formSQL then writes the always-false condition.
        if(this.cartridgeIds.isEmpty())
        {
            getLog().warn("No cartridge IDs provided; no notifications will be retrieved");
        }
    }

    /**
     * Creates the logger on first use and reuses it afterwards.
     */
    private static Log getLog()
    {
        if(log == null)
        {
            log = LogFactory.getLog(GetNotificationDefinitionsProxy.class);
        }

        return log;
    }
}
