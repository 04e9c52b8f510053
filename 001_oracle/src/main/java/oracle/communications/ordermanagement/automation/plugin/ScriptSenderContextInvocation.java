package oracle.communications.ordermanagement.automation.plugin;

/**
 * Adds outbound message options to the receiver invocation target, for automators that send a
 * message.
 */
public interface ScriptSenderContextInvocation extends ScriptReceiverContextInvocation {

    /**
     * @param setJMSMessageText the setJMSMessageText to set
     */
	void setSetJMSMessageText(boolean setJMSMessageText);
	
    /**
     * @return <code>true</code> if the outbound message is set as {@link TextMessage} 
     *         if the message is send by JMS transport sub-system, <code>false</code> otherwise
     */
	boolean isSetJMSMessageText();
	
	/**
	 * @param sendMalformedXML
	 */
	void setSendMalformedXML(boolean sendMalformedXML);
	
	/**
	 * Sets <code>sendMalformedXML</code> property from its string form. See {@link #setSendMalformedXML(boolean)}.
	 * 
	 * @param bool
	 */
	void setSendMalformed(String bool);
	
	/**
	 * @return <code>true</code> if the outbound message is to be sent as malformed XML,
	 *          <code>false</code> otherwise
	 */
	boolean isSendMalformedXML();

}
