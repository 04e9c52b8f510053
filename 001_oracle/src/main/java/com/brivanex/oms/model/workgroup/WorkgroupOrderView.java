package com.brivanex.oms.model.workgroup;

import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;

import java.io.Serializable;

import oracle.communications.ordermanagement.metadata.WorkgroupViewDef;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * WorkgroupOrderView Class
 * <p/>
 * Maps Workgroup,OrderType,OrderSource to a view
 */
public class WorkgroupOrderView implements WorkgroupViewDef, Serializable {
    private static final long serialVersionUID = -2300250108535226564L;
    private final long workgroupID;
    private final String workgroupMnemonic;
    private final OrderType orderType;
    private final OrderSource orderSource;
    private final ViewTemplate view;
    private boolean isDefault;
    private boolean isSummary;
    private boolean isDetail;

    /**
     * Hash code.
     */
    private transient volatile int hashCode;

    /**
     * String representation.
     */
    private transient String toString;

    /**
     * Creates a new workgroup view instance.
     *
     * @param type         order type
     * @param source       order source
     * @param viewTemplate a view for the order type, source.
     */
    public WorkgroupOrderView(long wkgpID, String wgMnemonic, OrderType type, OrderSource source, ViewTemplate viewTemplate, boolean isDefault, boolean isSummary, boolean isDetail) {
        // The mnemonic must be non-blank and type, source and view template non-null; equals,
        // hashCode and toString dereference these without null checks.
        Validate.isTrue(StringUtils.isNotBlank(wgMnemonic), "Workgroup mnemonic {0} is not valid.", wgMnemonic);
        Validate.notNull(type, "Order type is null.");
        Validate.notNull(source, "Order source is null.");
        Validate.notNull(viewTemplate, "Order definition view template for type/source {0}/{1} is null.", type, source);

        workgroupID = wkgpID;
        workgroupMnemonic = wgMnemonic;
        orderType = type;
        orderSource = source;
        view = viewTemplate;
        this.isDefault = isDefault;
        this.isSummary = isSummary;
        this.isDetail = isDetail;
    }

    /**
     * Retrieves the workgrpup mnemonic.
     *
     * @return the workgroup mnemonic.
     */
    @Override
    public String getWorkgroupMnemonic() {
        return workgroupMnemonic;
    }

    public long getWorkgroupID() {
        return workgroupID;
    }

    /**
     * Retrieves the order type
     *
     * @return the order type
     */
    public OrderType getOrderType() {
        return orderType;
    }

    /**
     * Retrieves the order source
     *
     * @return the order source
     */
    public OrderSource getOrderSource() {
        return orderSource;
    }

    /**
     * Retrieves the view mnemonic.
     *
     * @return the view mnemonic
     */
    @Override
    public String getViewMnemonic() {
        return view.getMnemonic();
    }

    public ViewTemplate getViewTemplate() {
        return view;
    }

    /**
     * Requires the view template to return a cartridge; a null cartridge fails here.
     */
    public long getCartridgeID() {
        return view.getCartridge().getID();
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param o the reference object with which to compare.
     * @return true only if the specified object is a WorkgroupOrderView instance.
     *         and has the same workgroup mmnemonic, order type/source and view mnemonic
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WorkgroupOrderView)) {
            return false;
        }
        final WorkgroupOrderView woi = (WorkgroupOrderView) o;
        // Equality uses the workgroup mnemonic, type, source and view mnemonic only. The workgroup
        // id and the default, summary and detail flags are ignored, so views differing only in
        // those flags collide in sets and maps.
        return workgroupMnemonic.equals(woi.workgroupMnemonic)
                && orderType.equals(woi.orderType)
                && orderSource.equals(woi.orderSource)
                && ObjectUtils.equals(view.getMnemonic(), woi.view.getMnemonic());
    }

    /**
     * Returns a hash code value for the object. This method is supported for the
     * benefit of hash tables such as those provided by java.util.Hashtable.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {
        // Cached after the first call. It uses the same fields as equals, with a null view
        // mnemonic hashing to 0 to match the null-tolerant comparison. Mutating the flags does not
        // affect it.
        if (hashCode == 0) {
            int seed = 17;
            int prime = 37;
            int result = seed;
            result = prime * result + workgroupMnemonic.hashCode();
            result = prime * result + orderType.hashCode();
            result = prime * result + orderSource.hashCode();
            result = prime * result + ((view.getMnemonic() == null) ? 0 : view.getMnemonic().hashCode());
            hashCode = result;
        }
        return hashCode;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        if (toString == null) {
            // Cached on first call; gives, for example, "WG1=VIEW@type/source".
            toString = workgroupMnemonic + "=" + view.getMnemonic() + "@" + orderType + "/" + orderSource;
        }
        return toString;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    /**
     * The flags are mutable but take no part in equals or hashCode, so changing them on an element
     * already held in a hash set is harmless.
     */
    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isSummary() {
        return this.isSummary;
    }

    public void setIsSummary(boolean isSummary) {
        this.isSummary = isSummary;
    }

    public boolean isDetail() {
        return this.isDetail;
    }

    public void setIsDetail(boolean isDetail) {
        this.isDetail = isDetail;
    }
}
