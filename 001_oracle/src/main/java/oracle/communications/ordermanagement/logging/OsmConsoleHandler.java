package oracle.communications.ordermanagement.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ConsoleHandler;
import oracle.core.ojdl.logging.ODLLogger;

/**
 * A {@link ConsoleHandler} that only publishes INFO level records, using the
 * formatter of the root logger's console handler.
 * 
 */
public class OsmConsoleHandler extends ConsoleHandler {

	/**
	 * Publishes INFO records only if the root console handler would print a WARNING, that is, when
	 * its threshold lies between INFO and WARNING.
	 */
	@Override
	public void publish(LogRecord record) {
		// only INFO records are handled here
		if (record.getLevel() != Level.INFO)
			return;

		final Logger rootLogger = ODLLogger.getLogger("");
		final Handler[] handlers = rootLogger.getHandlers();
		if (handlers == null)
			return;

		for (final Handler handler : handlers) {
			// Only the first ConsoleHandler on the root logger is consulted; the method returns
			// after it either way.
			if (handler instanceof ConsoleHandler) {
				// If ConsoleHandler's log level higher than INFO, should
				// ignore the msg and not to print it to system.out
				if (!handler.isLoggable(record)) {
					// Change the level temporarily to WARNING
					// to see if the logger would be logged at that level.
					record.setLevel(Level.WARNING);
					boolean wouldLogWarning = handler.isLoggable(record);
					// The level is put back before anything else so the shared record still reads
					// as INFO for other handlers.
					record.setLevel(Level.INFO);
					if (wouldLogWarning) {
						// We allow INFO level to be logged, but we use the
						// Formatter set on the root console handler
						setFormatter(handler.getFormatter());
						super.publish(record);
						return;
					}
				}
				return;
			}
		}
	}

	@Override
	public boolean isLoggable(LogRecord record) {
		// only INFO records are loggable by this handler
		if (record.getLevel() == Level.INFO && super.isLoggable(record))
			return true;

		return false;
	}

}
