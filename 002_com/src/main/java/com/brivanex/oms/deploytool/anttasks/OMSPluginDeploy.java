/*
 * Makes OSMPluginDeploy available unchanged under a deprecated, final class name here.
 */
package com.brivanex.oms.deploytool.anttasks;

import oracle.communications.ordermanagement.automation.deploy.ant.OSMPluginDeploy;

@Deprecated
public final class OMSPluginDeploy extends OSMPluginDeploy {}
