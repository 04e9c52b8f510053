// Stand-in for the diagnostic logging framework's console handler: the java.util.logging console
// handler, writing to standard error.
package oracle.core.ojdl.logging;

public class ConsoleHandler extends java.util.logging.ConsoleHandler {
}
