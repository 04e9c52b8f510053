/*
 * Remote EJB view combining the Controller business interface with EJBObject.
 */
package com.brivanex.oms.security;

import javax.ejb.EJBObject;

public interface ControllerEJB extends Controller, EJBObject {
}
