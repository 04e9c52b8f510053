package oracle.communications.ordermanagement.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.FunctorException;

/**
 * <p>A generic-enabled version of a MultiValueMap that wraps the Apache Commons MultiValueMap implementation.  Each
 * key of the Map maintains a collection of values.
 * The default implementation stores the values for a given key in an ArrayList.</p>
 *
 */
public class MultiValueMap<K, V> extends org.apache.commons.collections4.map.MultiValueMap {

    /**
     * The collection type used to store the values of each key when none is specified.
     */
    private static final Class DEFAULT_VALUE_COLLECTION_TYPE = ArrayList.class;

    /**
     * A factory implementation that uses reflection to create a new instance of an object from the specified class.
     */
    private static class ReflectionFactory implements Factory {

        /**
         * The class associated with this factory.
         */
        private final Class<?> clazz;

        /**
         * Initializes the class associated with this reflection-based factory.
         * @param clazz The class associated with this reflection-based factory.
         */
        public ReflectionFactory(final Class<?> clazz) {
            // The class is neither checked for null nor checked to be a Collection here, so a bad
            // argument shows up only when create() is first called.
            this.clazz = clazz;
        }

        /**
         * Returns a new instance of the class specified during this factory's initialization.
         * @return A newly-instantiated object of the type associated with this factory.
         * @see org.apache.commons.collections4.Factory#create()
         */
        @Override
        public Object create() {
            try {
                // This needs a public no-argument constructor on the class, so an interface or
                // abstract type such as Collection.class fails here, but only when the first value
                // for a key is added, not when the map is built.
                return this.clazz.newInstance();
            } catch (final Exception ex) {
                // Wrapping in FunctorException turns the checked reflection failures into an
                // unchecked exception, because Factory.create() cannot declare checked exceptions.
                throw new FunctorException("Cannot instantiate class: " + this.clazz, ex);
            }
        }
    }

    /**
     * Default constructor that initializes a MultiValueMap with empty values.
     */
    public MultiValueMap() {
        // A fresh ArrayList is created for each new key, so keys never share a value collection,
        // and duplicate values under one key are all kept.
        this (new HashMap(), new ReflectionFactory(DEFAULT_VALUE_COLLECTION_TYPE));
    }

    /**
     * Protected constructor that can be invoked by sub-classes.
     * @param map The map
     * @param reflectionFactory Factory instance used to create a new Collection.
     */
    protected MultiValueMap(final Map<K, Collection<V>> map, final ReflectionFactory reflectionFactory) {
        // This overload is chosen over the Factory one whenever the argument's static type is
        // ReflectionFactory, and both pass the same arguments to the superclass.
        super(map, reflectionFactory);
    }

    /**
     * Protected constructor that can be invoked by sub-classes.
     * @param map The map
     * @param collectionFactory Factory instance used to create a new Collection.
     */
    protected MultiValueMap(final Map<K, Collection<V>> map, final Factory collectionFactory) {
        super(map, collectionFactory);
    }

    /**
     * Decorates the specified map with a MultiValueMap that will use an ArrayList to store values associated with
     * each key.
     * @param <K> The type of keys in the decorated map instance.
     * @param <V> The type of values (i.e., collection element types) in the decorated map instance.
     * @param map The map to decorate, which must not be null
     * @return Specified map, decorated as MultiValueMap backed by ArrayList.
     */
    public static <K, V> MultiValueMap<K, V> decorateMultiValueMap(final Map<K, Collection<V>> map) {
        // The given map is wrapped, not copied, so changes through either reference show up in the
        // other.
        return new MultiValueMap<K, V>(map, new ReflectionFactory(ArrayList.class));
    }

    /**
     * Decorates the specified map with a MultiValueMap that will use the specified implementation of Collection to
     * store values associated with a given key.  For example, pass {@link java.util.HashSet} as the collectionClass
     * parameter to ensure unique values or {@link java.util.TreeSet} to ensure unique, sorted values.
     *
     * @param <K> The type of keys in the decorated map instance.
     * @param <V> The type of values (i.e., collection element types) in the decorated map instance.
     * @param map The map to decorate, which must not be null
     * @param collectionClass Type of Collection to store the values for each key in the decorated map.
     * @return Specified map, decorated as MultiValueMap backed by the specified collectionClass.
     */
    public static <K, V> MultiValueMap<K, V> decorateMultiValueMap(final Map<K, Collection<V>> map, final Class<?> collectionClass) {
        // Passing a Set type such as HashSet means a second put of an equal value under one key
        // leaves the map unchanged.
        return new MultiValueMap<K, V>(map, new ReflectionFactory(collectionClass));
    }

    /**
     * Decorates the specified map with a MultiValueMap that will use the implementation of collection as
     * created by the specified collectionFactory to store values associated with a given key.  For example, pass a factory that
     * creates {@link java.util.HashSet}s to ensure unique values or use a factory that creates {@link java.util.TreeSet}s
     * to ensure unique, sorted values.
     *
     *
     * @param <K> The type of keys in the decorated map instance.
     * @param <V> The type of values (i.e., collection element types) in the decorated map instance.
     * @param map The map to decorate, which must not be null
     * @param collectionFactory {@link org.apache.commons.collections4.Factory} that will create Collection objects to
     * store the values for each key in the decorated map.
     * @return Specified map, decorated as MultiValueMap backed by the collections the collectionFactory creates.
     */
    public static <K, V> MultiValueMap<K, V> decorateMultiValueMap(final Map<K, Collection<V>> map, final Factory collectionFactory) {
        return new MultiValueMap<K, V>(map, collectionFactory);
    }

    /**
     * Returns a collection of all of the values in the map associated with the specified key.  Unlike {@link #getCollection},
     * this method uses generics to enforce type safety.  The results are undefined if the values or the specified key
     * do not conform to the types defined by this instance's type.
     * @param key The key.
     * @return The Collection of values mapped to the specified key, or null if no values are mapped to it.
     */
    @SuppressWarnings("unchecked")
    public Collection<V> values(final K key) {
        // This is the live collection held for the key, not a copy, so changes to it change the
        // map, and it is null rather than empty for a missing key.
        return super.getCollection(key);
    }

    /**
     * Returns true if any of the values in the collections contained by the map equal the specified value.
     * @param value The value to search for.
     * @return True if any key in the map contains a value equal to the first parameter.
     */
    public boolean containsMapValue(final V value) {
        // This searches the value collections of every key, so its cost grows with the total
        // number of values, not with the number of keys.
        return super.containsValue(value);
    }

    /**
     * Adds the specified value to the collection associated with the specified key.  Unlike {@link #put}, this method uses
     * generics to enforce type safety.  The results are undefined if the values or the specified key
     * do not conform to the types defined by this instance's type.
     * @param key The key with which the specified value is to be associated.
     * @param value The value to be associated with the specified key.
     * @return The value added if the map changed, otherwise null.
     */
    @SuppressWarnings("unchecked")
    public V putKeyWithValue(final K key, final V value) {
        // The superclass put returns the value only when the key's collection changed, so with a
        // Set type a duplicate value gives null here.
        return (V) super.put(key, value);
    }

    /**
     * Returns a collection containing all of the values of all of the keys in the map.  This method uses generics
     * to enforce type safety.  The results are undefined if the values or the specified keys do not conform to the
     * types declared by this instance's type.
     * @return A collection that potentially comprises zero or more elements of type V.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<V> values()  {
        // The cast is unchecked because the superclass declares a raw Collection, and it flattens
        // all keys' values into a single collection of elements.
        return super.values();
    }

    /**
     * Determines if this map contains the specified value associated with the specified key.  Unlike
     * {@link #containsValue}, this method uses generics to enforce type safety.  The
     * results are undefined if the values or the specified key do not conform to the types defined by this
     * instance's type.
     *
     * @param key The key.
     * @param value The value.
     * @return True if this map contains value associated with key, false otherwise.
     * @see org.apache.commons.collections4.map.MultiValueMap#containsValue(Object, Object)
     */
    public boolean containsKeyWithValue(final K key, final V value) {
        // This returns false when the key is absent, and tests only the collection for that key,
        // not the whole map.
        return super.containsValue(key, value);
    }

    /**
     * Gets the size of the collection mapped to a specified key.
     *
     * @param key The key.
     * @return The size of the collection of values mapped to a key or <code>0</code> if the key does not exist.
     * @see org.apache.commons.collections4.map.MultiValueMap#size(Object)
     */
    public int mapSize(final K key)  {
        // A missing key gives 0 rather than an exception, so 0 cannot tell an absent key from a
        // key whose collection is empty.
        return super.size(key);
    }

    /**
     * Adds all the specified values to the collection associated with the specified
     * key using the addAll method on the underlying collection.
     *
     * @param key The key.
     * @param values The collection of values to add to the key.
     * @return True if this map changed.
     * @see org.apache.commons.collections4.map.MultiValueMap#putAll(Object, Collection)
     */
    public boolean putKeyWithAllValues(final K key, final Collection<V> values) {
        // The result follows the underlying collection's addAll, so adding only duplicates to a
        // Set-backed key gives false.
        return super.putAll(key, values);
    }

    /**
     * Gets an iterator over the collection of values mapped to the given key.
     * @param key The key.
     * @return The iterator of values, an empty iterator is returned if no values are mapped to a key.
     * @see org.apache.commons.collections4.map.MultiValueMap#iterator
     */
    public Iterator<?> valuesIterator(final K key) {
        // The iterator is typed as wildcard because the superclass returns a raw Iterator, so
        // callers must cast each element to V.
        return super.iterator(key);
    }

    /**
     * Returns a set containing all of the keys in this map.
     * @return A set view that potentially comprises keys of type K.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Set<K> keySet() {
        // The cast is unchecked because keys are only as typed as the wrapped map, and putting
        // through raw superclass methods can insert keys of other types.
        return super.keySet();
    }
}
