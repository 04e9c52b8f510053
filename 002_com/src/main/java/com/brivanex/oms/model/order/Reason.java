package com.brivanex.oms.model.order;

import java.io.Serializable;
import java.util.Date;

/**
 * The reason given for an order state change: when and by whom it was given, the order state it
 * was given for, and its text.
 */
public class Reason implements Serializable {

	private static final long serialVersionUID = -8423186424447364117L;

	/**
	 * Each field stays null until set; the Date is kept as given, not copied, so later changes to
	 * it show here.
	 */
	private Date timeStamp;
	private String author;
	private String state;
	private String text;

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * @param state name of the order state, for example "SUSPENDED"
	 */
	public void setState(String state) {
		this.state = state;
	}

	public void setText(String text) {
		this.text = text;
	}
}
