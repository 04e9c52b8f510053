package oracle.communications.ordermanagement.util.xml;

/**
 * Provides the name of the XML document builder factory to be used.
 */
public interface DocumentBuilderFactoryNameProvider {

  /**
   * Gets name of the XML document builder factory to use instead of the default one.
   * 
   * @return name of the document builder factory class to use
   */
  public String getDocumentBuilderFactoryName();
}
