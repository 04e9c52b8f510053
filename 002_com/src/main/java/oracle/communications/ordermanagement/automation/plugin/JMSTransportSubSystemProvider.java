package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.logging.AutomationCatalogLogger;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * If this is the transport subsystem to be provided, the outbound and inbound message types are the same: {@link TextMessage}
 * 
 */
public class JMSTransportSubSystemProvider implements TransportSubSystem
{
	private final AbstractScriptSendAutomator jmsScriptSenderAutomator;
	private final ScriptSenderContextInvocation contextInvocation;

	/**
	 * Public constructor
	 * 
	 * @param jmsScriptSenderAutomator
	 */
	public JMSTransportSubSystemProvider(AbstractScriptSendAutomator jmsScriptSenderAutomator,
			final ScriptSenderContextInvocation contextInvocation)
	{
		this.jmsScriptSenderAutomator = jmsScriptSenderAutomator;
		this.contextInvocation = contextInvocation;
	}

	@Override
	public Map<String, Object> getJavaBindings() throws AutomationException
	{
		/* Build the bindings for the JMS case: outbound message */
		Map<String, Object> javaBindings = new HashMap<String, Object>(1);

		// A fresh outbound message is created for each binding build and put under the key the
		// script uses to fill it in.
		final TextMessage message = jmsScriptSenderAutomator.getAutomatorMessageSubSystemProvider().createJMSTextMessage();
		if (message == null)
			throw new AutomationException("Unable to create JMS message");
		javaBindings.put(ScriptAutomatorConstants.JAVA_BINDING_OUTBOUNDMESSAGE_OBJECT, message);
		return javaBindings;
	}

	@Override
	public String getOutboundMessageObjectNamespace() throws AutomationException
	{
		// for JMS subsystem, this will always be TextMessage.class.getName()
		return TextMessage.class.getName();
	}

	@Override
	public void sendRequest(AbstractScriptPluginImplementation plugin, String logID, AutomationContext context, String payload,
			Map<String, Object> javaBindings) throws AutomationException
	{
		assert (javaBindings != null);
		try
		{
			final TextMessage message = (TextMessage) javaBindings.get(ScriptAutomatorConstants.JAVA_BINDING_OUTBOUNDMESSAGE_OBJECT);
			assert (message != null);
			try
			{
				// When text setting is off for this invocation, whatever the script already wrote
				// into the message is what gets sent.
				if (contextInvocation.isSetJMSMessageText())
				{
					if (plugin.getLog().isDebugEnabled())
						plugin.getLog().debug(logID + "Setting JMS Message Text to [" + payload + "]");
					message.setText(payload);
				}
				else
				{
					if (plugin.getLog().isDebugEnabled())
						plugin.getLog().debug(
								logID + "Setting JMS Message has been disabled for current invocation context.");
				}
			}
			catch (JMSException e)
			{
				final String err = "Unable to set JMS message text to [" + payload + "]; message=" + e.getMessage();
				plugin.getLog().error(logID + err, e);
				// A failure to set the text completes the task and skips the send below.
				plugin.completeTaskOnException(context);
				return;
			}

			// Send the message
			// if the text is null or whitespace and the flag SEND_NULL_MESSAGE_FLAG is present and set to false, do not send the message.
			try
			{
				String msgToSend = message.getText();
				// Null or whitespace-only text is dropped only when sendNullMessage is explicitly
				// "false" (any case); when it is missing or has any other value the message is
				// sent.
				if (msgToSend == null || StringUtils.isWhitespace(msgToSend))
				{
					String sendNullMsg = plugin.getConfig(ScriptAutomatorConstants.CONFIG_SEND_NULL_MESSAGE_FLAG);
					if (sendNullMsg != null && "false".equalsIgnoreCase(sendNullMsg))
						return;
				}
				jmsScriptSenderAutomator.getAutomatorMessageSubSystemProvider().sendJMSRequest(message, context);
			}
			catch (AutomationException ex)
			{
				AutomationCatalogLogger.AutomationException("AbstractSendAutomator", ex);
				throw ex; // rethrow after we are done logging
			}
			catch (Exception ex)
			{
				// Non-automation errors are wrapped with only their message; the original stack
				// trace is not kept.
				throw new AutomationException(ex.getMessage());
			}
		}
		catch (ClassCastException e)
		{
			// Reached when the binding under the outbound message key is not a TextMessage.
			throw new AutomationException(e.getMessage());
		}
	}
}
