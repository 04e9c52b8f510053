package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.StoredProcedureProxy;

import java.sql.Array;

/**
 * Stored procedure proxy that exposes JMS events and threads as SQL arrays.
 */
public interface JMSEventsProxy extends StoredProcedureProxy{
	
	/*
	 * getter for events
	 */
	public Array getJMSEvents();
	/*
	 * getter for threads
	 */
	public Array getJMSThreads();
}
