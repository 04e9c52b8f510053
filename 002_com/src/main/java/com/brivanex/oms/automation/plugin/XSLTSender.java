package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.automation.AutomationException;

import javax.ejb.CreateException;

/**
 * Kept under the old package name so existing references keep resolving; all behaviour comes from
 * the parent class, and the setters here only forward to the script JMS sender context.
 */
@Deprecated
public class XSLTSender extends oracle.communications.ordermanagement.automation.plugin.XSLTSender {
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    @Override
    public void ejbCreate() throws CreateException {
        // Only delegates to the parent, so any setup the parent does on creation must still run
        // before the forwarding accessors are used.
        super.ejbCreate();
    }

    public void setSetJMSMessageText(boolean bool) {
        // Each accessor works on the object returned by getScriptJMSSenderContextInvocation(), so
        // the values set here are stored there, not in fields of this class.
        getScriptJMSSenderContextInvocation().setSetJMSMessageText(bool);
    }

    public boolean isSetJMSMessageText() {
        return getScriptJMSSenderContextInvocation().isSetJMSMessageText();
    }

    /**
     * Defines whether correct XML message should be replaced with malformed one.
     *
     * @param sendMalformedXML if true malformed message will be sent
     */
    public void setSendMalformedXML(boolean sendMalformedXML) {
        getScriptJMSSenderContextInvocation().setSendMalformedXML(sendMalformedXML);
    }

    /**
     * @deprecated Use {@link #setSendMalformedXML(boolean)} instead
     */
    @Deprecated
    public void setSendMalformed(String bool) {
        // Boolean.parseBoolean returns true only for "true" in any letter case; null, empty or any
        // other text turns the flag off.
        getScriptJMSSenderContextInvocation().setSendMalformedXML(Boolean.parseBoolean(bool));
    }

    /**
     * Gets whether XML message will be replaced with malformed one
     *
     * @return true if XML will be replaced with malformed one
     */
    public boolean isSendMalformedXML() {
        return getScriptJMSSenderContextInvocation().isSendMalformedXML();
    }

    /**
     * Defines whether {@link #getOrderAsXML()} method will include providerUpdate node in xml
     *
     * @param updateOrder if true providerUpdate node will be included
     */
    public void setUpdateOrder(boolean updateOrder) {
        getScriptJMSSenderContextInvocation().setUpdateOrder(updateOrder);
    }

    /**
     * Gets whether {@link #getOrderAsXML()} method will include providerUpdate node in xml
     *
     * @return true if providerUpdate node will be included
     */
    public boolean isUpdateOrder() {
        return getScriptJMSSenderContextInvocation().isUpdateOrder();
    }

    /**
     * Defines whether it will be called Order.completeTasksOnExit during JMS response processing
     *
     * @param completeTaskOnExit if true Order.completeTasksOnExit will be called
     */
    public void setCompleteTaskOnExit(boolean completeTaskOnExit) {
        getScriptJMSSenderContextInvocation().setCompleteTaskOnExit(completeTaskOnExit);
    }

    /**
     * Gets whether it will be called Order.completeTasksOnExit during JMS response processing
     *
     * @return true if Order.completeTasksOnExit will be called
     */
    public boolean isCompleteTaskOnExit() {
        return getScriptJMSSenderContextInvocation().isCompleteTaskOnExit();
    }

    /**
     * Sets status which should be set as a Task exit status
     *
     * @param exitStatus status code to be used as exit status
     */
    public void setExitStatus(String exitStatus) {
        getScriptJMSSenderContextInvocation().setExitStatus(exitStatus);
    }

    /**
     * Gets status which is set as a Task exit status.
     *
     * @return status code
     */
    public String getExitStatus() {
        return getScriptJMSSenderContextInvocation().getExitStatus();
    }

    /**
     * The declared return type is Object, so callers must cast the DOM result themselves.
     */
    public Object getOrderAsDOM() throws AutomationException {
        return getScriptJMSSenderContextInvocation().getOrderAsDOM();
    }

    /**
     * Passes the given exception on to the script context
     *
     * @param exception the exception which has occurred
     * @throws Exception the exception
     */
    public void throwException(Exception exception) throws Exception {
        // Whether this call actually throws is up to the context; nothing in this method throws by
        // itself.
        getScriptJMSSenderContextInvocation().throwException(exception);
    }
}
