package com.brivanex.oms.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Logging appender that captures current thread logging into memory buffer (StringBuffer). 
 * Thread logging starts when {@link #start()} or {@link #start(LogBuffer)} method called, and ends  when {@link #stop()} method is called.
 * The raw record message is captured, followed by the stack trace of the attached throwable, if any.
 * Appender will stop working for the thread, in case when accumulated buffer size
 * have exceeded {@link #maxBufferSize}, unless it is stopped before.
 * <br> Log buffer could be released to central logging location or any other storage in {@link LogBuffer#close()} method. 
 * By default log buffer would be simply released, in case when {@link LogBuffer} is not provided by {@link #start(LogBuffer)} method.
 * In case when {@link LogBuffer} is provided by {@link #start(LogBuffer)} method, {@link LogBuffer#close()} would be called on {@link #stop()}.   
 */

public class ThreadLogAppender extends Handler {

	/**
	 * Per-thread sink for captured log text. Subclasses decide what happens on each append
	 * (logUpdated) and when capture ends (close).
	 */
	public abstract static class LogBuffer {
		
		private final StringBuffer buf;
		
		private static class DefaultLogBuffer extends LogBuffer {

			protected final void logUpdated() { } 
			
			protected final void close() { }
		}
		
		private boolean immediateUpdate = false;
		
		protected LogBuffer() {
			buf = new StringBuffer();
		}
		
		public static LogBuffer getDefault( ) {
			return new DefaultLogBuffer(); 
		}
		
		/**
		 * Every append triggers logUpdated, so a subclass sees each record as soon as it is added
		 * to the buffer.
		 */
		private final LogBuffer append(CharSequence csq) {
			buf.append(csq);
			logUpdated();
			return this;
		}
		
		protected abstract void logUpdated();
		
		/**
		 * LogBuffer close callback.
		 * 
		 */
		protected abstract void close();
		
		protected final int length() { return buf.length(); }
		
		protected final StringBuffer getBuffer() { return buf; }
		
		public void setImmediateUpdate() { immediateUpdate = true; }
		
		protected boolean immediateUpdate() { return immediateUpdate; }
	}
	
	/**
	 * Each thread has its own buffer. Capture is active for a thread only while a buffer is set
	 * here.
	 */
	private static ThreadLocal<LogBuffer> threadLocalBuffer = new ThreadLocal<LogBuffer>();
	
	/**
	 * Sets buffer for holding log messages. Log appending should be stopped by the {@link #stop()} method.
	 * 
	 * @param buf In-memory buffer to capture log
	 */
	public static void start(LogBuffer buf) { threadLocalBuffer.set(buf); }
	
	/**
	 * Starts log capturing to internal buffer. Log appending should be stopped by the {@link #stop()} method.
	 */
	public static void start() { 
		LogBuffer lb = LogBuffer.getDefault();
		start(lb);
	}
	
	/**
	 * Stops logging.  
	 */
	public static void stop() { 
		// Does nothing if capture was never started on this thread. Otherwise close runs before
		// removal, so the callback can still read the buffer.
		LogBuffer lb = threadLocalBuffer.get();
		if (lb != null) {
			lb.close();
			threadLocalBuffer.remove();
		}
	} 
	
	/**
	 * Sets the immediate update flag on the current thread's buffer.
	 */
	public static void setImmediateUpdate() {
		LogBuffer lb = threadLocalBuffer.get();
		if (lb != null) {
			lb.setImmediateUpdate();
		}
	}
	
	/**
	 * Gives access to a buffer containing thread log. The "raw" buffer is returned. 
	 */
	public static StringBuffer getLog() {
		// Returns the live buffer, not a copy, so later records keep appearing in it. Returns null
		// when capture is not active on this thread.
		LogBuffer lb = threadLocalBuffer.get();
		if (lb != null) {
			return lb.getBuffer();
		}
		return null;
	}

	/**
	 * Counted in thousands of characters. The default "10000" allows about ten million characters.
	 * The value must parse as an int, or publish reports an error for every record.
	 */
	protected	String	maxBufferSize = "10000";	// thousands of characters
	public void 	setMaxBufferSize(String maxBufferSize) {
		this.maxBufferSize = maxBufferSize;
	}
	public String 	getMaxBufferSize() { 
		return maxBufferSize;
	}

	
	public ThreadLogAppender() {}
	
  public void flush (){
  }

  /**
   * Removes the buffer only for the thread calling close, without calling LogBuffer.close.
   */
  public void close () {
    threadLocalBuffer.remove();
  } 

	/**
	 * Synchronized on the shared appender, so records from all threads are serialized, even though
	 * each thread writes to its own buffer.
	 */
	public synchronized void publish(LogRecord record) {
		if (isActive()) {
			try {
				
				LogBuffer buffer = threadLocalBuffer.get();
				// Once the limit is passed, capture stops for this thread. The record that found
				// the limit is dropped, and later records are ignored until start is called again.
				if (reachedBufferMaxSize(buffer)) {
					stop();
					return;
				}
				StringBuilder message = null;
				// The raw message is used without parameter substitution. A null message makes
				// this throw, and the error goes to reportError.
				message = new StringBuilder(record.getMessage());
				
        Throwable exInfo = record.getThrown();
        if (exInfo != null){
          StringWriter writer = new StringWriter();
          exInfo.printStackTrace(new PrintWriter(writer, true));
          message.append(writer.getBuffer());                    
        }

				buffer.append(message);
			} catch (Exception ex) {
				this.reportError(ex.getMessage(), ex, 0);
			}
		}
	}
    
  /**
   * Checks if appender active.
   * @return boolean
   */
  protected boolean isActive() {
  	return threadLocalBuffer.get() != null;
  }
  
  private boolean reachedBufferMaxSize(LogBuffer buffer) {
  	// Integer division truncates. A buffer of 10,000,999 characters gives 10000, which is not over
  	// a limit of 10000, so the buffer can grow almost 1000 characters past the nominal size.
  	return buffer == null || buffer.length() / 1000 > Integer.parseInt(getMaxBufferSize());
  }
  
	/**
	 * Factory for this JVM singleton object
	 */
	public static class ThreadLogAppenderFactory {

		/**
		 * One instance is shared by the whole JVM. Capture state still lives in the static
		 * ThreadLocal, not in this instance.
		 */
		private static ThreadLogAppender appender = new ThreadLogAppender();

		public static ThreadLogAppender getAppender() {
			return appender;
		}
	}  
}
