/*
 * Starts redo compensation for a sub-process task. start() builds a CompensateSubProcessTaskProxy
 * from the candidate's history, task and order ids, creates the compensation task through the
 * inherited createCompensationTask, marks this starter completed, and then sends automation events
 * for the proxy. If the events cannot be sent, the failure is logged and the transaction is marked
 * rollback-only rather than thrown. The proxy is closed on every path.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;

import oracle.communications.ordermanagement.orchestration.execution.compensation.TaskCompensationStartException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubProcessTaskRedoStarter extends AbstractTaskCompensationStarter
{
   private static final Log log = LogFactory.getLog(SubProcessTaskRedoStarter.class);

   SubProcessTaskRedoStarter(MetaData metaData, UnfinishedCompensationItem compensationCandidate,
                             long targetOrderID, long compensationID, XMLDataFormatFactory factory, long cartridgeID)
   {
      super(metaData, compensationCandidate,targetOrderID, compensationID, factory, cartridgeID);
   }

   public void start()
      throws TaskCompensationStartException
   {
      long histSeqID = getCompensationCandidate().histId;

      if( log.isDebugEnabled()) log.debug(" starting sub process task compensation. orderId[" + getTargetOrderID() + "] histId[" + getCompensationCandidate().histId );

      CompensateSubProcessTaskProxy taskProxy =
         new CompensateSubProcessTaskProxy( getCompensationID(),
                                            getTargetOrderID(),
                                            histSeqID,
                                            getCompensationCandidate().taskID,
                                            getCompensationCandidate().TaskTypeAsString());
      try
      {
         createCompensationTask(taskProxy);
         // Only reached when task creation did not throw; a creation failure propagates unchanged,
         // after the finally block closes the proxy.
         setTaskCompleted();
         // automaticaly start all compensation tasks  
        try 
        {
            AutomationEventInjector.sendEvents(taskProxy);
        }
        catch( Exception e )
        {
            String rollbackMessage = "Cannot send automation events. orderID["
                        + getTargetOrderID() + " histId["+ getCompensationCandidate().histId+ "]";
            log.error( rollbackMessage,e);
            // Marking the transaction rollback-only lets start() return normally while keeping the
            // created task from being committed without its automation events.
            TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason(rollbackMessage);
        }
      }
      finally
      {
         // Runs after success or after any exception, so the proxy's resources are released once
         // per start() call.
         taskProxy.closeQuietly();
      }
   }
}
