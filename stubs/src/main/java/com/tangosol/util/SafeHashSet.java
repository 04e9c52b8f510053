// Stand-in for the cache grid's SafeHashSet: a set that threads can share without outside locking;
// iteration sees a weakly consistent view. It works over a ConcurrentHashMap key set.
package com.tangosol.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SafeHashSet<E> extends AbstractSet<E> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Set<E> elements = ConcurrentHashMap.newKeySet();

  @Override
  public boolean add(E element) {
    return elements.add(element);
  }

  @Override
  public boolean remove(Object element) {
    return elements.remove(element);
  }

  @Override
  public boolean contains(Object element) {
    return elements.contains(element);
  }

  @Override
  public void clear() {
    elements.clear();
  }

  @Override
  public Iterator<E> iterator() {
    return elements.iterator();
  }

  @Override
  public int size() {
    return elements.size();
  }
}
