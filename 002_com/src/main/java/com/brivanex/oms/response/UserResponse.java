/*
 * Carries a user list response: the user data, all workgroups and all roles are set at
 * construction, while an exceptions list and a success flag are set separately. Each list is
 * stored as given, so the response and the caller share the same list objects.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.lists.UserData;

import java.util.ArrayList;
import java.util.List;

import oracle.communications.ordermanagement.workgroup.Workgroup;

public class UserResponse extends BaseResponse {

    private static final long serialVersionUID = 3906651881991059249L;
    /**
     * Package-private, unlike the other fields, so classes in this package can read it without the
     * getter.
     */
    List<UserData> userDataList;

    private List<Workgroup> allWorkGroups;

    private List<String> allRoles;

    /**
     * Not set by the constructor, so both stay null until their setters are called.
     */
    private ArrayList exceptions;
    private String successFlag;

    public ArrayList getExceptions() {
        return exceptions;
    }

    public void setExceptions(ArrayList exceptions) {
        this.exceptions = exceptions;
    }


    public String getSuccessFlag() {
        return successFlag;
    }

    public void setSuccessFlag(String successFlag) {
        this.successFlag = successFlag;
    }

    /**
     * Stores the three lists through the setters with the fixed name USERLIST_RESPONSE; null
     * arguments are kept as null.
     */
    public UserResponse(List<UserData> userDataMap, List<Workgroup> allWorkGroups, List<String> allRoles) {
        super("USERLIST_RESPONSE");
        setUserList(userDataMap);
        setAllWorkGroups(allWorkGroups);
        setAllRoles(allRoles);
    }


    public List<UserData> getUserList() {
        return userDataList;
    }

    public void setUserList(List<UserData> userDataList) {
        this.userDataList = userDataList;
    }

    public List<Workgroup> getAllWorkGroups() {
        return allWorkGroups;
    }

    public void setAllWorkGroups(List<Workgroup> allWorkGroups) {
        this.allWorkGroups = allWorkGroups;
    }

    public List<String> getAllRoles() {
        return allRoles;
    }

    public void setAllRoles(List<String> allRoles) {
        this.allRoles = allRoles;
    }

}
