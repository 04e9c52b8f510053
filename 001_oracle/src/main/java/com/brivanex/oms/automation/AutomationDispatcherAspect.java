/*
 * Counts automation plugin retries by marking each dispatcher with whether its current JMS message
 * was redelivered. Before processMessage runs on an InnerEarExternalReceiverDispatcher, the
 * redelivered flag of the message in the ClusterRequestContext is stored on that dispatcher, or
 * false if it cannot be read. Before runAutomator(int) runs, a stored true value reports one retry
 * to the metrics helper under the dispatcher's plugin name. The runAutomator check reads whatever
 * the latest processMessage advice stored on that dispatcher, so the count depends on
 * processMessage being intercepted first for each message. One instance is created in the static
 * initializer and returned by aspectOf.
 */
package com.brivanex.oms.automation;

import javax.jms.JMSException;

import oracle.communications.ordermanagement.automation.plugin.InnerEarExternalReceiverDispatcher;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.monitoring.dms.helpers.AutomationPluginMetricsHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public final class AutomationDispatcherAspect {
    private static final Log LOG = LogFactory.getLog(AutomationDispatcherAspect.class);
    /**
     * One helper per aspect instance; because aspectOf hands out a single instance, every retry
     * report goes through this object.
     */
    private final AutomationPluginMetricsHelper helper = new AutomationPluginMetricsHelper();

    /**
     * Matches execution of runAutomator(int) only when the target is an
     * InnerEarExternalReceiverDispatcher, and binds that target so the advice can read its flag
     * and plugin name.
     */
    @Pointcut(value = "(target(dispatcher) && execution(* com.brivanex.oms.automation.AutomationDispatcher.runAutomator(int)))",
            argNames = "dispatcher")
    void runAutomatorPC(final InnerEarExternalReceiverDispatcher dispatcher) {
    }

    @Before(value = "runAutomatorPC(dispatcher)", argNames = "dispatcher")
    public void ajc$before$com_brivanex_oms_automation_AutomationDispatcherAspect$1$dc5b2f96(final InnerEarExternalReceiverDispatcher dispatcher) {
        // The flag is false until the processMessage advice stores true, so a dispatcher that has
        // handled no redelivered message reports no retry.
        if (ajc$interMethodDispatch1$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$isJmsMessageRedelivered(dispatcher)) {
            final String pluginName = dispatcher.getPluginName();
            // With a null plugin name the retry is only logged at warn level, and no metric is
            // updated.
            if (pluginName != null) {
                helper.onAutomationPluginRetry(pluginName);
            } else {
                LOG.warn("[Order Metrics Manager] An automation retry was detected, but no metrics update was performed as the plugin name could not be read");
            }
        }
    }

    /**
     * Binds both the dispatcher and the ClusterRequestContext argument of processMessage, so the
     * advice can copy the message's redelivery state onto the dispatcher.
     */
    @Pointcut(value = "(target(dispatcher) && (execution(* com.brivanex.oms.automation.AutomationDispatcher.processMessage" +
            "(oracle.communications.ordermanagement.cluster.message.ClusterRequestContext)) && args(cctx)))",
            argNames = "dispatcher,cctx")
    void processAutomationMessagePC(final InnerEarExternalReceiverDispatcher dispatcher, final ClusterRequestContext cctx) {
    }

    @Before(value = "processAutomationMessagePC(dispatcher, cctx)", argNames = "dispatcher,cctx")
    public void ajc$before$com_brivanex_oms_automation_AutomationDispatcherAspect$2$8dd91e16(final InnerEarExternalReceiverDispatcher dispatcher, final ClusterRequestContext cctx) {
        // Sets the flag before every processMessage, which replaces the previous message's value
        // rather than leaving it in place.
        try {
            ajc$interMethodDispatch1$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$setJmsMessageRedelivered(dispatcher,
                    cctx.getMessage().getJMSRedelivered());
        } catch (JMSException exception) {
            LOG.warn("[Order Metrics Manager] Unable to determine retry status of automation message");
            // Storing false here keeps a true value from an earlier message from being counted
            // again as a retry when getJMSRedelivered throws.
            ajc$interMethodDispatch1$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$setJmsMessageRedelivered(dispatcher,
                    false);
        }
    }

    /**
     * Starts each dispatcher's jmsMessageRedelivered field at false.
     */
    public static void ajc$interFieldInit$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$jmsMessageRedelivered(final InnerEarExternalReceiverDispatcher _this) {
        ajc$interFieldSetDispatch$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$jmsMessageRedelivered(_this,
                false);
    }

    /**
     * Reads the field through the static accessor on the dispatcher class.
     */
    public static boolean ajc$interFieldGetDispatch$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$jmsMessageRedelivered(final InnerEarExternalReceiverDispatcher _this) {
        return InnerEarExternalReceiverDispatcher.ajc$get$jmsMessageRedelivered(_this);
    }

    /**
     * Writes the field through the static setter on the dispatcher class.
     */
    public static void ajc$interFieldSetDispatch$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$jmsMessageRedelivered(final InnerEarExternalReceiverDispatcher _this,
            final boolean jmsMessageRedelivered) {
        InnerEarExternalReceiverDispatcher.ajc$set$jmsMessageRedelivered(_this, jmsMessageRedelivered);
    }

    /**
     * Body of setJmsMessageRedelivered: it only stores the value, with no other side effect.
     */
    public static void ajc$interMethod$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$setJmsMessageRedelivered(final InnerEarExternalReceiverDispatcher _this,
            final boolean jmsMessageRedelivered) {
        ajc$interFieldSetDispatch$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$jmsMessageRedelivered(_this,
                jmsMessageRedelivered);
    }

    /**
     * Calls the dispatcher's setJmsMessageRedelivered, which the advice above uses to store the
     * flag.
     */
    public static void ajc$interMethodDispatch1$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$setJmsMessageRedelivered(final InnerEarExternalReceiverDispatcher _this,
            final boolean jmsMessageRedelivered) {
        _this.setJmsMessageRedelivered(jmsMessageRedelivered);
    }

    /**
     * Body of isJmsMessageRedelivered: returns the stored field unchanged.
     */
    public static boolean ajc$interMethod$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$isJmsMessageRedelivered(final InnerEarExternalReceiverDispatcher _this) {
        return ajc$interFieldGetDispatch$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$jmsMessageRedelivered(_this);
    }

    public static boolean ajc$interMethodDispatch1$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$isJmsMessageRedelivered(final InnerEarExternalReceiverDispatcher _this) {
        return _this.isJmsMessageRedelivered();
    }

    /**
     * Keeps any throwable from the static initializer so aspectOf can report why no instance
     * exists.
     */
    private static Throwable initFailureCause;
    public static AutomationDispatcherAspect ajc$perSingletonInstance;

    static {
        // Catching Throwable lets the class load even if creating the instance fails; the failure
        // surfaces later through aspectOf.
        try {
            postClinit();
        } catch (Throwable throwable) {
            initFailureCause = throwable;
        }
    }

    /**
     * Throws NoAspectBoundException carrying initFailureCause when the static initializer did not
     * create the instance.
     */
    public static AutomationDispatcherAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_brivanex_oms_automation_AutomationDispatcherAspect", initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    /**
     * True only after postClinit has created the instance.
     */
    public static boolean hasAspect() {
        if (ajc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    private static void postClinit() {
        ajc$perSingletonInstance = new AutomationDispatcherAspect();
    }

}
