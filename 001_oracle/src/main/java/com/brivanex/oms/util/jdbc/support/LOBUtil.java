package com.brivanex.oms.util.jdbc.support;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers only; the private constructor blocks creating instances.
 */
public final class LOBUtil {

    private static final Log log = LogFactory.getLog(LOBUtil.class);

    private static final int STREAMING_BUF = 8 * 1024; //small but efficient streaming buffer size

    private LOBUtil() {
        // Fails when assertions are on if this constructor is reached through reflection.
        assert false;
    }

    /**
     * Extracts BLOB to a string but assumes that BLOB was compressed.
     * Closes all streams used.
     * @param blob
     * @return the decompressed content, or null for a null or empty BLOB
     * @throws java.sql.SQLException
     */
    public static String readCompressedBlobAsString(Blob blob) throws SQLException {
        // Both a null BLOB and a zero-length BLOB return null rather than an empty string.
        if (blob != null && blob.length() > 0) {
            InputStream blobStream = blob.getBinaryStream();
            // The stored bytes must be zlib-compressed; other data gives an IOException, which is
            // rethrown as SQLException.
            InputStream inputStream = new InflaterInputStream(new BufferedInputStream(blobStream));
            try {
                return IOUtils.toString(inputStream);
            } catch (IOException e) {
                throw new SQLException(e);
            } finally {
                // The inflater is closed first, then the raw BLOB stream; both closes ignore
                // errors.
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(blobStream);
            }
        }
        return null;
    }

    /**
     * Extracts CLOB to a string
     * Closes all streams used.
     * @param clob
     * @return the content, or null for a null or empty CLOB
     * @throws java.sql.SQLException
     */
    public static String readClobAsString(Clob clob) throws SQLException {
        Reader reader = null;
        String value = null;
        // Both a null CLOB and a zero-length CLOB give null.
        if (clob != null && clob.length() > 0) {
            try {
                reader = clob.getCharacterStream();
                value = IOUtils.toString(new BufferedReader(reader));
            } catch (IOException e) {
                throw new SQLException(e);
            } finally {
                IOUtils.closeQuietly(reader);
            }
            return value;
        }
        return value;
    }

    /**
     * Writes the given string to the CLOB in the first column of each row
     * @param rs
     * @param value
     * @throws java.sql.SQLException
     */
    public static void writeStringToClob(ResultSet rs, String value)
        throws SQLException {
        // Writes the value into column 1 of every remaining row, so the result set must be
        // updatable for CLOB writes.
        while (rs.next()) {
            Clob clob = rs.getClob(1);
            writeStringToClob(clob, value);
        }
    }
    
    /**
     * Writes the given string to the clob
     * @param clob
     * @param value
     * @throws java.sql.SQLException
     */
    public static void writeStringToClob(Clob clob, String value) throws SQLException {
        Writer writer = null;
        try {
            // JDBC CLOB positions start at 1, so writing begins at the first character.
            writer = clob.setCharacterStream(1);
            writer.write(value);
            writer.flush();
        } catch (IOException ex) {
            // Only the message is kept, so the original IOException cause is lost.
            throw new SQLException(ex.getLocalizedMessage());
        } finally {
            if (writer != null) {

                try {
                    // A failure on close is ignored after a successful write.
                    writer.close();
                } catch (IOException ex) {
                }
            }
        }
    }

}
