/*
 * Adds a new thread to an existing order. getRequestParameters fills the instance fields from the
 * request, so it has to run first; process then checks the PROCESS_TASK transaction against the
 * cached order and loads the order through the requested view for update. Next, process resolves
 * the process ID, and in task mode the task ID and type, inside the view template's cartridge.
 * updateOrder applies the node updates and calls the stored procedure through AddOrderThreadProxy.
 * Database errors from the proxy are turned into specific exceptions by their error code, and
 * errors with an unknown code are rethrown unchanged.
 */
package com.brivanex.oms.handler.addorderthread;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderDataInvalidException;
import com.brivanex.oms.handler.OrderModifiedException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderSatisfiedNoRuleException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderUpdater;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.AddOrderThreadRequest;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.AddOrderThreadResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class AddOrderThreadHandlerEJB extends AbstractHandlerEJB {

    /**
     * Created again for each request; the only thing set on it is the order ID.
     */
    private AddOrderThreadResponse addOrderThreadRes = null;
    private long orderID;
    /**
     * Always -1; it is passed to OrderModifiedException when error code 20060 is mapped.
     */
    private final long orderHistID = -1L;
    private final long orderViewID = -1L;
    private String orderViewMnemonic = null;
    private List nodeUpdateList = null;
    private int clientType;

    private String userName;

    /**
     * True when the request carries a process position mnemonic; the task mnemonic, task ID and
     * task type are then never looked up and keep their defaults.
     */
    private boolean processPositionBased;
    private String processMnemonic = null;
    private String processPositionMnemonic = null;
    private String taskMnemonic = null;
    private long processID = -1L;
    /**
     * Both IDs stay -1 until process resolves them; taskID is resolved only in task mode.
     */
    private long taskID = -1L;
    private String taskType = null;

    //----------------------------------------------------------------------------------------------------------------
    private static final int[] ORDER_NOT_FOUND_ERRORCODES =
    {
        20012, 20040, 20006, 20007, 20132
    };

    private static final int NOT_AUTHORIZED_ERRORCODES[] =
    {
        20098, 20022, 20097
    };


    private static final int[] ORDER_UPDATE_FAILED_ERRORCODES =
    {
        20050, 20025,
        20026, 20011,
        20038, 20031,
        20061, 20027,
        20009
    };

    private static final int[] ORDER_HAS_BEEN_MODIFIED_ERRORCODES =
    {
       20060
    };
    //----------------------------------------------------------------------------------------------------------------
    @Override
    public Response process(Request request)
        throws OMSException, ProxyException
    {
        try
        {
            // userName is read before anything else because the view lookup for update needs it.
            userName = getUserInfo().getName();
            addOrderThreadRes = new AddOrderThreadResponse();
            // Fills orderID, the mnemonics and the node update list, which every later step reads.
            getRequestParameters(request);


            CachedOrder cachedOrder = null;

            try
            {
                // The cached order is used only for the transaction check that follows.
                cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);
            }
            catch (SQLException x)
            {
                // Wraps SQL failures and puts the order ID in the message, e.g. "adding order
                // thread [42]".
                throw new OMSException("adding order thread [" + orderID + "]",
                                       x);
            }
            OrderTransactionHelper.checkTransactionAllowed(cachedOrder,
                OrderStateTransaction.Type.PROCESS_TASK, getUserInfo());

            // get view for update
            Order order = OrderViewAndData.getOrderByViewId(OrderCacheManager.NON_VISUAL_DATAINSTANCE_ORDER_DATA_FORMAT, getMetaData(), orderID, orderViewMnemonic,
                                                            getUserInfo(), userName, true);

         // Process and task mnemonics are looked up inside this cartridge, so the same mnemonic
         // can resolve to different IDs in different cartridges.
         long cartridgeID = order.getOrderViewTemplate().getCartridge().getID();

         // The process ID is needed in both modes.
         processID = getMetaData().getprocess(processMnemonic, cartridgeID).getID();

        if (!processPositionBased)
        {
         // In task mode the task type is the task's one-character type code turned into a String,
         // e.g. 'A' becomes "A".
         Task tmpTask = getMetaData().getTask(taskMnemonic, cartridgeID);
         taskID = tmpTask.getID();
         taskType= new Character(tmpTask.getTypeCode()).toString();
        }

            // update view and data
           updateOrder(order, request);

            addOrderThreadRes.setOrderID(orderID);

            // Success is logged only after updateOrder returns without throwing.
            OMSCatalogLogger.logAddOrderThreadSuccess(orderID);

            return addOrderThreadRes;
        }
        catch (BadParameterException bpe)
        {
            // Parameter errors raised while reading the request come back to the caller as
            // ParameterException.
            throw new ParameterException(bpe.getMessage());
        }
        catch (ProxyException x)
        {
              // convertProxyException throws a more specific exception when it knows the error
              // code; otherwise it returns and the original ProxyException is rethrown.
              convertProxyException(x);
              throw x;
        }
    }

    /**
     * Maps known database error codes of the proxy's SQL cause to specific exceptions.
     */
    private void convertProxyException(ProxyException proxyEx) throws OMSException {
       // If the cause is not an SQLException, or there is no cause, nothing is thrown and the
       // caller rethrows the proxy error.
       Throwable cause = proxyEx.getCause();
       if (cause instanceof SQLException) {
       SQLException sqlCause = (SQLException) cause;
       // Checks run in order and the first match throws, so 20012 and 20132 become OMSException
       // 352 and 100 before the ORDER_NOT_FOUND group is checked.
       if(sqlCause.getErrorCode() == 20133)
        {
           throw  new OMSException(350,sqlCause.getMessage());
        }
       else
       if(sqlCause.getErrorCode() == 20134)
        {
           throw  new OMSException(351,sqlCause.getMessage());
        }
      else
       if(sqlCause.getErrorCode() == 20012)
        {
           throw new OMSException(352,sqlCause.getMessage());
        }
      else
       if(sqlCause.getErrorCode() == 20135)
        {
           throw  new OMSException(353,sqlCause.getMessage());
        }
      else
       if(sqlCause.getErrorCode() == 20136)
        {
           throw  new OMSException(354,sqlCause.getMessage());
        }
      else
       if(sqlCause.getErrorCode() == 20131)
        {
           throw  new OMSException(355,sqlCause.getMessage());
        }
      else
       if(sqlCause.getErrorCode() == 20132)
        {
           throw  new OMSException(100,sqlCause.getMessage());
        }
           else
       if(sqlCause.getErrorCode() == 20141)
       {
          throw  new OMSException(356,sqlCause.getMessage());
       }

      else
          if(sqlCause.getErrorCode() == 20001)
            {
               // Code 20001 has its own exception type, separate from the generic OMSException
               // codes above.
               throw new OrderSatisfiedNoRuleException(sqlCause.getMessage());
            }
         else
          if(isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES))
            throw new OrderNotFoundException(sqlCause.getMessage());
         else
          if(isOneOf(sqlCause, ORDER_HAS_BEEN_MODIFIED_ERRORCODES))
            throw new OrderModifiedException(orderID, orderHistID, -1L, sqlCause.getMessage());
         else
          if(isOneOf(sqlCause, ORDER_UPDATE_FAILED_ERRORCODES))
            throw new OrderUpdateFailedException(sqlCause.getMessage());
         else
          if(isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES))
            throw new OMSSecurityException(sqlCause.getMessage());
     }
    }

    private void getRequestParameters(Request request)
        throws BadParameterException
    {
        // The cast fails with ClassCastException if the request is not an AddOrderThreadRequest.
        AddOrderThreadRequest addOrderThreadReq = (AddOrderThreadRequest) request;

        orderID = addOrderThreadReq.getOrderID();
        processMnemonic = addOrderThreadReq.getProcessMnemonic();

         // A process position mnemonic takes priority; when one is present the task mnemonic is
         // not read at all.
         if (addOrderThreadReq.hasProcessPositionMnemonic()) {
          processPositionMnemonic = addOrderThreadReq.getProcessPositionMnemonic();
          processPositionBased = true;
         }

         else {
        processPositionBased = false;
        taskMnemonic = addOrderThreadReq.getTaskMnemonic();
         }

        orderViewMnemonic = addOrderThreadReq.getViewMnemonic();

        // These node updates are applied to the order data by OrderUpdater in updateOrder.
        nodeUpdateList = addOrderThreadReq.getNodeUpdateList();

        // The request is logged only after all parameters have been read without error.
        OMSCatalogLogger.logAddOrderThread(orderID);
    }


    /**
     * Applies the node updates to the order data, then executes {@link AddOrderThreadProxy} and refreshes the
     * cached order with the created nodes.
     */
    private void updateOrder(Order order, Request request) throws OMSException, OrderDataInvalidException, ProxyException
    {
        // Node updates are validated only when clientType equals Request.XML_CLIENT.
        boolean validate = (clientType == Request.XML_CLIENT);

        // The updater works on the order's root data instance and converts values with the user's
        // time zone and both format factories.
        OrderUpdater orderUpdater = new OrderUpdater(new Long(order.getOrderId()),
                                                     order.getRootDataInstance(),
                                                     nodeUpdateList, validate, getUserInfo().getPreferences().getTimeZone(), 
                                                     getFormatFactory(), getDBFormatFactory());


                // Applies the updates to the order data in memory and collects the create-nodes
                // list that is handed to the proxy.
                orderUpdater.processUpdates();

        // execute AddOrderThreadProxy
        AddOrderThreadProxy addOrderThreadProxy = null;
        try
        {

          // The view ID is passed as -1. In task mode processPositionMnemonic is null, which makes
          // the proxy pick the task statement; in position mode taskID -1 and taskType null are
          // not bound.
          addOrderThreadProxy = new AddOrderThreadProxy(orderID, -1L,
                                                   processID,
                                                   processPositionMnemonic,
                                                   taskID, taskType);

          addOrderThreadProxy.setCreateNodesList(orderUpdater.getCreateNodesList());
          addOrderThreadProxy.execute();

          // After the call, the create-nodes list is processed by the cache manager and then used
          // to refresh the cached order, with two empty lists passed alongside it.
          AbstractOrderCacheManager.processClobCreateNodesList(orderID, addOrderThreadProxy.getCreateNodesList());
          // update cache on round trip
          OrderViewAndData.updateOrder(getMetaData(),
                                       order.getRootDataInstance().getOrderViewTemplate(),
                                       order.getOrderId(),
                                       true,
                                       Collections.EMPTY_LIST,
                                       Collections.EMPTY_LIST,
                                       addOrderThreadProxy.getCreateNodesList(),
                                       false, null);
        }
        catch (ProxyException ex)
        {
          // The transaction is marked rollback-only only when the request asks for it; the
          // exception is rethrown either way so process can map its error code.
          if (((AddOrderThreadRequest)request).getisRollback())
            TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason(
                    "Order update failed in AddOrderThreadHandlerEJB with an SQL error and rollback was requested", ex);
          throw ex;
        }
        finally
        {
            // The proxy is closed on every path; the null check covers a failure in its
            // constructor.
            if (addOrderThreadProxy != null)
                addOrderThreadProxy.close();
        }

    }

}
