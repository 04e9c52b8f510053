/*
 * Lists the supported commercial entity kinds and parses a name into one of them, throwing
 * InvalidEntityTypeException for anything unrecognized.
 */
package oracle.communications.ordermanagement.entity;

import oracle.communications.ordermanagement.entity.exception.InvalidEntityTypeException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;

/**
 * Defines all kinds of type supported
 */
public enum EntityType {
    ASSET, ACCOUNT, CONTACT, ADDRESS, BILLINGPROFILE, PAYMENTMETHOD;

    public static EntityType fromString(String str) throws InvalidEntityTypeException {
        if (str != null) {
            // Matching ignores case through toUpperCase, so 'billingProfile' gives BILLINGPROFILE,
            // but 'billing_profile' or a name with surrounding spaces falls through to the error.
            switch (str.toUpperCase()) {
                case "ASSET":
                    return ASSET;
                case "ACCOUNT": {
                    return ACCOUNT;
                }
                case "CONTACT": {
                    return CONTACT;
                }
                case "ADDRESS": {
                    return ADDRESS;
                }
                case "BILLINGPROFILE": {
                    return BILLINGPROFILE;
                }
                case "PAYMENTMETHOD": {
                    return PAYMENTMETHOD;
                }
                default:
                    break;
            }
        }
        // Both null and unmatched input reach here; a null str formats as 'null' in the message
        // and is passed unchanged to the exception.
        String errMsg = String.format("Unknown entity type '%s'", str);
        throw new InvalidEntityTypeException(EntityManagerErrorCode.INVALID_TYPE_ERROR.getErrCode(), errMsg, str);
    }
}
