package oracle.communications.ordermanagement.orchestration.generation;

/**
 * This interface allows clients to provide an implementation of the
 * {@code isSupported} method that determines whether a give component
 * parameter is supported by a given component. {@code ControlDataGenerator}
 * uses the {@link #isSupported(String, String)} method as described below.
 */
public interface ComponentParameterSupport {

    /**
     * Gets a value indicating whether a particular parameter is supported by a
     * given component spec.
     *
     * @param componentSpecName the name of the component specification,
     * passed in the same case as provided by 
     * {@code OrderComponentSpec.getName()}
     * @param parameterMnemonic the name (or mnemonic) of the parameter, passed
     * in the same case as provide by the {@code mnemonic} attribute of the
     * {@code ComponentParameter} entity.
     * @return {@code true} if the component supports the parameter, otherwise
     * {@code false}.
     */
    boolean isSupported(String componentSpecName, String parameterMnemonic);

}
