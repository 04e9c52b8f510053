/*
 * Session contract that combines processing and preference management with access to the user's
 * info and updates to two per-user defaults.
 */
package com.brivanex.oms.security;

import oracle.communications.ordermanagement.userinfo.UserInfo;

public interface OMSSession extends Processor, PreferenceManager {
        
    public UserInfo getUserInfo();
    
    public void updateUserLoginScreen(Long userLoginScreen);
    
    public void updateUserOrderListActionDefault(Long userOrderListActionDefault);

}
