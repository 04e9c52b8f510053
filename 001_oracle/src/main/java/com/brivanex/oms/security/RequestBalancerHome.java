package com.brivanex.oms.security;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * The home interface to the request balancer
 * 
 */
public interface RequestBalancerHome  extends EJBHome {

	/**
	 * Gets a request balancer bean; creation can fail remotely or in the container.
	 */
	public RequestBalancer create() throws RemoteException, CreateException;

}
