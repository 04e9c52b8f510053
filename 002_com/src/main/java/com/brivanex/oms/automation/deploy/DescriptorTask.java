/*
 * Exposes the ordermanagement Ant descriptor task under this package, adding no behavior of its
 * own.
 */
package com.brivanex.oms.automation.deploy;

@Deprecated
public class DescriptorTask extends oracle.communications.ordermanagement.automation.deploy.ant.DescriptorTask {
}
