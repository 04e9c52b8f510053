/*
 * Collects the text its parent logging visitor writes during a walk and emits it as one
 * java.util.logging record at a chosen level, INFO by default. When that level is not loggable,
 * the parent's formatting is bypassed and nothing is buffered or logged.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.communications.ordermanagement.model.order.ViewNode;

public class Log4JOrderVisitor  
	extends AbstractLoggingOrderVisitor 
	implements OrderVisitor {

	/**
	 * Default logger used by the constructors that take only a level or nothing.
	 */
	private static Logger log = Logger.getLogger(Log4JOrderVisitor.class.getName());
	
	Logger logger;
	Level priority;
	
	StringBuffer buff = new StringBuffer();
	
	public Log4JOrderVisitor() {
		this(Level.INFO);
	}

	public Log4JOrderVisitor(Level priority) {
		this(log, priority);
	}

	public Log4JOrderVisitor(Logger logger) {
		this(logger, Level.INFO);
	}
	
	public Log4JOrderVisitor(Logger logger, Level priority) {
		this.logger = logger;
		this.priority = priority;
	}
 	
	@Override
	public Action enterGroupNode(ViewNode viewNode, VisitorGroupNode groupNode) {
		// The parent's output work is skipped entirely when the level is disabled.
		if(logger.isLoggable(priority)) {
			return super.enterGroupNode(viewNode, groupNode);
		}
		return Action.NEXT;
	}

	@Override
	protected void write(String buffer) {
		if(logger.isLoggable(priority)) {
			buff.append(buffer);
		}
	}

	@Override
	protected void writeln(String buffer) {
		if(logger.isLoggable(priority)) {
			buff.append(buffer);
			buff.append("\n");
		}
	}

	@Override
	protected void flushBuffer() {
		if(logger.isLoggable(priority)) {
			logger.log(priority, buff.toString());
			// Cleared after each record, so the next flush does not repeat text already logged.
			buff.setLength(0);
		}
	}
	
}
