/*
 * Remark request named ADD_REMARK_REQUEST, adding no parameters of its own.
 */
package com.brivanex.oms.request;

public class AddRemarkRequest extends RemarkBaseRequest {

    public AddRemarkRequest(int clientType, String userID) {
        super(RequestNameKeys.ADD_REMARK_REQUEST, clientType, userID);
    }

}
