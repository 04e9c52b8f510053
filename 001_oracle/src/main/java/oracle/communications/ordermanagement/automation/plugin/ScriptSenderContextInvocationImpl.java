/*
 * Keeps two per-execution flags for scripts that send a message, on top of the receiver invocation
 * state: whether the outbound message is sent as JMS text and whether it is sent as malformed XML.
 * Setters trace each change through the owning plugin's log, and reset puts both flags back to
 * their defaults, true and false.
 */
package oracle.communications.ordermanagement.automation.plugin;

public class ScriptSenderContextInvocationImpl extends ScriptReceiverContextInvocationImpl implements ScriptSenderContextInvocation {

    /**
     * Defaults to true; reset restores the same value, so each execution starts from it unless the
     * script changes it.
     */
    private boolean setJMSMessageText = true;
    private boolean sendMalformedXML  = false;
    
    public ScriptSenderContextInvocationImpl(ScriptExecutionStrategyProvider strategyProvider) {
        super(strategyProvider);
    }
    
    /* (non-Javadoc)
     * @see oracle.communications.ordermanagement.automation.plugin.ScriptReceiverContextInvocation#reset()
     */
    @Override
    public void reset() {
        // Same values as the field initialisers, so a reused instance does not carry the previous
        // execution's choices.
        setJMSMessageText = true;
        sendMalformedXML  = false;
    }

    /* (non-Javadoc)
     * @see oracle.communications.ordermanagement.automation.plugin.ScriptSenderContextInvocation#setSetJMSMessageText(boolean)
     */
    public void setSetJMSMessageText(boolean setJMSMessageText) {
    	// Logs through the plugin returned by getScriptPluginImplementation, so that plugin must
    	// be set before a script calls this setter.
    	if (getScriptPluginImplementation().getLog().isTraceEnabled()) {
    		getScriptPluginImplementation().getLog().trace(
    				new StringBuilder("setting 'setJMSMessageText' to: ").append(setJMSMessageText).toString());
    	}
        this.setJMSMessageText = setJMSMessageText;
    }


    /* (non-Javadoc)
     * @see oracle.communications.ordermanagement.automation.plugin.ScriptSenderContextInvocation#isSetJMSMessageText()
     */
    public boolean isSetJMSMessageText() {
        return setJMSMessageText;
    }

	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.automation.plugin.ScriptSenderContextInvocation#setSendMalformedXML(boolean)
	 */
	public void setSendMalformedXML(boolean sendMalformedXML) {
		if (getScriptPluginImplementation().getLog().isTraceEnabled()) {
    		getScriptPluginImplementation().getLog().trace(
    				new StringBuilder("setting 'sendMalformedXML' to: ").append(sendMalformedXML).toString());
    	}
        this.sendMalformedXML = sendMalformedXML;
	}

	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.automation.plugin.ScriptSenderContextInvocation#setSendMalformed(java.lang.String)
	 */
	public void setSendMalformed(String bool) {
		// Boolean.parseBoolean gives true only for "true" in any case; "TRUE" gives true, while
		// null, "yes" or "1" give false.
		setSendMalformedXML(Boolean.parseBoolean(bool));
	}

	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.automation.plugin.ScriptSenderContextInvocation#isSendMalformedXML()
	 */
	public boolean isSendMalformedXML() {
	    return sendMalformedXML;
	}

	

}
