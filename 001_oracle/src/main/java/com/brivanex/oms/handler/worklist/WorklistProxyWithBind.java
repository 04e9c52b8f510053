package com.brivanex.oms.handler.worklist;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.UserState;
import com.brivanex.oms.model.filter.Filter;
import com.brivanex.oms.model.filter.FilterUtil;
import com.brivanex.oms.model.lists.AbstractListProxy;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.Preferences;
import com.brivanex.oms.model.userinfo.TablePreferences;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.model.workgroup.WorklistFilter;
import com.brivanex.oms.util.DbProxyUtil;
import com.brivanex.oms.util.HintProvider;
import com.brivanex.oms.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.filter.FilterOperator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The WorklistProxyWithBind forms a sql statement for a Worklist Query.
 *
 */
public class WorklistProxyWithBind extends AbstractListProxy {

    /** Default from clause containing only order flow table */
    private static final String DEFAULT_FROM_CLAUSE = "OM_ORDER_FLOW flow";
    private static final String FLOW_USER_WORKGRP = "OM_USER_WORKGROUP flow_user_workgrp";
    private static final String TASK_WORKGROUP_FROM_CLAUSE = "OM_TASK_WORKGROUP taskworkgrp";
    private static final String PERMITTED_TASK_WORKGROUP = ", (select t.task_id, t.task_type, aggt_bitor(t.execution_modes) execution_modes from om_user_workgroup u, om_task_workgroup t, om_cartridge c where u.username = ? and t.workgroup_id = u.workgroup_id " +
            " and t.cartridge_id=c.cartridge_id and c.status = 'VALID' group by t.task_id, t.task_type) permitted_taskworkgrp ";

    /** Apache Log object. */
    private static final Log LOG = LogFactory.getLog(WorklistProxyWithBind.class);

    
    /**
     * The FixedHeaderColumns enum has all the columns that are always fetched for a list row.
     * columnSql - the sql expression of the column
     * fixedHeaderDataType - the fixed header type of the column, -1 if it has none
     */
    public enum FixedHeaderColumns {
        /** Empty column */
        empty(""),
        /** Order ID column */
        ORDER_ID("flow.order_seq_id", 0),
        /** Order history ID colums */
        ORDER_HIST_ID("flow.hist_seq_id", 1),
        /** Number of remarks for order instance */
        NUMBER_OF_REMARKS("header.num_remarks", 19),
        /** A task position log state column */
        TASK_STATE_ID("flow.state_id", 11),
        /** Username of the workflow being operated */
        USERNAME("flow.username", 14),
        /** Date Position started for a workflow */
        TASK_STARTED_DATE("flow.date_pos_started", 12),

        // HidenColumns
        /** Order type ID column to fetch for storing in the order column object */
        ORDER_TYPE_ID("header.order_type_id"),
        ORDER_SOURCE_ID("header.order_source_id"),
        CARTRIDGE_ID("header.cartridge_id"),
        COORD_SET_ID("flow.coord_set_id"),
        EXECUTION_MODE("flow.execution_mode"),
        TASK_ID("flow.task_id");

        /** Sql expression of the column */
        String columnSql;
        /** Fixed header type of the column */
        int fixedHeaderDataType;

        /**
         * Consstructor.
		 * @param value sql expression of the column
		 * @param fixedHeaderDataType the fixed header type of the column
         */
        FixedHeaderColumns(String value, int fixedHeaderDataType) {
            this.columnSql = value;
            this.fixedHeaderDataType = fixedHeaderDataType;
        }

        /**
         * Constructor.
         * @param value sql expression of the column
         */
        FixedHeaderColumns(String value) {
            this(value, -1);
        }
    }

    // Initialize parts of SQL statement
    private final StringBuilder columnList = new StringBuilder(400);
    private final StringBuilder sortedColumns = new StringBuilder();
    private final Set<String> from = new LinkedHashSet<>();
    private final StringBuilder where = new StringBuilder(300);
    private final StringBuilder with = new StringBuilder(200);
	private final StringBuilder flexHeaderFromClause = new StringBuilder(200);

    private String sql = null;
    private final Map<String, String> aliasList = new HashMap<>();
    private int colCount;
    /** Filter based the order instance ID */
    private WorklistFilter orderIDFilter;
    /** Filter based on the reference nu,ber of an order instance */
    private WorklistFilter referenceFilter;
	private PreparedProxy.PreparedStatementParameterBuilder queryBuilder = new PreparedProxy.PreparedStatementParameterBuilder();
	private PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder = new PreparedProxy.PreparedStatementParameterBuilder(); 

	/**
     * Constructor
     * 
     * @param userInfo      the current user
     * @param pref          User preferences
     * @param locale        locale the current Locale
     * @throws ParameterException on ecewtion setting the context
     */
	public WorklistProxyWithBind(UserInfo userInfo, Preferences pref, Locale locale) throws ParameterException {
        this(userInfo, pref, locale, 0L);
    }
    
	/**
     * Constructor with domain ID
     * 
     * @param userInfo      the current user
     * @param pref          User preferences
     * @param locale        locale the current Locale
     * @param domainId      domain ID
     * @throws ParameterException on ecewtion setting the context
     */
	public WorklistProxyWithBind(UserInfo userInfo, Preferences pref, Locale locale, long domainId) throws ParameterException {
        super(userInfo, pref, locale);
    	setContext(null, null);
        this.domainId = domainId;
    }

    /**
     * Constructor
     * 
     * @param userInfo          the current user
     * @param pref              User preferences
     * @param orderIDFilter     Filter based the order instance ID
     * @param referenceFilter   Filter based on the reference nu,ber of an order instance
     * @param locale            locale the current Locale
     * @throws ParameterException on ecewtion setting the context
     */
	public WorklistProxyWithBind(UserInfo userInfo, Preferences pref, WorklistFilter orderIDFilter, WorklistFilter referenceFilter, Locale locale)
			throws ParameterException {
        this(userInfo, pref, orderIDFilter, referenceFilter, locale, 0L);
    }

    /**
     * Constructor
     * 
     * @param userInfo          the current user
     * @param pref          User preferences
     * @param orderIDFilter     Filter based the order instance ID
     * @param referenceFilter   Filter based on the reference nu,ber of an order instance
     * @param locale        locale the current Locale
     * @param domainId      domain ID
     * @throws ParameterException on ecewtion setting the context
     */
	public WorklistProxyWithBind(UserInfo userInfo, Preferences pref, WorklistFilter orderIDFilter, WorklistFilter referenceFilter,
									Locale locale,	long domainId) throws ParameterException {
        super(userInfo, pref, locale);
        setContext(orderIDFilter, referenceFilter);
        this.domainId = domainId;
    }

    /**
     * Sets the context with the order instance and refernece filter.
     * 
     * @param orderIDFilter     Filter based the order instance ID
     * @param referenceFilter   Filter based on the reference nu,ber of an order instance
     */
    public void setContext(WorklistFilter orderIDFilter, WorklistFilter referenceFilter) throws ParameterException {

        this.orderIDFilter = orderIDFilter;
        this.referenceFilter = referenceFilter;
    }

    /**
     * Adds the column to the select clause of the sql statement.
     * Each column is added with the alias 'c' followed by its ordinal.
     * @param column Column name to be fetched in the sql statement
     * @param selectClause Select clause to which the column has to be added
     * @param currentColCount the current count of the columns added to the selectclause
     * @return int current count of the columns
     */
    private static int addMandatoryColumn(FixedHeaderColumns column, StringBuilder selectClause, int currentColCount) {
        if (column == FixedHeaderColumns.empty) {
            return currentColCount;
        }

        if (currentColCount > 0) {
            selectClause.append(", ");
        }
        selectClause.append(column.columnSql).append(" c").append(column.ordinal());
        currentColCount++;
        return currentColCount;
    }

    /**
     * Adds the colimn to the list of column alaias.
     * @param column Column name to be fetched in the sql statement
     * @param aliases map of the column aliases to which the column has to be added
     */
    private static void addMandatoryColumnAlias(FixedHeaderColumns column, Map<String, String> aliases) {
        aliases.put("c" + column.fixedHeaderDataType + "/0", "c" + column.ordinal());
    }

    /**
     * Resets the sql statements and column list. 
     * @param cartridges Cartridges for which the WorklistProxyWithBind is formed. 
     */
	private void reset(Collection<CartridgeDef> cartridges) {

		this.cartridgeBuilder.reset ();
		
        HintProvider hintProvider = getUserInfo().getMetaData().getHintProvider();
        final StringBuilder selectString = new StringBuilder(600);
        selectString.append("SELECT * FROM (SELECT ");
        if (hintProvider.hasWorkListHint()) {
            final String hintText = hintProvider.getWorkListHint().getText();
            selectString.append("/*+ ").append(hintText).append(" */ ");
        }

        aliasList.clear();
        colCount = 0;
        // Add columns in SQL statement for the fixed headers to fetch in the result set.
        for (FixedHeaderColumns column : FixedHeaderColumns.values()) {
            colCount = addMandatoryColumn(column, selectString, colCount);
            addMandatoryColumnAlias(column, aliasList);
        }

        columnList.replace(0, columnList.length(), selectString.toString());
        sortedColumns.setLength(0);
        with.setLength(0);

        from.clear();
        from.add(DEFAULT_FROM_CLAUSE);
       
        cartridgeBuilder.addParameterValue (getUserInfo().getName());
        where.setLength(0);
        Collection<Long> cartridgeIds = toCartridgeIdCollection(cartridges);
        WorklistProxyWithBind.this.cartridgeBuilder.appendCommaSeperatedParameters (where.append(" WHERE header.order_seq_id=flow.order_seq_id and header.cartridge_id IN ("), cartridgeIds);
        where.append(")");
        
        flexHeaderFromClause.setLength(0);
    }

    /**
     * Forms a complete sql statement for Worklist by for the users. 
     * This sql has columns from different tables which are by default visible to the user.
     * @return the prepared sql statement
     * @throws Exception on error
     */
    @Override
    public String formSQL() throws Exception {
        if (sql == null) {
            if (getUserInfo() == null || getPreferences() == null || getTablePreferences() == null
                || StringUtils.isBlank(getUserInfo().getName())) {
                throw new ParameterException("UserInfo, Preferences or UserID may be null");
            }

            // fetch the list of queryable cartridges
            final Collection<CartridgeDef> cartridges = getUserInfo().getQueryableCartridges(UserInfo.RequestSource.WORKLIST);
            final StringBuilder clausesql = new StringBuilder(1000);            
            // for each cartridges, check if the user has permission to run the query
            Collection<CartridgeDef> potentialCartridges = new ArrayList<>(cartridges.size());
            for (CartridgeDef cartridge : cartridges) {
                // The cartridge with ID 0 is excluded from the cartridges for which the worklist query is formed.
                if (cartridge.getID() == 0L) {
                    continue;
                }
                // form cartridge specific sql statement
                Collection<CartridgeDef> currentCartridge = new ArrayList<>(1);
                currentCartridge.add(cartridge);
                // do not add the cartridge if the user is not permitted to access any task/execution mode of that cartridge 
                if (!addTasksFilter(currentCartridge) || !addWorkgroupTaskFilter(where)) {
                    continue;
                }
                potentialCartridges.add(cartridge);
            }
            WorklistFilter wlFilter = getPreferences().getWorklistFilter();
            Collection<CartridgeDef> targetCartridges;
            if (wlFilter != null) {
                Collection<Filter> filters = new ArrayList<Filter>();
                filters.add(getPreferences().getWorklistFilter().toFilter
                        (FilterUtil.getFilterTypeForHeader(getPreferences().getWorklistFilter().getHeader(), getUserInfo(), UserInfo.RequestSource.WORKLIST)));
                targetCartridges = new HashSet<CartridgeDef>
                        (getCartridgesFromFilter(filters, potentialCartridges, UserInfo.RequestSource.WORKLIST));
            } else {
                targetCartridges = potentialCartridges;
            }       
			if (CollectionUtils.isNotEmpty(targetCartridges)) {
                reset(targetCartridges);
				for (Header header : getHeaderList()) {
					if (header instanceof FixedHeader) {
            			colCount = addFixedHeaderInColumnList(UserInfo.RequestSource.WORKLIST, getLocale(), aliasList, (FixedHeader) header, colCount
                            , getSortedHeader(), getTablePreferences(), sortedColumns, columnList, from, with, where);
            		}
            	}
                excludeEntityOrders(where);
                addTasksFilter(targetCartridges);
                addWorkgroupTaskFilter(where);
                addWorkgroupFilters(targetCartridges, where, UserInfo.RequestSource.WORKLIST);
                addStatesFilter();
                addOrderStatesFilter();
                addExecutionModeFilter();
                
                // Set Flexible Headers Filters
                int flexHeaderWhereClauseCartridgeCount = 0;
                PreparedProxy.PreparedStatementParameterBuilder flexHeaderWhereClauseBuilder = new PreparedProxy.PreparedStatementParameterBuilder();
                WorklistFilter worklistFilter = getPreferences().getWorklistFilter();
                if (worklistFilter != null) {
                    if ((worklistFilter.getHeader()) instanceof FixedHeader) {
                        // Fixed Header Filter
                        addFixedHeaderFilter(worklistFilter, UserInfo.RequestSource.WORKLIST);
                    } else {
                        flexHeaderWhereClauseCartridgeCount =
                                addFlexibleHeaderFilters(targetCartridges, flexHeaderWhereClauseCartridgeCount, flexHeaderWhereClauseBuilder, worklistFilter);
                    }
                }
                boolean hasFlexHeaders = (flexHeaderWhereClauseCartridgeCount > 0);
                if (hasFlexHeaders && flexHeaderWhereClauseBuilder.size () > 0) {
                    StringBuilder temp = new StringBuilder ();
                    temp.append("(select distinct * from om_order_header header where ");
                    temp.append(" header.order_seq_id");
                    final String lowerValue = safeQuote(StringUtils.defaultString(worklistFilter.getLowerValue()).toUpperCase());
                    final String upperValue = safeQuote(StringUtils.defaultString(worklistFilter.getUpperValue()).toUpperCase());
                    if (worklistFilter.getOperator() == FilterOperator.equals 
                                            && StringUtil.isEmpty(lowerValue) && StringUtil.isEmpty(upperValue)) {
                    	temp.append (" NOT");
                    }
                    temp.append (" IN (SELECT DISTINCT order_seq_id FROM om_order_instance WHERE ");
                    temp.append (flexHeaderFromClause);
                    temp.append (") ) header ");
                    from.add(temp.toString ());
                    flexHeaderWhereClauseBuilder.append (this.cartridgeBuilder); 
                    this.cartridgeBuilder = flexHeaderWhereClauseBuilder;
				} else {
                    from.add("OM_ORDER_HEADER header ");
                }

            	// Add Temporary worklist filters. These are only added temporarily to the query if they are not empty.
				// For user preferences they have no equivalent
            	if (orderIDFilter != null && orderIDFilter.getLowerValue().length() > 0) {
            		addWorklistTemporaryFilter(orderIDFilter);
            	}
            	if (referenceFilter != null && referenceFilter.getLowerValue().length() > 0) {
            		addWorklistTemporaryFilter(referenceFilter);
            	}

                final StringBuilder orderByClause = new StringBuilder();
                PreparedProxy.PreparedStatementParameterBuilder orderByBuilder = new PreparedProxy.PreparedStatementParameterBuilder();
				addOrderByClause(columnList, orderByClause, orderByBuilder, targetCartridges, aliasList);
				// Complete the prepared sql string
                clausesql.append(columnList);
                clausesql.append(sortedColumns);

                final StringBuilder fromClause = new StringBuilder(from.size() * 20);
                fromClause.append(" FROM ");
                int i = 0;
                int lastCommaIndex = from.size() - 1;
            	for (String table : from) {
					if (table.equals(DEFAULT_FROM_CLAUSE) && from.contains(FLOW_USER_WORKGRP)) {
                    	fromClause.append(table + (" LEFT OUTER JOIN " + FLOW_USER_WORKGRP) + " on flow.state_id<>1");
            		} else if (!table.equals(FLOW_USER_WORKGRP)) {
            			fromClause.append(table);
            		}
            		if (i++ < lastCommaIndex && !table.equals(FLOW_USER_WORKGRP)) {
            			fromClause.append(", ");
            		}
            	}
            	fromClause.append (PERMITTED_TASK_WORKGROUP);
                if (fromClause.length() > 2) {
                    char comma = fromClause.charAt(fromClause.length() - 2);
                    if (comma == ',') {
                        fromClause.delete(fromClause.length() - 2, fromClause.length() - 1);
                    }
                }
                clausesql.append(fromClause);
                clausesql.append(where);
                clausesql.append(" ");
                this.queryBuilder = this.cartridgeBuilder;
                clausesql.append (orderByClause);
                this.queryBuilder.append (orderByBuilder);
                clausesql.append(") where rownum <= ?");
                this.queryBuilder.addParameterValue(getMaxRows());
                
				sql = with.toString() + " " + clausesql.toString();
            }else {
				// User may have nothing to execute (e.g. no permission), so
				// generate a dummy query for the Worklist
				sql = "SELECT 1 FROM DUAL WHERE 1=2";
			}
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(" Sql statement = " + sql);
        }
        return sql;
    }
    
    private int addFlexibleHeaderFilters(Collection<CartridgeDef> targetCartridges, int flexHeaderWhereClauseCartridgeCount, PreparedProxy.PreparedStatementParameterBuilder flexHeaderWhereClauseBuilder, WorklistFilter worklistFilter) throws ParameterException {
        StringBuilder flexHeaderWhereClause = new StringBuilder();
        flexHeaderWhereClause.append(" AND ( ");
		flexHeaderFromClause.append(" ( ");
						
		for (CartridgeDef aCartridge : targetCartridges) {
            if (getCartridgesFromFlexibleHeaders(
                    getUserInfo().getFlexibleHeaders(worklistFilter.getHeader().getMnemonicPath())).contains(aCartridge)) {
                FlexibleHeader header = (FlexibleHeader) worklistFilter.getHeader();
                FlexibleHeader headerForThisCartridge = getUserInfo().getFlexibleHeader(new MnemonicPath(
                        header.getMnemonicPath()), aCartridge.getID());
                if (headerForThisCartridge != null && headerForThisCartridge.getType() == header.getType()) {
                    header = headerForThisCartridge;
                } else {
                    headerForThisCartridge = null;
                }
                if (header.getCartridgeID() == aCartridge.getID() || headerForThisCartridge != null) {
                    if (flexHeaderWhereClauseCartridgeCount > 0) {
                        flexHeaderWhereClause.append(" OR ");
								flexHeaderFromClause.append(" OR ");
                    }
										if (addFlexibleHeaderFilter(worklistFilter, header, aCartridge, flexHeaderWhereClause, getUserInfo(), this.cartridgeBuilder, flexHeaderFromClause, flexHeaderWhereClauseBuilder)) {
                        flexHeaderWhereClauseCartridgeCount++;
                    }
                }
            }
        }

        if (flexHeaderWhereClauseCartridgeCount > 0) {
        	flexHeaderWhereClause.append(" )");
				flexHeaderFromClause.append(" )");
            where.append(flexHeaderWhereClause);
        }
		return flexHeaderWhereClauseCartridgeCount;
    }

    /**
     * Executes the sql statement.
     * @throws ProxyException on error with executing sql
     */
    @Override
    public ResultSet execute() throws ProxyException {
        try {
            return super.execute();
        } finally {
            sql = null;
        }
    }
    
    /**
     * Adds the filter based on the states selected by the user in his preferences.
     * @throws ParameterException on Invalid State of an Order
     */
    private void addStatesFilter() throws ParameterException {
        final Set<UserState> states = getPreferences().getFilteredStates();
        if (CollectionUtils.isEmpty(states)) {
            return;
        }
        boolean isFirstState = true;
        for (UserState state : states) {
            if (isFirstState) {
                where.append(" AND (");
                isFirstState = false;
            } else {
                where.append(" OR ");
            }
            switch ((int) state.getID()) {
                case 1:
                    where.append("(flow.state_id=2 AND flow.username=?)");
                    this.cartridgeBuilder.addParameterValue (getUserInfo().getName());
                    break;
                case 2:
                    where.append("(flow.state_id=3 AND flow.username=?)");
                    this.cartridgeBuilder.addParameterValue (getUserInfo().getName());
                    break;
                case 3:
                    where.append("flow.state_id=1");
                    break;
                case 4:
                    where.append("flow.state_id>=10000");
                    break;
                case 5:
                    where.append("((flow.state_id=2 OR flow.state_id=3) AND flow.username<>?)");
                    this.cartridgeBuilder.addParameterValue (getUserInfo().getName());
                    break;
                default:
                    // Custom State
                    if ((int) state.getID() >= 10000) {
                        where.append("(flow.state_id=? AND flow.username=?)");
                        this.cartridgeBuilder.addParameterValues(state.getID(), getUserInfo().getName());
                    } else {
                        throw new ParameterException("invalid filtered state ID " + state.getID() + " in Filtered State list");
                    }
                    break;
            }
        }
        if (!isFirstState) {
            where.append(")");
        }
    }

    /**
     * Adds the filters based on Order States of order instances selected by the user in his preferences.
     * @throws ParameterException on Invalid orderStates of an Order
     */
    private void addOrderStatesFilter() throws ParameterException {
        Collection<OrderState> states = getPreferences().getFilteredOrderStates();
        if (CollectionUtils.isEmpty(states) || states.size() > OrderState.Type.values().length) {
            return;
        }
        Collection<Short> orderStates = new ArrayList<Short>();
        for (OrderState state : states) {
            orderStates.add(state.getID().value());
        }
        if (CollectionUtils.isNotEmpty(orderStates)) {
            where.append(" AND header.ord_state_id IN (");
            this.cartridgeBuilder.appendCommaSeperatedParameters (where, orderStates);
            where.append(")");
        }
    }

    /**
     * Adds filter clause based on the Execution modes of tasks in positions.
     */
    private void addExecutionModeFilter() {

        Collection<TaskExecutionMode> execMode = getPreferences().getFilteredExecMode();
        // if there are no exec modes provided or more exec modes than exist, then no filter is added
        if (CollectionUtils.isEmpty(execMode) || execMode.size() > TaskExecutionMode.getExecutionModes().size()) {
            return;
        }

        Collection<String> execModeValues = new ArrayList<String>();
        for (TaskExecutionMode taskExecMode : execMode) {
            execModeValues.add(oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type.dbValue(taskExecMode.getValue()));
        }

        if (CollectionUtils.isNotEmpty(execModeValues)) {
            where.append(" AND flow.execution_mode IN (");
            this.cartridgeBuilder.appendCommaSeperatedParameters (where, execModeValues);
            where.append(")");
        }
    }

    /**
     * Adds the filter for tasks selected in the preferences of the user.
     * @param cartridges Cartridges for which the worklist query has to be formed
     * @return whether the tasks filter was added
     */
    private boolean addTasksFilter(Collection<CartridgeDef> cartridges) {
        final Set<Task> tasks = getPreferences().getFilteredTask();
        return addTasksFilter(cartridges, tasks, where, this.cartridgeBuilder);
    }

    private boolean addWorkgroupTaskFilter(final StringBuilder where) {
        final Set<Workgroup> wkgrpSet = getUserInfo().getWorkgroups();
        if (CollectionUtils.isEmpty(wkgrpSet)) {
            return false;
        } else {
            where.append(" AND flow.task_id = permitted_taskworkgrp.task_id");
			where.append(" AND flow.task_type = permitted_taskworkgrp.task_type");
            where.append(" AND (select om_const_pkg.in_execution_mode(flow.execution_mode, permitted_taskworkgrp.execution_modes) from dual) = 1 ");
            return true;
        }
    }

    /**
     * Adds the filter for fixed header.
     * @param filter the worklist filter for the fixed header
     * @param source the requestSource from where the filter was initiated. (Worklist, userpreferences,etc)
     * @throws ParameterException on an invalid fixed header type
     */
    private void addFixedHeaderFilter(WorklistFilter filter, UserInfo.RequestSource source) throws ParameterException {
        final FixedHeader header = (FixedHeader) filter.getHeader();
        final int type = header.getFixedType();
		final FilterOperator operator = filter.getOperator();
		String lowerValue = filter.getLowerValue();
		String upperValue = filter.getUpperValue();

        switch (type) {
            case 0:
                if (operator == FilterOperator.equals) {
                    if (!StringUtil.isEmpty(lowerValue)) {
                        final boolean containsWildcard = FilterUtil.containsOMSWilcard(lowerValue);
                        if (containsWildcard) {
                            where.append(" AND TO_CHAR(flow.order_seq_id) LIKE ?"); 
                            this.cartridgeBuilder.addParameterValue (replaceWildChar(lowerValue));
                        } else {
                            where.append(" AND flow.order_seq_id = ?");
                            this.cartridgeBuilder.addParameterValue (lowerValue);
                        }
                    } else {
                        where.append(" AND flow.order_seq_id is null");
                    }
                } else {
                    // get rid of nulls
					if (StringUtil.isEmpty(lowerValue)) {
						if (!StringUtil.isEmpty(upperValue)) {
                            where.append(" AND flow.order_seq_id<=?");
                            this.cartridgeBuilder.addParameterValue (upperValue);
                        } else {
                            where.append(" AND flow.order_seq_id is null");
                        }
                    } else {
						if (!StringUtil.isEmpty(upperValue)) {
                            where.append(" AND flow.order_seq_id BETWEEN ? AND ?");
                            this.cartridgeBuilder.addParameterValues(lowerValue, upperValue);
                        } else {
                            where.append(" AND flow.order_seq_id>=?");
                            this.cartridgeBuilder.addParameterValue (lowerValue);
                        }
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
            case 12:
            case 26:
            case 28:
            case 30:
                switch (type) {
                    case 2:
                        where.append(" AND header.ord_compl_date_expected");
                        break;
                    case 3:
                        where.append(" AND flow.completion_date_expected");
                        break;
                    case 4:
                        where.append(" AND header.ord_creation_date");
                        break;
                    case 12:
                        where.append(" AND flow.date_pos_started");
                        break;
                    case 26:
                        where.append(" AND OM_HANDLER_PKG.get_grace_period_expiry(ord_target_state_id,ORD_TXN_START_DATE,ORD_TXN_GRACE_INTERVAL) ");
                        break;
                    case 28:
                        where.append(" AND header.expected_start_date");
                        break;
                    case 30:
                        where.append(" AND header.requested_delivery_date");
                        break;
                    default:
                        break;
                }
				
                if (operator == FilterOperator.equals) {
					if (StringUtil.isEmpty(lowerValue)) {
						switch (type) {
                            case 28:
                            case 30:
                                where.append(" IS NULL");
                                break;
                            default:
                                where.append("=OM_CONST_PKG.no_date");
                                break;
                        }
                        break;
                    }
                    where.append("=TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')");
                    this.cartridgeBuilder.addParameterValue (lowerValue);
                } else {
					if (upperValue != null && !"".equals(upperValue)) {
						if (StringUtil.isEmpty(lowerValue)) {
                            where.append("<=TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')");
                            this.cartridgeBuilder.addParameterValue (upperValue);
                        } else {
                            where.append(" BETWEEN TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS') "
								+ "AND TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')");
                            this.cartridgeBuilder.addParameterValues(lowerValue, upperValue);
                        }
                    } else {
                        switch (type) {
                            case 28:
                            case 30:
                                where.append(" IS NULL");
                                break;
                            default:
                                where.append("=OM_CONST_PKG.no_date");
                                break;
                        }
                    }
                }
                break;
            case 5:
                where.append(" AND flow.process_id IN ");
				if (StringUtil.isEmpty(lowerValue)) {
                    where.append("OM_CONST_PKG.no_id");
                } else {
						lowerValue = DbProxyUtil.getInClauseForNonDefaultCartridges(lowerValue, 
                                        getUserInfo().getMetaData().getProcessIdsByMnemonic());
                        where.append(lowerValue);
                }
                break;
            case 6:
				if (StringUtil.isEmpty(lowerValue)) {
                    where.append(" AND header.process_status_id=OM_CONST_PKG.no_id");
                } else {
                    where.append(" AND header.process_status_id=?");
                    this.cartridgeBuilder.addParameterValue (lowerValue);
                }
                break;
            case 7:
                addReferenceFilter(lowerValue);
                break;
            case 8:
				{
					if (StringUtil.isEmpty(lowerValue)) {
						where.append(" AND header.priority =?");
                        this.cartridgeBuilder.addParameterValue (upperValue);
                    } else if (StringUtil.isEmpty(upperValue)) {
						where.append(" AND header.priority =?");
                        this.cartridgeBuilder.addParameterValue (lowerValue);
                    } else {
						where.append(" AND header.priority BETWEEN ? and ?");
                        this.cartridgeBuilder.addParameterValues(lowerValue, upperValue);
                    }
                }
                break;
            case 9:
                where.append(" AND header.order_source_id IN ");
				if (StringUtil.isEmpty(lowerValue)) {
                    where.append("OM_CONST_PKG.no_id");
                } else {
						lowerValue = DbProxyUtil.getInClauseForNonDefaultCartridges(lowerValue, 
                                        getUserInfo().getMetaData().getOrderSourceIdsByMnemonic());
						where.append(lowerValue);
                    }
                break;
            case 10:
				{
					where.append(" AND header.order_type_id IN ");
					if (StringUtil.isEmpty(lowerValue)) {
                        where.append("OM_CONST_PKG.no_id");
                    } else {
							lowerValue = DbProxyUtil.getInClauseForNonDefaultCartridges(lowerValue, 
                                        getUserInfo().getMetaData().getOrderTypeIdsByMnemonic());
							where.append(lowerValue);
                    }
                }
                break;
            case 14:
				{
					if (StringUtil.isEmpty(lowerValue)) {
						where.append(" AND flow.state_id=1");
                    } else {
						where.append(" AND (flow.state_id<>1 and flow.username=?) ");
                        this.cartridgeBuilder.addParameterValue (lowerValue);
                }
                }
                break;
            case 21:
                where.append(" AND header.cartridge_id");
				if (StringUtil.isEmpty(lowerValue)) {
                    where.append("=OM_CONST_PKG.no_id");
                } else {
						this.cartridgeBuilder.appendCommaSeperatedParameters (where.append(" IN ("), toCartridgeIdCollection(getUserInfo().getMetaData().getCartridge(lowerValue)));
						where.append(")");
                }
                break;
            case 22:
				if (StringUtil.isEmpty(lowerValue)) {
                    where.append("AND header.cartridge_id=OM_CONST_PKG.no_id");
                } else {
                    where.append(" AND header.cartridge_id=?");
                    this.cartridgeBuilder.addParameterValue (lowerValue);
                }
                break;
            case 23:
				if (StringUtil.isEmpty(lowerValue)) {
                    where.append(" AND header.ord_state_id=OM_CONST_PKG.no_id");
                } else {
                    where.append(" AND header.ord_state_id=?");
                    this.cartridgeBuilder.addParameterValue (lowerValue);
                }
                break;
            case 24:
				if (StringUtil.isEmpty(lowerValue)) {
                    where.append(" AND header.ord_target_state_id=OM_CONST_PKG.no_id");
                } else {
                    where.append(" AND header.ord_target_state_id=?");
                    this.cartridgeBuilder.addParameterValue (lowerValue);
                }
                break;
            case 25:
				where.append(" AND flow.execution_mode=?");
                this.cartridgeBuilder.addParameterValue (oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type.dbValue(lowerValue));
				break;
            case 29:
                if (operator == FilterOperator.equals) {
                    if (StringUtil.isEmpty(lowerValue)) {
                        where.append(" AND header.expected_duration IS NULL");
                    } else {
                        where.append(" AND numtodsinterval(header.expected_duration,'SECOND')=to_dsinterval(?)");
                        this.cartridgeBuilder.addParameterValue (lowerValue);
                    }
                } else {
						if (StringUtil.isEmpty(lowerValue)) {
                        if (!StringUtil.isEmpty(upperValue)) {
                            where.append(" AND numtodsinterval(header.expected_duration,'SECOND')<=to_dsinterval(?)");
                            this.cartridgeBuilder.addParameterValue (upperValue);
                        } else {
                            where.append(" AND header.expected_duration is null");
                        }
					} else {
						if (!StringUtil.isEmpty(upperValue)) {
                            where.append(" AND numtodsinterval(header.expected_duration, 'SECOND') BETWEEN to_dsinterval(?) AND to_dsinterval(?)");
                            this.cartridgeBuilder.addParameterValues(lowerValue, upperValue);
                        } else {
								where.append(" AND numtodsinterval(header.expected_duration,'SECOND')>=to_dsinterval(?)");
                            this.cartridgeBuilder.addParameterValue (lowerValue);
                        }
                    }
                }
                break;
            case 33:
                if (operator == FilterOperator.equals) {
                    if (!StringUtil.isEmpty(lowerValue)) {
                        where.append(" AND flow.task_id = taskworkgrp.task_id AND workgrp.workgroup_id = taskworkgrp.workgroup_id " 
                                        + "AND workgrp.workgroup_mnemonic =? AND ((flow.state_id =1) OR (flow.username =flow_user_workgrp.username " 
                                        + "AND flow_user_workgrp.workgroup_id =taskworkgrp.workgroup_id))");              
                        this.cartridgeBuilder.addParameterValue (lowerValue);
                        from.add(TASK_WORKGROUP_FROM_CLAUSE); 
                        from.add("OM_WORKGROUPS workgrp"); 
                        from.add(FLOW_USER_WORKGRP);
                    }
                }
                break;
            case 39:
            	if (StringUtils.isNotBlank(lowerValue)) {
            		where.append(" AND " + createHasFailureFilter(BooleanUtils.toBoolean(lowerValue)));
            	}
            	break;
            default:
                throw new ParameterException("invalid type for fixed header " + header.getDisplayName()
                    + " in Filtered Header list");
        }
    }

    /**
     * Adds the filter for flexible header.
     * @param filter the worklist filter for the flexible header
     * @param header the flexible header for which the filer is applied
     * @param cartridge the cartridge fo t wschich the filter has to be applied 
     * @param where the where clause to which the filter has to be added
     * @param userInfo the current user
     * @param cartridgeBuilder the parameter builder to which the values of the where clause have to be added
     * @param flexHeaderFromClause the from clause to which the filer for flexible header has to be added
     * @param flexHeaderWhereClauseBuilder the parameter builder to which the filter values for flexible header has to be added
     * @return whether the filter was added
     * @throws ParameterException on an invalid flexible header type
     */
	private static boolean addFlexibleHeaderFilter(WorklistFilter filter, FlexibleHeader header, CartridgeDef cartridge, StringBuilder where, UserInfo userInfo, PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder,
			StringBuilder flexHeaderFromClause, PreparedProxy.PreparedStatementParameterBuilder flexHeaderWhereClauseBuilder) throws ParameterException {

        boolean existflexibleheaderfilter = true;
        long nodeId = header.getNodeID();
        Long pathId = header.getPathId();
		final String lowerValue = safeQuote(StringUtils.defaultString(filter.getLowerValue()).toUpperCase());
		final String upperValue = safeQuote(StringUtils.defaultString(filter.getUpperValue()).toUpperCase());

		where.append(" ( header.cartridge_id = ? ");
        cartridgeBuilder.addParameterValue (cartridge.getID());
		flexHeaderFromClause.append(" (");
        // Check the type 
        switch (header.getType()) {
            case 2:
            case 6:
	
                if (filter.getOperator() == FilterOperator.equals) {
                    // Boundary condition to search for empty fields
                    if (StringUtil.isEmpty(lowerValue)) {
                        addFlexHeaderNumericIsNullCondition(where, cartridgeBuilder, nodeId, pathId);
					} else {
                        addFlexHeaderNumericIsEqualCondition(where, cartridgeBuilder, nodeId, pathId, lowerValue);
						flexHeaderFromClause.append(" node_value_num = \'" + lowerValue + "\'");
                    }

                } else {
						// Get rid of nulls
						if (StringUtil.isEmpty(lowerValue) && StringUtil.isEmpty(upperValue)) {
                        // If They are both empty, we want the header to be null
                        addFlexHeaderNumericIsNullCondition(where, cartridgeBuilder, nodeId, pathId);
                    } else {
                        
						if (StringUtil.isEmpty(lowerValue)) {
                            addFlexHeaderNumericLessOrEqualCondition(where, cartridgeBuilder, nodeId, pathId, upperValue);
							flexHeaderFromClause.append(" node_value_num <= ?");
							flexHeaderWhereClauseBuilder.addParameterValue (upperValue);
                        } else if (StringUtil.isEmpty(upperValue)) {
                            addFlexHeaderNumericGreaterOrEqualCondition(where, cartridgeBuilder, nodeId, pathId, lowerValue);
							flexHeaderFromClause.append(" node_value_num >= ?");
							flexHeaderWhereClauseBuilder.addParameterValue (lowerValue);
                        } else {
							addFlexHeaderNumericBetweenCondition(where, cartridgeBuilder, nodeId, pathId, lowerValue, upperValue);
							flexHeaderFromClause.append(" node_value_num between ? and ?");
							flexHeaderWhereClauseBuilder.addParameterValues (lowerValue, upperValue);
                        }
                    }
                }

                break;
            case 3:
            case 11:
                if (filter.getOperator() == FilterOperator.equals) {
                    // Boundary condition, search for null values (equivilant to 'does not exist' )
                    if (StringUtil.isEmpty(lowerValue)) {
                        addFlexHeaderTextIsNullCondition(where, cartridgeBuilder, nodeId, pathId);
					} else {
                        addFlexHeaderTextIsEqualCondition(where, cartridgeBuilder, nodeId, pathId, lowerValue);
						flexHeaderFromClause.append(" node_value_text_upper = \'" + lowerValue + "\'");
                    }

                } else {
						// Make sure there is at least one bound
						if (StringUtil.isEmpty(lowerValue) && StringUtil.isEmpty(upperValue)) {
                        // If They are both empty, we want to search for empty header Values
                        addFlexHeaderTextIsNullCondition(where, cartridgeBuilder, nodeId, pathId);
                    } else {
                        
						if (StringUtil.isEmpty(lowerValue)) {
                            addFlexHeaderTextLessOrEqualCondition(where, cartridgeBuilder, nodeId, pathId, upperValue);
							flexHeaderFromClause.append(" node_value_text_upper <= \'" + upperValue + "\'");
                        } else if (StringUtil.isEmpty(upperValue)) {
                            addFlexHeaderTextGreaterOrEqualCondition(where, cartridgeBuilder, nodeId, pathId, lowerValue);
							flexHeaderFromClause.append(" node_value_text_upper >= ?");
							flexHeaderWhereClauseBuilder.addParameterValue (lowerValue);
                        } else {
							addFlexHeaderTextBetweenCondition(where, cartridgeBuilder, nodeId, pathId, lowerValue, upperValue);
							flexHeaderFromClause.append(" node_value_text_upper between \'" + lowerValue + "\' and \'"
															+ upperValue + "\'");
                        }
                    }
                }

                break;
            case 5:
            case 10:
                if (StringUtil.isEmpty(lowerValue)) {
                    addFlexHeaderTextIsNullCondition(where, cartridgeBuilder, nodeId, pathId);
				} else {
					addFlexHeaderTextIsEqualCondition(where, cartridgeBuilder, nodeId, pathId, lowerValue);
					flexHeaderFromClause.append(" node_value_text_upper = \'" + lowerValue + "\'");
                }
                break;
            case 7:
            case 9:
                if (filter.getOperator() == FilterOperator.equals) {
                    // Boundary condition to search for null values
                    if (StringUtil.isEmpty(lowerValue)) {
                        addFlexHeaderTextIsNullCondition(where, cartridgeBuilder, nodeId, pathId);
                    } else {
                        String safeQuoteLowerValue = safeQuote(replaceWildChar(lowerValue));
                        flexHeaderFromClause.append(" node_value_text_upper like '" + safeQuoteLowerValue
                                + "' ESCAPE '\\' ");
                        if (FilterUtil.isOMSAllWildcard(lowerValue)) {
                            // An all-wildcard value also matches empty values
                            String dbValue = "RTRIM(UPPER(OM_ORDINST_VALUE_PKG.get_node_text_value(flow.order_seq_id,?,?,flow.coord_set_id)))";
                            where.append(" AND ((RTRIM(UPPER(OM_ORDINST_VALUE_PKG.get_node_text_value(flow.order_seq_id,?,?,flow.coord_set_id))) LIKE '"
                                    + safeQuoteLowerValue + "') ");
                            where.append(" OR (RTRIM(UPPER(OM_ORDINST_VALUE_PKG.get_node_text_value(flow.order_seq_id,?,?,flow.coord_set_id))) IS NULL)) ");
                            cartridgeBuilder.addParameterValues (nodeId, pathId, nodeId, pathId);
                            flexHeaderFromClause.append(" OR node_value_text_upper IS NULL ");
                        } else {
                            where.append(" AND OM_ORDINST_VALUE_PKG.exist_node_text_value_like(flow.order_seq_id," + nodeId
                                    + "," + pathId + ",flow.coord_set_id,'" + safeQuoteLowerValue + "') IS NOT NULL");
                        }
                    }
                } else {
						// if greater value is empty, then only the smaller value is a boundary condition for the
                    // filter
						// Else if smaller value is empty, only the upper value is a boundary condition
						// Else upperValue and lowerValue contain a valid bounding range

                    if (StringUtil.isEmpty(lowerValue) && StringUtil.isEmpty(upperValue)) {
                        // If They are both empty, we want to search for Null values
                        addFlexHeaderTextIsNullCondition(where, cartridgeBuilder, nodeId, pathId);
                    } else {
                        
						if (StringUtil.isEmpty(lowerValue)) {
                            addFlexHeaderTextLessOrEqualCondition(where, cartridgeBuilder, nodeId, pathId, upperValue);
                        } else if (StringUtil.isEmpty(upperValue)) {
                            addFlexHeaderTextGreaterOrEqualCondition(where, cartridgeBuilder, nodeId, pathId, lowerValue);
							flexHeaderFromClause.append(" node_value_text_upper >= \'" + lowerValue + "\'");
                        } else {
							addFlexHeaderTextBetweenCondition(where, cartridgeBuilder, nodeId, pathId, lowerValue, upperValue);
							flexHeaderFromClause.append(" node_value_text_upper between \'" + lowerValue + "\' and \'"
															+ upperValue + "\' ");
                        }
                    }
                }
                break;
            default:
                throw new ParameterException("invalid type for flexible header " + header.getDisplayName()
                    + " in Filtered Header list");
        }
		where.append(") ");
		addFlexHeaderNodeIdClause(flexHeaderFromClause, flexHeaderWhereClauseBuilder, nodeId, filter);
		flexHeaderFromClause.append("  and order_node_type = 'V' ) ");
			return existflexibleheaderfilter;
    }
    
    private static void addFlexHeaderNodeIdClause(StringBuilder flexHeaderFromClause, PreparedProxy.PreparedStatementParameterBuilder flexHeaderWhereClauseBuilder, long nodeId, WorklistFilter filter) {
    	final String lowerValue = safeQuote(StringUtils.defaultString(filter.getLowerValue()).toUpperCase());
    	if (!StringUtils.stripEnd(flexHeaderFromClause.toString(), null).endsWith("(")) {
    		flexHeaderFromClause.append(" and");
    	}
    	flexHeaderFromClause.append(" order_node_id = ? ");
			flexHeaderWhereClauseBuilder.addParameterValue (nodeId);
		}
    
    private static void addFlexHeaderTextGreaterOrEqualCondition(StringBuilder where, PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder, long nodeId, Long pathId, final String upperValue) {
        where.append(" AND OM_ORDINST_VALUE_PKG.exist_text_value_gre_n_equal(flow.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL");
        cartridgeBuilder.addParameterValues (nodeId, pathId, upperValue);
    }
    
    private static void addFlexHeaderTextLessOrEqualCondition(StringBuilder where, PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder, long nodeId, Long pathId, final String upperValue) {
        where.append(" AND OM_ORDINST_VALUE_PKG.exist_text_value_less_n_equal(flow.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL");
        cartridgeBuilder.addParameterValues (nodeId, pathId, upperValue);
    }
    
    private static void addFlexHeaderTextBetweenCondition(StringBuilder where, PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder, long nodeId, Long pathId, final String lowerValue, final String upperValue) {
        where.append(" AND OM_ORDINST_VALUE_PKG.exist_node_text_value_between(flow.order_seq_id,?,?,flow.coord_set_id,?,?) IS NOT NULL");
        cartridgeBuilder.addParameterValues (nodeId, pathId, lowerValue, upperValue);
    }
    
    private static void addFlexHeaderNumericBetweenCondition(StringBuilder where, PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder, long nodeId, Long pathId, final String lowerValue, final String upperValue) {
        where.append(" AND OM_ORDINST_VALUE_PKG.exist_node_num_value_between(flow.order_seq_id,?,?,flow.coord_set_id,?,?) IS NOT NULL");
        cartridgeBuilder.addParameterValues (nodeId, pathId, lowerValue, upperValue);
    }
    
    private static void addFlexHeaderNumericLessOrEqualCondition(StringBuilder where, PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder, long nodeId, Long pathId, final String upperValue) {
        where.append(" AND OM_ORDINST_VALUE_PKG.get_node_number_value(flow.order_seq_id,?,?,flow.coord_set_id) <= ?");
        cartridgeBuilder.addParameterValues (nodeId, pathId, upperValue);
    }
    
    private static void addFlexHeaderNumericGreaterOrEqualCondition(StringBuilder where, PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder, long nodeId, Long pathId, final String lowerValue) {
        where.append(" AND OM_ORDINST_VALUE_PKG.get_node_number_value(flow.order_seq_id,?,?,flow.coord_set_id) >= ?");
        cartridgeBuilder.addParameterValues (nodeId, pathId, lowerValue);
    }
    
    private static void addFlexHeaderNumericIsEqualCondition(StringBuilder where, PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder, long nodeId, Long pathId, final String lowerValue) {
        where.append(" AND OM_ORDINST_VALUE_PKG.exist_number_value_equal(flow.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL");
        cartridgeBuilder.addParameterValues (nodeId, pathId, lowerValue);
    }
    
    private static void addFlexHeaderTextIsEqualCondition(StringBuilder where, PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder, long nodeId, Long pathId, final String lowerValue) {
        where.append(" AND OM_ORDINST_VALUE_PKG.exist_text_value_equal(flow.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL");
        cartridgeBuilder.addParameterValues (nodeId, pathId, lowerValue);
    }

    private static void addFlexHeaderTextIsNullCondition(StringBuilder where, PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder, long nodeId, Long pathId) {
        where.append(" AND OM_ORDINST_VALUE_PKG.get_node_text_value(flow.order_seq_id,?,?,flow.coord_set_id) IS NULL");
        cartridgeBuilder.addParameterValues (nodeId, pathId);
    }
    
    private static void addFlexHeaderNumericIsNullCondition(StringBuilder where, PreparedProxy.PreparedStatementParameterBuilder cartridgeBuilder, long nodeId, Long pathId) {
        where.append(" AND OM_ORDINST_VALUE_PKG.get_node_number_value(flow.order_seq_id,?,?,flow.coord_set_id) IS NULL");
        cartridgeBuilder.addParameterValues (nodeId, pathId);
    }

    /**
     * Adds only the temporary filter values like OrderId and reference number, which are not part of prefernces or the
     * worklistfilter of the user.
     * @param filter the worklist filter for the Fixed header (Order Id or Reference order number)
     * @throws ParameterException on an invalid fixed header type
     */
    private void addWorklistTemporaryFilter(WorklistFilter filter) throws ParameterException {

        final FixedHeader header = (FixedHeader) filter.getHeader();
        final int type = header.getFixedType();
        final FilterOperator operator = filter.getOperator();
        String lowerValue = filter.getLowerValue();
        String upperValue = filter.getUpperValue();

        switch (type) {

            case 0:
                if (operator == FilterOperator.equals) {
                    boolean containsWildcard = FilterUtil.containsOMSWilcard(lowerValue);
                    if (containsWildcard) {
                        where.append(" AND TO_CHAR(flow.order_seq_id) LIKE ?"); 
                        this.cartridgeBuilder.addParameterValue (replaceWildChar(lowerValue));
                    } else {
                        where.append(" AND flow.order_seq_id = ?");
                        this.cartridgeBuilder.addParameterValue (lowerValue);
                    }
                } else {
					if (StringUtil.isEmpty(lowerValue)) {
                        where.append(" AND flow.order_seq_id<= ?");
                        this.cartridgeBuilder.addParameterValue (upperValue);
                    } else {						
                        if (StringUtil.isEmpty(upperValue)) {
                            where.append(" AND flow.order_seq_id>= ?");
                            this.cartridgeBuilder.addParameterValue (lowerValue);
                        } else {
                            where.append(" AND flow.order_seq_id BETWEEN ? and ?");
                            this.cartridgeBuilder.addParameterValues(lowerValue, upperValue);
                        }
                    }
                }
                break;
            case 7:
                addReferenceFilter(lowerValue);
                break;
            default:
                throw new ParameterException("invalid type for fixed header " + header.getDisplayName()
                    + " in Filtered Header list");
        }
    }

    private void addReferenceFilter(final String lowerValue) {
        where.append(" AND (RTRIM(UPPER(header.reference_number)) ");
        final String defaultReferenceFilterValue = lowerValue;
		if (StringUtil.isEmpty(defaultReferenceFilterValue)) {
            where.append("IS NULL)");
        } else if (FilterUtil.isOMSAllWildcard(lowerValue)) {
            where.append("LIKE TO_CHAR(?) ESCAPE '\\' OR RTRIM(UPPER(header.reference_number)) IS NULL)");
            this.cartridgeBuilder.addParameterValue (replaceWildChar(lowerValue).toUpperCase());
        } else if (FilterUtil.containsOMSWilcard(defaultReferenceFilterValue)) {
            where.append("LIKE TO_CHAR(?) ESCAPE '\\')");
            this.cartridgeBuilder.addParameterValue (replaceWildChar(lowerValue).toUpperCase()); 
        } else {
            where.append("= TO_CHAR(?))");
            this.cartridgeBuilder.addParameterValue (lowerValue.toUpperCase());
        }
    }

    /**
     * Prepares the sql prepared statement with parameter values and connection.
     * @param statement the PreparedStatement which has to be prepared.
     * @throws SQLException on error with preparing the statement
     */
    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
		this.queryBuilder.prepareStatement (statement);
        super.prepareStatement (statement);
    }

    @Override
    protected TablePreferences getTablePreferences() {
        return getPreferences().getWorklistPreferences();
    }
    
    @Override
    protected int getMaxRows() {
        final int maxRows = getUserInfo().getMetaData().getParameterAsInt("max_worklist_rows", 500);
        return maxRows;
    }
}
