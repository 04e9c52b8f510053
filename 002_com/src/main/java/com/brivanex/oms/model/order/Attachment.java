/*
 * Carries an attachment's numeric ID, file name and content source as separately set properties,
 * with no checks between them.
 */
package com.brivanex.oms.model.order;

import java.io.Serializable;

import javax.activation.DataSource;

/**
 * 'Attachment' entity.
 */
public class Attachment implements Serializable {
	private long attachmentID;
	private String filename;
	/**
	 * Content is read through the Activation framework's DataSource, which supplies the input
	 * stream and content type.
	 */
	private DataSource dataSource;
	
	public void setAttachmentID(long attachmentID) {
		this.attachmentID = attachmentID;
	}
	public long getAttachmentID() {
		return attachmentID;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getFilename() {
		return filename;
	}
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	public DataSource getDataSource() {
		return dataSource;
	}
	
}
