// Stand-in for the Oracle XML parser's SAX transformer factory, which the plug-in registration
// names as the JVM's javax.xml.transform.TransformerFactory: the JDK's own transformer factory
// does the work.
package oracle.xml.jaxp;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.XMLFilter;

public class JXSAXTransformerFactory extends SAXTransformerFactory {

  private final SAXTransformerFactory jdk = (SAXTransformerFactory) TransformerFactory.newDefaultInstance();

  @Override
  public Transformer newTransformer(Source source) throws TransformerConfigurationException {
    return jdk.newTransformer(source);
  }

  @Override
  public Transformer newTransformer() throws TransformerConfigurationException {
    return jdk.newTransformer();
  }

  @Override
  public Templates newTemplates(Source source) throws TransformerConfigurationException {
    return jdk.newTemplates(source);
  }

  @Override
  public Source getAssociatedStylesheet(Source source, String media, String title, String charset)
      throws TransformerConfigurationException {
    return jdk.getAssociatedStylesheet(source, media, title, charset);
  }

  @Override
  public void setURIResolver(URIResolver resolver) {
    jdk.setURIResolver(resolver);
  }

  @Override
  public URIResolver getURIResolver() {
    return jdk.getURIResolver();
  }

  @Override
  public void setFeature(String name, boolean value) throws TransformerConfigurationException {
    jdk.setFeature(name, value);
  }

  @Override
  public boolean getFeature(String name) {
    return jdk.getFeature(name);
  }

  @Override
  public void setAttribute(String name, Object value) {
    jdk.setAttribute(name, value);
  }

  @Override
  public Object getAttribute(String name) {
    return jdk.getAttribute(name);
  }

  @Override
  public void setErrorListener(ErrorListener listener) {
    jdk.setErrorListener(listener);
  }

  @Override
  public ErrorListener getErrorListener() {
    return jdk.getErrorListener();
  }

  @Override
  public TransformerHandler newTransformerHandler(Source source) throws TransformerConfigurationException {
    return jdk.newTransformerHandler(source);
  }

  @Override
  public TransformerHandler newTransformerHandler(Templates templates) throws TransformerConfigurationException {
    return jdk.newTransformerHandler(templates);
  }

  @Override
  public TransformerHandler newTransformerHandler() throws TransformerConfigurationException {
    return jdk.newTransformerHandler();
  }

  @Override
  public TemplatesHandler newTemplatesHandler() throws TransformerConfigurationException {
    return jdk.newTemplatesHandler();
  }

  @Override
  public XMLFilter newXMLFilter(Source source) throws TransformerConfigurationException {
    return jdk.newXMLFilter(source);
  }

  @Override
  public XMLFilter newXMLFilter(Templates templates) throws TransformerConfigurationException {
    return jdk.newXMLFilter(templates);
  }
}
