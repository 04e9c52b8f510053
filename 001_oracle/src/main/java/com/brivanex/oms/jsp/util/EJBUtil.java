package com.brivanex.oms.jsp.util;

import com.brivanex.oms.priviledgeoperations.PriviledgedOperationsHome;
import com.brivanex.oms.security.ControllerHome;
import com.brivanex.oms.security.OMSSessionHome;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Utility class used on jsps to lookup EJB homes and get the InitialContext
 */
public class EJBUtil {
	
	/**
	* This method returns OMSSession Home
	* @return OMSSessionHome 
	* */
   public static OMSSessionHome getOMSSessionHome() throws NamingException 
   {
	   // Every call builds a new InitialContext; the caller gets a fresh context each time and
	   // nothing is cached between lookups.
	   InitialContext initial = getRoot();
	   Object objref = initial.lookup("mslv/oms/oms1/internal/ejb/OMSSession");
	   // Narrowing is needed because the bound object may be a remote stub, where a plain Java
	   // cast can fail.
	   return (OMSSessionHome) PortableRemoteObject.narrow(objref, OMSSessionHome.class); 
   }
	
   	/**
   	* This method returns Controller Home
	* @return ControllerHome
	* */
   public static ControllerHome getControllerHome() throws NamingException 
   {
	   InitialContext initial = getRoot();
	   // Unlike the other homes, this one is found only through the component environment
	   // reference, so it has no fallback name.
	   Object objref = initial.lookup("java:comp/env/ejb/OMSController");
	   return (ControllerHome) PortableRemoteObject.narrow(objref, ControllerHome.class); 
   }

   /**
   * This method returns PriviledgedOperations Home,
   * falling back to the internal JNDI name if the local reference is not bound
   * @return PriviledgedOperationsHome 
   * */
  public static PriviledgedOperationsHome getPrivilegedOperationsHome() throws NamingException 
  {
	   InitialContext initial	= getRoot();
	   try {
		   // The component environment reference is tried first; any NamingException here, not
		   // only a missing binding, falls through to the global name.
		   Object objref		= initial.lookup("java:comp/env/ejb/PriviledgedOperations");
		   return (PriviledgedOperationsHome) PortableRemoteObject.narrow(objref, PriviledgedOperationsHome.class);
	   } catch (NamingException e) {
		   // If this second lookup also fails, its NamingException reaches the caller and the
		   // first failure is lost.
		   Object objref        = initial.lookup("mslv/oms/oms1/internal/ejb/PriviledgeOperations");
		   return (PriviledgedOperationsHome) PortableRemoteObject.narrow(objref, PriviledgedOperationsHome.class);
	   } 
   }

  /**
   * This method returns InitialContext
   * @return InitialContext
   * */
  public static InitialContext getRoot() throws NamingException {     
     // Connection settings come from the environment or jndi.properties, since no properties are
     // passed.
     return new InitialContext();
  }
  
  // test main
  public static void main(String args[]) {
	  try {
		  // Prints the runtime class of the home, which shows whether a stub or a local object
		  // came back.
		  System.out.println(getOMSSessionHome().getClass());
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
  }

} // EJBUtil
