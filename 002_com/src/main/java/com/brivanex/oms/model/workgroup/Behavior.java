/*
 * Holds one behavior definition with an id, the process point it applies at, a mnemonic, a
 * description and a JNDI string. It is filled either by the five-argument constructor or by the
 * empty constructor followed by the setters.
 */
package com.brivanex.oms.model.workgroup;

import java.io.Serializable;

public class Behavior implements Serializable {
	private static final long serialVersionUID = 2171250482779713015L;
	public static final int TYPE_TASK_ASSIGNMENT = 1;
	
	private int id;
	private String processPoint;
	private String mnemonic;
	private String JNDI;
	private String description;
	
	public Behavior() {}
	
	/**
	 * Arguments come in the order id, processPoint, mnemonic, description, JNDI, so description
	 * comes before JNDI here, unlike the field order.
	 */
	public Behavior(int id, String processPoint, String mnemonic, String description, String JNDI) {
		this.id = id;
		this.processPoint = processPoint;
		this.mnemonic = mnemonic;
		this.description = description;
		this.JNDI = JNDI;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProcessPoint() {
		return processPoint;
	}

	public void setProcessPoint(String processPoint) {
		this.processPoint = processPoint;
	}

	public String geMnemonic() {
		return mnemonic;
	}

	public void setMnemonic(String mnemonic) {
		this.mnemonic = mnemonic;
	}

	public String getJNDI() {
		return JNDI;
	}

	public void setJNDI(String JNDI) {
		this.JNDI = JNDI;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		description = desc;
	}
}
