/*
 * Carries an error code, optional message-format parameters and, when a caller records them,
 * identifying headers of the entity request that failed. getMessage turns the code into a message
 * key through ExceptionUtil and then into translated text through I18nUtil, filling in the
 * parameters. The code, parameters and cause are fixed at construction, while the header fields
 * stay null until one of the setEntityHeaders overloads copies them from a request.
 */
package oracle.communications.ordermanagement.entity.exception;

import com.metasolv.provisioning.ws.xmlbean.CreateEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityRequestType;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.entity.util.I18nUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Base exception for exceptions thrown by the Entity API
 */
public class EntityManagerException extends Exception {

    private static final long serialVersionUID = -7522702478066132611L;

    private final String errorCode;

    private final List<String> errorParams;

    private String type;

    private Long id;

    private String externalId;

    private String name;

    private String state;

    /**
     * 
     * It sets error code and its parameters.
     * 
     * @param errorCode
     * @param message
     * @param errorParams
     * @param t
     */
    public EntityManagerException(String errorCode, String message, List<String> errorParams, Throwable t) {
        // getMessage calls isEmpty on this list whenever the code maps to a key, so pass an empty
        // list rather than null.
        super(message, t);
        this.errorCode = errorCode;
        this.errorParams = errorParams;
    }

    /**
     * 
     * It sets error code and its parameters.
     * 
     * @param errorCode
     * @param message
     * @param t
     */
    public EntityManagerException(String errorCode, String message, Throwable t) {
        super(message, t);
        this.errorCode = errorCode;
        this.errorParams = Collections.<String> emptyList();
    }

    /**
     * It sets error code and its parameters.
     * @param errorCode
     * @param message
     * @param errorParams
     */
    public EntityManagerException(String errorCode, String message, String... errorParams) {
        super(message);
        this.errorCode = errorCode;
        // With no varargs this is an empty list, so getMessage returns the bare translated text.
        this.errorParams = Arrays.asList(errorParams);
    }

    /**
     * It sets exception errorcode.
     * @param errorCode
     * @param message
     */
    public EntityManagerException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.errorParams = Collections.<String> emptyList();
    }
    
    
    public String getErrorCode() {
        return errorCode;
    }

    public List<String> getErrorParams() {
        return errorParams;
    }

    /**
     * Each overload overwrites only the fields it copies and leaves the rest as they were; this
     * one sets no id or state.
     */
    public void setEntityHeaders(CreateEntityRequestType entity) {
        this.type = entity.getType();
        this.externalId = entity.getExternalId();
        this.name = entity.getName();
    }

    public void setEntityHeaders(UpdateEntityRequestType entity) {
        this.type = entity.getType();
        // The id is copied only when it is set on the request, so getId stays null rather than
        // reading an unset value.
        if (entity.isSetId()) {
            this.id = entity.getId();
        }
        this.externalId = entity.getExternalId();
        this.name = entity.getName();
        this.state = entity.getState();
    }

    public void setEntityHeaders(FindEntityRequestType request) {
        this.type = request.getType();
    }

    public void setEntityHeaders(GetEntityRequestType request) {
        this.type = request.getType();
        if (request.isSetId()) {
            this.id = request.getId();
        }
        this.externalId = request.getExternalId();
    }

    public String getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    /**
     * Resolves the error code to a translated message. Returns the constructor's message text
     * when the code is empty or unknown.
     */
    @Override
    public String getMessage() {
        if (StringUtils.isNotEmpty(errorCode)){
        	String msgKey = null;
            msgKey = ExceptionUtil.getMsgKeyByErrCode(errorCode);
            if (StringUtils.isNotEmpty(msgKey))
            {
                // Without parameters the translated text is returned as is, so braces in it are
                // not treated as placeholders.
                if (getErrorParams().isEmpty())
                {
                	return I18nUtil.getTranslatedMsg(msgKey);
                }
                else
                {
                	String msg = I18nUtil.getTranslatedMsg(msgKey);
                    // For code EM-0003 with params [42], the key entity.not.found.error is
                    // translated and any {0} in that text becomes 42; MessageFormat also treats
                    // single quotes as escapes.
                    return MessageFormat.format(msg, getErrorParams().toArray(new Object[0]));
                }
            }
        }
        return super.getMessage();
    }
}
