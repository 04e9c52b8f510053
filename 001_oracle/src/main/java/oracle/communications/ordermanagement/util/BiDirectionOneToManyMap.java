package oracle.communications.ordermanagement.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A one-to-many mapping that can be queried via key or value.
 */
public class BiDirectionOneToManyMap<K, V> implements Serializable {

    private static final Log LOG = LogFactory.getLog(BiDirectionOneToManyMap.class);

    private static final long serialVersionUID = -6304829385536316749L;

    private Map<K, Collection<V>> keyMap;
    private Map<V, K> valueMap;

    /**
     * Picks the per-key collection type: ArrayList when true, HashSet otherwise.
     */
    private boolean allowDuplicate = false;

    public BiDirectionOneToManyMap() {
        keyMap = new HashMap<K, Collection<V>>();
        valueMap = new HashMap<V, K>();
    }

    public BiDirectionOneToManyMap(boolean allowDuplicate) {
        this();
        this.allowDuplicate = allowDuplicate;
    }

    /**
     * Puts the specified key-value mapping to the map.
     * @param key the Key
     * @param value the Value
     * @throws IllegalArgumentException if the value is already mapped, or, when duplicates are
     * allowed, if the value is already mapped to a different key.
     */
    public void put(K key, V value) {
        if (!allowDuplicate) {
            // Without duplicates, a value may be mapped only once, to any key.
            Validate.isTrue(!valueMap.containsKey(value));
        } else if (valueMap.containsKey(value)) {
            // a value may only be put again under the key it is already associated with.
            Validate.isTrue(key(value).equals(key),
                    "Value must be removed prior to assocating it with a new key.",
                    new Object[]{});
        }

        // Allows multiple values map to the same key.
        Collection<V> values;
        if (!keyMap.containsKey(key)) {
            if (allowDuplicate) {
                // The collection is created only on the first put for this key and is reused
                // afterwards.
                values = new ArrayList<V>();
            } else {
                values = new HashSet<V>();
            }
        }
        else {
            values = keyMap.get(key);
        }
        values.add(value);
        keyMap.put(key, values);
        valueMap.put(value, key);

        if (LOG.isDebugEnabled()) {
            LOG.debug(this.getMapAsString());
        }

        Validate.isTrue(keyMap.containsKey(key));
        Validate.isTrue(valueMap.containsKey(value));
    }

    /**
     * Removes the mapping for the specified key from the map if present.
     */
    public void removeKey(K key) {
        if (containsKey(key)) {
            Collection<V> values = keyMap.get(key);
            for (V v : values) {
                // Removes every value of the key from the reverse index before dropping the key.
                valueMap.remove(v);
            }
            keyMap.remove(key);
        }
    }

    /**
     * Removes the mapping for the specified value from the map if present.
     */
    public void removeValue(V value) {
        if (containsValue(value)) {
            K key = key(value);
            Validate.isTrue(containsKey(key));
            // An emptied key keeps its empty collection, so containsKey stays true and keySize
            // still counts it.
            keyMap.get(key).removeAll(Collections.singleton(value));
            valueMap.remove(value);
        }
    }

    /**
     * Returns true if the map contains mapping for the specified key.
     */
    public boolean containsKey(K key) {
        return keyMap.containsKey(key);
    }

    /**
     * Returns true if the map contains mapping for the specified value.
     */
    public boolean containsValue(V value) {
        return valueMap.containsKey(value);
    }

    /**
     * Clears the map.
     */
    public void clear() {
        keyMap.clear();
        valueMap.clear();
    }

    /**
     * Returns an immutable view of the map keys.
     * @return Collection of Key
     */
    public Collection<K> keys() {
        if (keyMap.size() == 0) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableCollection(keyMap.keySet());
    }

    /**
     * An immutable view of the values associated with the specified key.
     * @param key the key.
     * @return an immutable view of the values associated with the specified key.
     */
    public Collection<V> values(K key) {
        if (!containsKey(key)) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection(keyMap.get(key));
    }

    /**
     * Returns the key associated with the specified value.
     */
    public K key(V value) {
        return valueMap.get(value);
    }

    /**
     * Returns true if the map is empty.
     */
    public boolean isEmpty() {
        // True only when both maps are empty.
        return keyMap.size() + valueMap.size() == 0;
    }

    /**
     * Returns the size of the key set.
     */
    public int keySize() {
        return keyMap.size();
    }

    public int valueSize() {
        return valueMap.size();
    }


    /**
     * Returns the number of values mapped to the key.
     * @param key the key
     * @return the number of values mapped to the key.
     */
    public int size(K key) {
        if (containsKey(key)) {
            return keyMap.get(key).size();
        }
        return 0;
    }

    public String getMapAsString() {
        StringBuilder builder = new StringBuilder();
        for (K key : keyMap.keySet()) {
            // Null keys or values throw here; put calls this on every insert when debug logging is
            // on.
            builder.append("Key: ").append(key.toString())
                   .append(" (");
            for (V value : keyMap.get(key)) {
                builder.append("   Value: ").append(value.toString()).append(", ");
            }
            builder.append(")").append(SystemUtils.LINE_SEPARATOR);
        }
        for (V value : valueMap.keySet()) {
            builder.append("Value: ").append(value.toString())
                   .append(" (");
            builder.append("   Key: ").append(valueMap.get(value).toString()).append(")")
                   .append(SystemUtils.LINE_SEPARATOR);
        }
        return builder.toString();
    }
}
