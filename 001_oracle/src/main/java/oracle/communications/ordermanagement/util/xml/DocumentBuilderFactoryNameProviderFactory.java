package oracle.communications.ordermanagement.util.xml;

/**
 * This class provides the reference to {@link DocumentBuilderFactoryNameProvider}.
 * The provider is null until one is set.
 */
public class DocumentBuilderFactoryNameProviderFactory {
    /**
     * Shared by all callers in the class loader; the field is not volatile and has no locking, so
     * a provider set on one thread is only reliably seen elsewhere if it is set before other
     * threads start.
     */
    private static DocumentBuilderFactoryNameProvider documentBuilderFactoryNameProvider;

    public static DocumentBuilderFactoryNameProvider getDocumentBuilderFactoryNameProvider() {
        return documentBuilderFactoryNameProvider;
    }

    /**
     * Replaces any earlier provider; passing null puts the getter back to returning null.
     */
    public static void setDocumentBuilderFactoryNameProvider(DocumentBuilderFactoryNameProvider documentBuilderFactoryNameProvider) {
        DocumentBuilderFactoryNameProviderFactory.documentBuilderFactoryNameProvider = documentBuilderFactoryNameProvider;
    }
}
