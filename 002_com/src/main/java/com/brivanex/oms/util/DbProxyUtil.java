/*
 * Builds Oracle SQL fragments for list queries: ORDER BY expressions for fixed headers,
 * select-list function calls for flexible headers, and an IN list of related order types. Each
 * method either appends to a buffer the caller owns and returns it, or returns a new string. The
 * caller assembles the full statement and must define the table aliases the fragments name, such
 * as header, flow, process, hist_notif and notification. Column aliases chosen for flexible
 * headers are recorded in a caller-supplied map keyed by mnemonic path, which keeps them unique
 * across calls that share that map.
 */
package com.brivanex.oms.util;

import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.FixedHeader;

import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;

public abstract class DbProxyUtil {
    // cases are FixedHeader fixed type codes
    public static StringBuffer addFixedHeaderToOrderByClause(FixedHeader fixedHeader, StringBuffer sql, boolean isNotificationHistory){
        // Appends one sort expression per call with no separator or direction, so the caller adds
        // commas and ASC or DESC. Text columns are wrapped in RTRIM(UPPER(...)) so that ordering
        // ignores letter case and trailing blanks.
        switch (fixedHeader.getFixedType()){
            case FixedHeaderDataType.ORDER_ID:
                // Notification history queries sort on the hist_notif alias instead of header.
                if (isNotificationHistory)
                    sql.append("hist_notif.order_seq_id");
                else
                    sql.append("header.order_seq_id");

                break;
            // Oracle date minus date is a number of days, so this sorts on days since NO_DATE. An
            // order whose expected date equals NO_DATE sorts as if due at the current
            // non_dst_sysdate.
            case FixedHeaderDataType.ORDER_EXPECTED_COMPLETION_DATE:
                sql.append("DECODE(header.ord_compl_date_expected,");
                sql.append("OM_CONST_PKG.NO_DATE, ");
                sql.append("om_calendar_pkg.non_dst_sysdate-OM_CONST_PKG.NO_DATE, ");
                sql.append("header.ord_compl_date_expected-OM_CONST_PKG.NO_DATE)");
                break;
            case FixedHeaderDataType.TASK_EXPECTED_COMPLETION_DATE:
                sql.append("flow.completion_date_expected");
                break;
            case FixedHeaderDataType.ORDER_CREATION_DATE:
                sql.append("header.ord_creation_date");
                break;
            case FixedHeaderDataType.PROCESS_DESCRIPTION:
                sql.append("RTRIM(UPPER(process.process_id_description))");
                break;
            // A status id of 0 sorts as a single space, ahead of any upper-cased description.
            case FixedHeaderDataType.PROCESS_STATUS:
                sql.append("DECODE(process_status.process_status_id,0,' ',");
                sql.append("RTRIM(UPPER(process_status.process_status_description)))");
                break;
            case FixedHeaderDataType.REFERENCE:
                sql.append("UPPER(header.reference_number)");
                break;
            case FixedHeaderDataType.ORDER_SOURCE:
                sql.append("RTRIM(UPPER(order_source.order_source_description))");
                break;
            case FixedHeaderDataType.ORDER_TYPE:
                sql.append("RTRIM(UPPER(order_type.order_type_description))");
                break;
            case FixedHeaderDataType.TASK_STATE:
                sql.append("RTRIM(UPPER(state.state_description))");
                break;
            case FixedHeaderDataType.TASK_STARTED_DATE:
                sql.append("flow.date_pos_started");
                break;
            case FixedHeaderDataType.TASK_DESCRIPTION:
                sql.append("RTRIM(UPPER(task.task_description))");
                break;
            // In notification history, rows whose username equals the session user sort as a
            // single space; elsewhere, rows with state_id 1 do.
            case FixedHeaderDataType.USERNAME:
                if (isNotificationHistory)
                    sql.append("DECODE(hist_notif.username, user,' ', UPPER(hist_notif.username))");
                else
                    sql.append("DECODE(flow.state_id,1,' ',RTRIM(UPPER(flow.username)))");
                break;
            case FixedHeaderDataType.NOTIFICATION_DESCRIPTION:
                sql.append("RTRIM(UPPER(notification.notification_description))");
                break;
            case FixedHeaderDataType.NOTIFICATION_TYPE:
                sql.append("RTRIM(UPPER(notification.type))");
                break;
            case FixedHeaderDataType.NOTIFICATION_PRIORITY:
                sql.append("notification.priority");
                break;
            case FixedHeaderDataType.NOTIFICATION_DATE:
                sql.append("hist_notif.timestamp");
                break;
            case FixedHeaderDataType.ORDER_COMPLETION_DATE:
                sql.append("header.ord_completion_date");
                break;
            case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
                sql.append("RTRIM(UPPER(cartridge.namespace_description))");
                break;
            case FixedHeaderDataType.VERSION:
                sql.append("RTRIM(UPPER(cartridge.version))");
                break;
            case FixedHeaderDataType.EXPECTED_START_DATE:
                sql.append("header.expected_start_date");
                break;
            case FixedHeaderDataType.EXPECTED_DURATION:
                sql.append("header.expected_duration");
                break;
            case FixedHeaderDataType.REQUESTED_DELIVERY_DATE:
                sql.append("header.requested_delivery_date");
                break;
            // Any fixed type not listed above ends here, such as PRIORITY or ORDER_STATE, even
            // though the map-based variant below accepts them.
            default:
                throw new RuntimeException("invalid type for fixed header " + fixedHeader.getFixedType() + fixedHeader.getDisplayName() + " in Sort list");
        }

        return sql;
    }

    // cases are FlexibleHeader type codes
    public static void addFlexibleHeaderInColumnList(FlexibleHeader flexibleHeader, StringBuffer buffer, boolean addFlowJoin, Map<String, String> map) throws ParameterException {

        long nodeID = flexibleHeader.getNodeID();
        Long pathId = flexibleHeader.getPathId();

        // Both branches build the same call and differ only in the package function. Example: for
        // a numeric node with nodeID 42, no path id and addFlowJoin true, this appends ,
        // OM_ORDINST_VALUE_PKG.get_node_number_value(header.order_seq_id,42,null,flow.coord_set_id).
        switch (flexibleHeader.getType()) {
            case DataType.CURRENCY:
            case DataType.NUMERIC:
                buffer.
                        append(", OM_ORDINST_VALUE_PKG.get_node_number_value(header.order_seq_id,").
                        append(nodeID).
                        append(",");
                // A missing path id is passed as SQL null rather than omitted, so the argument
                // count stays the same.
                if (pathId != null)
                    buffer.append(pathId);
                else
                    buffer.append("null");
                // The extra argument names the flow alias, so the query must define flow whenever
                // addFlowJoin is true.
                if (addFlowJoin)
                    buffer.append(",flow.coord_set_id");
                buffer.append(")");
                break;
            case DataType.DATE:
            case DataType.LOOKUP:
            case DataType.PHONE:
            case DataType.TEXT:
            case DataType.BOOLEAN:
            case DataType.DATETIME:
                buffer.
                        append(", OM_ORDINST_VALUE_PKG.get_node_text_value(header.order_seq_id,").
                        append(nodeID).
                        append(",");
                if (pathId != null)
                    buffer.append(pathId);
                else
                    buffer.append("null");
                if (addFlowJoin)
                    buffer.append(",flow.coord_set_id");
                buffer.append(")");
                break;
            // An unsupported type throws before anything is appended, leaving both the buffer and
            // the map unchanged.
            default:
                throw new ParameterException("invalid type for flexible header " + flexibleHeader.getDisplayName() + " in Selected Header list");
        }


        String path = flexibleHeader.getMnemonicPath().toString();
        if (!map.containsKey(path)) {
            // The alias number is the map size before insertion, so an empty map yields fh0, then
            // fh1. A path already in the map gets no alias, so a repeated header adds an unnamed
            // column.
            String alias = "fh" + map.size();
            buffer.append(" " + alias);
            map.put(path, alias);
        }
    }

    // cases are FixedHeader fixed type codes
    public static StringBuilder addFixedHeaderToOrderByClauseusingMap(FixedHeader fixedHeader, StringBuilder sql, boolean isNotificationHistory, Map<String, String> map){
        // Reads the column expression stored under c, the fixed type code and /0; a type code of 3
        // would read key c3/0. A missing entry leaves sortbyc null, which the appends below write
        // as the text null.
        String sortbyc = map.get("c" + fixedHeader.getFixedType() + "/0");

        switch (fixedHeader.getFixedType()){
            case FixedHeaderDataType.ORDER_ID:
            case FixedHeaderDataType.TASK_EXPECTED_COMPLETION_DATE:
            case FixedHeaderDataType.ORDER_CREATION_DATE:
            case FixedHeaderDataType.PRIORITY:
            case FixedHeaderDataType.NOTIFICATION_PRIORITY:
            case FixedHeaderDataType.NOTIFICATION_DATE:
            case FixedHeaderDataType.ORDER_COMPLETION_DATE:
            case FixedHeaderDataType.GRACE_PERIOD_EXPIRY:
            case FixedHeaderDataType.EXPECTED_START_DATE:
            case FixedHeaderDataType.EXPECTED_DURATION:
            case FixedHeaderDataType.REQUESTED_DELIVERY_DATE:
            case FixedHeaderDataType.HAS_FAILURE:
                sql.append(sortbyc);
                break;
            // NO_DATE is replaced by 1 January 1970, so orders without an expected completion date
            // sort at that point instead of at the NO_DATE value.
            case FixedHeaderDataType.ORDER_EXPECTED_COMPLETION_DATE:
                sql.append("DECODE(" + sortbyc+ ", ");
                sql.append("OM_CONST_PKG.NO_DATE, TO_DATE('01/01/1970','dd/MM/YYYY'), " + sortbyc + ")");
                break;
            case FixedHeaderDataType.PROCESS_DESCRIPTION:
            case FixedHeaderDataType.REFERENCE:
            case FixedHeaderDataType.ORDER_SOURCE:
            case FixedHeaderDataType.ORDER_TYPE:
            case FixedHeaderDataType.TASK_STATE:
            case FixedHeaderDataType.TASK_DESCRIPTION:
            case FixedHeaderDataType.NOTIFICATION_DESCRIPTION:
            case FixedHeaderDataType.NOTIFICATION_TYPE:
            case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
            case FixedHeaderDataType.VERSION:
            case FixedHeaderDataType.ORDER_STATE:
            case FixedHeaderDataType.TARGET_ORDER_STATE:
            case FixedHeaderDataType.TASK_EXECUTION_MODE:
            case FixedHeaderDataType.KEY:
            case FixedHeaderDataType.FAILURE_REASON:
            case FixedHeaderDataType.SOURCE_TYPE:
            case FixedHeaderDataType.SOURCE_NAME:
            case FixedHeaderDataType.ORDER_COMPONENT:
                sql.append("RTRIM(UPPER(" + sortbyc + "))");
                break;
            // Oracle treats the empty string as null, so null statuses become a single space here,
            // and NVL catches any null left over, so such rows sort together.
            case FixedHeaderDataType.PROCESS_STATUS:
                sql.append("NVL(DECODE(" + sortbyc +",'',' ',");
                sql.append("RTRIM(UPPER(" + sortbyc+ "))), ' ')");
                break;
            // Tasks with no start date sort as 1 January 1980.
            case FixedHeaderDataType.TASK_STARTED_DATE:
                sql.append("nvl("+sortbyc+", to_date('01-01-1980','mm-dd-yyyy'))");
                break;
            // Outside notification history, state_id 1 and a null name both sort as a single
            // space.
            case FixedHeaderDataType.USERNAME:
                if (isNotificationHistory)
                    sql.append(sortbyc);
                else
                    sql.append("NVL(DECODE(flow.state_id,1,' ',RTRIM(UPPER(" + sortbyc + "))),' ')");
                break;
            // Appends nothing and returns the builder unchanged, so this header contributes no
            // sort expression.
            case FixedHeaderDataType.TASK_WORKGROUP:
                break;
            default:
                throw new RuntimeException("invalid type for fixed header " + fixedHeader.getFixedType() + fixedHeader.getDisplayName() + " in Sort list");


        }
        return sql;
    }

    /**
     * Returns a parenthesized, comma-separated list for a SQL IN clause. Example: if the only set
     * holding current type 7 contains 5 and 7, the result is (5,7), in the set's iteration order.
     * With null allKeys, or with no set containing 7, the result is (7).
     */
    public static String getInClauseForNonDefaultCartridges(String currentOrderType, Map<String, Set<String>> allKeys){

        StringBuffer tempINClause = new StringBuffer("(");
        boolean isINClauseCreated = false;
        Set<String> allIDValues;

        if (allKeys != null) {
            for (Iterator iter = allKeys.keySet().iterator(); iter.hasNext();) {
                String mnemonicKey = (String) iter.next();
                allIDValues = allKeys.get(mnemonicKey);
                if (allIDValues.contains(currentOrderType)) {
                    for (Iterator<String> allIDValuesIter = allIDValues.iterator(); allIDValuesIter.hasNext();) {
                        tempINClause.append(allIDValuesIter.next());
                        isINClauseCreated = true;
                        if (allIDValuesIter.hasNext())
                            tempINClause.append(",");
                    }
                    // Only the first matching set, in the map's iteration order, is used, even if
                    // other sets also contain the type.
                    break;
                }
            }
        } else {
            tempINClause.append(currentOrderType);
            isINClauseCreated = true;
        }
        // Stays false only when no set contains the current type, because any matching set appends
        // at least that type.
        if (!isINClauseCreated)
            tempINClause.append(currentOrderType);
        return tempINClause.append(")").toString();
    }
}
