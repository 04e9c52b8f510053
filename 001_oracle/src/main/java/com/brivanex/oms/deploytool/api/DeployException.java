/*
 * Checked exception for deploy-tool failures, carrying only a message.
 */
package com.brivanex.oms.deploytool.api;

public class DeployException extends Exception {

	public DeployException(String msg) {
		
		super(msg);
	}
}
