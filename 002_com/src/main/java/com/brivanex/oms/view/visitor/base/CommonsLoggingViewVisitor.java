/*
 * Collects the text tree in a buffer and sends it as one trace message per root group; it does
 * nothing while trace logging is off.
 */
package com.brivanex.oms.view.visitor.base;

import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.view.visitor.ViewVisitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonsLoggingViewVisitor extends AbstractLoggingViewVisitor implements ViewVisitor
{
	private static Log log = LogFactory.getLog(CommonsLoggingViewVisitor.class);
	Log logger;
	StringBuffer buff = new StringBuffer();

	public CommonsLoggingViewVisitor()
	{
		this(log);
	}
	
	public CommonsLoggingViewVisitor(Log log)
	{
		logger = log;
	}

	public void visitGroupNode(DataInstance dataInstance)
	{
		if(logger.isTraceEnabled())
		{
			// A root group starts with an empty line, so the tree begins on its own line in the
			// log message.
			if(dataInstance.getParent() == null) writeln("");
			super.visitGroupNode(dataInstance);
		}
	}

	protected void write(String buffer)
	{
		if(logger.isTraceEnabled())
		{
			this.buff.append(buffer);
		}
	}
	protected void writeln(String buffer)
	{
		if(logger.isTraceEnabled())
		{
			this.buff.append(buffer).append("\n");
		}
	}
	
	protected void flushBuffer()
	{
		if(logger.isTraceEnabled())
		{
			logger.trace(buff.toString());
			// Clearing the buffer lets the same visitor log the next walk from scratch.
			buff.setLength(0);
		}
	}
}
