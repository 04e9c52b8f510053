package com.brivanex.oms.util;

import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.datadictionary.FixedHeader;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;

/**
 * Static helpers that build ORDER BY and column SQL fragments for order and notification queries.
 */
public abstract class DbProxyUtil {
    // cases are FixedHeader fixed type codes
    public static StringBuffer addFixedHeaderToOrderByClause(FixedHeader fixedHeader, StringBuffer sql, boolean isNotificationHistory){
        // Codes with no case, like 1 or 8, throw a RuntimeException.
        switch (fixedHeader.getFixedType()){
            case 0:
                if (isNotificationHistory)
                    sql.append("hist_notif.order_seq_id");
                else
                    sql.append("header.order_seq_id");

                break;
            case 2:
                // A NO_DATE expected completion date sorts as the difference from the current date
                // instead of as the sentinel.
                sql.append("DECODE(header.ord_compl_date_expected,");
                sql.append("OM_CONST_PKG.NO_DATE, ");
                sql.append("om_calendar_pkg.non_dst_sysdate-OM_CONST_PKG.NO_DATE, ");
                sql.append("header.ord_compl_date_expected-OM_CONST_PKG.NO_DATE)");
                break;
            case 3:
                sql.append("flow.completion_date_expected");
                break;
            case 4:
                sql.append("header.ord_creation_date");
                break;
            case 5:
                sql.append("RTRIM(UPPER(process.process_id_description))");
                break;
            case 6:
                sql.append("DECODE(process_status.process_status_id,0,' ',");
                sql.append("RTRIM(UPPER(process_status.process_status_description)))");
                break;
            case 7:
                sql.append("UPPER(header.reference_number)");
                break;
            case 9:
                sql.append("RTRIM(UPPER(order_source.order_source_description))");
                break;
            case 10:
                sql.append("RTRIM(UPPER(order_type.order_type_description))");
                break;
            case 11:
                sql.append("RTRIM(UPPER(state.state_description))");
                break;
            case 12:
                sql.append("flow.date_pos_started");
                break;
            case 13:
                sql.append("RTRIM(UPPER(task.task_description))");
                break;
            case 14:
                if (isNotificationHistory)
                    sql.append("DECODE(hist_notif.username, user,' ', UPPER(hist_notif.username))");
                else
                    sql.append("DECODE(flow.state_id,1,' ',RTRIM(UPPER(flow.username)))");
                break;
            case 15:
                sql.append("RTRIM(UPPER(notification.notification_description))");
                break;
            case 16:
                sql.append("RTRIM(UPPER(notification.type))");
                break;
            case 17:
                sql.append("notification.priority");
                break;
            case 18:
                sql.append("hist_notif.timestamp");
                break;
            case 20:
                sql.append("header.ord_completion_date");
                break;
            case 21:
                sql.append("RTRIM(UPPER(cartridge.namespace_description))");
                break;
            case 22:
                sql.append("RTRIM(UPPER(cartridge.version))");
                break;
            case 28:
                sql.append("header.expected_start_date");
                break;
            case 29:
                sql.append("header.expected_duration");
                break;
            case 30:
                sql.append("header.requested_delivery_date");
                break;
            default:
                throw new RuntimeException("invalid type for fixed header " + fixedHeader.getFixedType() + fixedHeader.getDisplayName() + " in Sort list");
        }

        return sql;
    }

    // cases are FlexibleHeader type codes
    public static void addFlexibleHeaderInColumnList(FlexibleHeader flexibleHeader, StringBuffer buffer, boolean addFlowJoin, Map<String, String> map) throws ParameterException {

        long nodeID = flexibleHeader.getNodeID();
        Long pathId = flexibleHeader.getPathId();

        // Types 2 and 6 read numeric node values; the rest listed here read text values.
        switch (flexibleHeader.getType()) {
            case 2:
            case 6:
                buffer.
                        append(", OM_ORDINST_VALUE_PKG.get_node_number_value(header.order_seq_id,").
                        append(nodeID).
                        append(",");
                // An absent path id is passed to the SQL function as a literal null.
                if (pathId != null)
                    buffer.append(pathId);
                else
                    buffer.append("null");
                // The flow join adds the coordinate set id as a further function argument.
                if (addFlowJoin)
                    buffer.append(",flow.coord_set_id");
                buffer.append(")");
                break;
            case 3:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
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
            default:
                throw new ParameterException("invalid type for flexible header " + flexibleHeader.getDisplayName() + " in Selected Header list");
        }


        String path = flexibleHeader.getMnemonicPath().toString();
        // An alias is appended only the first time a mnemonic path is seen; repeated paths add an
        // unaliased column.
        if (!map.containsKey(path)) {
            // Aliases are numbered by map size, e.g. an empty map gives "fh0", then "fh1".
            String alias = "fh" + map.size();
            buffer.append(" " + alias);
            map.put(path, alias);
        }
    }

    // cases are FixedHeader fixed type codes
    public static StringBuilder addFixedHeaderToOrderByClauseusingMap(FixedHeader fixedHeader, StringBuilder sql, boolean isNotificationHistory, Map<String, String> map){
        // Looks up the column alias stored under "c" plus the fixed type plus "/0"; a missing
        // entry yields the text "null" in the SQL.
        String sortbyc = map.get("c" + fixedHeader.getFixedType() + "/0");

        switch (fixedHeader.getFixedType()){
            case 0:
            case 3:
            case 4:
            case 8:
            case 17:
            case 18:
            case 20:
            case 26:
            case 28:
            case 29:
            case 30:
            case 39:
                sql.append(sortbyc);
                break;
            case 2:
                sql.append("DECODE(" + sortbyc+ ", ");
                // NO_DATE values sort as 1 January 1970 so they come first in ascending order.
                sql.append("OM_CONST_PKG.NO_DATE, TO_DATE('01/01/1970','dd/MM/YYYY'), " + sortbyc + ")");
                break;
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 13:
            case 15:
            case 16:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 34:
            case 35:
            case 36:
            case 37:
                sql.append("RTRIM(UPPER(" + sortbyc + "))");
                break;
            case 6:
                sql.append("NVL(DECODE(" + sortbyc +",'',' ',");
                sql.append("RTRIM(UPPER(" + sortbyc+ "))), ' ')");
                break;
            case 12:
                // Rows without a start date sort as 1 January 1980.
                sql.append("nvl("+sortbyc+", to_date('01-01-1980','mm-dd-yyyy'))");
                break;
            case 14:
                if (isNotificationHistory)
                    sql.append(sortbyc);
                else
                    sql.append("NVL(DECODE(flow.state_id,1,' ',RTRIM(UPPER(" + sortbyc + "))),' ')");
                break;
            // Type 33 appends nothing, leaving the caller's clause unchanged.
            case 33:
                break;
            default:
                throw new RuntimeException("invalid type for fixed header " + fixedHeader.getFixedType() + fixedHeader.getDisplayName() + " in Sort list");


        }
        return sql;
    }

    /**
     * Builds a parenthesised IN list from the first key set containing the order type, e.g. set
     * {3,4} for type 3 gives "(3,4)"; set iteration order decides the value order.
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
                    break;
                }
            }
        } else {
            tempINClause.append(currentOrderType);
            isINClauseCreated = true;
        }
        // With no matching set, or a null map, the list is just the current order type.
        if (!isINClauseCreated)
            tempINClause.append(currentOrderType);
        return tempINClause.append(")").toString();
    }
}
