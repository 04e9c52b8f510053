/*
 * Immutable value key built from an order type name and namespace, an order source name and
 * namespace, and a cartridge namespace and version. Each constructor assigns all six strings, the
 * first four through setOrderTypeSource, and then computes the hash once. Because equals compares
 * the same six values that feed the hash, instances can serve as map or set keys. The schema-type
 * constructor takes the cartridge from the spec when one is set and otherwise uses its own
 * arguments.
 */
package oracle.communications.ordermanagement.extendedorder.model;

import com.oracle.xmlns.communications.ordermanagement.model.OrderSpecificationType;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Unique identifier for a OrderSpecification object.
 */
public class OrderSpecification {

    private String orderTypeMnemonic;
    private String orderTypeNS;
    private String orderSourceMnemonic;
    private String orderSourceNS;
    private String cartridgeNS;
    private String cartridgeVersion;
    /**
     * Cached result of computeHashCode, set once per constructor; it stays correct only because no
     * field is assigned after construction.
     */
    private final transient int hashCode;

    public OrderSpecification(OrderSpecificationType orderSpec, String cartridgeNS, String cartridgeVersion) {
        // Validate.notNull throws NullPointerException with this message when orderSpec is null,
        // before any field is touched.
        Validate.notNull(orderSpec, "Invalid constructor parameter: null order specification type.");
        setOrderTypeSource(
            orderSpec.getOrderType().getName(),
            orderSpec.getOrderType().getNamespace(),
            orderSpec.getOrderSource().getName(),
            orderSpec.getOrderSource().getNamespace());
        // If cartridge name/version is provided, use that.
        // Otherwise use the names/versions provided as arguments.
        if (orderSpec.isSetCartridge()) { // NOSONAR
            // A cartridge present on the spec wins, and the cartridgeNS and cartridgeVersion
            // arguments are then ignored entirely.
            this.cartridgeNS = orderSpec.getCartridge().getNamespace();
            this.cartridgeVersion = orderSpec.getCartridge().getVersion();
        } else {
            this.cartridgeNS = cartridgeNS;
            this.cartridgeVersion = cartridgeVersion;
        }
        // Must run after every field is assigned, since it hashes the current field values.
        this.hashCode = computeHashCode(
            this.orderTypeMnemonic, this.orderTypeNS,
            this.orderSourceMnemonic, this.orderSourceNS,
            this.cartridgeNS, this.cartridgeVersion);
    }

    public OrderSpecification(String orderTypeMnemonic, String orderTypeNS,
            String orderSourceMnemonic, String orderSourceNS) {
        // Defaults the cartridge to empty strings rather than null, so ("T","tns","S","sns")
        // equals the six-argument form with "" and "" but not one built with null and null.
        this(orderTypeMnemonic, orderTypeNS, orderSourceMnemonic, orderSourceNS, "", "");
    }

    public OrderSpecification(String orderTypeMnemonic, String orderTypeNS,
            String orderSourceMnemonic, String orderSourceNS,
            String cartridgeNS, String cartridgeVersion) {
        setOrderTypeSource(orderTypeMnemonic, orderTypeNS, orderSourceMnemonic, orderSourceNS);
        this.cartridgeNS = cartridgeNS;
        this.cartridgeVersion = cartridgeVersion;
        this.hashCode = computeHashCode(
            this.orderTypeMnemonic, this.orderTypeNS,
            this.orderSourceMnemonic, this.orderSourceNS,
            this.cartridgeNS, this.cartridgeVersion);
    }


    private void setOrderTypeSource(String orderTypeMnemonic, String orderTypeNS,
            String orderSourceMnemonic, String orderSourceNS) {
        this.orderTypeMnemonic = orderTypeMnemonic;
        this.orderTypeNS = orderTypeNS;
        this.orderSourceMnemonic = orderSourceMnemonic;
        this.orderSourceNS = orderSourceNS;

    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The instanceof check also returns false for null.
        if (!(obj instanceof OrderSpecification)) return false;

        OrderSpecification that = (OrderSpecification) obj;
        // Compares the same six values that computeHashCode hashes, which keeps equal objects on
        // equal hash codes.
        return new EqualsBuilder()
                .append(this.getOrderTypeMnemonic(), that.getOrderTypeMnemonic())
                .append(this.getOrderTypeNS(), that.getOrderTypeNS())
                .append(this.getOrderSourceMnemonic(), that.getOrderSourceMnemonic())
                .append(this.getOrderSourceNS(), that.getOrderSourceNS())
                .append(this.getCartridgeNS(), that.getCartridgeNS())
                .append(this.getCartridgeVersion(), that.getCartridgeVersion())
                .isEquals();
    }

    private int computeHashCode(String orderTypeMnemonic, String orderTypeNS,
                                String orderSourceMnemonic, String orderSourceNS,
                                String cartridgeNS, String cartridgeVersion) {
        return new HashCodeBuilder()
            .append(orderTypeMnemonic)
            .append(orderTypeNS)
            .append(orderSourceMnemonic)
            .append(orderSourceNS)
            .append(cartridgeNS)
            .append(cartridgeVersion)
            .toHashCode();
    }

    @Override
    public int hashCode() {
        // Returns the value fixed at construction instead of recomputing it.
        return this.hashCode;
    }

    public String getOrderTypeMnemonic() {
        return this.orderTypeMnemonic;
    }

    public String getOrderTypeNS() {
        return this.orderTypeNS;
    }

    public String getOrderSourceMnemonic() {
        return this.orderSourceMnemonic;
    }

    public String getOrderSourceNS() {
        return this.orderSourceNS;
    }

    public String getCartridgeNS() {
        return this.cartridgeNS;
    }

    public String getCartridgeVersion() {
        return this.cartridgeVersion;
    }

}
