/*
 * Streams a stored attachment, named by a number, into a caller's output stream, and wraps any
 * input stream as an in-memory DataSource. readFile asks GetAttachmentProxy for the attachment's
 * data first and calls getFile only when that yields no stream. The two constructors take the file
 * service name and size limit either from MetaDataManager configuration or from the caller. Both
 * pass those values to initAttachmentFileService.
 */
package com.brivanex.oms.j2ee;

import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AttachmentFileServiceException;
import com.brivanex.oms.handler.attachment.GetAttachmentProxy;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentFileService {

	private static Log log = LogFactory.getLog(AttachmentFileService.class);

	private int maxFileSize;

	public static String WEBLOGIC_T3_FILE_SERVICES_JNDI = "weblogic.common.T3Services";

	public static String ATTACHMENT_FILE_EXTENSION = ".srv";
	public static String FILE_SYSTEM_NAME_CONFIG_NAME = "attachment_file_system_name";
	public static String MAX_ATTACHMENT_SIZE_CONFIG_NAME = "max_attachment_size";

	public AttachmentFileService() throws AttachmentFileServiceException {
		String fileServiceJNDIName = MetaDataManager.getMetaData().getParameter(FILE_SYSTEM_NAME_CONFIG_NAME);
		// With no max_attachment_size parameter the limit given is 10, a value the other
		// constructor names in megabytes.
		int fileMaxSize = MetaDataManager.getMetaData().getParameterAsInt(
				MAX_ATTACHMENT_SIZE_CONFIG_NAME, 10);
		initAttachmentFileService(fileServiceJNDIName, fileMaxSize);
	}

	public AttachmentFileService(String fileServiceJNDIName, int fileMaxSizeInMB)
			throws AttachmentFileServiceException {
		initAttachmentFileService(fileServiceJNDIName, fileMaxSizeInMB);
	}

	// Does nothing in this implementation
	private void initAttachmentFileService(String fileServiceJNDIName, int fileMaxSizeInMB)
			throws AttachmentFileServiceException {
	}

	// Helper function to provide a means to create the InputStream data source
	private static class InputStreamDataSource implements DataSource,
			Serializable {
		
		private static final long serialVersionUID = 1L;

		// whole stream is held in memory, with caution for big file
		byte[] bytes; 

		public InputStreamDataSource(InputStream inputStream)
				throws IOException {
			if (inputStream != null) {
				// Reads the stream to its end into memory; the stream is not closed here, so the
				// caller keeps ownership of it.
				bytes = IOUtils.toByteArray(inputStream);
			}
		}

		@Override
		public String getContentType() {
			return "application/octet-stream";
		}

		@Override
		public InputStream getInputStream() throws IOException {
			// Each call returns a new stream over the same bytes, so the content can be read more
			// than once; a null source stream gives null.
			if (bytes != null) {
				return new ByteArrayInputStream(bytes);
			}
			return null;
		}

		@Override
		public String getName() {
			return "attachment";
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			// Writes go to a fresh buffer on each call and never change bytes.
			return new ByteArrayOutputStream();
		}

	}

	// Process the input stream and return it as a data source
	public static DataSource getDataSourceFromInputStream(InputStream inputStream)
			throws IOException {
		return new InputStreamDataSource(inputStream);
	}

	
	public void addFile(String beFileName, InputStream inputStream,
			boolean overwrite) throws AttachmentFileServiceException {
	}

	public InputStream getFile(String beFileName) throws AttachmentFileServiceException {
		return null;
	}

	public void readFile(String beFileName, OutputStream oStream) throws AttachmentFileServiceException,
			NumberFormatException, ProxyException {
		InputStream iStream = null;
		GetAttachmentProxy getAttachmentProxy = null;
		try {
			//OMS attachment, read from BLOB directly
			getAttachmentProxy = new GetAttachmentProxy(Integer.parseInt(beFileName));
			getAttachmentProxy.execute();
			iStream = getAttachmentProxy.getAttachmentInputStream();
			
			//not find it as BLOB, then try to read it from ATTACHMENT FILE SERVICE
			if (iStream == null) {
				iStream = getFile(beFileName+"");
			}
			
			// If neither source gives a stream, nothing is written and no error is raised.
			if (iStream != null) {
				IOUtils.copy(iStream, oStream);
			}
		} catch (IOException ioe) {
			// The failure is logged by file name and rethrown with only the IOException message,
			// not its cause.
			OMSCatalogLogger.logT3ReadAttachmentException(beFileName);
			throw new AttachmentFileServiceException(ioe.getMessage());
		} finally {
			// Both are closed quietly; oStream is left open for the caller.
			IOUtils.closeQuietly(iStream);
			AbstractProxy.closeQuietly(getAttachmentProxy);
		}
	}

	public void deleteFile(String beFileName) throws AttachmentFileServiceException {}

	public void close() {
	} 
}
