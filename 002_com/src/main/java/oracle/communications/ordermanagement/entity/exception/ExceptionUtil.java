/*
 * Static helpers that resolve error codes to message keys, find an exception's deepest cause and
 * produce the translated generic error text.
 */
package oracle.communications.ordermanagement.entity.exception;

import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.util.I18nUtil;

public class ExceptionUtil {

    public static String getMsgKeyByErrCode(String errCode) {
        String msgKey = null;

        // Linear scan in declaration order: the first matching constant wins, and a null or
        // unknown code returns null.
        for (EntityManagerErrorCode code : EntityManagerErrorCode.values()) {
            if (code.getErrCode().equals(errCode)) {
                msgKey = code.getErrMsgKey();
                break;
            }
        }
        return msgKey;
    }
    
    public static Throwable getRootCause(Throwable e){
    	Throwable t = null;
        t = e.getCause();
        // Returns the last cause in the chain, or null when e itself has no cause; e is never
        // returned.
        while (t != null && t.getCause() != null) {        				
        	t = t.getCause();        			
        }
        return t;
    }
    
    public static String getGenericErrMsg(){
    	return I18nUtil.getTranslatedMsg(EntityManagerErrorCode.GENERIC_ERROR.getErrMsgKey());
    }
}
