package com.brivanex.oms.model.order;

import java.io.Serializable;

import com.brivanex.oms.model.workgroup.Task;

/**
 * A process exception of an order process: the exception status that may be raised, the process
 * and task it leads to, or the fallout that can be reported.
 */
public class ProcessException implements Serializable {

	private static final long serialVersionUID = -2971946018113590466L;

	/**
	 * Each field stays null until its setter is called; the setters store their argument as given,
	 * without checks.
	 */
	private Status status;
	private Process process;
	private Task task;
	private Fallout fallout;

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public void setFallout(Fallout fallout) {
		this.fallout = fallout;
	}
}
