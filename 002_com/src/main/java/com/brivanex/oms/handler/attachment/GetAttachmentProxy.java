/*
 * Calls two stored procedures to read attachments: one returns a cursor of attachments for an
 * order, history and remark, and the other returns a single blob by attachment id. The constructor
 * used fixes selectByOrderId, and formSQL, prepareStatement and retrieveOutputValues all branch on
 * that flag. In order mode the cursor is kept in resultSet for getAttachmentList. In id mode the
 * blob stream is kept in attachmentInputStream for getAttachmentInputStream. Both readers pass the
 * stored bytes through an InflaterInputStream to decompress them.
 */
package com.brivanex.oms.handler.attachment;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AttachmentFileServiceException;
import com.brivanex.oms.j2ee.AttachmentFileService;
import com.brivanex.oms.model.order.Attachment;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

import oracle.jdbc.OracleTypes;

import org.apache.commons.io.IOUtils;

/**
 * Interacts with the stored procedures of OM_REM_ATTACH_PKG to retrieve attachments,
 * either as a list by order or as a single blob by attachment id
 */
public class GetAttachmentProxy extends CallableProxy {
	
	/**
	 * The cursor is the first parameter and the three ids follow in positions 2 to 4.
	 */
	private final static String SQLByOrderId = "BEGIN OM_REM_ATTACH_PKG.GET_ATTACHMENTS(?, ?, ?, ?); END;";
	/**
	 * The attachment id goes in and the blob comes out.
	 */
	private final static String SQLByAttachmentId = "BEGIN OM_REM_ATTACH_PKG.GET_ATTACHMENT_FILE(?,?); END;";

	private final boolean selectByOrderId;
    private final long orderID;
    private final long orderHistID;
    private final long remarkID;
    private final long attachmentID;
    /**
     * Set only in attachment-id mode, and null when the procedure returns no blob.
     */
    private InputStream attachmentInputStream = null;
    /**
     * Set only in order mode, by retrieveOutputValues.
     */
    private ResultSet resultSet = null;
    
    /**
     * ATTACHMENT_ID and INPUT_STREAM reuse positions 1 and 2 because they index the other
     * procedure's parameters.
     */
    private final static int ATTACHMENT_CURSOR 		= 1;
    private final static int ORDER_ID	 			= 2;
    private final static int ORDER_HIST_ID 			= 3;
    private final static int REMARK_ID 				= 4;
    private final static int ATTACHMENT_ID 			= 1;
    private final static int INPUT_STREAM 			= 2;

    /**
     * Retrieve the attachments by orderID, orderHistID and remarkID
     */
	public GetAttachmentProxy (long orderID, long orderHistID, long remarkID) {
		this.selectByOrderId = true;
    	this.orderID = orderID;
		this.orderHistID = orderHistID;
		this.remarkID = remarkID;
		// -1 marks the attachment id as unused in this mode.
		this.attachmentID = -1;
	}
	
    /**
     * Retrieve an InputStream by attachmentID
     */
	public GetAttachmentProxy (long attachmentID) {
		this.selectByOrderId = false;
    	this.attachmentID = attachmentID;
    	this.orderID = -1;
    	this.orderHistID = -1;
    	// The order ids are unused in this mode and set to -1.
    	this.remarkID = -1;
	}

    @Override
    protected String formSQL() {
    	// decide which one we should use
		if (selectByOrderId)
			return SQLByOrderId;
		else
			return SQLByAttachmentId;
	}
	@Override
	public void prepareStatement(CallableStatement statement) throws SQLException {
		if (selectByOrderId) {
	       	// Order mode binds the three ids and registers the cursor output; id mode binds one id
	       	// and registers a BLOB output.
	       	statement.setLong(ORDER_ID, this.orderID);
			statement.setLong(ORDER_HIST_ID, this.orderHistID);
			statement.setLong(REMARK_ID, this.remarkID);
			statement.registerOutParameter(ATTACHMENT_CURSOR, OracleTypes.CURSOR);
		} else {
	        statement.setLong(ATTACHMENT_ID, this.attachmentID);
	        statement.registerOutParameter(INPUT_STREAM, Types.BLOB);
		}
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement)
			throws SQLException {
		if (selectByOrderId) {
			resultSet = (ResultSet) statement.getObject(ATTACHMENT_CURSOR);
			return resultSet;
		} else {
			// A null blob leaves the stream null rather than failing.
			if (statement.getBlob(INPUT_STREAM) != null) {
				attachmentInputStream = statement.getBlob(INPUT_STREAM).getBinaryStream();
			} else {
				attachmentInputStream = null;
			}
			// Id mode has no result set, so the caller reads the stream through
			// getAttachmentInputStream instead.
			return null;
		}
	}
    
	public List<Attachment> getAttachmentList() throws ProxyException {
		// These local column indexes shadow the class constants: column 1 is the id, 2 the file
		// name, 3 the compressed blob.
		final int ATTACHMENT_ID = 1;
		final int FILE_NAME = 2;
		final int INPUT_STREAM = 3;
		List<Attachment> attachmentList = new ArrayList<Attachment>();
		try {
			// Requires that the statement has already run in order mode; otherwise resultSet is
			// still null.
			while (resultSet.next()) {
				long attachmentID = resultSet.getLong(ATTACHMENT_ID);
				String fileName = resultSet.getString(FILE_NAME);
    			InputStream is = (resultSet.getBlob(INPUT_STREAM) != null) ?
    					resultSet.getBlob(INPUT_STREAM).getBinaryStream() : null;
    			InputStream inputStream;
    			if (is != null) {
    				// Stored blobs are compressed, so each one is inflated before it is turned
    				// into a data source.
    				inputStream = new InflaterInputStream(is);
    			} else {
    				inputStream = null;
    			}
    			try {
    				Attachment attachment = new Attachment();
        			attachment.setAttachmentID(attachmentID);
        			attachment.setFilename(fileName);
        			attachment.setDataSource(AttachmentFileService.getDataSourceFromInputStream(inputStream));
        			attachmentList.add(attachment);
    			} finally {
    				// Each row's stream is closed after its data source is built, including when
    				// building fails.
    				IOUtils.closeQuietly(inputStream);
    			}
			}
			return attachmentList;
		} catch (SQLException e) {
			// Both SQL and IO failures are wrapped as ProxyException, keeping the message and the
			// cause.
			throw new ProxyException (e.getMessage(), e);
		} catch (IOException e) {
			throw new ProxyException (e.getMessage(), e);
		}
	}

	public InputStream getAttachmentInputStream () throws AttachmentFileServiceException {
		if (attachmentInputStream != null) {
			// Wraps the raw blob stream so the caller reads decompressed bytes; a null stream is
			// returned unchanged.
			attachmentInputStream = new InflaterInputStream(attachmentInputStream);
		}
		return attachmentInputStream;
	}

}
