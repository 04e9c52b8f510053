/*
 * Extends the internal-event context with an optional automation plugin name, which decides the
 * configured unit of order. With a plugin name, the value comes from AutomationPluginManager for
 * that plugin and the context's order id; without one, it is null. getObject is overridden to
 * return null for every key, so the parent's internal-event objects are not reachable through this
 * type.
 */
package oracle.communications.ordermanagement.cluster.message.impl;

import javax.jms.Message;

import oracle.communications.ordermanagement.automation.plugin.AutomationPluginManager;

public class AutomationEventClusterRequestContextImpl extends InternalEventClusterRequestContextImpl {

    private static final long serialVersionUID = -6384636841699089140L;

    protected String pluginName;

    public AutomationEventClusterRequestContextImpl(final long orderId, final Message rawMessage, final long... additionalOrderIds) {
        super(orderId, rawMessage, additionalOrderIds);
    }

    public AutomationEventClusterRequestContextImpl(final long orderId, final Message rawMessage, final String pluginName,
            final long... additionalOrderIds) {
        // Delegates to the varargs constructor first so every order id is registered for ownership
        // before the plugin name is stored.
        this(orderId, rawMessage, additionalOrderIds);
        this.pluginName = pluginName;
    }

    @Override
    public Object getObject(final String osmObjectName) {
        return null;
    }

    @Override
    public String getUnitOfOrderNameAsConfigured() {
        // Get the unit of order concurrency that we are configured in, if any

        String ret = null;
        if (this.pluginName != null) {
            ret = AutomationPluginManager.getAutomationConcurrencyUnitOfOrderValue(getPluginName(), getOrderId());
        }
        return ret;
    }

    protected String getPluginName() {
        return this.pluginName;
    }

    protected void setPluginName(final String pluginName) {
        this.pluginName = pluginName;
    }
}
