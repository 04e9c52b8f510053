/*
 * Keeps a separate HashMap for each calling thread behind one shared Map object: every Map method
 * fetches the current thread's map through the ThreadLocal and delegates to it. Entries put by one
 * thread are never seen by another, so size, contents and views depend on which thread asks.
 */
package oracle.communications.ordermanagement.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose content is held separately for each thread.
 * 
 * @param <K>
 * @param <V>
 */
public class ThreadLocalMap<K, V> implements Map<K, V>
{
	/**
	 * The ThreadLocal calls initialValue lazily, the first time a thread reaches get, so each
	 * thread starts from its own empty HashMap.
	 */
	private final ThreadLocal<Map<K, V>> threadLocal = new ThreadLocal<Map<K, V>>()
	{
		@Override
		protected synchronized Map<K, V> initialValue()
		{
			return new HashMap<K, V>();
		}
	};

	private Map<K, V> getThreadLocalMap()
	{
		return this.threadLocal.get();
	}

	@Override
	public V put(K key, V value)
	{
		return getThreadLocalMap().put(key, value);
	}

	@Override
	public V get(Object key)
	{
		return getThreadLocalMap().get(key);
	}

	@Override
	public V remove(Object key)
	{
		return getThreadLocalMap().remove(key);
	}

	@Override
	public int size()
	{
		return getThreadLocalMap().size();
	}

	@Override
	public void clear()
	{
		getThreadLocalMap().clear();
	}

	@Override
	public boolean isEmpty()
	{
		return getThreadLocalMap().isEmpty();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return getThreadLocalMap().containsKey(key);
	}

	@Override
	public boolean containsValue(Object value)
	{
		return getThreadLocalMap().containsValue(value);
	}

	@Override
	public Collection<V> values()
	{
		// The returned views are backed by the caller's HashMap, so changes through them alter
		// only that thread's content, even if another thread later reads them.
		return getThreadLocalMap().values();
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map)
	{
		getThreadLocalMap().putAll(map);
	}

	@Override
	public Set<Entry<K, V>> entrySet()
	{
		return getThreadLocalMap().entrySet();
	}

	@Override
	public Set<K> keySet()
	{
		return getThreadLocalMap().keySet();
	}
}
