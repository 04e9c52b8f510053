/*
 * Makes OSMPluginAssemble available unchanged under a deprecated name in this package.
 */
package com.brivanex.oms.deploytool.anttasks;

import oracle.communications.ordermanagement.automation.deploy.ant.OSMPluginAssemble;

@Deprecated
public class OMSPluginAssemble extends OSMPluginAssemble {}
