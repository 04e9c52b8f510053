package com.brivanex.oms.view.rule.base;

import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.view.rule.ConstraintResult;
import com.brivanex.oms.view.rule.ViewRuleFailedException;
import com.brivanex.oms.view.rule.adapter.AdapterException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores validation rule result. {@link #getMessages} supports detailed description of the rule execution result.
 */
@SuppressWarnings("serial")
public class BaseConstraintResult implements ConstraintResult, Cloneable, Serializable {
    private static Log log = LogFactory.getLog(BaseConstraintResult.class);

    /**
     * Starts empty and mutable; setMessages may swap in any caller collection, which addMessage
     * then writes into, so that collection must accept add.
     */
    private Collection<String> messages;

    /**
     * Bands used by the is* checks and getSeverityAsString: below 0 fallout or unknown, 0..499
     * valid, 500..999 warning, 1000 and up error, 1500 and up critical.
     */
    private int severity;

    private DataInstance dataInstance;

    private final Locale locale;

    private boolean isNullField;

    private String nextErrorMsgLink;
    private String previousErrorMsgLink;
    private String lastErrorMsgLink;
    private String currentErrorMsgLink;

    private String errorZoneLink;

    /**
     * Constructs ConstraintResult.
     *
     * @param dataInstance data instance corresponding to the rule.
     */
    public BaseConstraintResult(Locale locale, DataInstance dataInstance) {
        this(locale);
        this.dataInstance = dataInstance;
    }

    /**
     * Constructs valid really basic and simple result set
     */
    public BaseConstraintResult(Locale locale) {
        // Severity 0 makes a new result valid until setSeverity moves it into another band.
        this.locale = locale;
        this.severity = 0;
        this.dataInstance = null;
        this.messages = new ArrayList<>();
    }

    /**
     * Gets record of all exceptions or messages associated with this context.
     */
    public Collection<String> getMessages() {
        // Read-only view over the live list, so messages added later still show through it.
        return Collections.unmodifiableCollection(messages);
    }

    /**
     * Adds message which should be retrieved by {@link #getMessages}.
     *
     * @param message string describing the current application context
     */
    public void addMessage(String message) {
        // Null messages are dropped quietly rather than stored.
        if (message != null) {
            messages.add(message);
        }
    }

    public void setMessages(Collection<String> messages) {
        this.messages = messages;
    }

    public void addMessages(Collection<String> messages) {
        this.messages.addAll(messages);
    }

    /**
     * Adds the message of the passed exception or its cause to the ConstraintResult.
     */
    public void addMessage(Throwable exception) {
        // Wrapper exceptions are unwrapped recursively until a plain exception supplies the text;
        // the equality check stops a cause that points at itself from recursing forever.
        if (exception != null) { // null-safe
            // failures while building the message are only logged
            try {
                if (exception instanceof InvocationTargetException) {
                    // Unpack the InvocationTargetException and process its nested Throwable cause.
                    // The InvocationTargetException is just a wrapper which we're not interested in.
                    Throwable cause = ((InvocationTargetException) exception).getTargetException();
                    if (cause != null && !cause.equals(exception)) {
                        addMessage(cause);
                    }

                } else if (exception instanceof ViewRuleFailedException
                        && exception.getCause() != null && !exception.getCause().equals(exception)) {
                    // Extract the cause and process it.
                    Throwable cause = ((ViewRuleFailedException) exception).getCause();
                    if (cause != null && !cause.equals(exception)) {
                        addMessage(cause);
                    }
                } else if (exception instanceof AdapterException
                        && exception.getCause() != null && !exception.getCause().equals(exception)) {
                    Throwable cause = ((AdapterException) exception).getCause();
                    if (cause != null && !cause.equals(exception)) {
                        addMessage(cause);
                    }
                } else {
                    // Basic case where we simply add the message of the exception.
                    String message = exception.getLocalizedMessage();
                    // Falls back to getMessage when no localized text exists; the severity label
                    // prefixes both forms, so set severity before adding exception messages.
                    if (message == null) {
                        message = exception.getMessage();
                    }

                    if (message != null) {
                        addMessage(getSeverityAsString() + ": " + message);
                    } else {
                        // No message available so we just have to display the exception as a string.
                        addMessage(getSeverityAsString() + " " +
                                I18NResources.getText("viewframework.constraintresult.message.exceptioncausedby", locale) + " " +
                                exception.getClass().getName());
                    }
                }
            } catch (Throwable x) {
                // Any failure while building the text is logged and swallowed, so
                // addMessage(Throwable) never throws to the rule caller.
                log.error(x.getLocalizedMessage(), x);
            }
        }
    }

    /**
     * Returns true if this constraint value represents an error; false otherwise
     */
    public boolean isError() {
        return (severity >= 1000);
    }

    /**
     * Returns true if this constraint value represents an warning; false otherwise
     */
    public boolean isWarning() {
        return (severity >= 500 && severity < 1000);
    }

    /**
     * Returns true if this constraint value represents an valid value; false otherwise
     */
    public boolean isValid() {
        // Negative severities are neither valid, warning nor error; they only get a label in
        // getSeverityAsString.
        return (severity >= 0 && severity < 500);
    }

    /**
     * Gets the severity of a constraint.
     *
     * @return constraint severity.
     */
    public int getSeverity() {
        return severity;
    }

    public String getSeverityAsString() {
        if (severity >= 1500) {
            return I18NResources.getText("viewframework.constraintresult.severity.critical", locale);
        } else if (severity >= 1000) {
            return I18NResources.getText("viewframework.constraintresult.severity.error", locale);
        } else if (severity >= 500) {
            return I18NResources.getText("viewframework.constraintresult.severity.warning", locale);
        } else if (severity >= 0) {
            return I18NResources.getText("viewframework.constraintresult.severity.valid", locale);
        } else if (severity >= -1) {
            return I18NResources.getText("viewframework.constraintresult.severity.fallout", locale);
        } else {
            return I18NResources.getText("viewframework.constraintresult.severity.unknown", locale);
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (getDataInstance() != null) {
            // Assumes a set data instance always has a template node.
            buf.append("ConstraintResult: " +
                    "mnemonic[" + getDataInstance().getTemplateNode().getMnemonic() + "], " +
                    "severity[" + getSeverity() + "(" + getSeverityAsString() + ")]");
        } else {
            buf.append("ConstraintResult: " +
                    "severity[" + getSeverity() + "(" + getSeverityAsString() + ")]");
        }

        Collection coll = getMessages();
        if (coll != null) {
            for (String message : getMessages()) {
                buf.append("\n\t" + message);
            }
        }
        return buf.toString();
    }

    /**
     * Sets data instance to the constraint
     */
    public void setDataInstance(DataInstance dataInstance) {
        this.dataInstance = dataInstance;
    }

    /**
     * Gets data instance which corresponds to the rule.
     */
    public DataInstance getDataInstance() {
        return dataInstance;
    }

    /**
     * Sets the severity of a constraint.
     *
     * @param severity constraint severity
     */
    public void setSeverity(int severity) {
        this.severity = severity;
    }

    /**
     * Shallow copy: the clone shares the messages collection and data instance, so adding a
     * message to one shows in both.
     */
    public Object clone() {
        BaseConstraintResult baseConstraintResult = null;
        try {
            baseConstraintResult = (BaseConstraintResult) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen since we implement Clonable
            log.error("CloneNotSupportedException for BaseConstraintResult", e);
        }
        return baseConstraintResult;
    }

    public void setIsNullField(boolean nullField) {
        this.isNullField = nullField;
    }

    public boolean isNullField() {
        return isNullField;
    }

    public String getErrorMsgLink(ConstraintResult.Location location){
    	// Any other location, including null, reads as an empty string rather than null.
    	if (ConstraintResult.Location.NEXT == location)
    		return nextErrorMsgLink;
    	else if (ConstraintResult.Location.PREVIOUS  == location)
    		return previousErrorMsgLink;
    	else if (ConstraintResult.Location.LAST  == location)
    		return lastErrorMsgLink;
        else if (ConstraintResult.Location.TOP  == location)
    		return errorZoneLink;
    	else if (ConstraintResult.Location.CURRENT  == location)
    		return currentErrorMsgLink;
    	else
    		return "";
    }

    /**
     * Unmatched locations are ignored and nothing is stored.
     */
    public void setErrorMsgLink(ConstraintResult.Location location, String link){
    	if (ConstraintResult.Location.NEXT == location)
    		nextErrorMsgLink = link;
    	else if (ConstraintResult.Location.PREVIOUS  == location)
    		previousErrorMsgLink = link;
    	else if (ConstraintResult.Location.LAST  == location)
    		lastErrorMsgLink = link;
        else if (ConstraintResult.Location.TOP  == location)
    		errorZoneLink = link;
    	else if (ConstraintResult.Location.CURRENT  == location)
    		currentErrorMsgLink = link;
    }
}
