/*
 * Request named DB_PARAMETERS_REQUEST that carries only the caller's user ID and client type.
 */
package com.brivanex.oms.request;

public class DbParametersRequest extends BaseRequest {

    public DbParametersRequest(int clientType, String userID) {
        // The base constructor takes user ID before client type, the reverse of this constructor's
        // order.
        super(RequestNameKeys.DB_PARAMETERS_REQUEST, userID, clientType);
    }

}
