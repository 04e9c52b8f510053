/*
 * Holds the compensation context read from a stored-procedure STRUCT output and exposes
 * queued-amendment and stage details from it. Every getter falls back to -1 or null while no
 * context is set. The context is read through a connection type map that must map the compensation
 * SQL type to CompensationContext. The two type-map methods take the statement, so they must run
 * while its connection is open, one before the output is registered and one after the call.
 */
package com.brivanex.oms.handler.getorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationContext;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class OrderViewAndDataCompensationProxy extends CallableProxy {
  private static final Log LOG = LogFactory.getLog(OrderViewAndDataCompensationProxy.class);
  private static Log log = LogFactory.getLog(OrderViewAndDataCompensationProxy.class);
  private CompensationContext compensationCtx;
  
  
  public long getQueuedAmendmentOrderID(){
    // Each queued-amendment getter returns -1, or null for object types, when no compensation
    // context has been set.
    long orderID = -1;
    if(getCompensationContext() != null){
      orderID = compensationCtx.getQueuedAmendmenOrderId();
    }
    return orderID;
  }
  

  public long getQueuedAmendmentHistID(){
    long histID = -1;
    if(getCompensationContext() != null){
      histID = compensationCtx.getQueuedAmendmenHistId();
    }    
    return histID;
  }
  
  public long getQueuedAmendmentCompensationID(){
    long compensationID = -1;
    if(getCompensationContext() != null){
      compensationID = compensationCtx.getQueuedCompensationId();
    }
    return compensationID;
  }
  
  public CompensationType.Type getQueuedAmendmentCompensationType(){
    CompensationType.Type compensationType = null;
    if(getCompensationContext() != null){
      compensationType = compensationCtx.getQueuedCompensationType();
    }
    return compensationType;
  }
  
  public String getQueuedAmendmentUserName(){
    String username = null;
    if(getCompensationContext() != null){
      username = compensationCtx.getQueuedAmendmenAuthor();
    }
    return username;
  }


  public CompensationStage.Type getCompensationStage() {
    CompensationStage.Type type = null;
    if(getCompensationContext() != null){
      type = getCompensationContext().getCompensationStage();
    }
    return type;
  }


  /**
   * Null until a subclass calls one of the setCompensationContext overloads.
   */
  public CompensationContext getCompensationContext() {
    return compensationCtx;
  }

  protected final void setCompensationContext(CompensationContext compensationContext) {
    this.compensationCtx = compensationContext;
  } 
  
  /**
   * Removes a registered compensation context mapping from the connection's type map.
   */
  protected void cleanTypeMapIfNeeded(CallableStatement statement) throws SQLException {
    Map<String, Class<?>> map = statement.getConnection().getTypeMap();
    Class<?> clazz = map.get(CompensationContext.getSQLType());
    if(clazz != null){
      if(clazz.getClass().getClassLoader() == null){
       if(LOG.isDebugEnabled()){
         LOG.debug("class[" + CompensationContext.class.toString() +"] does not have its classloader set anymore.");
       }
       map.remove(CompensationContext.getSQLType());
      }else{
        if(LOG.isDebugEnabled()){
          if(!CompensationContext.class.getClassLoader().equals(clazz.getClass().getClassLoader())){
            LOG.debug("Incompatible identical classes[" + CompensationContext.class.toString() 
                + "]. Change in the class loader is detected. The current class Classloader:" + CompensationContext.class.getClassLoader().toString()
                + ", Classloader that is used to place the class into map:" + map.get(CompensationContext.getSQLType()).getClass().getClassLoader().toString());
          }
          map.remove(CompensationContext.getSQLType());
        }
      }      
    }    
  }
  
  protected final void setCompensationContext(CallableStatement statement, int bindPosition) throws SQLException {
    Map<String, Class<?>> map = statement.getConnection().getTypeMap();
    // Adds the mapping when the entry is missing or names a different class object, so JDBC can
    // build the STRUCT output as a CompensationContext.
    if(!CompensationContext.class.equals(map.get(CompensationContext.getSQLType()))){
      if(LOG.isDebugEnabled()){
        LOG.debug("The current class loader[" + CompensationContext.class.getClassLoader().toString() + "] of the class [" + CompensationContext.class.toString() + "], which added into the type map.");
      }
      map.put(CompensationContext.getSQLType(), CompensationContext.class);
      // Writes the map back so the entry takes effect for this connection even if getTypeMap
      // returned a copy.
      statement.getConnection().setTypeMap(map);
    }  
    
    Object obj = statement.getObject(bindPosition);
    // A missing output value stops here with the exception thrown by Validate.notNull, before any
    // cast is tried.
    Validate.notNull(obj);
    try{
      setCompensationContext((CompensationContext)obj);
    }catch (ClassCastException e){
      // Same class name but a failed cast means the object's class came from another class loader;
      // any other type is rethrown unchanged.
      if(obj.getClass().getName().equals(CompensationContext.class.getName())){
        if(LOG.isDebugEnabled()){
          LOG.debug("The current class loader of the class:" + CompensationContext.class.getClassLoader().toString() 
              + ", The class loader that is used to create the output object by JDBC:" + obj.getClass().getClassLoader().toString());
        }
        // Builds a CompensationContext under the current class loader from the foreign object, so
        // the stored context can be cast by callers.
        CompensationContext newObj = CompensationContext.copyCompensationContext(obj);
        setCompensationContext(newObj);
      }else{
        // not a CompensationContext from another class loader
        throw e;
      }      
    }    
  }  
}
