/*
 * Lets an automator create a JMS text message and send it as a request within an automation
 * context; creation reports failures as AutomationException, and sending may also throw
 * JMSException.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * Provides an automator with interaction with the JMS messaging infrastructure.
 */
public interface AutomatorMessageSubSystemProvider {

    public TextMessage createJMSTextMessage() throws AutomationException;

    public void sendJMSRequest(TextMessage jmsRequest, AutomationContext automationContext) throws JMSException, AutomationException;

}
