/*
 * OMS exception with code 437. One constructor takes a free message. The other uses a fixed
 * message and records a latest version number, which getLatestVersion returns; otherwise that
 * value stays 0.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * OMS exception
 */
public class SubmitOlderVersionAmendmentException extends OMSException {
	
	private long latestVersion = 0L;
	
	public SubmitOlderVersionAmendmentException(String message) {
		super(437, message );
	}

	public SubmitOlderVersionAmendmentException(long latestVersion) {
		super(437, "Submit an order version of amendment");
		this.latestVersion = latestVersion;
	}

	public long getLatestVersion() {
		return latestVersion;
	}
	
}
