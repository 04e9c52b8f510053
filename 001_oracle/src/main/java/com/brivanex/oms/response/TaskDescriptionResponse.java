/*
 * Response with the fixed name TASK_DESCRIPTION_RESPONSE that carries one list under TASKS_LIST.
 * getTasksList throws BadParameterException when the list is unset or not a List.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import java.util.List;

public class TaskDescriptionResponse extends BaseResponse {

    public TaskDescriptionResponse() {
        super("TASK_DESCRIPTION_RESPONSE");
    }

    public void setTasksList(List tasksList) {
        setParameter("TASKS_LIST", tasksList);
    }

    public List getTasksList() throws BadParameterException {
        return getParameterAsList("TASKS_LIST");
    }

}
