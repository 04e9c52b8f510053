/*
 * Answers a user-info request by fetching the current user's details, logging the request, and
 * returning a response that holds the user name, workgroups and flexible headers for non-entity
 * cartridges.
 */
package com.brivanex.oms.handler.getuserinfo;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.GetUserInfoResponse;
import com.brivanex.oms.response.Response;

import oracle.communications.ordermanagement.userinfo.UserInfo;

public class GetUserInfoHandlerEJB extends AbstractHandlerEJB {

	/**
	 * Reassigned on each call to process.
	 */
	private GetUserInfoResponse userInfoRes = null;	

	@Override
    public Response process(Request request) throws OMSException {

        try {
        	
			UserInfo userInfo = getUserInfo();
			
        	OMSCatalogLogger.logGetUserInfo(userInfo.getName());
									
			userInfoRes = new GetUserInfoResponse();
			
			userInfoRes.setUserName(userInfo.getName());
			userInfoRes.setWorkGroups(userInfo.getWorkgroups());
			userInfoRes.setFlexibleHeaders(userInfo.getFlexibleHeadersForNonEntityCartridges());
			
			OMSCatalogLogger.logGetUserInfoSuccess(userInfo.getName());
			
			return userInfoRes;
			
        } catch (Exception ex) {
            
			// Any failure, including one from logging, is rethrown as InternalErrorException
			// carrying only the original message text.
			throw new InternalErrorException("Failed to process request: "+ex.getMessage());
        }
        
    }
}
