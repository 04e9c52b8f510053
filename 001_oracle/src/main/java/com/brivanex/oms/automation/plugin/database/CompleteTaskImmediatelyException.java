/*
 * Declares a DatabasePluginException subtype whose four constructors each pass an optional message
 * and an optional cause unchanged to the matching superclass constructor.
 */
package com.brivanex.oms.automation.plugin.database;

public class CompleteTaskImmediatelyException extends DatabasePluginException {

	private static final long serialVersionUID = 1L;

	public CompleteTaskImmediatelyException() {
		super();
	}

	public CompleteTaskImmediatelyException(String msg) {
		super(msg);
	}

	public CompleteTaskImmediatelyException(Exception x) {
		super(x);
	}

	public CompleteTaskImmediatelyException(String msg, Exception x) {
		super(msg, x);
	}
}
