package com.brivanex.oms.poller;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.j2ee.J2EEService;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.model.MetaData;

import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.timer.Timer;
import javax.naming.InitialContext;

import oracle.communications.ordermanagement.eventengine.EventDispatcherLocal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Polls on a JMX timer; each tick runs the event dispatcher's timeout processing, skipping ticks
 * that overlap a run still in progress.
 */
public class EventPoller implements NotificationListener {

    private static final Log LOG = LogFactory.getLog(EventPoller.class);
    private static final String TIMER_DOMAIN_NAME = "OMS";
    private static final String TIMER_KEY_NAME = ":type=";
    private static final int POLL_INTERVAL_MS = 5 * 1000; // period in ms.

    private Timer timer = null;
    private ObjectName timerObjectName = null;

    /**
     * Static, so the no-overlap rule holds across every EventPoller instance in this class loader,
     * not per instance.
     */
    private static final ReentrantLock rLock = new ReentrantLock();

    MBeanServer server;

    public void start(final MetaData metaData) throws OMSException {
        LOG.info("Initializing Event Poller - Running");

        // Interval in milliseconds; falls back to 5000 ms when the parameter is absent.
        int interval = metaData.getParameterAsInt("event_poller_interval", POLL_INTERVAL_MS);

        try {
            startTimer("EventDispatcherTimer", interval);
            LOG.info("Initializing Event Poller - Completed");
        } catch (Exception ex) {
            throw new OMSException("Initializing Event Poller - Failed", ex);
        }
    }

    private void startTimer(final String timerTypeValue, final int interval) throws Exception {
        J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
        server = j2eeService.getMBeanServer();

        // A fresh Timer is created on every start, but it is registered only if no MBean already
        // holds the name, so a restart can leave this instance's timer unregistered.
        timer = new Timer();
        // Builds the name "OMS:type=EventDispatcherTimer" for the timer started by start().
        timerObjectName = new ObjectName(TIMER_DOMAIN_NAME + TIMER_KEY_NAME
            + timerTypeValue);

        if (!server.isRegistered(timerObjectName)) {
            server.registerMBean(timer, timerObjectName);
        }

        // Handler will be listener
        server.addNotificationListener(timerObjectName, this, null, null);
        // The first notification fires now and then repeats every interval ms until the timer is
        // stopped.
        timer.addNotification("jmx.testing", "OMS Poller Message", null, new Date(),
            interval);
        // Listener and notification are set up before start so that the first tick is not lost.
        timer.start();
    }

    /*
     * Call application specific timeout-handler. If the previous invocation of
     * the handler has not yet completed, then the invocation is discarded.
     */
    public void handleNotification(final Notification pNotification, final Object pHandback) {
        try {
            // The dispatcher is looked up on every tick rather than cached, so a lookup failure
            // affects only that tick.
            EventDispatcherLocal eventDispatcher = (EventDispatcherLocal) InitialContext.doLookup(
                EventDispatcherLocal.PORTABLE_JNDI_NAME);

            // tryLock does not wait: if a previous tick is still processing, this tick is dropped
            // rather than queued.
            if (rLock.tryLock()) {
                try {
                    eventDispatcher.processTimeout();
                } finally {
                    rLock.unlock();
                }
            }
        } catch (final Exception x) {
            // continue timeout
            LOG.error("Failed to process events", x);
        }
    }

    public void stopTimer() {
        LOG.info("Stopping Event Poller - Running");
        // Stopping works even if start never ran or failed part way; each step is guarded or its
        // failure is logged.
        if (timer != null) {
            timer.removeAllNotifications();
            timer.stop();
        }
        try {
            // Runs even when server is null; the resulting exception is caught and logged.
            server.removeNotificationListener(timerObjectName, this);
        } catch (Throwable x) {
            LOG.info("Unable to removeNotificationListener[" + timerObjectName + "]", x);
        }

        // Unregisters by name, which may remove an MBean registered by another start rather than
        // this timer.
        if (server != null) {
            try {
                server.unregisterMBean(timerObjectName);
            } catch (Throwable x) {
                LOG.info("Unable to unregister mbean[" + timerObjectName + "]", x);
            }
        }
        LOG.info("Stopping Event Poller - Completed");
    }

}
