package com.brivanex.oms.deploytool.anttasks;

import com.brivanex.oms.j2ee.deploytool.J2EEClientHelper;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/***
 * TODO: Remove this class obsoleted
 * <p>
 * Sends a message to refresh the config on the Provisioning Server(s).
 * </p>
 * <p/>
 * <p>This task was created to allow you to automate the refresh of the Provisioning
 * Server(s) using the Ant task, rather than having to log in to the Provisioning
 * Client and manually refresh the cache.</p>
 * <p/>
 * <p>It takes the following attributes:
 * <ul>
 * <li>server - The URL of the OMC Server, eg: <code>t3://omc1:7001,omc2:7001</code> (required)</li>
 * <li>username - The username to use to connect to the server (required)</li>
 * <li>password - The password to use to connect to the server (required)</li>
 * <li>refreshItems - The comma seperated list of items you want to refresh: eg <code>prdc,taxes,promotions</code> (optional)</li>
 * </ul>
 * </p>
 *
 */
@Deprecated
public class OMSRefresh extends Task {
    private static final String SIGNAL_PROPERTY_NAME = "SIGNAL";
    private static final String UPDATE_CACHE_SIGNAL = "RefreshServer";
    private String server = null;
    private String refreshItems = "";
    private String username = null;
    private String password = null;

    private static final String TOPIC_FACTORY = "mslv/oms/oms1/internal/jms/ConnectionFactory";
    private static final String TOPIC_NAME = "mslv/oms/oms1/internal/jms/InternalSignalTopic";

    /**
     * Sets the server attribute
     *
     * @param newServer A new value for the server field
     */
    public void setServer(String newServer) {
        this.server = newServer;
    }

    /***
     * Sets the refreshItems
     *
     * @param items the items to refresh, a comma seperated list
     */
    public void setRefreshItems(String items) {
        this.refreshItems = items;
    }

    /***
     * Sets the username
     *
     * @param j2ee_username the username to connect with
     */
    public void setUsername(String j2ee_username) {
        this.username = j2ee_username;
    }

    /***
     * Sets the password
     *
     * @param j2ee_password thepassword to connect with
     */
    public void setPassword(String j2ee_password) {
        this.password = j2ee_password;
    }

    /***
     * Actually do the work for this task
     * Sends the message
     *
     * @throws BuildException thrown if and errors occur when sending the message
     */
    public void execute() throws BuildException {
        // Each required attribute is checked before any connection is attempted, so a missing one
        // fails the build without contacting the server.
        if (server == null) {
            throw new BuildException("'server' attribute must be set");
        }
        if (username == null) {
            throw new BuildException("'username' attribute must be set");
        }
        if (password == null) {
            throw new BuildException("'password' attribute must be set");
        }

        try {
            //
            // Set the Naming Context for the Topic
            //
            Hashtable<String, String> ht = new Hashtable<>();
            // The context factory class is chosen from the server URL, so the same URL must be
            // passed here and as the provider URL.
            ht.put(Context.INITIAL_CONTEXT_FACTORY, J2EEClientHelper.getRMIInitialContextFactory(server));
            ht.put(Context.PROVIDER_URL, server);
            ht.put(Context.SECURITY_PRINCIPAL, username);
            ht.put(Context.SECURITY_CREDENTIALS, password);
            log("Connecting to Provisioning Server: " + server);
            Context context = new InitialContext(ht);

            //
            // Setup up the message to send
            //
            log("Sending message to refresh the Provisioning Server cache...");
            StringBuffer messageText = new StringBuffer();

            // A null, empty or whitespace-only refreshItems produces an empty body, which later
            // selects a plain message with no text.
            if ((refreshItems != null) && !"".equals(refreshItems.trim())) {
                messageText.append("<" + UPDATE_CACHE_SIGNAL + ">");
                // Tokens are split on commas and not trimmed, so "prdc, taxes" yields an item "
                // taxes" with its leading space.
                StringTokenizer st = new StringTokenizer(refreshItems, ",");
                while (st.hasMoreTokens()) {
                    messageText.append("<item>" + st.nextToken() + "</item>");
                }
                messageText.append("</" + UPDATE_CACHE_SIGNAL + ">");
            }
            String messageTextStr = messageText.toString();

            TopicConnectionFactory factory = (TopicConnectionFactory) context.lookup(TOPIC_FACTORY);
            TopicConnection connection = factory.createTopicConnection();
            TopicSession session = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            Topic topic = (Topic) context.lookup(TOPIC_NAME);
            // The connection is started before the publisher is created; publishing works without
            // start, which only matters for consumers.
            connection.start();

            TopicPublisher publisher = session.createPublisher(topic);
            Message message;
            // A body of just the open and close signal tags, or nothing at all, is sent as a
            // bodiless message carrying only the signal property.
            if (messageTextStr == null || messageTextStr.length() == 0 || messageTextStr.equalsIgnoreCase("<" + UPDATE_CACHE_SIGNAL + "></" + UPDATE_CACHE_SIGNAL + ">")) {
                message = session.createMessage();
            } else {
                message = session.createTextMessage(messageTextStr);
            }
            // The SIGNAL property is set on both message kinds, so receivers can tell a refresh
            // request apart whether or not it has item text.
            message.setStringProperty(SIGNAL_PROPERTY_NAME, UPDATE_CACHE_SIGNAL);
            publisher.publish(message);

            // Each close is attempted even if an earlier one failed; only the last close exception
            // is kept and rethrown.
            JMSException candidateException = null;
            try {
                publisher.close();
            } catch (JMSException jmse) {
                candidateException = jmse;
            }
            try {
                session.close();
            } catch (JMSException jmse) {
                candidateException = jmse;
            }
            try {
                connection.close();
            } catch (JMSException jmse) {
                candidateException = jmse;
            }
            // A close failure is raised after the message has already been published, so the build
            // fails even though the request was sent.
            if (candidateException != null) {
                throw candidateException;
            }
            log("Request sent to the Provisioning Server.");
            log("Please check the Provisioning Server log files to check for any messages generated during the cache refresh.");
        } catch (NamingException ne) {
            ne.printStackTrace();
            // Only the message text reaches the BuildException; the cause is dropped, and for
            // naming errors the stack trace is printed first.
            throw new BuildException(ne.getMessage());
        } catch (JMSException jmse) {
            throw new BuildException(jmse.getMessage());
        } catch (Exception x) {
            throw new BuildException(x.getMessage());
        }
    }
}
