package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.transformation.MappedOrderItem;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A set of transformed items, in both the OTM and OPG model representations.
 * <p>
 * This object is a {@code Set} view of all transformed items without duplicates and bi-directional maps that provide a
 * merged view of the set in a Map storage format:
 * <ul>
 *     <li>{@link #asOpgByOtm()} returns a {@code Map} of sources with OTM representations as keys and OPG representations
 *     as values.</li>
 *     <li>{@link #asOtmByOpg()} returns a {@code Map} of sources with OPG representations as keys and OTM representations
 *     as values. This is essentially the reversed order of the {@link #asOpgByOtm()} result.</li>
 * </ul>
 * This encapsulation avoids accidental desynchronization and handles the lookups and caching.
 */
public class TransformedOrderItems implements Set<TransformedOrderItem> {

    /** OPG items by OTM representation */
    private final Map<MappedOrderItem, OrderItem> opgByOtm = new HashMap<MappedOrderItem, OrderItem>();

    /** OPG items by their ID */
    private final Map<Long, OrderItem> opgById = new HashMap<Long, OrderItem>();

    /** OTM items by their ID */
    private final Map<Long, MappedOrderItem> otmById = new HashMap<Long, MappedOrderItem>();

    /** Items organized by spec */
    private final Map<OrderItemSpec, TransformedOrderItems> itemsBySpec =
            new HashMap<OrderItemSpec, TransformedOrderItems>();

    /** The backing collection of transformed items. */
    private final Set<TransformedOrderItem> transformedItems = new LinkedHashSet<TransformedOrderItem>();

    /** An un-modifiable view of the backing collection. */
    private final Set<TransformedOrderItem> backing = Collections.unmodifiableSet(transformedItems);

    /**
     * Convenience method to add a single transformed item.
     * <em>This method should be used internally only.</em>
     * @param transformedItem an item
     */
    public void addTransformedItem(final TransformedOrderItem transformedItem) {
        // Nulls are ignored. The item set and the three lookup maps are updated together here,
        // which is the only path that keeps them in step.
        if (transformedItem != null) {
            this.transformedItems.add(transformedItem);

            final MappedOrderItem asOtmItem = transformedItem.asOtmItem();
            final OrderItem asOpgItem = transformedItem.asOpgItem();
            // A later item with an equal OTM item replaces the OPG value; the same applies to ids
            // below, so only the last item added per id is kept.
            this.opgByOtm.put(asOtmItem, asOpgItem);

            otmById.put(asOtmItem.getId(), asOtmItem);
            opgById.put(asOpgItem.getId(), asOpgItem);
        }
    }

    /**
     * Gets a set of all items in the OTM representations.
     * @return the items, as {@link MappedOrderItem MappedOrderItems}
     */
    public Set<MappedOrderItem> asOtmItems() {
        return Collections.unmodifiableSet(opgByOtm.keySet());
    }

    /**
     * Gets a set of all items in the OPG representations.
     * @return the items, as {@link OrderItem OrderItems}
     */
    public Set<OrderItem> asOpgItems() {
        // The OPG items are copied into a new set so that equal values appear once. Order follows
        // the HashMap, not insertion order.
        return Collections.unmodifiableSet(new LinkedHashSet<OrderItem>(opgByOtm.values()));
    }

    /**
     * Gets a list of all transformed items indexed by their OTM representations.
     * @return the mappings, as an unmodifiable {@code Map}, between OTM and OPG representations; will not be
     * {@code null}
     */
    public Map<MappedOrderItem, OrderItem> asOpgByOtm() {
        return Collections.unmodifiableMap(opgByOtm);
    }

    /**
     * Gets a list of all transformed items indexed by their OPG representations.
     * @return the mappings, as an unmodifiable {@code Map}, between OPG and OTM representations; will not be
     * {@code null}
     */
    public Map<OrderItem, MappedOrderItem> asOtmByOpg() {
        final Map<OrderItem, MappedOrderItem> reversed =
                new HashMap<OrderItem, MappedOrderItem>(opgByOtm.size());
        for (final Map.Entry<MappedOrderItem, OrderItem> entry: opgByOtm.entrySet()) {
            // Two OTM items mapped to equal OPG items cannot be reversed, so this throws rather
            // than lose one of them.
            if (reversed.put(entry.getValue(), entry.getKey()) != null) {
                throw new IllegalStateException("Encountered duplicate key " + entry.getValue());
            }
        }
        return Collections.unmodifiableMap(reversed);
    }

    /**
     * Gets the transformed items, organized by the {@link OrderItemSpec} of their OPG representation.
     * @return the map of spec collections; will not be {@code null}
     */
    public Map<OrderItemSpec, TransformedOrderItems> asItemsBySpec() {
        // The grouping is built only once, on first use, and is not reset by later additions;
        // items added after that are missing from it.
        if (itemsBySpec.isEmpty()) {
            for (final TransformedOrderItem item: this.transformedItems) {
                final OrderItemSpec spec = item.asOpgItem().getOrderItemSpec();
                TransformedOrderItems itemsForSpec = itemsBySpec.get(spec);
                if (itemsForSpec == null) {
                    itemsForSpec = new TransformedOrderItems();
                    itemsBySpec.put(spec, itemsForSpec);
                }
                itemsForSpec.addTransformedItem(item);
            }
        }
        return Collections.unmodifiableMap(itemsBySpec);
    }

    /**
     * Gets any items that were transformed for a given spec.
     * @param spec the spec
     * @return the filtered items, or {@code null} if none were transformed for it or {@code spec} is {@code null}
     */
    public TransformedOrderItems filterBySpec(final OrderItemSpec spec) {
        final TransformedOrderItems filtered;
        if (spec != null) {
            // Returns null, not an empty set, when no item has this spec.
            filtered = asItemsBySpec().get(spec);
        } else {
            filtered = null;
        }
        return filtered;
    }

    /**
     * Gets a transformed OPG item by its ID.
     * @param id the OPG item ID
     * @return the transformed OPG item, or {@code null} if none occurred
     */
    public OrderItem getOpgItem(final long id) {
        return this.opgById.get(id);
    }

    /**
     * Gets a transformed OPG item by its OTM representation.
     * @param otmItem the item, in its OTM representation
     * @return the OPG representation mapped to the OTM version, or {@code null} if none occurred
     */
    public OrderItem getOpgItem(final MappedOrderItem otmItem) {
        return this.opgByOtm.get(otmItem);
    }

    /**
     * Gets a transformed OTM item by its ID.
     * @param id the OTM item ID
     * @return the transformed OTM item, or {@code null} if none occurred
     */
    public MappedOrderItem getOtmItem(final long id) {
        return this.otmById.get(id);
    }

    /**
     * Gets a transformed OTM item by its OPG representation.
     * @param opgItem the item, in its OPG representation
     * @return the OTM representation mapped to the OPG version, or {@code null} if none occurred
     */
    public MappedOrderItem getOtmItem(final OrderItem opgItem) {
        // A linear scan by equals; opgItem must not be null if any mapping exists, and the first
        // matching entry in hash order wins.
        for (final Map.Entry<MappedOrderItem, OrderItem> entry: this.opgByOtm.entrySet()) {
            if (entry.getValue().equals(opgItem)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TransformedOrderItems)) {
            return false;
        }
        final TransformedOrderItems other = (TransformedOrderItems)o;
        // Equality and hash use only the item set, not the lookup maps.
        return this.transformedItems.equals(other.transformedItems);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.transformedItems).toHashCode();
    }

    @Override
    public String toString() {
        return this.transformedItems.toString();
    }

    @Override
    public boolean add(final TransformedOrderItem transformedItem) {
        // All standard Set mutators go through the unmodifiable view and throw
        // UnsupportedOperationException, so addTransformedItem is the only way to add items.
        return this.backing.add(transformedItem);
    }

    @Override
    public boolean addAll(final Collection<? extends TransformedOrderItem> c) {
        return this.backing.addAll(c);
    }

    @Override
    public void clear() {
        this.backing.clear();
    }

    @Override
    public boolean contains(final Object o) {
        return this.backing.contains(o);
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return this.backing.containsAll(c);
    }

    @Override
    public boolean isEmpty() {
        return this.backing.isEmpty();
    }

    @Override
    public Iterator<TransformedOrderItem> iterator() {
        return this.backing.iterator();
    }

    @Override
    public boolean remove(final Object o) {
        return this.backing.remove(o);
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        return this.backing.removeAll(c);
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        return this.backing.retainAll(c);
    }

    @Override
    public int size() {
        return this.backing.size();
    }

    @Override
    public Object[] toArray() {
        return this.backing.toArray();
    }

    @Override
    public <T> T[] toArray(final T[] array) {
        return this.backing.toArray(array);
    }

}
