/*
 * Resolves a slash-separated path of element names against the property's DOM element and returns
 * the text of the single element it reaches. getValue trims the path, strips one leading and one
 * trailing slash, and splits it into a queue. traverse then polls one name per level and recurses
 * into the matching child element. A path that names no child, or that matches two sibling
 * elements at any level, yields null.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItemProperty;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * Helper class that identifies all Java logic shared between <tt>OrderItemProperty</tt> implementations. 
 * </p>
 * 
 */
public abstract class AbstractOtmItemProperty implements OrderItemProperty {
  
  @Override
  public String getValue(final String path) {
    String value = null;
    if (path != null) {
      // trims the string nodes and then splits it into a queue.
      final Queue<String> pathElements = new LinkedList<String>(Arrays.asList(normalize(path).split("/")));

      
      // For example, " /a/b/ " becomes the queue [a, b], and every level of the recursion polls
      // from this same queue.
      value = traverse(pathElements, getElement());   
    }
    
    return value;
  }
  
  private static String normalize(final String path) {
    String normalized = path.trim();
    if (normalized.startsWith("/")) {
      normalized = normalized.substring(1);
    }
    if (normalized.endsWith("/")) {
      normalized = normalized.substring(0, normalized.length() - 1);
    }
    
    return normalized;
  }
  
  private String traverse(final Queue<String> pathElems, final Element current) {
    String value = null;
  
    final String elemName = pathElems.poll();
    if (elemName == null) {
      // Every name has been consumed, so this element is the target.
      value = XMLHelper.getText(current);
    } else {
      Node child = current.getFirstChild();
      boolean alreadyFound = false;
      while (child != null) {
        if (Node.ELEMENT_NODE == child.getNodeType() &&
            elemName.equals(getName(child))) {
          
          if (!alreadyFound) {
            value = traverse(pathElems, (Element) child);
            alreadyFound = true;
            child = child.getNextSibling();
          } else {
            // More than one match makes the path ambiguous.
            value = null;
            // Clearing child ends the loop, so the null stands even though the first match was
            // already traversed.
            child = null;
          }

        } else {
          child = child.getNextSibling();
        }
      }      
    }
    
    return value;
  }
  
  private static String getName(final Node node) {
    final String name;
    // Namespaced nodes are compared by local name, so their prefix does not affect matching.
    if (node.getNamespaceURI() != null) {
      name = node.getLocalName();
    } else {
      name = node.getNodeName();
    }
    
    return name;
  }

  public String toString() {
    return getName() + "=" + getValue();
  }
}
