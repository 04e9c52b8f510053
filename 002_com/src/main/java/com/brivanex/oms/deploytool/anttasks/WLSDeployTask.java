/*
 * Deprecated alias that inherits all behavior from the automation WLSDeployTask.
 */
package com.brivanex.oms.deploytool.anttasks;

@Deprecated
public class WLSDeployTask extends oracle.communications.ordermanagement.automation.deploy.ant.WLSDeployTask {
}
