/*
 * Wraps two stored-procedure calls for order attachments in one CallableProxy. The three-ID
 * constructor selects GET_ATTACHMENTS, which returns a cursor of attachments for an order, history
 * entry and remark. The single-ID constructor selects GET_ATTACHMENT_FILE, which returns one BLOB.
 * formSQL, prepareStatement and retrieveOutputValues all branch on the same final flag, so the
 * SQL, the bound parameters and the outputs read always match. retrieveOutputValues saves the
 * cursor or the stream in a field, which getAttachmentList or getAttachmentInputStream reads only
 * after the call has run. Both readers wrap the stored bytes in an InflaterInputStream to
 * decompress them.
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

public class GetAttachmentProxy extends CallableProxy
{
    private static final String SQLByOrderId = "BEGIN OM_REM_ATTACH_PKG.GET_ATTACHMENTS(?, ?, ?, ?); END;";
    private static final String SQLByAttachmentId = "BEGIN OM_REM_ATTACH_PKG.GET_ATTACHMENT_FILE(?,?); END;";

    /**
     * Set once by the chosen constructor and never changed afterwards.
     */
    private final boolean selectByOrderId;
    private final long orderID;
    private final long orderHistID;
    private final long remarkID;
    private final long attachmentID;

    private InputStream attachmentInputStream = null;
    private ResultSet resultSet = null;

    //Parameters of procedure GET_ATTACHMENTS
    private static final int ATTACHMENT_CURSOR = 1;
    /**
     * These are 1-based JDBC parameter indexes matching the "?" order in SQLByOrderId: the cursor
     * out-parameter comes first, then the three IDs.
     */
    private static final int ORDER_ID = 2;
    private static final int ORDER_HIST_ID = 3;
    private static final int REMARK_ID = 4;

    //Parameters of procedure GET_ATTACHMENT_FILE
    private static final int ATTACHMENT_ID = 1;
    private static final int INPUT_STREAM = 2;

    public GetAttachmentProxy(final long orderID, final long orderHistID, final long remarkID)
    {
        selectByOrderId = true;
        this.orderID = orderID;
        this.orderHistID = orderHistID;
        this.remarkID = remarkID;
        // The ID belonging to the other mode is set to -1 and is never bound.
        attachmentID = -1;
    }

    public GetAttachmentProxy(final long attachmentID)
    {
        this.selectByOrderId = false;
        this.attachmentID = attachmentID;
        this.orderID = -1;
        this.orderHistID = -1;
        this.remarkID = -1;
    }

    @Override
    protected String formSQL()
    {
        if(selectByOrderId)
        {
            return SQLByOrderId;
        }
        else
        {
            return SQLByAttachmentId;
        }
    }

    @Override
    public void prepareStatement(final CallableStatement callableStatement) throws SQLException
    {
        if(selectByOrderId)
        {
            // Binds the input IDs at positions 2 to 4, leaving position 1 for the cursor
            // registered below.
            callableStatement.setLong(ORDER_ID, orderID);
            callableStatement.setLong(ORDER_HIST_ID, orderHistID);
            callableStatement.setLong(REMARK_ID, remarkID);
            //-10 is the Oracle cursor type
            callableStatement.registerOutParameter(ATTACHMENT_CURSOR, -10);
        }
        else
        {
            callableStatement.setLong(ATTACHMENT_ID, attachmentID);
            // The file procedure takes the attachment ID at position 1 and returns the file as a
            // BLOB at position 2.
            callableStatement.registerOutParameter(INPUT_STREAM, Types.BLOB);
        }
    }

    @Override
    protected ResultSet retrieveOutputValues(final CallableStatement callableStatement)
      throws SQLException
    {
        if(selectByOrderId)
        {
            // The cursor is cast to ResultSet and kept in a field, because getAttachmentList
            // iterates it later.
            resultSet = (ResultSet)callableStatement.getObject(ATTACHMENT_CURSOR);
            return resultSet;
        }
        else
        {
            // If the BLOB is null, the stream stays null and getAttachmentInputStream returns
            // null. This mode has no result set, so it returns null.
            if(callableStatement.getBlob(INPUT_STREAM) != null)
            {
                attachmentInputStream = callableStatement.getBlob(INPUT_STREAM).getBinaryStream();
            }
            else
            {
                attachmentInputStream = null;
            }
            return null;
        }
    }

    public List<Attachment> getAttachmentList() throws ProxyException
    {
        //Cursor columns returned by GET_ATTACHMENTS
        final int ATTACHMENT_ID = 1;
        final int FILE_NAME = 2;
        final int INPUT_STREAM = 3;

        try
        {
            List<Attachment> attachmentList = new ArrayList<Attachment>();
            InputStream inputStream;
            // Each cursor row becomes one Attachment in the returned list. An empty cursor gives
            // an empty list.
            while(resultSet.next())
            {
                long attachmentID = resultSet.getLong(ATTACHMENT_ID);
                String fileName = resultSet.getString(FILE_NAME);
                InputStream is = resultSet.getBlob(INPUT_STREAM) != null ?
                  resultSet.getBlob(INPUT_STREAM).getBinaryStream() : null;
                // Decompresses the stored bytes as they are read. A null BLOB column passes a null
                // stream on to AttachmentFileService.
                inputStream = (is != null) ? new InflaterInputStream(is) : null;
                final Attachment attachment = new Attachment();
                attachment.setAttachmentID(attachmentID);
                attachment.setFilename(fileName);
                attachment.setDataSource(AttachmentFileService
                  .getDataSourceFromInputStream(inputStream));
                attachmentList.add(attachment);
            }
            return attachmentList;
        }
        catch(SQLException e)
        {
            // SQL failures and stream failures are both rethrown as ProxyException, keeping the
            // original message and cause.
            throw new ProxyException(e.getMessage(), e);
        }
        catch(IOException e)
        {
            throw new ProxyException(e.getMessage(), e);
        }
    }

    public InputStream getAttachmentInputStream() throws AttachmentFileServiceException
    {
        // A null stream is returned as null. Otherwise the raw BLOB stream is wrapped so the
        // caller reads decompressed bytes.
        if(attachmentInputStream != null)
        {
            attachmentInputStream = new InflaterInputStream(attachmentInputStream);
        }
        return attachmentInputStream;
    }
}
