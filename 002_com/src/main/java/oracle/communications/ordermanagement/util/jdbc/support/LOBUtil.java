/*
 * Reads BLOB and CLOB columns into strings and writes strings into CLOBs, wrapping any IOException
 * in a SQLException so callers only handle SQL errors. The read methods return null, not an empty
 * string, for a null or zero-length LOB.
 */
package oracle.communications.ordermanagement.util.jdbc.support;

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

/**
 * Utility class for handling input / output of LOBs in oms db.
 */
public final class LOBUtil {

    // Static methods only
    private LOBUtil() {
        assert false;
    }

    public static String readCompressedBlobAsString(Blob blob) throws SQLException {

        if (blob==null || blob.length()<=0) {
            return null;
        }

        try {

            try(InputStream blobStream = blob.getBinaryStream()) {

                // The BLOB holds deflate-compressed bytes, which InflaterInputStream decompresses
                // before IOUtils decodes them with the platform default charset.
                try(InputStream inputStream = new InflaterInputStream(new BufferedInputStream(blobStream))) {
                    return IOUtils.toString(inputStream);
                }

            }

        } catch (IOException ex) {
            throw new SQLException(ex);
        }

    }

    public static String readClobAsString(Clob clob) throws SQLException {


        if (clob==null || clob.length()<=0) {
            return null;
        }

        try {

            try (Reader reader = clob.getCharacterStream()) {

                // The buffered reader is read to its end into one string, and try-with-resources
                // then closes the CLOB's stream.
                return IOUtils.toString(new BufferedReader(reader));

            }

        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    public static void writeStringToClob(ResultSet rs, String str) throws SQLException {
        // Writes the same string into the first column's CLOB of every remaining row, so an empty
        // result set writes nothing.
        while (rs.next()) {
            Clob clob = rs.getClob(1);
            writeStringToClob(clob, str);
        }
    }

    public static void writeStringToClob(Clob clob, String str) throws SQLException {

        // JDBC CLOB positions start at 1, so writing begins at the first character.
        try (Writer writer = clob.setCharacterStream(1L)) {
            writer.write(str);
            writer.flush();
        } catch (IOException ex) {
            throw new SQLException(ex.getLocalizedMessage());
        }
    }
}
