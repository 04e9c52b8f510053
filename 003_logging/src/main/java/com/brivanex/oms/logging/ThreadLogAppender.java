/*
 * Captures the messages of java.util.logging records into a per-thread text buffer, so a caller
 * can collect what its own thread logged. A thread calls start to put a LogBuffer into a
 * ThreadLocal, publish appends each record's message and stack trace to that buffer, getLog reads
 * it, and stop closes and removes it. Threads that never called start are ignored. Capture for a
 * thread ends once its buffer passes the size limit.
 */
package com.brivanex.oms.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class ThreadLogAppender extends Handler
{
	/**
	 * Subclasses get logUpdated after every append and close when capture stops; the default
	 * buffer does nothing in both.
	 */
	public static abstract class LogBuffer
	{
		private static class DefaultLogBuffer extends LogBuffer
		{
			public DefaultLogBuffer()
			{
				super();
			}
			
			protected final void logUpdated(){}
			protected final void close(){}
		}
		public static LogBuffer getDefault()
		{
			return new DefaultLogBuffer();
		}
		
		private final StringBuffer buf;
		private boolean immediateUpdate = false;
		
		protected LogBuffer()
		{
			this.buf = new StringBuffer();
		}
		
		/**
		 * Although private, publish can call it, because a top-level class and its nested classes
		 * share access to private members.
		 */
		private final LogBuffer append(CharSequence csq)
		{
			this.buf.append(csq);
			logUpdated();
			return this;
		}
		
		protected abstract void logUpdated();
		protected abstract void close();
		protected final int length(){ return buf.length(); }
		/**
		 * Returns the live buffer, so text appended later shows through any reference already
		 * handed out by getLog.
		 */
		protected final StringBuffer getBuffer(){ return buf; }
		
		public void setImmediateUpdate() {
			this.immediateUpdate = true;
		}
		
		protected boolean immediateUpdate() {
			return this.immediateUpdate;
		}
	}
	

	/**
	 * Read as thousands of characters; see reachedBufferMaxSize.
	 */
	protected String maxBufferSize = "10000";
	
	private static ThreadLocal<LogBuffer> threadLocalBuffer = new ThreadLocal<LogBuffer>();
	public static class ThreadLogAppenderFactory { 
		 private static ThreadLogAppender appender = new ThreadLogAppender();
		 
		 public static ThreadLogAppender getAppender() {
			 return appender;
		 }
	}
	
	public static void start(LogBuffer buf)
	{
		threadLocalBuffer.set(buf);
	}
	
	public static void start()
	{
		LogBuffer lb = LogBuffer.getDefault();
		start(lb);
	}

	public static void stop()
	{
		LogBuffer lb = threadLocalBuffer.get();
		if(lb != null) {
			lb.close(); // null-op for default appender
			threadLocalBuffer.remove();
		}
	}
	
	public static void setImmediateUpdate()
	{
		LogBuffer lb = threadLocalBuffer.get();
		if(lb != null) {
			lb.setImmediateUpdate();
		}
	}
	
	public static StringBuffer getLog()
	{
		LogBuffer lb = threadLocalBuffer.get();
		if(lb != null)
		{
			return lb.getBuffer();
		}else
		{
			return null;
		}
	}
	
	public ThreadLogAppender()
	{
		
	}
	
	public void setMaxBufferSize(String maxBufferSize)
	{
		this.maxBufferSize = maxBufferSize;
	}
	
	public String getMaxBufferSize()
	{
		return this.maxBufferSize;
	}
	
	
	public void flush()
	{
		
	}
	
	/**
	 * Removes only the calling thread's buffer and, unlike stop, does not call LogBuffer.close.
	 */
	public void close()
	{
		threadLocalBuffer.remove();
	}
	
	/**
	 * Publishes a given log record to this log appender. The method will not append the message if 
	 * the logging initiated in non-equipped thread. Once the buffer exceeds the maximum
	 * size, capturing for the current thread is stopped. 
	 * @param record The log record for appending.
	 */
	public synchronized void publish(LogRecord record)
	{
		if(isActive())
		{
			try
			{
				LogBuffer buffer = threadLocalBuffer.get();
				if(!reachedBufferMaxSize(buffer))
				{
					StringBuilder message = null;
					
					// A null message makes this constructor throw, and the catch passes that
					// exception to reportError.
					message = new StringBuilder(record.getMessage());
					Throwable exInfo = record.getThrown();
					if(exInfo != null)
					{
						StringWriter writer = new StringWriter();
						exInfo.printStackTrace(new PrintWriter(writer, true));
						message.append(writer.getBuffer());
					}
					buffer.append(message);
				}else{
					// The record that hits the limit is dropped, and from then on isActive is
					// false for this thread.
					stop(); 
				}
			}catch(Exception ex)
			{
				reportError(ex.getMessage(),ex,0);
			}
		}
	}
	
	protected boolean isActive()
	{
		return (threadLocalBuffer.get() != null)? true : false;
	}

	private boolean reachedBufferMaxSize(LogBuffer buffer)
	{
		
		// Integer division: with "10000", a buffer of 10,000,999 characters gives 10000 and still
		// accepts records, while 10,001,000 gives 10001 and ends capture. A null buffer counts as
		// full.
		return ((buffer != null) && (((buffer.length())/1000) <= Integer.parseInt(getMaxBufferSize())) )? false : true;
	}
}
