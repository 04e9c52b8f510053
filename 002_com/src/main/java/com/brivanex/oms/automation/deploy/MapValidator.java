/*
 * Exposes the ordermanagement automation map validator under this package, adding no behavior of
 * its own.
 */
package com.brivanex.oms.automation.deploy;

@Deprecated
public class MapValidator extends oracle.communications.ordermanagement.automation.deploy.MapValidator {
}
