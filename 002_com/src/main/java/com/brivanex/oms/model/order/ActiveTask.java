package com.brivanex.oms.model.order;

import java.io.Serializable;

import com.brivanex.oms.model.workgroup.Task;

import oracle.communications.ordermanagement.model.order.State;

/**
 * A task of an order that is active now, with the state it is in and the user working on it.
 */
public class ActiveTask implements Serializable {

	/**
	 * Each field stays null until its setter is called; the user is the name of the user working
	 * on the task.
	 */
	private static final long serialVersionUID = 6164262011938313264L;

	private Task task;
	private State state;
	private String user;

	public void setTask(Task task) {
		this.task = task;
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
