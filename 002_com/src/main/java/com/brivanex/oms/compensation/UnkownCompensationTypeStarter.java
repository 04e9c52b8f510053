/*
 * Handles an execution mode that needs no compensation. start() logs a warning with the order and
 * history id, records the task as completed without compensation, and marks this starter
 * completed.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;

import oracle.communications.ordermanagement.orchestration.execution.compensation.TaskCompensationStartException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnkownCompensationTypeStarter extends AbstractTaskCompensationStarter
{
   private static final Log log = LogFactory.getLog(TaskCompensationStarter.class);

   UnkownCompensationTypeStarter(MetaData metaData, UnfinishedCompensationItem compensationCandidate,
                                 long targetOrderID, long compensationID, XMLDataFormatFactory factory, long cartridgeID)
   {
      super(metaData,compensationCandidate,targetOrderID, compensationID, factory, cartridgeID);
   }

   public void start()
      throws TaskCompensationStartException
   {
      // The history id is read from the candidate once and used for both the log line and the
      // completion call.
      long histSeqID = getCompensationCandidate().histId;
      log.warn("Compensation plan for order[" + getTargetOrderID() + "] histSeqId[" + histSeqID  +"]  specified non compensating execution mode[" + getCompensationCandidate().executionMode + "]. Ignoring");
      // Completion is recorded before setTaskCompleted, so if the recording throws, the starter is
      // not marked completed.
      completeTaskWithNoCompensation(getTargetOrderID(),histSeqID);
      setTaskCompleted();
   }
}
