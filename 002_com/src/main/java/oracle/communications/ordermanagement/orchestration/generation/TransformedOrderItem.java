package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;

import oracle.communications.ordermanagement.orchestration.transformation.MappedOrderItem;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A single transformed order item apart of the {@linkplain TransformedOrderItems result set} provided by
 * {@linkplain OtmProcessor}.
 * <p>
 * A single transformed order item contains 2 forms of the same data: An OTM representation (a MappedOrderItem) and an
 * OPG representation of the same data (See: {@linkplain OrderItem}). This class acts as a container for maintaining
 * both items and provides access to each.
 */
public class TransformedOrderItem {

    /**
     * The transformed item, in the OTM representation.
     */
    private final MappedOrderItem otmItem;

    /**
     * The same transformed item, in the OPG representation.
     */
    private final OrderItem opgItem;

    /**
     * The provider function that transformed the item.
     */
    private final ProviderFunctionRefType providerFunctionRef;

    /** The cached hash code. */
    private int hashCode;

    /**
     * Constructs a <code>TransformedOrderItem</code> instance that wraps the {@link OrderItem} adaptation of a
     * {@link MappedOrderItem} for a <code>providerFunctionRef</code>.
     * @param otmItem the transformed item, in the OTM representation
     * @param opgItem the same transformed item, in the OPG representation
     * @param providerFunctionRef the provider function that transformed the item
     */
    public TransformedOrderItem(final MappedOrderItem otmItem, final OrderItem opgItem,
            final ProviderFunctionRefType providerFunctionRef) {
        // All three parts are required, because equals and hashCode dereference them without null
        // checks.
        Validate.notNull(otmItem, "OTM order item representation is null.");
        Validate.notNull(opgItem, "OPG order item representation is null.");
        Validate.notNull(providerFunctionRef, "Provider function reference is null.");
        this.otmItem = otmItem;
        this.opgItem = opgItem;
        this.providerFunctionRef = providerFunctionRef;
    }

    /**
     * Gets the item in its OTM representation.
     * @return the MappedOrderItem; will not be {@code null}
     */
    public MappedOrderItem asOtmItem() {
        return otmItem;
    }

    /**
     * Gets the item in its OPG representation.
     * @return the OrderItem; will not be {@code null}
     */
    public OrderItem asOpgItem() {
        return opgItem;
    }

    /**
     * Gets the referenced provider function that enabled rules to transform the source order item.
     * @return the provider function reference
     */
    public ProviderFunctionRefType getProviderFunctionRef() {
        return providerFunctionRef;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TransformedOrderItem)) {
            return false;
        }
        final TransformedOrderItem other = (TransformedOrderItem)o;
        // The provider function is compared by name and namespace, not by reference identity, so
        // two refs with the same name and namespace count as the same function.
        return new EqualsBuilder()
            .append(this.otmItem, other.otmItem)
            .append(this.opgItem, other.opgItem)
            .append(this.providerFunctionRef.getName(), other.providerFunctionRef.getName())
            .append(this.providerFunctionRef.getNamespace(), other.providerFunctionRef.getNamespace())
            .isEquals();
    }

    @Override
    public int hashCode() {
        // The hash is computed lazily and cached. A computed value of zero is never cached and is
        // recalculated each call. The cache relies on the wrapped items not changing their own
        // hash after first use.
        if (hashCode == 0) {
            hashCode = new HashCodeBuilder()
                .append(otmItem)
                .append(opgItem)
                .append(providerFunctionRef.getName())
                .append(providerFunctionRef.getNamespace())
                .toHashCode();
        }
        return hashCode;
    }

}
