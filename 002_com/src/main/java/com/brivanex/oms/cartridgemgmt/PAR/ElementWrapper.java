/*
 * Wraps a non-null DOM Element and gives ManifestBuilder simple ways to walk manifest.xml. The
 * no-argument getChildElements returns only direct element children. The named form and
 * getFirstChildElement search by tag name, and getText delegates to XMLHelper. Each lookup builds
 * fresh wrappers over the same underlying nodes.
 */
package com.brivanex.oms.cartridgemgmt.PAR;

import com.brivanex.oms.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementWrapper
{

  //---------------------------------------------------------
  // Private Fields
  //

  private final Element element;

  //---------------------------------------------------------
  // Constructors
  //

  public ElementWrapper(final Element element)
  {
    // Fails fast here so that every later method can use element without a null check.
    if (element == null) { throw new NullPointerException("Element is null."); }
    this.element = element;
  }

  public Element getElement()
  {
    return element;
  }

  //---------------------------------------------------------
  // Other Public Methods
  //

  public List<ElementWrapper> getChildElements()
  {
    final List<ElementWrapper> children = new ArrayList<ElementWrapper>();
    final NodeList nodes = element.getChildNodes();
    final int length = nodes.getLength();
    for (int i = 0; i < length; i++)
    {
      final Node node = nodes.item(i);
      // Skips text, comment and other non-element nodes, so whitespace between tags never yields a
      // wrapper.
      if (Node.ELEMENT_NODE == node.getNodeType())
      {
        children.add(new ElementWrapper((Element)node));
      }
    }
    return children;
  }

  public List<ElementWrapper> getChildElements(final String name)
  {
    // A null, empty or blank name such as "  " returns an immutable empty list without searching
    // the DOM.
    if (name == null || "".equals(name.trim())) { return Collections.emptyList(); }

    final List<ElementWrapper> children = new ArrayList<ElementWrapper>();
    // getElementsByTagName matches descendants at any depth in document order, not only direct
    // children, so a nested element with the same tag is also returned.
    final NodeList nodes = element.getElementsByTagName(name);
    final int length = nodes.getLength();
    for (int i = 0; i < length; i++)
    {
      children.add(new ElementWrapper((Element)nodes.item(i)));
    }
    return children;
  }

  public ElementWrapper getFirstChildElement(final String name)
  {
    final List<ElementWrapper> children = getChildElements(name);
    if (children.isEmpty())
    {
      return null;
    }
    else
    {
      return children.get(0);
    }
  }

  public String getText()
  {
    return XMLHelper.getText(element);
  }

}// ElementWrapper
