/*
 * Contract pairing an error code string with the message key used to translate it.
 */
package oracle.communications.ordermanagement.entity.exception;

public interface EntityErrorCode {
    String errCode = null;

    String errMsgKey = null;

    String getErrCode();

    void setErrCode(String errCode);

    String getErrMsgKey();

    void setErrMsgKey(String errMsgKey);
}
