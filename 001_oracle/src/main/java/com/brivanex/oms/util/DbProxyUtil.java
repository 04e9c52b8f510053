package com.brivanex.oms.util;

import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that turn display headers into SQL fragments; every method appends to the
 * caller's buffer and returns no new string.
 */
public abstract class DbProxyUtil {

	/**
	 * adds clause of a fixed header to an order by clause
	 * 
	 * @param fixedHeader a fixed header from display settings of a user
	 * @param buffer the <code>StringBuffer</code> where a part of an order by clause is built
	 * @param isNotification <code>true</code> if a notification query is simulated
	 * @return a part of an order by clause
	 */
	public static StringBuffer addFixedHeaderToOrderByClause(
			FixedHeader fixedHeader, StringBuffer buffer, boolean isNotification){

		switch(fixedHeader.getFixedType()){
		case 0 : {
			if (isNotification)
				buffer.append("hist_notif.order_seq_id");
			else
				buffer.append("header.order_seq_id");
			break;
		}
		case 12 : {
			buffer.append("flow.date_pos_started");
			break;
		}
		case 3 : {
			buffer.append("flow.completion_date_expected");	
			break;
		}
		case 14 : {
			// In notification queries the current user's own name sorts as a blank, ahead of other
			// users.
			if (isNotification)
				buffer.append("DECODE(hist_notif.username, user,' ', UPPER(hist_notif.username))");		
			else
				buffer.append("DECODE(flow.state_id,1,' ',RTRIM(UPPER(flow.username)))");		
			break;
		}
		case 11 : {
			buffer.append("RTRIM(UPPER(state.state_description))");		
			break;
		}
		case 22 : {
			buffer.append("RTRIM(UPPER(cartridge.version))");		
			break;
		}
		case 21 : {
			buffer.append("RTRIM(UPPER(cartridge.namespace_description))");
			break;
		}
		case 7 : {
			buffer.append("UPPER(header.reference_number)");		
			break;
		}
		case 10 : {
			buffer.append("RTRIM(UPPER(order_type.order_type_description))");		
			break;
		}
		case 5 : {
			buffer.append("RTRIM(UPPER(process.process_id_description))");		
			break;
		}
		case 13 : {
			buffer.append("RTRIM(UPPER(task.task_description))");
			break;
		}
		case 20 :{
			buffer.append("header.ord_completion_date");
			break;
		}
		case 4 : {
			buffer.append("header.ord_creation_date");
			break;
		}
		case 2 : {
			// A NO_DATE expected completion is mapped to the difference between the system date
			// and NO_DATE, so missing dates still compare with real ones.
			buffer.append("DECODE(header.ord_compl_date_expected,OM_CONST_PKG.NO_DATE, ");
			buffer.append("om_calendar_pkg.non_dst_sysdate-OM_CONST_PKG.NO_DATE, header.ord_compl_date_expected)");		
			break;
		}
		case 6 : {
			buffer.append("DECODE(process_status.process_status_id,0,' ',");
			buffer.append("RTRIM(UPPER(process_status.process_status_description)))");
			break;
		}
		case 9 : {
			buffer.append("RTRIM(UPPER(order_source.order_source_description))");		
			break;
		}
		case 17 : {
			buffer.append("notification.priority");
			break;
		}
		case 18 : {
			buffer.append("hist_notif.timestamp");
			break;
		}
		case 15 : {
			buffer.append("RTRIM(UPPER(notification.notification_description))");
			break;
		}
		case 30 : {
			buffer.append("header.requested_delivery_date");
			break;
		}
		case 16:
		{
			buffer.append("RTRIM(UPPER(notification.type))");
			break;
		}
		case 29:{
			buffer.append("header.expected_duration");
			break;
		}
		case 28:{
			buffer.append("header.expected_start_date");
			break;
		}
		// Types with no case here fail loudly rather than leaving a broken ORDER BY.
		default : throw new RuntimeException("invalid type for fixed header "+
				fixedHeader.getFixedType()+fixedHeader.getDisplayName()+" in Sort list");        
		}
		return buffer;
	}

	/**
	 * adds a flexible header to a column list of a sql statement
	 * 
	 * @param header a flexible header from setting parameters
	 * @param sqlBuffer the <code>StringBuffer</code> where a part of a select statement is built
	 * @param includeFlow <code>true</code> if the flow coordinate set id is passed to the value lookup
	 * @param aliasMap a map alias-value between flexible headers and values
	 */
	public static void addFlexibleHeaderInColumnList(FlexibleHeader header,
			StringBuffer sqlBuffer, boolean includeFlow, Map<String, String> aliasMap) throws ParameterException {

		long nodeId = header.getNodeID();
		Long pathId = header.getPathId();

		switch (header.getType()){
		case 3:
		case 5:
		case 7:
		case 9:
		case 10:
		case 11:
		{
			sqlBuffer.append(", OM_ORDINST_VALUE_PKG.get_node_text_value(header.order_seq_id,");
			sqlBuffer.append(nodeId);
			sqlBuffer.append(",");
			// A null path id is written as the SQL literal null, which keeps the argument count of
			// the package call the same.
			if(pathId != null){
				sqlBuffer.append(pathId);
			}
			else{
				sqlBuffer.append("null");
			}
			// The coordinate set argument is only valid when the surrounding query joins the flow
			// table.
			if(includeFlow){
				sqlBuffer.append(",flow.coord_set_id");
			}
			sqlBuffer.append(")");
			break;
		}
		case 2:
		case 6:
		{
			sqlBuffer.append(", OM_ORDINST_VALUE_PKG.get_node_number_value(header.order_seq_id,");
			sqlBuffer.append(nodeId);
			sqlBuffer.append(",");
			if(pathId != null){
				sqlBuffer.append(pathId);
			}
			else{
				sqlBuffer.append("null");
			}
			if(includeFlow){
				sqlBuffer.append(",flow.coord_set_id");
			}
			sqlBuffer.append(")");
			break;
		}
		default : throw new ParameterException("invalid type for flexible header "+
				header.getDisplayName()+
		" in Selected Header list");        	 
		}

		// add the alias
		String path = header.getMnemonicPath().toString();
		// Only the first header with a given mnemonic path gets an alias; a later duplicate is
		// appended without one, and the map keeps the first alias.
		if (!aliasMap.containsKey(path)){
			// Aliases are numbered by map size, so with two entries already present the next alias
			// is "fh2"; this stays unique only while entries are never removed.
			String alias = "fh" + aliasMap.size();
			sqlBuffer.append(" " + alias);
			aliasMap.put(path, alias);
		}
	}

	/**
	 * adds clause of a fixed header to an order by clause
	 * 
	 * @param fixedHeader a fixed header from display settings of a user
	 * @param buffer the <code>StringBuilder</code> where a part of an order by clause is built
	 * @param isNotification <code>true</code> if a notification query is simulated
	 * @param aliasMap a map alias-value
	 * @return a part of an order by clause
	 */
	public static StringBuilder addFixedHeaderToOrderByClauseusingMap(
			FixedHeader fixedHeader, StringBuilder buffer, boolean isNotification, Map<String, String> aliasMap){
		// The alias key is "c" plus the fixed type plus "/0", so type 12 looks up "c12/0"; a
		// missing entry yields null and the text "null" is written into the clause.
		String sortbyc = aliasMap.get("c"+fixedHeader.getFixedType()+"/0");
		switch(fixedHeader.getFixedType()){
		case 0 : 
		case 3 :
		case 4 :
		case 8 :
		case 17 :
		case 18 :
		case 20 :
		case 26 :
		case 28 :
		case 29 :
		case 30 :
		case 39 : 	{
			buffer.append(sortbyc);

			break;
		}
		case 2 : {
			buffer.append("DECODE("+sortbyc+", ");
			// A NO_DATE value is replaced by 1 Jan 1970 so it sorts before every real expected
			// completion date.
			buffer.append("OM_CONST_PKG.NO_DATE, TO_DATE('01/01/1970','dd/MM/YYYY'), "+sortbyc+")");

			break;
		}
		case 5 : 
		case 7 : 
		case 9 : 
		case 10 : 
		case 11 : 
		case 13 : 
		case 15 :
		case 16 :
		case 21 :
		case 22 :
		case 23 :
		case 24 :
		case 25 :
		case 27 :
		case 34 :
		case 35 :
		case 36 :
		case 37 : {

			buffer.append("RTRIM(UPPER("+sortbyc+"))");

			break;
		}
		case 6 : {
			buffer.append("NVL(DECODE("+sortbyc+",'',' ',");
			buffer.append("RTRIM(UPPER("+sortbyc+"))), ' ')");

			break;
		}
		case 12 : {		
			// Null start dates sort as 1 Jan 1980 instead of following the database's own null
			// ordering.
			buffer.append("nvl("+sortbyc+", to_date('01-01-1980','mm-dd-yyyy'))");
			break;
		}
		// Type 33 deliberately appends nothing, so the caller receives the buffer unchanged.
		case 33 : break;
		case 14 : {
			if (isNotification)
				buffer.append(sortbyc);
			else
				buffer.append("NVL(DECODE(c4,1,' ',RTRIM(UPPER("+sortbyc+"))),' ')");


			break;
		}
		default : throw new RuntimeException("invalid type for fixed header "+
				fixedHeader.getFixedType()+fixedHeader.getDisplayName()+" in Sort list");        
		}
		return buffer;
	}

	/**
	 * Returns the IN clause containing all IDs of the first set that contains the given value,
	 * or only the value itself if no such set exists.
	 * @param taskMnemonic the value to look up
	 * @param idsByMnemonic sets of IDs keyed by mnemonic
	 */
	public static String getInClauseForNonDefaultCartridges(String taskMnemonic,
			Map<String, Set<String>> idsByMnemonic) {
		StringBuffer tempINClause = new StringBuffer("(");
		boolean isINClauseCreated = false;

		if (idsByMnemonic != null) {
			Iterator mnemonicIterator = idsByMnemonic.keySet().iterator();
			while (mnemonicIterator.hasNext()) {
				String mnemonicKey = (String) mnemonicIterator.next();
				Set<String> allIDValues = idsByMnemonic.get(mnemonicKey);
				// Only the first set, in key iteration order, that contains the mnemonic is used;
				// a plain HashMap gives no fixed order when several sets match.
				if (allIDValues.contains(taskMnemonic)) {
					Iterator<String> allIDValuesIter = allIDValues.iterator();
					while (allIDValuesIter.hasNext()) {
						// Values are copied into the clause unquoted, so they must already be
						// valid SQL literals.
						tempINClause.append(allIDValuesIter.next());
						isINClauseCreated = true;
						if (allIDValuesIter.hasNext()) {
							tempINClause.append(",");
						}
					}
					break;
				}
			}
		}
		else {
			// A null map means no grouping exists, so the clause holds just the given value.
			tempINClause.append(taskMnemonic);
			isINClauseCreated = true;
		}
		// When no set contains the mnemonic, or the matching set is empty, the result falls back
		// to "(mnemonic)".
		if (!isINClauseCreated) {
			tempINClause.append(taskMnemonic);
		}
		tempINClause.append(")");
		return tempINClause.toString();
	}
}
