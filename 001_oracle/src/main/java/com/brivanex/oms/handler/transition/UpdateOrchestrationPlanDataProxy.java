/*
 * Writes an order's orchestration plan text into OM_ORCH_PLAN, either deflate-compressed into
 * ORCH_PLAN_BDATA or as plain characters into ORCH_PLAN_DATA, clearing the other column. The
 * choice comes from the static COMPRESS_ORCH_PLAN flag, which a refresh listener reloads from
 * metadata. The constructor picks a byte stream or a character reader from that flag, and formSQL
 * picks the matching statement. prepareStatement then binds the data and the three key values. The
 * static helpers build a proxy, execute it, and always close both the stream and the proxy.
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

public class UpdateOrchestrationPlanDataProxy extends PreparedProxy 
{
  private static final Log log = LogFactory.getLog(UpdateOrchestrationPlanDataProxy.class);
  
  /**
   * Each statement clears the column it does not write, so a row never keeps plan data in both
   * columns at once.
   */
  private static final String SQL_BLOB  =" UPDATE OM_ORCH_PLAN SET ORCH_PLAN_BDATA=?, ORCH_PLAN_DATA=null "
      + " WHERE ORDER_SEQ_ID = ? AND ORCH_PLAN_HIST_ID = ? AND ORCH_PLAN_NODE_INDEX = ?";  
  
  private static final String SQL_CLOB =   " UPDATE OM_ORCH_PLAN SET ORCH_PLAN_DATA=?, ORCH_PLAN_BDATA=null "
      + " WHERE ORDER_SEQ_ID = ? AND ORCH_PLAN_HIST_ID = ? AND ORCH_PLAN_NODE_INDEX = ?";  
  

  private final long orderID;
  private final long  orchPlanHistID;                            
  private final long  orchPlanNodeIndex;
  
  //Orchestration data to set.
  private final InputStream inputStream;
  private final Reader reader;
  
  /**
   * This flag is only assigned inside the refresh callback, so it stays false until the first
   * refresh runs. The constructor and formSQL each read it separately, and both must see the same
   * value so that the bound stream type matches the target column.
   */
  private static boolean COMPRESS_ORCH_PLAN;
  
  static{
    RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();    
    if(refreshListenerRegistry != null) {
      refreshListenerRegistry.addListener(new RefreshListener() {
        @Override
        public void refresh() {
          COMPRESS_ORCH_PLAN = MetaDataManager.getMetaData().getParameterAsBoolean("oracle.communications.ordermanagement.orchestration.generation.CompressOrchestrationPlan",true);
        }
      });
    }	
  }
  
  
  private static enum Params {
    /**
     * The placeholder constant makes each real constant's ordinal equal its JDBC parameter index,
     * which starts at 1. For example, ORCH_PLAN_DATA is 1 and ORCH_PLAN_NODE_INDEX is 4, matching
     * the order of the ? marks in both statements.
     */
    _dummy,                                                                                                                                                                                                                                                                                          
    ORCH_PLAN_DATA,
    ORDER_SEQ_ID, 
    ORCH_PLAN_HIST_ID,
    ORCH_PLAN_NODE_INDEX;
  }  
  
  
  public UpdateOrchestrationPlanDataProxy( long orderID, long  orchPlanHistID, long  orchPlanNodeIndex , String orchPlanData) throws IOException
  {    
    this.orderID = orderID;  
    this.orchPlanHistID = orchPlanHistID;
    this.orchPlanNodeIndex = orchPlanNodeIndex; 
    
    
    if (COMPRESS_ORCH_PLAN) {
      // Reading the DeflaterInputStream yields compressed bytes of the UTF-8 encoding of the text.
      // Those bytes, not the raw text, are what the BLOB receives.
      InputStream is = IOUtils.toInputStream(orchPlanData, "UTF-8");
      this.inputStream = new DeflaterInputStream(is);
      reader = null;
    } else {
      this.reader = new StringReader(orchPlanData);
      this.inputStream = null;
    }
             
  }
  
  
  @Override
  protected String formSQL() 
  {
    return  COMPRESS_ORCH_PLAN ? SQL_BLOB : SQL_CLOB;
  }
  
  @Override
  public void prepareStatement(PreparedStatement statement) throws SQLException 
  {
    //If InputStream is used set it to statement object.
    if (inputStream != null) {
      // Exactly one of inputStream and reader is non-null, as set by the constructor, so this test
      // is enough to pick the binding.
      statement.setBinaryStream(Params.ORCH_PLAN_DATA.ordinal(), inputStream);
    } else {
      statement.setCharacterStream(Params.ORCH_PLAN_DATA.ordinal(), reader);
    }
    statement.setLong(Params.ORDER_SEQ_ID.ordinal(), orderID);
    statement.setLong(Params.ORCH_PLAN_HIST_ID.ordinal(), orchPlanHistID);
    statement.setLong(Params.ORCH_PLAN_NODE_INDEX.ordinal(), orchPlanNodeIndex);
  }
  
  
  private void closeReader() {
    // IOUtils.closeQuietly accepts null, so closing both fields is fine even though one of them is
    // always null.
    IOUtils.closeQuietly(inputStream);
    IOUtils.closeQuietly(reader);
  }
  
  
  /**
   * 
   * @param processStartInfo
   * @param planData
   * @throws IOException
   */
   
  public static void updateOrchestrationPlanData(
                                 OrchestrationProcessSQLData processStartInfo, 
                                 String planData
                                 )  throws IOException 
	{
		// Passing -1 for both the history id and the node index means the update only matches rows
		// that carry -1 in those columns for this order.
		long noId = -1L;
		UpdateOrchestrationPlanDataProxy proxy = new UpdateOrchestrationPlanDataProxy(
		    processStartInfo.getOrderID(), noId, noId, planData);

		try 
		{
			proxy.execute();
    } 
	  catch (ProxyException x) 
		{
			// A ProxyException becomes an unchecked exception, while an IOException from the
			// constructor propagates as declared.
			throw new RuntimeException(
					"Error updating orchestration plan data.", x);
		} 
		finally 
		{
		  // The stream is closed before the proxy, and both steps run even when execute fails.
		  proxy.closeReader();
			AbstractProxy.closeQuietly(proxy);
		}
	}
   
   
  /**
   * 
   * @param orderId
   * @param planData
   * @throws IOException
   */
   
	public static void updateOrchestrationPlanData(
			long orderId, 
                         String planData
			           )  throws IOException 
	{
		// This is the same flow as the overload above, but it takes the order id directly instead
		// of reading it from an OrchestrationProcessSQLData.
		long noId = -1L;
		UpdateOrchestrationPlanDataProxy proxy = new UpdateOrchestrationPlanDataProxy(
				orderId, noId, noId, planData);

		try 
		{
			proxy.execute();
    } 
	  catch (ProxyException x) 
		{
			throw new RuntimeException(
					"Error updating orchestration plan data.", x);
		} 
		finally 
		{
      proxy.closeReader();
			AbstractProxy.closeQuietly(proxy);
		}
	}
}
