/*
 * Extends a notification definition with an order source ID, an order type ID and a set of order
 * template nodes, and is built by copying the shared fields from an existing definition. Nodes can
 * still be added after construction, but both IDs are fixed.
 */
package oracle.communications.ordermanagement.model.notification;

import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This represents a data change notification rule.
 */

public class DataChangeNotificationDef extends NotificationDefinition {
    private static final long serialVersionUID = -6451930987113803737L;
    private final Set<OrderTemplateNode> otNodes = new HashSet<>();
    private final Long orderSourceId;
    private final Long orderTypeId;

    /**
     * The fields are copied through the parent constructor that takes them one by one. A null
     * workgroup view ID in notifDef arrives here as 0 via getWorkgroupViewID. Dispatch type,
     * pooler ID and count are not passed, so they keep the parent's defaults.
     */
    public DataChangeNotificationDef(final NotificationDefinition notifDef, final Long orderSourceId, final Long orderTypeId,
            final Set<OrderTemplateNode> otNodes) {
        super(notifDef.getID(), notifDef.getMnemonic(), notifDef.getDescription(), notifDef.getRuleId(), notifDef
                .getPriority(), notifDef.getInterval(), notifDef.getAuthor(), notifDef.getLastStart(),
                notifDef.getLastFinish(), notifDef.getNextStart(), notifDef.getStatus(), notifDef.getLoopText(),
                notifDef.getLoopSource(), notifDef.getType(), notifDef.getCartridgeMetaDataAccessor(), notifDef
                        .getWorkgroupViewID(), notifDef.isEmail());

        // The given set is copied, so later changes to it do not affect this definition; null
        // gives an empty set.
        if (otNodes != null) {
            this.otNodes.addAll(otNodes);
        }

        this.orderSourceId = orderSourceId;
        this.orderTypeId = orderTypeId;

    }

    public DataChangeNotificationDef(final NotificationDefinition notifDef, final Long orderSourceId, final Long orderTypeId) {
        this(notifDef, orderSourceId, orderTypeId, null);
    }

    public Set<OrderTemplateNode> getNodes() {
        return Collections.unmodifiableSet(otNodes);
    }

    /**
     * Null nodes are ignored, and a node equal to one already held is not added twice.
     */
    public void addNode(final OrderTemplateNode otNode) {
        if (otNode != null) {
            otNodes.add(otNode);
        }
    }

    /**
     * The value is unboxed and then reboxed, so a null order source ID given to the constructor
     * makes this throw NullPointerException; the same holds for the order type ID below.
     */
    public Long getOrderSourceId() {
        return orderSourceId.longValue();
    }

    public Long getOrderTypeId() {
        return orderTypeId.longValue();
    }

    @Override
    public String toString() {
        return super.toString() + " orderTemplateNodes: " + getNodes();
    }

}
