package oracle.communications.ordermanagement.automation.plugin;

/**
 * Implementation class for {@link ScriptSenderContextInvocation}.
 *
 */
public class ScriptSenderContextInvocationImpl extends ScriptReceiverContextInvocationImpl implements ScriptSenderContextInvocation {


	/**
	 * The defaults here must match reset(), which restores them between script invocations.
	 */
	private boolean setJMSMessageText = true;
	private boolean sendMalformedXML = false;
		
	/**
	 * Constructor.
	 * 
	 * @param strategyProvider the script execution strategy provider
	 */
	public ScriptSenderContextInvocationImpl(ScriptExecutionStrategyProvider strategyProvider) {
		super(strategyProvider);
	}

	/**
	 * Restores the default sender state.
	 */
	@Override
	public void reset() {
		this.setJMSMessageText = true;
		this.sendMalformedXML = false;
	}

	/**
	 * <p>Functional summary:</p>
	 * 
	 * <p>Calling this method will set whether a JMS message will have its text
     * populated, to the value of the passed <b>setJMSMessageText</b> 
     * parameter</p>
     *
     * <p><b>NOTE: State must be reset between invocations of customer 
     * scripts.</b></p> 
	 * 
	 * @param setJMSMessageText set a JMS message's text
     * 
	 */
	@Override
	public void setSetJMSMessageText(boolean setJMSMessageText) {
		if (this.getScriptPluginImplementation().getLog().isTraceEnabled()) {
			this.getScriptPluginImplementation().getLog().trace("setting 'setJMSMessageText' to: " + setJMSMessageText);
		}
		this.setJMSMessageText = setJMSMessageText;
	}

	@Override
	public boolean isSetJMSMessageText() {
		return setJMSMessageText;
	}

	/**
	 * <p>Functional summary:</p>
	 * 
	 * <p>A sendMalformedXML attribute, which defaults to false, specifies whether or not an
	 * expression not considered well-formed XML will be sent on the result object.</p>
	 * 
	 * <p>State must be reset between invocations of customer scripts.</p>
	 * 
	 * @param sendMalformedXML boolean indicating whether or not "mal-formed XML" should be sent
	 * 
	 */
	@Override
	public void setSendMalformedXML(boolean sendMalformedXML) {
		if (this.getScriptPluginImplementation().getLog().isTraceEnabled()) {
			this.getScriptPluginImplementation().getLog().trace("setting 'sendMalformedXML' to: " + sendMalformedXML);
		}
		this.sendMalformedXML = sendMalformedXML;
	}

	/**
	 * Convenience method for calling setSendMalformedXML(Boolean.parseBoolean(bool));
	 * 
	 * @param bool a String boolean representation
	 * 
	 * @see #setSendMalformedXML(boolean)
	 */
	@Override
	public void setSendMalformed(final String bool) {
		// Any string other than a case-insensitive "true", null included, gives false.
		setSendMalformedXML(Boolean.parseBoolean(bool));
	}
	@Override
	public boolean isSendMalformedXML() {
		return sendMalformedXML;
	}
}
