/*
 * Makes OSMPluginRegister available unchanged under a deprecated name in this package.
 */
package com.brivanex.oms.deploytool.anttasks;

import oracle.communications.ordermanagement.automation.deploy.ant.OSMPluginRegister;

@Deprecated
public class OMSPluginRegister extends OSMPluginRegister {}
