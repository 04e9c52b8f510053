package com.brivanex.oms.compensation;

import com.metasolv.oms.orderModel.x2002.x06.x25.GenericTaskType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.handler.order.compare.SignificanceTaskUpdateComparisonVisitor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;

import oracle.communications.ordermanagement.compensation.CompensationAction;
import oracle.communications.ordermanagement.compensation.CompensationStrategyRuleContext;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.execution.compensation.TaskCompensationStartException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class responsible for compensating an external task (represented by an item 
 * in order delta) if there is something to compensate (i.e. if delta contains
 * something significant.) When compensating an order template is to be 
 * provided so that only significant items can be recognized (e.g. characteristic
 * in view with CompletionIndicator=FALSE is not significant.)
 *
 */
public class ExternalTaskItemUndoStarter extends AbstractExternalTaskCompensationStarter {

  /**
   * The logger is registered under TaskCompensationStarter, not this class, so its output appears
   * under that category.
   */
  private static final Log log = LogFactory.getLog( TaskCompensationStarter.class);
  
  
  ExternalTaskItemUndoStarter(
                          MetaData metaData
                        , UnfinishedCompensationItem compensationCandidate
                        , long targetOrderID
                        , long compensationID
                        , XMLDataFormatFactory factory,
                          long cartridgeID){
    
      super(metaData, compensationCandidate, targetOrderID, compensationID, factory, cartridgeID);
    }
  

 
  /** 
   * Before undo is performed, let's check if delta contains nodes relevant for compensation.
   * If it does not, tasks is completed automatically. Otherwise, a compensation task is created.
   * @throws TaskCompensationStartException 
   */
  @Override
  public void start() throws TaskCompensationStartException {
    
    // The task is looked up by the candidate's task ID and type before deciding whether any
    // compensation is needed.
    Task task = getMetaData().getTask( 
                    getCompensationCandidate().taskID
                  , getCompensationCandidate().TaskTypeAsString() 
                );
    try {
      if ( hasSignificantChanges(task) ){
        // The -1L argument is passed unchanged to createCompensationTask.
        createCompensationTask(-1L);
      }
      else {
        if(log.isDebugEnabled()){ 
          log.debug("compensating task not required for order[" + getTargetOrderID() 
              + "] histSeqId[" + getCompensationCandidate().histId.longValue() 
              + "] - delta contained no nodes with significant=true");  
        }
        // When the delta has no significant nodes, the task is closed directly and no compensation
        // task is created.
        completeTaskWithNoCompensation(getTargetOrderID(), getCompensationCandidate().histId);
        setTaskCompleted();
      }
                        
    } catch (OMSException omsEx) {
      throw new TaskCompensationStartException( omsEx );
    }  
  }

  /**
   * @param task
   * @return true if there are any significant changes
   * @throws InternalErrorException 
   * @throws OMSException 
   */
  private boolean hasSignificantChanges(Task task) throws InternalErrorException, OMSException{
    
    OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(getTargetOrderID());
    // The view depends on the order's type and source, so the same task can give different
    // significance results on different orders.
    ViewTemplate view = task.getView(typeNSource);
    OrderViewTemplate orderView 
      = getMetaData().getOrderViewTemplate( view.getID()
                                                 ,typeNSource.getOrderType().getID()
                                                 ,typeNSource.getOrderSource().getID() );
  
    // extract delta, check the view       
    SignificanceTaskUpdateComparisonVisitor visitor = new SignificanceTaskUpdateComparisonVisitor(getTargetOrderID(),orderView );
    this.compareOrders(getMetaData(),  getTargetOrderID(), getCompensationCandidate().histId, visitor, orderView);

    return visitor.hasSignificantChanges();
  }

 
  /**
   * The purpose of this method is try to get the compensation context for task undo.
   * In most cases the compensation action should be inactive
   * @throws OMSException
   * @return CompensationContext
   */
  @Override
  protected CompensationStrategyRuleContext getCompensationContext() throws OMSException
  {
    if(compensationContext == null){
      super.setCompensationContext((new CompensationContextOnItemUndo()));
    }
    return compensationContext;
  }


  /** 
   * For external task item undo compensation intentionally is disabled.
   * Therefore compensation action will be inactive.
   */
  private final class CompensationContextOnItemUndo extends AbstractExternalCompensationContextImpl
  {
    @Override
    protected void setDefaultAction() {}
    
    
    @Override
    protected CompensationAction getDefaultCompensationAction(GenericTaskType taskType)
    {
      return null;
    }
  }

  /**
   * The null return means no compensation action exists for this starter, matching the inactive
   * context.
   */
  @Override
  protected CompensationAction getCompensationAction(GenericTaskType taskType) {
    return null;
  }

  @Override
  protected CompensationAction getCompensationAction(Task task) {
    return null;
  }

}
