package com.brivanex.oms.view.rule.helper;

import com.brivanex.oms.j2ee.J2EEServiceFactory;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.javaee.JMSRedeliveryConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends, receives and copies JMS messages for one destination, looked up by its JNDI name through
 * a connection factory (the internal OSM factory unless another is named). Helpers are cached per
 * destination; clearInstance drops a cached helper, for example after a failed send.
 * <p>
 * Each operation opens a connection from the factory and closes it when done, so a send or receive
 * made inside a container transaction takes part in that transaction.
 * <p>
 * The static methods read message properties: the unit of order, the delivery count against the
 * redelivery limit configured for the source destination, and the original source destination.
 */
public class JMSHelper {

    private static final Log LOG = LogFactory.getLog(JMSHelper.class);

    /**
     * JNDI name of the connection factory used when no factory is named.
     */
    public static final String DEFAULT_CONNECTION_FACTORY = "mslv/oms/oms1/internal/jms/ConnectionFactory";

    /**
     * Destination used when a message does not name its original source destination.
     */
    private static final String DEFAULT_SOURCE_DESTINATION = "mslv/oms/oms1/internal/jms/events";

    /**
     * Message property naming the JNDI name of the destination a message was first received from.
     */
    private static final String ORIGINAL_SOURCE_DESTINATION_PROPERTY = "ORACLE_OSM_JMS_JNDI_NAME";

    /**
     * Message property carrying the event type of the messages sent with sendMessageNoWait.
     */
    private static final String EVENT_TYPE_PROPERTY = "ORACLE_CGBU_EVENT_TYPE";

    /**
     * Provider property in which the application server keeps the unit of order of a message.
     */
    private static final String UNIT_OF_ORDER_PROPERTY = "JMS_BEA_UnitOfOrder";

    /**
     * Standard property counting the deliveries of a message; the first delivery is 1.
     */
    private static final String DELIVERY_COUNT_PROPERTY = "JMSXDeliveryCount";

    /**
     * Keyed by factory, destination and selector (see key). Entries leave only through
     * clearInstance or replacement by instance(destination, notBefore).
     */
    private static final ConcurrentMap<String, JMSHelper> INSTANCES = new ConcurrentHashMap<String, JMSHelper>();

    /**
     * Redelivery configuration of the deployed destinations by JNDI name; read once, when first
     * needed.
     */
    private static volatile Map<String, JMSRedeliveryConfiguration> redeliveryConfigurations;

    private final String factoryName;
    private final String destination;
    private final String messageSelector;
    /**
     * Compared with notBefore to decide whether a cached helper is too old to reuse.
     */
    private final long creationTime = System.currentTimeMillis();

    /**
     * Looked up lazily and kept for this helper's lifetime. Two threads may both look up at once,
     * and the later write wins.
     */
    private volatile ConnectionFactory connectionFactory;
    private volatile Destination jmsDestination;

    private JMSHelper(final String factoryName, final String destination, final String messageSelector) {
        // A null factory is normalised here and in key, so the factory name and the cache key
        // always agree.
        this.factoryName = factoryName == null ? DEFAULT_CONNECTION_FACTORY : factoryName;
        this.destination = destination;
        this.messageSelector = messageSelector;
    }

    /**
     * @return the cached helper for the destination, using the default connection factory
     */
    public static JMSHelper instance(final String destination) {
        return instance(null, destination, null);
    }

    /**
     * @return the cached helper for the destination and connection factory (null for the default)
     */
    public static JMSHelper instance(final String factoryName, final String destination) {
        return instance(factoryName, destination, null);
    }

    /**
     * @return the cached helper for the destination, connection factory (null for the default) and
     *         the selector its receive methods use (null for none)
     */
    public static JMSHelper instance(final String factoryName, final String destination, final String messageSelector) {
        final String key = key(factoryName, destination, messageSelector);
        JMSHelper helper = INSTANCES.get(key);
        if (helper == null) {
            final JMSHelper created = new JMSHelper(factoryName, destination, messageSelector);
            // putIfAbsent makes concurrent callers share one helper. The losing instance is
            // discarded, which is cheap because it has done no lookups yet.
            helper = INSTANCES.putIfAbsent(key, created);
            if (helper == null) {
                helper = created;
            }
        }
        return helper;
    }

    /**
     * Like {@link #instance(String)}, but a cached helper made before the given time is replaced by
     * a new one.
     *
     * @param notBefore time in milliseconds; helpers created earlier are not reused
     */
    public static JMSHelper instance(final String destination, final long notBefore) {
        final String key = key(null, destination, null);
        JMSHelper helper = INSTANCES.get(key);
        // put, not putIfAbsent: callers racing past an old helper may each get their own new one,
        // and the last one stays cached.
        if (helper == null || helper.creationTime < notBefore) {
            helper = new JMSHelper(null, destination, null);
            INSTANCES.put(key, helper);
        }
        return helper;
    }

    /**
     * Drops the cached helper of the destination (default connection factory, no selector), so the
     * next instance call looks the factory and destination up again.
     */
    public static void clearInstance(final String destination) {
        // Only the entry with the default factory and no selector is removed. Helpers for a named
        // factory or a selector stay cached.
        INSTANCES.remove(key(null, destination, null));
    }

    private static String key(final String factoryName, final String destination, final String messageSelector) {
        // A null factory and the default factory name give the same key, as do a null and an empty
        // selector. For example, instance("q") keys as DEFAULT_CONNECTION_FACTORY + "|q|".
        return (factoryName == null ? DEFAULT_CONNECTION_FACTORY : factoryName) + '|' + destination + '|'
            + (messageSelector == null ? "" : messageSelector);
    }

    /**
     * @return the JNDI name of the destination
     */
    public String getDestination() {
        return destination;
    }

    /**
     * @return the JNDI name of the connection factory
     */
    public String getFactoryName() {
        return factoryName;
    }

    public TextMessage createTextMessage() throws JMSException {
        return createTextMessage(null);
    }

    public TextMessage createTextMessage(final String text) throws JMSException {
        // The message outlives the connection that created it. send uses a new connection of its
        // own.
        final Connection connection = createConnection();
        try {
            return createSession(connection).createTextMessage(text);
        } finally {
            close(connection);
        }
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        final Connection connection = createConnection();
        try {
            return createSession(connection).createObjectMessage();
        } finally {
            close(connection);
        }
    }

    public BytesMessage createBytesMessage() throws JMSException {
        final Connection connection = createConnection();
        try {
            return createSession(connection).createBytesMessage();
        } finally {
            close(connection);
        }
    }

    /**
     * Makes a new message of the same kind with the same body, application properties, correlation
     * id, type and priority, ready to be sent again.
     */
    public Message copyMessage(final Message message) throws JMSException {
        final Connection connection = createConnection();
        final Message copy;
        try {
            final Session session = createSession(connection);
            if (message instanceof TextMessage) {
                copy = session.createTextMessage(((TextMessage) message).getText());
            } else if (message instanceof ObjectMessage) {
                copy = session.createObjectMessage(((ObjectMessage) message).getObject());
            } else if (message instanceof BytesMessage) {
                final BytesMessage source = (BytesMessage) message;
                // reset makes the body readable from the start, which getBodyLength and readBytes
                // need even if the source was already read.
                source.reset();
                final byte[] body = new byte[(int) source.getBodyLength()];
                source.readBytes(body);
                final BytesMessage bytes = session.createBytesMessage();
                bytes.writeBytes(body);
                copy = bytes;
            } else if (message instanceof MapMessage) {
                final MapMessage source = (MapMessage) message;
                final MapMessage map = session.createMapMessage();
                for (final Enumeration<?> names = source.getMapNames(); names.hasMoreElements();) {
                    final String name = (String) names.nextElement();
                    map.setObject(name, source.getObject(name));
                }
                copy = map;
            } else if (message instanceof StreamMessage) {
                final StreamMessage source = (StreamMessage) message;
                source.reset();
                final StreamMessage stream = session.createStreamMessage();
                try {
                    // The loop ends only when readObject throws MessageEOFException at the end of
                    // the body.
                    while (true) {
                        stream.writeObject(source.readObject());
                    }
                } catch (final javax.jms.MessageEOFException endOfStream) {
                    // the whole body has been copied
                }
                copy = stream;
            } else {
                // For any other kind, only the headers and properties set below are carried over,
                // not a body.
                copy = session.createMessage();
            }
        } finally {
            close(connection);
        }
        // JMSX and JMS_ properties are skipped. The copy therefore starts without the source's
        // delivery count or unit of order, and a unit of order has to be passed to send again.
        setMessagePropertiesFromMap(copy, copyMessagePropertiesAsMap(message, true, true));
        // Message id, timestamp, destination and expiration are not copied. The send assigns them
        // anew.
        copy.setJMSCorrelationID(message.getJMSCorrelationID());
        copy.setJMSType(message.getJMSType());
        copy.setJMSPriority(message.getJMSPriority());
        return copy;
    }

    /**
     * Sends the message to the destination with its own priority.
     */
    public void sendMessageNoResponse(final Message message) throws JMSException {
        send(message, 0L, null);
    }

    /**
     * @param deliveryDelay milliseconds before the message is delivered; 0 for none
     */
    public void sendMessageNoResponse(final Message message, final long deliveryDelay) throws JMSException {
        send(message, deliveryDelay, null);
    }

    /**
     * @param unitOfOrder messages of the same unit of order are processed one at a time, in order
     */
    public void sendMessageNoResponse(final Message message, final String unitOfOrder) throws JMSException {
        send(message, 0L, unitOfOrder);
    }

    public void sendMessageNoResponse(final Message message, final long deliveryDelay, final String unitOfOrder) throws JMSException {
        send(message, deliveryDelay, unitOfOrder);
    }

    /**
     * Sends the text as a text message carrying the event type property.
     */
    public void sendMessageNoWait(final String text, final String eventType, final int priority) throws JMSException {
        final TextMessage message = createTextMessage(text);
        message.setStringProperty(EVENT_TYPE_PROPERTY, eventType);
        message.setJMSPriority(priority);
        send(message, 0L, null);
    }

    /**
     * Sends the object as an object message carrying the event type property.
     */
    public void sendMessageNoWait(final Serializable object, final String eventType, final int priority) throws JMSException {
        sendMessageNoWait(object, eventType, priority, 0L);
    }

    /**
     * @param deliveryDelay milliseconds before the message is delivered; 0 for none
     */
    public void sendMessageNoWait(final Serializable object, final String eventType, final int priority, final long deliveryDelay)
        throws JMSException {
        final ObjectMessage message = createObjectMessage();
        message.setObject(object);
        message.setStringProperty(EVENT_TYPE_PROPERTY, eventType);
        message.setJMSPriority(priority);
        send(message, deliveryDelay, null);
    }

    /**
     * Waits up to the timeout for a message on the destination that matches the selector.
     *
     * @return the message, or null if none arrived in time
     */
    public Message receive(final long timeout) throws JMSException {
        final Connection connection = createConnection();
        try {
            // A connection that is not started delivers no messages to its consumers.
            connection.start();
            // The consumer lives only for this call and is closed with the connection.
            final MessageConsumer consumer = createSession(connection).createConsumer(getJMSDestination(), messageSelector);
            return consumer.receive(timeout);
        } finally {
            close(connection);
        }
    }

    /**
     * @return a message waiting on the destination that matches the selector, or null
     */
    public Message receiveNoWait() throws JMSException {
        final Connection connection = createConnection();
        try {
            connection.start();
            final MessageConsumer consumer = createSession(connection).createConsumer(getJMSDestination(), messageSelector);
            return consumer.receiveNoWait();
        } finally {
            close(connection);
        }
    }

    private void send(final Message message, final long deliveryDelay, final String unitOfOrder) throws JMSException {
        final Connection connection = createConnection();
        try {
            final MessageProducer producer = createSession(connection).createProducer(getJMSDestination());
            // Zero or a negative delay leaves the producer's default delivery delay.
            if (deliveryDelay > 0) {
                producer.setDeliveryDelay(deliveryDelay);
            }
            if (unitOfOrder != null) {
                // The unit of order must be set before the send so that it applies to this
                // message.
                setUnitOfOrder(producer, message, unitOfOrder);
            }
            // The priority is passed explicitly because a plain send would overwrite the message's
            // priority with the producer's default. This keeps what sendMessageNoWait set.
            producer.send(message, producer.getDeliveryMode(), message.getJMSPriority(), producer.getTimeToLive());
            // The guard avoids building the log text when debug is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Sent message[" + message.getJMSMessageID() + "] to destination[" + destination + "]");
            }
        } finally {
            close(connection);
        }
    }

    /**
     * The unit of order is a producer setting of the application server's JMS; where the producer
     * does not offer it, the provider property is set on the message.
     */
    private static void setUnitOfOrder(final MessageProducer producer, final Message message, final String unitOfOrder)
        throws JMSException {
        try {
            // setUnitOfOrder is looked up by reflection because it is not part of the standard
            // MessageProducer interface.
            final Method method = producer.getClass().getMethod("setUnitOfOrder", String.class);
            method.invoke(producer, unitOfOrder);
        } catch (final NoSuchMethodException e) {
            message.setStringProperty(UNIT_OF_ORDER_PROPERTY, unitOfOrder);
        } catch (final Exception e) {
            final JMSException jmsException = new JMSException("Cannot set unit of order[" + unitOfOrder + "]: " + e);
            jmsException.initCause(e);
            throw jmsException;
        }
    }

    private Connection createConnection() throws JMSException {
        return getConnectionFactory().createConnection();
    }

    private static Session createSession(final Connection connection) throws JMSException {
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    private static void close(final Connection connection) {
        try {
            // Closing the connection also closes the session, producer or consumer made on it.
            connection.close();
        } catch (final JMSException e) {
            LOG.warn("Cannot close JMS connection", e);
        }
    }

    private ConnectionFactory getConnectionFactory() throws JMSException {
        if (connectionFactory == null) {
            connectionFactory = (ConnectionFactory) lookup(factoryName);
        }
        return connectionFactory;
    }

    private Destination getJMSDestination() throws JMSException {
        if (jmsDestination == null) {
            jmsDestination = (Destination) lookup(destination);
        }
        return jmsDestination;
    }

    private static Object lookup(final String jndiName) throws JMSException {
        InitialContext context = null;
        try {
            // A fresh context is created for each lookup and closed in finally, whether the lookup
            // succeeds or fails.
            context = new InitialContext();
            return context.lookup(jndiName);
        } catch (final NamingException e) {
            final JMSException jmsException = new JMSException("Cannot look up JMS object[" + jndiName + "]: " + e.getMessage());
            // The naming failure is set both as linked exception and as cause, so JMS-aware and
            // generic handlers both see it.
            jmsException.setLinkedException(e);
            jmsException.initCause(e);
            throw jmsException;
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (final NamingException e) {
                    // nothing left to release
                }
            }
        }
    }

    /**
     * @return the names of the message's properties
     */
    public static Iterable<String> getPropertyNamesAsIterable(final Message message) throws JMSException {
        // The enumeration is taken once, so the returned Iterable can be iterated only once. A
        // second iteration finds no names.
        final Enumeration<?> names = message.getPropertyNames();
        return new Iterable<String>() {
            @Override
            public Iterator<String> iterator() {
                return new Iterator<String>() {
                    @Override
                    public boolean hasNext() {
                        return names.hasMoreElements();
                    }

                    @Override
                    public String next() {
                        return (String) names.nextElement();
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * @param skipJMSXProperties leave out the JMSX properties set by the provider
     * @param skipProviderProperties leave out the JMS_ vendor properties
     * @return the message properties by name, in the order the message lists them
     */
    public static Map<String, Serializable> copyMessagePropertiesAsMap(final Message message, final boolean skipJMSXProperties,
                                                                       final boolean skipProviderProperties) throws JMSException {
        final Map<String, Serializable> properties = new LinkedHashMap<String, Serializable>();
        for (final String name : getPropertyNamesAsIterable(message)) {
            // For example, JMSXDeliveryCount. The prefix check also drops any application property
            // that starts with JMSX.
            if (skipJMSXProperties && name.startsWith("JMSX")) {
                continue;
            }
            // For example, JMS_BEA_UnitOfOrder.
            if (skipProviderProperties && name.startsWith("JMS_")) {
                continue;
            }
            properties.put(name, (Serializable) message.getObjectProperty(name));
        }
        return properties;
    }

    /**
     * Sets each entry of the map as a property of the message.
     */
    public static void setMessagePropertiesFromMap(final Message message, final Map<String, ? extends Object> properties)
        throws JMSException {
        if (properties == null) {
            return;
        }
        for (final Map.Entry<String, ? extends Object> property : properties.entrySet()) {
            // Values must be types JMS accepts as properties, that is boxed primitives or String.
            // Others are refused with a JMSException.
            message.setObjectProperty(property.getKey(), property.getValue());
        }
    }

    /**
     * @return the message id, correlation id, destination, redelivery flag and every property of
     *         the message, one per line
     */
    public static String getMessageProperties(final Message message) throws JMSException {
        final String lineSeparator = System.getProperty("line.separator");
        final StringBuilder text = new StringBuilder();
        text.append("JMSMessageID=").append(message.getJMSMessageID()).append(lineSeparator);
        text.append("JMSCorrelationID=").append(message.getJMSCorrelationID()).append(lineSeparator);
        text.append("JMSDestination=").append(message.getJMSDestination()).append(lineSeparator);
        // Only lines between entries get a separator, so the text has no trailing separator.
        text.append("JMSRedelivered=").append(message.getJMSRedelivered());
        for (final String name : getPropertyNamesAsIterable(message)) {
            text.append(lineSeparator).append(name).append('=').append(message.getObjectProperty(name));
        }
        return text.toString();
    }

    /**
     * @return the JNDI name of the destination the message was first received from; the internal
     *         events queue when the message does not name one
     */
    public static String getOriginalSourceDestinationJndiName(final Message message) throws JMSException {
        final String jndiName = message.getStringProperty(ORIGINAL_SOURCE_DESTINATION_PROPERTY);
        // An empty property counts as missing.
        return jndiName == null || jndiName.length() == 0 ? DEFAULT_SOURCE_DESTINATION : jndiName;
    }

    public static boolean hasUnitOfOrder(final Message message) throws JMSException {
        // Both checks are needed: a property can exist with a null value, and that counts as no
        // unit of order.
        return message.propertyExists(UNIT_OF_ORDER_PROPERTY) && message.getStringProperty(UNIT_OF_ORDER_PROPERTY) != null;
    }

    /**
     * @return the unit of order of the message, or null
     */
    public static String getUnitOfOrder(final Message message) throws JMSException {
        return message.getStringProperty(UNIT_OF_ORDER_PROPERTY);
    }

    /**
     * @return true if the message has been redelivered more often than the redelivery limit of the
     *         destination; a destination without a limit never is
     */
    public static boolean isBeyondRedeliveryLimit(final Message message, final String destinationJndiName) throws JMSException {
        final JMSRedeliveryConfiguration configuration = getRedeliveryConfiguration(destinationJndiName);
        // A negative limit means no limit. With limit 2, deliveries 1, 2 and 3 give redelivery
        // counts 0, 1 and 2. The fourth delivery (count 3) is the first beyond the limit.
        return configuration != null && configuration.getRedeliveryLimit() >= 0
            && getRedeliveryCount(message) > configuration.getRedeliveryLimit();
    }

    /**
     * @return true if this delivery of the message is the last one the redelivery limit of the
     *         destination allows
     */
    public static boolean isLastRedelivery(final Message message, final String destinationJndiName) throws JMSException {
        final JMSRedeliveryConfiguration configuration = getRedeliveryConfiguration(destinationJndiName);
        // With limit 2, the third delivery (count 2) is the last one.
        return configuration != null && configuration.getRedeliveryLimit() >= 0
            && getRedeliveryCount(message) == configuration.getRedeliveryLimit();
    }

    /**
     * @return the redelivery delay in milliseconds configured for the destination; 0 if none
     */
    public static long getRedeliveryDelay(final String destinationJndiName) {
        final JMSRedeliveryConfiguration configuration = getRedeliveryConfiguration(destinationJndiName);
        // A negative configured delay is reported as 0.
        return configuration == null ? 0L : Math.max(configuration.getRedeliveryDelay(), 0L);
    }

    /**
     * @param destinationJndiName the destination the message came from; null for the message's
     *          original source destination
     * @return the redelivery configuration of the destination if it names an error destination,
     *         else null
     */
    public static JMSRedeliveryConfiguration getErrorDestinationJndiName(final String destinationJndiName, final Message message)
        throws JMSException {
        // The configuration is returned, not a name. Callers read the error destination from it.
        final String source = destinationJndiName != null ? destinationJndiName : getOriginalSourceDestinationJndiName(message);
        final JMSRedeliveryConfiguration configuration = getRedeliveryConfiguration(source);
        if (configuration == null || configuration.getErrorDestinationJndiName() == null
            || configuration.getErrorDestinationJndiName().length() == 0) {
            return null;
        }
        return configuration;
    }

    /**
     * Takes a message out of normal processing: a copy goes to the error destination configured for
     * its source destination (null for the message's original source destination); without one,
     * the message is only logged.
     */
    public static void handlePoisonMessage(final Message message, final String destinationJndiName) throws JMSException {
        final JMSRedeliveryConfiguration configuration = getErrorDestinationJndiName(destinationJndiName, message);
        if (configuration == null) {
            // Returns normally without sending the message anywhere.
            LOG.error("Discarding poison message; no error destination is configured for its source destination:"
                + System.getProperty("line.separator") + getMessageProperties(message));
            return;
        }
        LOG.error("Moving poison message to error destination[" + configuration.getErrorDestinationJndiName() + "]:"
            + System.getProperty("line.separator") + getMessageProperties(message));
        // The error helper always uses the default connection factory.
        final JMSHelper errorHelper = instance(configuration.getErrorDestinationJndiName());
        // A copy is sent, so the received message itself is not changed. It lacks the source's
        // JMSX and JMS_ properties.
        errorHelper.sendMessageNoResponse(errorHelper.copyMessage(message));
    }

    /**
     * Sends a copy of a redelivered message to the target destination after the delay, in the given
     * unit of order (null for none).
     */
    public static void requeueRedeliveredMessage(final Message message, final String targetDestinationJndiName, final long delay,
                                                 final String unitOfOrder) throws JMSException {
        final JMSHelper helper = instance(targetDestinationJndiName);
        final Message copy = helper.copyMessage(message);
        // copyMessage keeps this property, so after repeated requeues it still holds the id of the
        // message first requeued.
        if (!copy.propertyExists("ORACLE_OSM_MESSAGEID")) {
            copy.setStringProperty("ORACLE_OSM_MESSAGEID", message.getJMSMessageID());
        }
        helper.sendMessageNoResponse(copy, delay, unitOfOrder);
    }

    private static int getRedeliveryCount(final Message message) throws JMSException {
        if (message.propertyExists(DELIVERY_COUNT_PROPERTY)) {
            // The first delivery has count 1, so a delivery count of 3 means 2 redeliveries.
            return message.getIntProperty(DELIVERY_COUNT_PROPERTY) - 1;
        }
        // Without a delivery count, only the redelivered flag is known, so the result is at most
        // 1.
        return message.getJMSRedelivered() ? 1 : 0;
    }

    private static JMSRedeliveryConfiguration getRedeliveryConfiguration(final String destinationJndiName) {
        if (destinationJndiName == null) {
            return null;
        }
        // Read into a local once so that a concurrent reset cannot be seen halfway. Concurrent
        // first calls may each read the configuration.
        Map<String, JMSRedeliveryConfiguration> configurations = redeliveryConfigurations;
        if (configurations == null) {
            try {
                configurations = new J2EEServiceFactory().createJ2EEService().getJMSRedeliveryConfiguration();
                redeliveryConfigurations = configurations;
            } catch (final Exception e) {
                LOG.warn("Cannot read the redelivery configuration of the JMS destinations", e);
                // The empty map is not stored, so the next call tries to read the configuration
                // again.
                configurations = Collections.emptyMap();
            }
        }
        return configurations.get(destinationJndiName);
    }
}
