/*
 * Deprecated empty subclass exposing the inherited OSMDeployPlugin behavior unchanged under this
 * package.
 */
package com.brivanex.oms.deploytool.anttasks;

import oracle.communications.ordermanagement.automation.deploy.ant.OSMDeployPlugin;

@Deprecated
public class OMSDeployPlugin extends OSMDeployPlugin {

}
