/*
 * Request context for an automation message that also carries inbound order info. The info object
 * is returned by getObject under a fixed key, and its plugin name is copied into the inherited
 * plugin field, which the parent uses to look up the configured unit of order.
 */
package oracle.communications.ordermanagement.cluster.message.impl;

import javax.jms.Message;

import oracle.communications.ordermanagement.cluster.message.AutomationInBoundOrderInfo;

public final class AutomationClusterRequestContextImpl extends AutomationEventClusterRequestContextImpl {

    private static final long serialVersionUID = 5868859842732187816L;

    public static final String AUTOMATION_INBOUND_ORDER_INFO = "AutomationInBoundOrderInfo";

    private final AutomationInBoundOrderInfo automationInBoundOrderInfo;

    public AutomationClusterRequestContextImpl(final long orderId, final Message rawMessage,
            final AutomationInBoundOrderInfo automationInBoundOrderInfo) {
        super(orderId, rawMessage);
        this.automationInBoundOrderInfo = automationInBoundOrderInfo;
        // A null info object leaves the plugin name null, so no unit of order is configured and
        // the redirect stops early.
        if (automationInBoundOrderInfo != null) {
            setPluginName(automationInBoundOrderInfo.getPluginName());
        }
    }

    @Override
    public Object getObject(final String osmObjectName) {
        Object ret = null;
        // Any other key yields null, including the parent's internal-event keys; a null name
        // throws NullPointerException.
        if (osmObjectName.equals(AUTOMATION_INBOUND_ORDER_INFO)) {
            ret = this.automationInBoundOrderInfo;
        }
        return ret;
    }

    @Override
    public boolean isClusterable() {
        return true;
    }
}
