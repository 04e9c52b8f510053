/*
 * Wraps a database function that adds a remark attachment, sending the file content as a
 * compressed binary stream and keeping the ID the function returns. A caller sets the data source,
 * executes, closes the stream with closeReader and then reads getAttachmentID. The stream is held
 * in a field between setDataSource and its binding in prepareStatement.
 */
package com.brivanex.oms.handler.addattachment;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.AttachmentFileServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.DeflaterInputStream;

import javax.activation.DataSource;

import org.apache.commons.io.IOUtils;

public class AddAttachmentProxy extends CallableProxy {
    private static final String SQL = "BEGIN ? := OM_REM_ATTACH_PKG.ADD_ATTACHMENT(?,?,?,?,?,?,?); END;";
    private long attachmentID;
    private final long orderID, orderHistID, remarkID;
    private final String user, fileName;
    private final double changeInterval;
    private InputStream attachmentInputStream = null;

    /**
     * JDBC parameter indexes for SQL: index 1 is the "? :=" return value carrying the new
     * attachment ID, and indexes 2 to 8 are the seven function arguments in order.
     */
    private static final int ATTACHMENT_ID = 1;
    private static final int ORDER_ID = 2;
    private static final int ORDER_HIST_ID = 3;
    private static final int REMARK_ID = 4;
    private static final int USER = 5;
    private static final int FILENAME = 6;
    private static final int CHANGE_INTERVAL = 7;
    private static final int ATTACHMENT_INPUT_STREAM = 8;

    public AddAttachmentProxy(long orderID, long orderHistID, long remarkID, String user, String fileName, double changeInterval) {
        this.orderID = orderID;
        this.orderHistID = orderHistID;
        this.remarkID = remarkID;
        this.user = user;
        this.fileName = fileName;
        this.changeInterval = changeInterval;
    }

    protected String formSQL() {
        return SQL;
    }

    public void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(ORDER_ID, orderID);
        statement.setLong(ORDER_HIST_ID, orderHistID);
        statement.setLong(REMARK_ID, remarkID);
        statement.setString(USER, user);
        statement.setString(FILENAME, fileName);
        statement.setDouble(CHANGE_INTERVAL, changeInterval);
        statement.setBinaryStream(ATTACHMENT_INPUT_STREAM, attachmentInputStream);
        statement.registerOutParameter(ATTACHMENT_ID, Types.INTEGER);
    }

    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // Stores the returned ID for getAttachmentID; it stays 0 until execute has run.
        attachmentID = statement.getLong(ATTACHMENT_ID);
        return null;
    }

    public long getAttachmentID() {
        return attachmentID;
    }

    /**
     * The content is wrapped in a DeflaterInputStream, which compresses while the driver reads it,
     * so the stored bytes are deflate output rather than the original file. A null data source
     * clears the stream. An IOException from opening the stream becomes an
     * AttachmentFileServiceException with the same message.
     */
    public void setDataSource(DataSource dataSource) throws AttachmentFileServiceException {
        try {
            if (dataSource != null) {
                InputStream is = dataSource.getInputStream();
                // attachment content is stored compressed
                this.attachmentInputStream = new DeflaterInputStream(is);
            } else {
                attachmentInputStream = null;
            }
        } catch (IOException e) {
            throw new AttachmentFileServiceException(e.getMessage());
        }
    }

   /**
    * closeQuietly ignores a null stream and swallows close errors, so this can run in a finally
    * block without masking another exception.
    */
   public void closeReader() {
        IOUtils.closeQuietly(attachmentInputStream);
    }
}
