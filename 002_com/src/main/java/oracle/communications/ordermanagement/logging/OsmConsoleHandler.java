/*
 * A console handler that prints only INFO records. It prints them only when the first
 * ConsoleHandler on the root ODL logger would reject INFO but accept WARNING, and it then uses
 * that handler's formatter.
 */
package oracle.communications.ordermanagement.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ConsoleHandler;
import oracle.core.ojdl.logging.ODLLogger;

public class OsmConsoleHandler extends ConsoleHandler{

    @Override
    public void publish(LogRecord record) {
        if(record.getLevel() != Level.INFO) {
            return;
        }
        
        Logger rootLogger = ODLLogger.getLogger("");
        Handler[] handlers = rootLogger.getHandlers();
        if(handlers != null) {
            for(Handler handler: handlers) {
                if(handler instanceof ConsoleHandler) {
                    // if an INFO level message is loggable in the root logger do not handle
                    if(handler.isLoggable(record)) {
                        // simply suppress the log message.
                        return;
                    }else {
                        // The level is raised to WARNING just for the threshold test and set back
                        // to INFO before publishing, so the record is still printed as INFO.
                        record.setLevel(Level.WARNING);
                        boolean wouldLogWarning = handler.isLoggable(record);
                        record.setLevel(Level.INFO);
                        if(wouldLogWarning) {
                            setFormatter(handler.getFormatter());
                            super.publish(record);
                        }
                    }
                    // Only the first ConsoleHandler found is consulted; if the root logger has
                    // none, nothing is printed.
                    return;
                }
            }
        }
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        return record.getLevel() == Level.INFO ? super.isLoggable(record) : false; 
    }
}
