/*
 * Provides the JMS transport for script-driven send plugins. getJavaBindings creates a TextMessage
 * through the automator's message subsystem and exposes it to the script as "outboundMessage".
 * sendRequest later takes the same message from that map, optionally sets the payload as its text,
 * and sends it, so sendRequest depends on getJavaBindings having filled the map it receives. A
 * message whose text is null or whitespace is still sent unless the plugin's sendNullMessage
 * setting is "false".
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.logging.AutomationCatalogLogger;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.commons.lang3.StringUtils;

public class JMSTransportSubSystemProvider implements TransportSubSystem
{

        /**
         * Source of the message subsystem used both to create the outbound TextMessage and to send
         * it.
         */
        private final AbstractScriptSendAutomator jmsScriptSenderAutomator;
        /**
         * Decides per invocation whether the payload overwrites the message text.
         */
        private final ScriptSenderContextInvocation contextInvocation;

        public JMSTransportSubSystemProvider(final AbstractScriptSendAutomator jmsScriptSenderAutomator, final ScriptSenderContextInvocation contextInvocation) {
                this.jmsScriptSenderAutomator = jmsScriptSenderAutomator;
                this.contextInvocation = contextInvocation;
        }

        @Override
        public Map<String, Object> getJavaBindings() throws AutomationException {

                // Capacity 1 because only the "outboundMessage" entry is ever added.
                final Map<String, Object> javaBindings = new HashMap<String, Object>(1); //only 1 binding

                final TextMessage message = jmsScriptSenderAutomator.getAutomatorMessageSubSystemProvider().createJMSTextMessage();
                // With no message to bind, the script cannot run, so the failure is reported
                // before any binding is returned.
                if (message == null) {
                        throw new AutomationException("Unable to create JMS message");
                }
                javaBindings.put("outboundMessage", message);
                return javaBindings;

        }

        @Override
        public String getOutboundMessageObjectNamespace() throws AutomationException {
                // Reports the type of the bound message as the TextMessage class name.
                return TextMessage.class.getName();
        }

        @Override
        public void sendRequest(final AbstractScriptPluginImplementation plugin
                                , final String logID
                                , final AutomationContext context
                                , final String payload
                                , final Map<String, Object> javaBindings
                                ) throws AutomationException {

                // Asserts run only when assertions are enabled; without them a null map fails with
                // NullPointerException on the get below.
                assert (null != javaBindings);

                try {
                        // A binding of another type throws ClassCastException, turned into
                        // AutomationException by the outermost catch.
                        final TextMessage message = (TextMessage)javaBindings.get("outboundMessage");
                        assert(null != message);

                        try {

                                // When disabled, whatever text the script put on the message is
                                // kept and the payload is not used.
                                if (contextInvocation.isSetJMSMessageText()) {

                                        if (plugin.getLog().isDebugEnabled()) {
                                                plugin.getLog().debug(logID + "Setting JMS Message Text to [" + payload + "]");
                                        }
                                        message.setText(payload);

                                } else {

                                        if (plugin.getLog().isDebugEnabled()) {
                                        plugin.getLog().debug(logID + "Setting JMS Message has been disabled for current invocation context.");
                                        }

                                }

                        } catch (final JMSException e) {
                                // After logging and completing the task on exception, the method
                                // does not return, so the send step below still runs with the
                                // message's current text.
                                final String err = "Unable to set JMS message text to [" + payload
                                                        + "]; message=" + e.getMessage();
                                plugin.getLog().error(logID + err, e);
                                plugin.completeTaskOnException(context);
                        }

                        try {

                                // Check if plugin is configured to send empty JMS messages
                                final String msgToSend = message.getText();
                                // Null is tested first; StringUtils.isWhitespace treats an empty
                                // string as whitespace, so "" and "  " both count as empty.
                                if ( (null == msgToSend) || (StringUtils.isWhitespace(msgToSend)) ) {

                                        // There is no message to send, and the message is a JMS Text message.  Allow the plugin to be configured
                                        // to send or not send an empty message
                                        String sendNullMsg = plugin.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:sendNullMessage");
                                        // Only the value "false", in any case, suppresses the
                                        // send; a missing setting or any other value lets the
                                        // empty message go out.
                                        if ( (null != sendNullMsg) && ("false".equalsIgnoreCase(sendNullMsg)) ) {
                                                return;
                                        }
                                }

                                // Sends the message within the given automation context.
                                jmsScriptSenderAutomator.getAutomatorMessageSubSystemProvider().sendJMSRequest(message, context);

                        } catch (final AutomationException ex) {
                                // AutomationException is logged to the catalog and rethrown
                                // unchanged; any other exception is rewrapped keeping only its
                                // message text.
                                AutomationCatalogLogger.AutomationException("AbstractSendAutomator", ex);
                                throw ex;
                        } catch (final Exception ex) {
                                throw new AutomationException(ex.getMessage());
                        }

                } catch (final ClassCastException e) {

                        // Raised when the "outboundMessage" binding is not a TextMessage.
                        throw new AutomationException(e.getMessage());

                }

        }

}
