/*
 * Overwrites the stored orchestration plan text for an order, either deflate-compressed into the
 * binary column or as plain characters into the text column, and nulls the column not used. A
 * static flag, read from metadata each time the refresh registry fires, decides the mode: the
 * constructor picks the stream type from it and formSQL picks the matching UPDATE. The static
 * helpers build a proxy for the order with history id and node index both -1, run it, wrap a
 * ProxyException in a RuntimeException, and then close the plan stream and the proxy.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaDataManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.zip.DeflaterInputStream;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateOrchestrationPlanDataProxy extends PreparedProxy {

	private static final Log log = LogFactory.getLog(UpdateOrchestrationPlanDataProxy.class);

	private static final String SQL_BLOB =
			" UPDATE OM_ORCH_PLAN" +
					" SET ORCH_PLAN_BDATA=?, ORCH_PLAN_DATA=null " +
					" WHERE ORDER_SEQ_ID = ? AND ORCH_PLAN_HIST_ID = ? AND ORCH_PLAN_NODE_INDEX = ?";

	private static final String SQL_CLOB =
			" UPDATE OM_ORCH_PLAN" +
					" SET ORCH_PLAN_DATA=?, ORCH_PLAN_BDATA=null " +
					" WHERE ORDER_SEQ_ID = ? AND ORCH_PLAN_HIST_ID = ? AND ORCH_PLAN_NODE_INDEX = ?";

	// _dummy takes ordinal 0 so the parameter ordinals match the 1-based JDBC indexes
	private enum Params {_dummy, ORCH_PLAN_DATA, ORDER_SEQ_ID, ORCH_PLAN_HIST_ID, ORCH_PLAN_NODE_INDEX}

	private final long orderID;
	private final long orchPlanHistID;
	private final long orchPlanNodeIndex;
	private final InputStream inputStream;
	private final Reader reader;
	/**
	 * Stays false, so plain text is written, until a refresh callback has run; the metadata
	 * parameter defaults to true when absent.
	 */
	private static boolean COMPRESS_ORCH_PLAN;

	static {
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		// With no registry the listener is never added and the flag keeps its default of false.
		if(refreshListenerRegistry != null){
			refreshListenerRegistry.addListener(new RefreshListener() {
				@Override
				public void refresh() {
					COMPRESS_ORCH_PLAN = MetaDataManager.getMetaData().getParameterAsBoolean(
							"oracle.communications.ordermanagement.orchestration.generation.CompressOrchestrationPlan",
							true);

				}
			});
		}
	}

	public UpdateOrchestrationPlanDataProxy(long orderID, long orchPlanHistID, long orchPlanNodeIndex,
	                                        String orchPlanData)
			throws IOException {
		super();
		this.orderID = orderID;
		this.orchPlanHistID = orchPlanHistID;
		this.orchPlanNodeIndex = orchPlanNodeIndex;
		if (COMPRESS_ORCH_PLAN) {
			// The plan is encoded as UTF-8 and compressed lazily as the driver reads the stream,
			// not up front.
			InputStream is = IOUtils.toInputStream(orchPlanData, "UTF-8");
			inputStream = new DeflaterInputStream(is);
			reader = null;
		} else {
			reader = new StringReader(orchPlanData);
			inputStream = null;
		}

	}

	@Override
	protected String formSQL() {
		if (COMPRESS_ORCH_PLAN) {
			return SQL_BLOB;
		} else {
			return SQL_CLOB;
		}
	}

	@Override
	public void prepareStatement(PreparedStatement statement) throws SQLException {
		// Exactly one of the two fields is non-null, so this test follows the mode chosen in the
		// constructor; the Params ordinals give index 1 to the data and 2 to 4 to the keys.
		if (inputStream != null) {
			statement.setBinaryStream(Params.ORCH_PLAN_DATA.ordinal(), inputStream);
		} else {
			statement.setCharacterStream(Params.ORCH_PLAN_DATA.ordinal(), reader);
		}
		statement.setLong(Params.ORDER_SEQ_ID.ordinal(), orderID);
		statement.setLong(Params.ORCH_PLAN_HIST_ID.ordinal(), orchPlanHistID);
		statement.setLong(Params.ORCH_PLAN_NODE_INDEX.ordinal(), orchPlanNodeIndex);
	}

	/**
	 * Closes whichever of the stream or reader was created; the other is null and closeQuietly
	 * skips it.
	 */
	private void closeReader() {
		IOUtils.closeQuietly(inputStream);
		IOUtils.closeQuietly(reader);
	}

	public static void updateOrchestrationPlanData(OrchestrationProcessSQLData processStartInfo, String planData) 
			throws IOException {

		// Only the order id is taken from processStartInfo; rows are matched with history id and
		// node index both -1.
		long noId = -1L;
		UpdateOrchestrationPlanDataProxy proxy = new UpdateOrchestrationPlanDataProxy(processStartInfo.getOrderID(), noId, noId, planData);
		
		try {
			proxy.execute();
		} catch (ProxyException x) {
			throw new RuntimeException("Error updating orchestration plan data.", x);
		} finally {
			// The plan stream is closed before the proxy, on success and failure alike.
			proxy.closeReader();
			AbstractProxy.closeQuietly(proxy);
		}
		
	}

	public static void updateOrchestrationPlanData(long orderId, String planData) 
			throws IOException {

		long noId = -1L;
		UpdateOrchestrationPlanDataProxy proxy = 
				new UpdateOrchestrationPlanDataProxy(orderId, noId, noId, planData);
		
		try {
			proxy.execute();
		} catch (ProxyException x) {
			throw new RuntimeException("Error updating orchestration plan data.", x);
		} finally {
			proxy.closeReader();
			AbstractProxy.closeQuietly(proxy);
		}
		
	}
	
}
