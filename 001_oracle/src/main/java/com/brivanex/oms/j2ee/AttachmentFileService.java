/*
 * Stores, reads and deletes attachment files named "<attachmentID>.srv" in a WebLogic T3 file
 * system, and can also wrap any input stream as an in-memory DataSource. Both constructors go
 * through initAttachmentFileService, which checks the configuration, turns the megabyte limit into
 * a byte limit and looks up the file system by name through JNDI. addFile, getFile and deleteFile
 * then use that one file system and limit. readFile first asks the database through
 * GetAttachmentProxy and only falls back to getFile when the proxy yields no stream.
 */
package com.brivanex.oms.j2ee;

import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AttachmentFileServiceException;
import com.brivanex.oms.handler.attachment.GetAttachmentProxy;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataSource;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.common.T3Exception;
import weblogic.common.T3ServicesDef;
import weblogic.io.common.T3File;
import weblogic.io.common.T3FileSystem;

public class AttachmentFileService {
	private static Log log = LogFactory.getLog(AttachmentFileService.class);
	private T3FileSystem fileSystem;
	private int maxFileSize;
	/**
	 * JNDI name of the WebLogic T3 services object whose io() gives access to the named file
	 * system.
	 */
	public static String WEBLOGIC_T3_FILE_SERVICES_JNDI = "weblogic.common.T3Services";
	/**
	 * Appended to every attachmentID to form the file name, so attachment 42 is stored as
	 * "42.srv".
	 */
	public static String ATTACHMENT_FILE_EXTENSION = ".srv";
	/**
	 * Configuration keys read by the no-argument constructor; the size limit defaults to 10 MB
	 * when unset.
	 */
	public static String FILE_SYSTEM_NAME_CONFIG_NAME = "attachment_file_system_name";
	public static String MAX_ATTACHMENT_SIZE_CONFIG_NAME = "max_attachment_size";
	
	public AttachmentFileService() throws AttachmentFileServiceException {
		String fileSystemName = MetaDataManager.getMetaData().getParameter(FILE_SYSTEM_NAME_CONFIG_NAME);
		int maxAttachmentSizeMb = MetaDataManager.getMetaData().getParameterAsInt(MAX_ATTACHMENT_SIZE_CONFIG_NAME, 10);
		initAttachmentFileService(fileSystemName, maxAttachmentSizeMb);
	}

	public AttachmentFileService(String fileSystemName, int maxAttachmentSizeMb) throws AttachmentFileServiceException {
		initAttachmentFileService(fileSystemName, maxAttachmentSizeMb);
	}
	
	private void initAttachmentFileService(String fileSystemName, int maxAttachmentSizeMb) throws AttachmentFileServiceException {
		try {
			// Converts megabytes to bytes in int arithmetic: 10 gives 10485760, while 2048
			// overflows to -2147483648 and is rejected by the check below.
			maxFileSize = 1024 * 1024 * maxAttachmentSizeMb;
			if (fileSystemName == null || fileSystemName.trim().equals("") || maxFileSize <= 0) {
				OMSCatalogLogger.logInvalidOmsConfigurationOnAttachments();
				throw new AttachmentFileServiceException("Invalid oms configuration on attachments.");
			}
			
			Context ctx = new InitialContext();
			T3ServicesDef t3s = (T3ServicesDef) ctx.lookup(WEBLOGIC_T3_FILE_SERVICES_JNDI);
			fileSystem = t3s.io().getFileSystem(fileSystemName);
		} catch (NamingException ne) {
			OMSCatalogLogger.logNamingException(WEBLOGIC_T3_FILE_SERVICES_JNDI);
			throw new AttachmentFileServiceException(ne.getMessage());
		} catch (T3Exception t3e) {
			if (log.isWarnEnabled()) log.warn("Unable to detect T3 file service " + fileSystemName + " for accessing " +
					"legacy attachments. Attachments will only be retrieved from the database");
		}
	}
	
	// Buffers the whole stream in memory and hands out the raw,
	// unencoded bytes as an octet-stream.
	private static class InputStreamDataSource implements DataSource,Serializable {
		private static final long serialVersionUID = 1L;
		byte[] bytes;
		
		public InputStreamDataSource(InputStream inputStream) throws IOException {
			if (inputStream!=null)
				this.bytes = IOUtils.toByteArray(inputStream);
		}
		
		@Override
		public String getContentType() {
			return "application/octet-stream";
		}

		@Override
		public InputStream getInputStream() throws IOException {
			if (bytes!=null)
				return new ByteArrayInputStream(bytes);
			else
				return null;
		}

		@Override
		public String getName() {
			return "attachment";
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			// The returned stream is a new buffer unconnected to bytes, so anything written to it
			// is not kept.
			return new ByteArrayOutputStream();
		}
		
	}
	
	public static DataSource getDataSourceFromInputStream(InputStream inputStream) throws IOException{
		return new InputStreamDataSource(inputStream);
	}
	
	/**
	 * Writes the stream to the T3 file; without overwrite an existing file makes this throw and
	 * stay untouched, while with overwrite the old file is deleted before writing.
	 */
	public void addFile(String attachmentID, InputStream inputStream, boolean overwrite) throws AttachmentFileServiceException {
		try {
		    // if a file already exists and overwrite mode is set then delete old file (if it exist)
		    // otherwise return an exception without overwriting it
			String fileName = attachmentID + ATTACHMENT_FILE_EXTENSION;
			T3File file = fileSystem.getFile(fileName); 
			if (file.exists() && overwrite) {
				file.delete();
			} else if (file.exists()) {
				OMSCatalogLogger.logT3AddAttachmentAlreadyExists(attachmentID);
				throw new AttachmentFileServiceException(fileName + " already exists.");
			}
			OutputStream t3OutputStream = null;
			try {
				t3OutputStream = file.getFileOutputStream();
			} catch (IOException ioe) {
				OMSCatalogLogger.logInvalidT3FileServicePath();
				throw new AttachmentFileServiceException("Invalid T3 file service path.");
			}
			// copy the input stream to the file
			int currentFileSize = 0;
			int readSize;
			// Copies in 8192-byte chunks and checks the running total before each write, so a
			// chunk that passes the limit is never written.
			byte[] buf = new byte[8192];
			while ((readSize = inputStream.read(buf)) != -1) {
				currentFileSize += readSize;
				// Only a total strictly above the limit fails: with 10 MB, a stream of exactly
				// 10485760 bytes is stored, and 10485761 closes the stream, deletes the partial
				// file and throws.
				if (currentFileSize > maxFileSize) {
					t3OutputStream.close();
					file.delete();
					OMSCatalogLogger.logT3AddAttachmentExceedMaxFileSize(attachmentID);
					throw new AttachmentFileServiceException(fileName + " exceeds maximum file size.");
				}
				t3OutputStream.write(buf, 0, readSize);
			}
			t3OutputStream.close();
			OMSCatalogLogger.logT3AddAttachmentSuccess(attachmentID);
		} catch (IOException ioe) {
			OMSCatalogLogger.logT3AddAttachmentException(attachmentID);
			throw new AttachmentFileServiceException(ioe.getMessage());
		}
	}
	
	/**
	 * Throws rather than returning null when the file is absent; the caller owns the returned
	 * buffered stream and must close it.
	 */
	public InputStream getFile(String attachmentID) throws AttachmentFileServiceException {
		// find the file and return an InputStream
		String fileName = attachmentID + ATTACHMENT_FILE_EXTENSION;
		T3File file = fileSystem.getFile(fileName); 
		if (!file.exists()) {
			OMSCatalogLogger.logT3ReadAttachmentNotFound(attachmentID);
			throw new AttachmentFileServiceException(fileName + " not found.");
		}
		try {
			return new BufferedInputStream(file.getFileInputStream());
		} catch (IOException ioe) {
			OMSCatalogLogger.logInvalidT3FileServicePath();
			throw new AttachmentFileServiceException("Invalid T3 file service path.");
		}
	}
	
	/**
	 * attachmentID must parse as an int for the database lookup, else NumberFormatException
	 * reaches the caller.
	 */
	public void readFile(String attachmentID, OutputStream outputStream) throws AttachmentFileServiceException, NumberFormatException, ProxyException {
		// read the attachment from the database, falling back to the T3 file, and copy it to the output stream
		InputStream inputStream = null;
		GetAttachmentProxy getAttachmentProxy = null;
		try {
			getAttachmentProxy = new GetAttachmentProxy(Integer.parseInt(attachmentID));
			getAttachmentProxy.execute();
			inputStream = getAttachmentProxy.getAttachmentInputStream();
			// A null stream from the database means the attachment is not stored there, so the T3
			// file is tried next, and getFile throws if it is missing too.
			if (inputStream==null)
				inputStream=getFile(attachmentID+"");
			if (inputStream!=null)
				IOUtils.copy(inputStream, outputStream);
		} catch (IOException ioe) {
			OMSCatalogLogger.logT3ReadAttachmentException(attachmentID);
			throw new AttachmentFileServiceException(ioe.getMessage());
		} finally {
			// Runs on every exit path, so both the stream and the proxy are released even when the
			// copy fails.
			IOUtils.closeQuietly(inputStream);
			AbstractProxy.closeQuietly(getAttachmentProxy);
		}
	}
	
	/**
	 * A missing file is reported by throwing, not ignored, so deleting twice fails the second
	 * time.
	 */
	public void deleteFile(String attachmentID) throws AttachmentFileServiceException {
		// find the file and delete it
		String fileName = attachmentID + ATTACHMENT_FILE_EXTENSION;
		T3File file = fileSystem.getFile(fileName); 
		if (file.exists()) {
			file.delete();
			OMSCatalogLogger.logT3DeleteAttachmentSuccess(attachmentID);
		} else {
			OMSCatalogLogger.logT3DeleteAttachmentNotFoundException(attachmentID);
			throw new AttachmentFileServiceException(fileName + " not found.");
		}
	}
	
	public void close() {
	}
}
