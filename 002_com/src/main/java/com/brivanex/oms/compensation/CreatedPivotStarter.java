/*
 * Starts compensation of one created pivot order. start builds a
 * CreatedPivotStartCompensationProxy from the compensation candidate's history ID, node index and
 * execution mode, together with the target order ID and compensation ID. It passes the proxy to
 * createCompensationTask, then to AutomationEventInjector.sendEvents, closes it, and marks the
 * task completed.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;

import oracle.communications.ordermanagement.orchestration.execution.compensation.TaskCompensationStartException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class responsible to start compensation for one created pivot order.
 */

public class CreatedPivotStarter extends AbstractTaskCompensationStarter {

  private static final Log log = LogFactory.getLog(CreatedPivotStarter.class);

  CreatedPivotStarter(MetaData metaData
      , UnfinishedCompensationItem compensationCandidate
      , long targetOrderID
      , long compensationID
      , XMLDataFormatFactory factory,
      long cartridgeID){
    
    super(metaData, compensationCandidate, targetOrderID, compensationID, factory,cartridgeID);
  }

  
  @Override
  public void start() throws TaskCompensationStartException {
    
    // histId is unboxed here, so a null value throws NullPointerException before any proxy is
    // built.
    long histSeqID = getCompensationCandidate().histId;
      
    if(log.isDebugEnabled()){ 
      log.debug(" ******  starting created pivot compensation. orderId[" 
            + getTargetOrderID() 
            + "] histId[" + getCompensationCandidate().histId ); 
    }
    
    CreatedPivotStartCompensationProxy pivotProxy
                                  = new CreatedPivotStartCompensationProxy(
                                      getTargetOrderID()
                                    , histSeqID
                                    , getCompensationCandidate().nodeIndex 
                                    , getCompensationID()
                                    , getCompensationCandidate().executionMode
                                  );
    // sendEvents is called after createCompensationTask because the proxy's event and thread
    // arrays are only filled once its out values have been read.
    try{
      createCompensationTask(pivotProxy);
      AutomationEventInjector.sendEvents(pivotProxy);
    }
    catch ( OMSException oe ) { throw new TaskCompensationStartException(oe); }
    finally {    
      // Close errors are logged and swallowed so that they neither replace an exception already
      // thrown nor block completion.
      try{
        if(pivotProxy != null)
          pivotProxy.close();
      }
      catch(Exception x){
          log.warn("Cannot close " + CreatedPivotStartCompensationProxy.class.getName() + " while building compenstaion plan for "
              + "order[" + getTargetOrderID() + "] compensationId["  + getCompensationID() + "]" , x);
      }
    }
    // This is reached only when no exception has left the try block. An OMSException is rethrown
    // as TaskCompensationStartException and skips this step.
    setTaskCompleted();
  }
}
