package com.brivanex.oms.security;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.OrderUpdateException;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyException;

/**
 * Facade combining request processing, preferences and balancing. It is Serializable, so
 * implementations must keep their state serializable.
 */
public interface Controller extends Processor
      , PreferenceManager
      , RequestBalancer
      , Serializable
{
   /**
    * Process given request, returns response in XML format.
    * @param req Request
    * @return XML String
    * @throws OMSException
    */
   public String processRequestXMLReponse(Request req)
         throws OMSException;

   /**
    * Process given request, returns response in XML format.
    * @param requestName String
    * @param requestXML XMLString
    * @param validate - if set, request xml is validated against schema
    * @return XML String
    * @throws OMSException
    */
   public String processRequest(String requestName, String requestXML, boolean validate)
         throws OMSException;

   /**
    * Process given request, do not return response
    */
   public void processRequestNoResponse(Request req)
         throws OMSException, OMSSecurityException;

   /**
    * Fetches an order at a task as XML, with the remark inclusion and lock flag chosen by the
    * caller.
    */
   public String getOrderAsXML(String userName, long orderId, long taskId,
         boolean includeRemarks, boolean isLocked) throws OMSException;

   /**
    * Variant without the remarks flag.
    */
   public String getOrderAsXML(String userName,
         long orderId,
         long taskId,
         boolean isLocked)
         throws OMSException;

   /**
    * Variant that renders through the given view ID.
    */
   public String getOrderAsXML(String userName,
         long orderId,
         long taskId,
         boolean isLocked,
         long viewId) throws OMSException;

   /**
    * Fetches by view instead of by task.
    */
   public String getOrderByViewAsXML(String userName,
         long orderId,
         long viewId,
         boolean includeRemarks)
         throws OMSException;

   /**
    * Completes the task without building a response. The validate flag is passed through to the
    * request.
    */
   public void completeOrderNoResponse(String userName,
         long orderId,
         long taskId,
         String jobImpact,
         boolean validate) throws OMSException;

   /**
    * keepTask controls whether the task is retained after the failure.
    */
   public void failOrder(String userName, long orderId, String exceptionName,
         String description, long taskId, boolean keepTask, boolean validate)
         throws OMSException;

   public void abortOrder(String userName, long orderId, String comment)
         throws OMSException;

   /**
    * Returns a long result from the update; what it holds is not shown here.
    */
   public long updateOrderNoResponse(String userName, long orderId,
         long taskId, String orderXML)
         throws OMSException, OrderUpdateException;

   public void updateOrderNoResponseByViewId(String userName,
         long orderId,
         long viewId,
         String orderXML)
         throws OMSException, OrderUpdateException;

   /**
    * Get remarks for the given order.
    * @param orderId long
    * @return Collection
    */
   public Collection<Remark> getOrderRemarks(String userName, long orderId) throws OMSException;

   /**
    * Throws BadParameterException when the parameter is missing, unlike the overload that takes a
    * default.
    */
   public String getConfigParameter(String name)
         throws BadParameterException;

   public String getConfigParameter(String name, String defValue);

   /**
    * Get int valued configuration parameter,
    * if parameter does not exist, default value is returned.
    * @param parameter parameter name
    * @param defValue default value
    * @return int
    */
   public int getConfigParameterAsInt(String parameter, int defValue);

   /**
    * Returns true if model was updated beyond
    * the supplied date and time.
    * @return boolean
    */
   public boolean isModelUpdateBeyond(Date date);

   /**
    * Returns model scheme
    */
   public String getModelScheme();

   /*
    * Returns model's file system root uri 
    */
   public String getModelFileSystemRootUri();

   /**
    * Returns URIs to model resource folders
    */
   public Collection<String> getResourceFolderUris();

   /**
    * Returns URIs to model resource folders
    */
   public Collection<String> getResourceFolderUris(String pathPrefix, String postfix);

   /**
    * Return URIs to the XML catalog files
    * @return the Collection
    */
   public Collection<String> getXmlCatalogResourceUris();

   /**
    * Return URIs to the XML catalog files
    * @return the Collection
    */
   public Collection<String> getXmlCatalogResourceUris(String logDirectoryWithSlash,
         String threadId);

   /**
    * Used for version reporting. 
    */
   public String getProductBuildVersion();

   /**
    * Aborts long running transactions.
    */

   public void abortTransaction();

   /**
    * Method to retrieve plug-in dispatch mode.
    */
   public PluginDispatchMode getCartridgeDispatchMode(String pluginName,
         String contextualFlag) throws AutomationException;

   /**
    * Method to retrieve plug-in dispatch mode.
    */
   public PluginDispatchMode getPluginDispatchMode(String pluginName)
         throws AutomationException;

   /**
    * Stop the order jeopardy timer
    */
   void stopOrderJeopardyTimer(long orderId, String orderJeopardyName, String registeredUserName)
         throws OrderJeopardyException;

   /**
    * Postpone the order  jeopardy timer
    */
   void postponeOrderJeopardyTimer(long orderId, String orderJeopardyName,
         String registeredUserName, Date postponeTo)
         throws OrderJeopardyException;
   
   /**
    * Runs the request under the given identifier in a transaction of its own.
    */
   public Response processRequestInAutonomousTransaction(Request req, String identifier) 
		   throws OMSException;
}
