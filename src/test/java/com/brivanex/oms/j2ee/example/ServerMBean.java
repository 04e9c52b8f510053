/*
 * Attributes live in a concurrent map, with a private marker standing in for a null value because
 * ConcurrentHashMap takes no null. Each invoke appends the operation name to a log and then
 * applies the function registered under that name. The with and operation setters return the bean
 * itself, so a chain of calls fills one bean. setAttribute and setAttributes go through with, so a
 * value set over JMX follows the same null rule.
 */
package com.brivanex.oms.j2ee.example;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.NotificationBroadcasterSupport;

/**
 * One of the application server's runtime or configuration MBeans: named attributes (a null
 * value stands for an attribute that is set to nothing) and operations, which are recorded and
 * answered by the operation given for the name, if any.
 */
public class ServerMBean extends NotificationBroadcasterSupport implements DynamicMBean {

  /**
   * A map miss gives null and means the attribute is missing, so getAttribute throws
   * AttributeNotFoundException; this marker means the attribute was set to nothing, so
   * getAttribute returns null.
   */
  private static final Object NULL = new Object();

  private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

  private final Map<String, Function<Object[], Object>> operations = new ConcurrentHashMap<String, Function<Object[], Object>>();

  /** Names of the operations invoked, in order. */
  public final List<String> invoked = new CopyOnWriteArrayList<String>();

  public ServerMBean with(String name, Object value) {
    attributes.put(name, value == null ? NULL : value);
    return this;
  }

  public ServerMBean operation(String name, Function<Object[], Object> operation) {
    operations.put(name, operation);
    return this;
  }

  @Override
  public Object getAttribute(String name) throws AttributeNotFoundException {
    Object value = attributes.get(name);
    if (value == null) {
      throw new AttributeNotFoundException(name);
    }
    return value == NULL ? null : value;
  }

  @Override
  public void setAttribute(Attribute attribute) {
    with(attribute.getName(), attribute.getValue());
  }

  @Override
  public AttributeList getAttributes(String[] names) {
    AttributeList list = new AttributeList();
    for (String name : names) {
      if (attributes.containsKey(name)) {
        // Names that are not held are left out rather than failing.
        list.add(new Attribute(name, attributes.get(name) == NULL ? null : attributes.get(name)));
      }
    }
    return list;
  }

  @Override
  public AttributeList setAttributes(AttributeList list) {
    for (Attribute attribute : list.asList()) {
      setAttribute(attribute);
    }
    return list;
  }

  @Override
  public Object invoke(String operation, Object[] params, String[] signature) {
    // The name is recorded before the lookup, so an operation with no function still shows in
    // invoked and returns null.
    invoked.add(operation);
    return operations.containsKey(operation) ? operations.get(operation).apply(params) : null;
  }

  @Override
  public MBeanInfo getMBeanInfo() {
    // Each attribute is described as a readable, writable Object; operations get no description,
    // though invoke answers them.
    MBeanAttributeInfo[] infos = attributes.keySet().stream()
        .map(name -> new MBeanAttributeInfo(name, Object.class.getName(), name, true, true, false))
        .toArray(MBeanAttributeInfo[]::new);
    return new MBeanInfo(getClass().getName(), "server MBean", infos, null, null, null);
  }
}
