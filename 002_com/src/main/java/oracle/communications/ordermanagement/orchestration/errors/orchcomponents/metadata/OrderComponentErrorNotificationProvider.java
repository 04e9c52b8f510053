package oracle.communications.ordermanagement.orchestration.errors.orchcomponents.metadata;

import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * Holds the orchestration model entities, in which the order component specifications and their
 * error notifications are defined, as loaded from the metadata XML.
 */
public class OrderComponentErrorNotificationProvider extends XmlEntityProvider {

  private static final Log LOG = LogFactory.getLog(OrderComponentErrorNotificationProvider.class);

  private static final String XML_TYPE = "orchestrationModel";

  /**
   * Volatile so that readers on other threads see the list of the latest load. It starts empty and
   * is never null.
   */
  private volatile List<? extends XmlObject> xmlObjects = Collections.emptyList();

  public OrderComponentErrorNotificationProvider() {
    super(XML_TYPE);
  }

  @Override
  protected void setXmlObjects(final List<? extends XmlObject> data) {
    // A null list replaces the held entities with an empty one.
    xmlObjects = data != null ? Collections.unmodifiableList(data) : Collections.<XmlObject>emptyList();
    // The guard avoids building the message when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Loaded " + xmlObjects.size() + " " + XML_TYPE + " entities");
    }
  }
}
