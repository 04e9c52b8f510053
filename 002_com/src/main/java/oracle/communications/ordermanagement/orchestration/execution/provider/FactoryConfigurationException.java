/*
 * Unchecked exception that takes a message, a cause, both or neither, each constructor passing
 * them straight to RuntimeException, so throwing it needs no throws clause.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider;

public class FactoryConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FactoryConfigurationException() {
        super();
    }

    public FactoryConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public FactoryConfigurationException(String message) {
        super(message);
    }

    public FactoryConfigurationException(Throwable cause) {
        super(cause);
    }
}
