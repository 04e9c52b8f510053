/*
 * Forms the SQL for the ping query proxy. With the getWorklist flag set, which defaults to false,
 * it is a worklist query joining order headers to selected flow rows; otherwise it is a one-row
 * query on DUAL.
 */
package com.brivanex.oms.handler.ping;

import com.brivanex.oms.dataaccesslayer.QueryProxy;

public class PingProxy extends QueryProxy {

	private boolean getWorklist = false;

	@Override
	protected String formSQL() {

		if (getWorklist) {
		// Rows sort first by a rank from the decode and then by date_pos_started. For username
		// 'oms', state 2 ranks 10, 3 ranks 20 and 1 ranks 30; any state of 10000 or more ranks 40
		// because least caps it at 10000, and anything else ranks 99. Other users get only the 30,
		// 40 and 99 ranks, so an 'oms' row in state 3 sorts before any other user's state-1 row.
		return "SELECT ORDF.ORDER_SEQ_ID, ORDF.HIST_SEQ_ID, ORDF.STATE_ID, ORDF.TASK_ID, ORDF.TASK_TYPE, ORDF.PROCESS_ID, ORDF.PROCESS_POSITION_ID, ORDF." +
                "PROCESS_STATUS_ID, ORDF.USERNAME, ORDF.AUTHOR, HEADER.ORDER_TYPE_ID, HEADER.ORDER_SOURCE_ID, HEADER.REFERENCE_NUMBER, HEADER.PROCESS_STATUS_ID, " +
                "HEADER.ORD_CREATION_DATE, HEADER.ORD_COMPL_DATE_EXPECTED, ORDF.DATE_POS_STARTED, HEADER.NUM_REMARKS, ORDF.COORD_SET_ID, ORDF." +
                "COMPLETION_DATE_EXPECTED  FROM OM_ORDER_HEADER HEADER, (SELECT  ORDER_SEQ_ID, HIST_SEQ_ID, STATE_ID, TASK_ID, TASK_TYPE, PROCESS_ID, " +
                "PROCESS_POSITION_ID, PROCESS_STATUS_ID, USERNAME, AUTHOR,  DATE_POS_STARTED, COORD_SET_ID, COMPLETION_DATE_EXPECTED " +
                "FROM OM_ORDER_FLOW WHERE ((TASK_ID, TASK_TYPE) IN ((11167,'M'), (11169,'M'), (11171,'M'), (11173,'M'), (11180,'M'), (11179,'M'), (11181,'M')))) " +
                "ORDF WHERE HEADER.ORDER_SEQ_ID=ORDF.ORDER_SEQ_ID " +
                "order by decode(username, 'oms', decode(least(state_id, 10000), 2, 10, 3, 20, 1, 30, " +
                "10000, 40, 99),decode(least(state_id, 10000), 1, 30, 10000, 40, 99)), date_pos_started";
		}
		else {
			return "SELECT om_calendar_pkg.non_dst_sysdate" +
					" FROM DUAL";
		}
	}

	/**
	 * @param getWorklist
	 *            the getWorklist to set
	 */
	public void setGetWorklist(boolean getWorklist) {
		this.getWorklist = getWorklist;
	}

	/**
	 * @return the getWorklist
	 */
	public boolean isGetWorklist() {
		return getWorklist;
	}
}
