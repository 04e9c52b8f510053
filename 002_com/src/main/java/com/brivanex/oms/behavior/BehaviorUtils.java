/*
 * Puts Serializable objects on the behaviors JMS queue as ObjectMessages, by one of two paths. The
 * static sendMessage looks up the connection factory and queue through JNDI on first use, caches
 * them in static fields, then opens a connection, session and sender for each call and closes them
 * in its finally block. The instance path keeps one connection open across sends: call
 * createQueueConnection, then sendMessage_internal as often as needed, then closeQueueConnection.
 * Both paths share the cached factory and queue. The remaining static methods look up the user
 * session and event dispatcher beans through JNDI.
 */
package com.brivanex.oms.behavior;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.eventengine.EventDispatcherLocal;
import oracle.communications.ordermanagement.security.UserSessionLocal;

public class BehaviorUtils {
    public static final String TASK_ASSIGNMENT_BEHAVIOR = "A";
    public static final String LAST_USER_PROPERTY = "LAST_USER";
    public static final int ROUND_ROBIN_BEHAVIOR_ID = 1;
    public static final String BEHAVIOR_QUEUE_NAME = "mslv/oms/oms1/internal/jms/behaviors";
    private static final String FACTORY_NAME = "mslv/oms/oms1/internal/jms/ConnectionFactory";
    /**
     * Static and shared by both send paths; queueInit is set only by initQueue, while lookupQueue
     * checks these two fields for null instead.
     */
    private static QueueConnectionFactory connectionFactory = null;
    private static Queue queue = null;
    private static boolean queueInit = false;
    /**
     * Per-instance objects, filled lazily by createQueueConnection and reset to null by
     * closeQueueConnection so the same instance can connect again.
     */
    private QueueConnection queueConnection = null;
    private QueueSession session = null;
    private QueueSender qSender = null;

    public static void sendMessage(Serializable object) {
        QueueConnection qConn = null;
        QueueSession session = null;
        QueueSender qSender = null;
        try {
            // The JNDI lookups run only on the first call; later calls reuse the cached factory
            // and queue.
            if (!queueInit) {
                initQueue();
            }
            qConn = connectionFactory.createQueueConnection();
            // A non-transacted, auto-acknowledge session, so the message goes out at send without
            // any commit.
            session = qConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            qSender = session.createSender(queue);
            qConn.start();
            ObjectMessage m = session.createObjectMessage();
            m.setObject(object);
            qSender.send(m);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes in reverse order of creation, each in its own try, so a failing close does
            // not skip the later ones.
            if (qSender != null) {
                try {
                    qSender.close();
                } catch (JMSException e) {
                    e.printStackTrace();
                }
            }

            if (session != null) {
                try {
                    session.close();
                } catch (JMSException e) {
                    e.printStackTrace();
                }
            }

            if (qConn != null) {
                try {
                    qConn.close();
                } catch (JMSException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up both objects unconditionally, replacing any cached values, and ignores errors from
     * closing the context.
     */
    public static void initQueue() throws Exception {
        InitialContext ctx = new InitialContext();
        connectionFactory = (QueueConnectionFactory) ctx.lookup(FACTORY_NAME);
        queue = (Queue) ctx.lookup(BEHAVIOR_QUEUE_NAME);
        queueInit = true;
        try {
            ctx.close();
        } catch (Exception xe) {
        }
    }

    /**
     * Needs createQueueConnection first, since it uses session and qSender. A JMS send sets the
     * message's priority from the sender's, so qSender.setPriority is the call that takes effect;
     * JMS priorities run from 0 to 9. Failures are printed and then rethrown.
     */
    public void sendMessage_internal(Serializable object, short priority) throws Exception {
        try {
            ObjectMessage m = session.createObjectMessage();
            m.setObject(object);
            m.setJMSPriority(priority);
            qSender.setPriority(priority);
            qSender.send(m);
        } catch (Exception e) {
            e.printStackTrace();
            throw (e);
        }
    }

    /**
     * Looks up only whichever of the factory and queue is still null, and creates a context only
     * in that case, so once both are cached no JNDI call is made.
     */
    private static void lookupQueue() throws Exception {
        InitialContext ctx = null;
        if (connectionFactory == null || queue == null) {
            ctx = new InitialContext();
        }
        if (connectionFactory == null) {
            connectionFactory = (QueueConnectionFactory) ctx.lookup(FACTORY_NAME);
        }
        if (queue == null) {
            queue = (Queue) ctx.lookup(BEHAVIOR_QUEUE_NAME);
        }
        if (ctx != null) {
            try {
                ctx.close();
            } catch (Exception xe) {
            }
            ctx = null;
        }
    }

    /**
     * Each step runs only when its field is null, so repeated calls reuse the open connection,
     * session and sender.
     */
    public void createQueueConnection() throws Exception {
        lookupQueue();
        if (queueConnection == null) {
            queueConnection = connectionFactory.createQueueConnection();
        }
        if (session == null) {
            session = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        }
        if (qSender == null) {
            qSender = session.createSender(queue);
        }
    }

    /**
     * Each field is set to null even when its close throws, so a later createQueueConnection
     * builds fresh objects.
     */
    public void closeQueueConnection() {
        if (qSender != null) {
            try {
                qSender.close();
            } catch (Exception exept1) {
                exept1.printStackTrace();
            }
            qSender = null;
        }

        if (session != null) {
            try {
                session.close();
            } catch (Exception exept1) {
                exept1.printStackTrace();
            }
            session = null;
        }

        if (queueConnection != null) {
            try {
                queueConnection.close();
            } catch (Exception exept1) {
                exept1.printStackTrace();
            }
            queueConnection = null;
        }
    }

    /**
     * Returns the user session bean from its portable JNDI name; disconnectOMS ends it with
     * remove.
     */
    public static UserSessionLocal getOMSSession() throws NamingException {
        return (UserSessionLocal) InitialContext.doLookup(UserSessionLocal.PORTABLE_JNDI_NAME);
    }

    public static void disconnectOMS(UserSessionLocal omsSession) {
        omsSession.remove();
    }

    public static EventDispatcherLocal getEventDispatcher() throws NamingException {
        return (EventDispatcherLocal) InitialContext.doLookup(EventDispatcherLocal.PORTABLE_JNDI_NAME);
    }
}
