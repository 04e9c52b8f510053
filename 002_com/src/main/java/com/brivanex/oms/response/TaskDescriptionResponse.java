/*
 * Carries a list of Task objects for a task-description response, stored and read under the
 * TASKS_LIST parameter key.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;

import java.util.List;

public class TaskDescriptionResponse extends BaseResponse {
    private static final long serialVersionUID = 1915024348776260713L;

    public TaskDescriptionResponse() {
        super("TASK_DESCRIPTION_RESPONSE");
    }

    public void setTasksList(List<Task> taskList) {
        setParameter("TASKS_LIST", taskList);
    }

    public List<Task> getTasksList() throws BadParameterException {
        // Passes Task as the element type to getParameterAsList, so the result is typed without a
        // cast here.
        return this.getParameterAsList("TASKS_LIST", Task.class);
    }

}
