/*
 * Rewrites a jar or ear archive entry by entry, substituting property values into text entries
 * whose names match a fixed pattern, and writes the result either to a caller's stream or to a
 * per-session temp file. The session variant of jarSearchAndReplace writes the rebuilt archive
 * under the session temp directory and hands back a stream on that file. The stream variant reads
 * each entry fully into memory, replaces text in matching entries and also rebuilds nested jars
 * named after the module. copyStream is the path taken when there are no properties.
 * getPluginInputStream and removePluginFile rebuild the same path from session id and plugin name,
 * so they must get the values used when the archive was prepared.
 */
package oracle.communications.ordermanagement.util.PAR;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import oracle.communications.ordermanagement.util.CommonStringUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JarUtil
{
    private static final Log log = LogFactory.getLog(JarUtil.class);
    
    /**
     * Goes between the user name directory and the session id, so each session gets its own
     * directory under the user's temp folder.
     */
    private static final String PREFIX = "sce";
    
    // Jar files to be searched & replaced variables.
    private static final String FILEEXTREGEX1 = "(.*\\.xq.*)"; // Queries XQ, XQy,
    private static final String FILEEXTREGEX2 = "(.*\\.xsl.*)"; // XSLs
    private static final String[] FILENAMESREGEX = {"(.*automationMap.xml)",
                "(.*catalog.xml)",
                "(.*ejb-jar.xml)"};
    /**
     * One alternation made of the three file-name patterns plus the xq and xsl extension patterns.
     * It is tested with matches(), so it must cover the whole entry name: "META-INF/ejb-jar.xml"
     * and "queries/a.xquery" match, "lib/a.class" does not.
     */
    private static Pattern regexPattern;
    
    static {
        StringBuilder regex = new StringBuilder();
        for (String fileName : FILENAMESREGEX)
        {
            regex.append(fileName);
            regex.append("|");
        }
        regex.append(FILEEXTREGEX1);
        regex.append("|");
        regex.append(FILEEXTREGEX2);
        
        regexPattern = Pattern.compile(regex.toString());
    }

    /**
     * A null map returns the input stream as is, without a temp file. An empty map still goes
     * through the temp file, as a plain copy. The returned FileInputStream belongs to the caller;
     * the file stays on disk until removePluginFile is called.
     */
    public static InputStream jarSearchAndReplace(Map<String, String> props,
                           ZipInputStream jin,
                           String pluginJarName,
                           String sessionID)
                  throws IOException
    {
        if (props == null)
        {
            return jin;
        }
        
        if (log.isInfoEnabled())
        {
            log.info("Preparation of module[" + pluginJarName + "] for deployment - Running");
        }
        
        String pluginTempFilePath = getPluginPath(sessionID, pluginJarName);
        // The inner call closes this stream along with jin, through the JarOutputStream that wraps
        // it.
        FileOutputStream tempFileOut = new FileOutputStream(pluginTempFilePath);
        jarSearchAndReplace(pluginJarName, props, jin, tempFileOut);
        InputStream result = getPluginInputStream(pluginTempFilePath);

        if (log.isInfoEnabled())
        {
            log.info("Preparation of module[" + pluginJarName + "] for deployment - Complete");
        }
                
        return result;
    }
    
    private static byte[] parseData(InputStream stream)
      throws IOException
    {
        // ZipInputStream reads return end of data at the end of the current entry, so this yields
        // exactly one entry's bytes.
        return IOUtils.toByteArray(stream);        
    }

    public static InputStream getPluginInputStream(String sessionID, String pluginName)
           throws IOException
    {
        return getPluginInputStream(getPluginPath(sessionID, pluginName));
    }

    public static void removePluginFile(String sessionID, String pluginName)
           throws IOException
    {
        // The delete result is ignored, so a missing file raises no error.
        new File(getPluginPath(sessionID, pluginName))
            .delete();
    }

    private static InputStream getPluginInputStream(String pluginPath)
           throws IOException
    {
         File tempFile = new File(pluginPath);
         return new FileInputStream(tempFile);
    }

    private static String getPluginPath(String sessionID, String pluginName)
    {
        // Example: temp dir "/tmp", user "u", session "42" and plugin "p.jar" give
        // "/tmp/u/sce42/p.jar".
        return new StringBuilder(getPluginDirPath(sessionID) + SystemUtils.FILE_SEPARATOR + pluginName).toString();
    }
    
    private static String getPluginDirPath(String sessionID)
    {   
        String tempDir = getTempDirPath(sessionID);
        File dir = new File(tempDir);
        if (!dir.exists())
        {
            // The mkdirs result is not checked; if creation fails, the later FileOutputStream
            // throws instead.
            dir.mkdirs();
        }
        // File.deleteOnExit only removes a directory that is empty at exit, so this succeeds only
        // if the plugin files in it were deleted first.
        dir.deleteOnExit();
        return tempDir;    
    }

    /**
     * Copies every entry's bytes unchanged while copying time, extra, method, comment and size
     * from the source, and computing a fresh CRC from the bytes read. Any exception is wrapped in
     * an IOException. Both streams are closed on return, including the caller's fileOut, which the
     * JarOutputStream wraps.
     */
    public static void copyStream(ZipInputStream zipIn, OutputStream fileOut)
           throws IOException
    {
        JarOutputStream outputStream = null;
        try
        {
            // JarInputStream does not return the manifest as an entry, so it is passed on here.
            outputStream = newJarOutputStream(fileOut,
                zipIn instanceof JarInputStream ? ((JarInputStream) zipIn).getManifest() : null);
            ZipEntry entry;
            while((entry = zipIn.getNextEntry()) != null)
            {

                byte[] bytes = parseData(zipIn);
                byte[] buf = bytes;
                int length = buf.length;
                if (buf != null)
                {
                    JarEntry outEntry = new JarEntry(entry.getName());
                    outEntry.setTime(entry.getTime());
                    outEntry.setExtra(entry.getExtra());
                    outEntry.setMethod(entry.getMethod());
                    outEntry.setComment(entry.getComment());
                    outEntry.setSize(entry.getSize());

                    CRC32 crc = new CRC32();
                    crc.update(buf);
                    outEntry.setCrc(crc.getValue());
                    outputStream.putNextEntry(outEntry);
                    outputStream.write(buf, 0, length);
                    outputStream.closeEntry();
                }
            }

        }
        catch (Exception ex)
        {
            // Report any failure as an IOException.
            throw new IOException(ex);
        }
        finally
        {
            if (null != outputStream)
            {
                try
                {
                    outputStream.flush();
                    outputStream.close();
                }
                catch (IOException e)
                {
                    // Ignore any exception on flush/close.
                }
            }
            zipIn.close();
        }
    }
    
    public static void jarSearchAndReplace(String moduleName, Map<String, String> props, 
                                           ZipInputStream zipIn, OutputStream fileOut)
    throws IOException
    {
        // This check comes before the try, so nothing is closed. A null fileOut is thrown inside
        // the try, so zipIn is still closed by the finally block.
        if (zipIn == null)
        {
            throw new IOException("jarSearchAndReplace.ZipInputStream is null.");
        }
        JarOutputStream outputStream = null;
 
        try
        {
            if (fileOut == null)
            {
                throw new IOException("jarSearchAndReplace.OutputStream is null.");
            }
            
            if (props == null || props.size() == 0)
            {
                copyStream(zipIn, fileOut);
                return;
            }
                    
            // A plain ZipInputStream carries no manifest, and its nested jars are copied as opaque
            // bytes.
            boolean processInnerJar = true;
            if (zipIn instanceof JarInputStream)
            {
                outputStream = newJarOutputStream(fileOut, ((JarInputStream) zipIn).getManifest());
            }
            else
            {
                outputStream = new JarOutputStream(fileOut);
                processInnerJar = false;
            }
            
            int counter = 0;
            ZipEntry entry;
            if (log.isDebugEnabled())
            {
                log.debug("Unpacking module[" + moduleName + "] - Running");
            }
            while((entry = zipIn.getNextEntry()) != null)
            {
                // Outer and inner entries share this counter, so a progress line is logged on
                // every tenth entry overall.
                counter++;
                if ((counter % 10) == 0 && 
                    log.isDebugEnabled())
                {
                    log.debug("Unpacking module[" + moduleName + "] - Running");
                }
                if (log.isDebugEnabled())
                {
                    log.debug("entryName:" + entry.getName() + 
                    " entry.getSize():" + entry.getSize() + 
                    " compressed size:" + entry.getCompressedSize() + 
                    " crc:" + entry.getCrc()+ 
                    " method:" + entry.getMethod());
                }
                
                byte[] bytes = parseData(zipIn);
                byte[] buf = bytes;
                int length = bytes.length;
                bytes = null;
                
                // Substitution runs before the nested-jar check, on the raw bytes of whichever
                // entry matched.
                if (regexPattern.matcher(entry.getName()).matches())
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("replacing model variables in:" + entry.getName());
                    }
                    // Decoding and re-encoding use UTF-8, so bytes that are not UTF-8 change
                    // even when nothing is replaced.
                    String str = new String(buf, StandardCharsets.UTF_8);
                    str = CommonStringUtil.replaceProperties(str, props);
                    buf = str.getBytes(StandardCharsets.UTF_8);
                    length = buf.length;
                }
                
                // Example: module "orders.ear" gives "orders.jar", so an entry named
                // "lib/orders.jar" is rebuilt. Only a trailing "ear" is replaced, and the test is
                // a plain substring test. Only one level is opened: jars inside the inner jar are
                // copied unchanged.
                if (processInnerJar &&
                    entry.getName().contains(moduleName.replaceAll("ear$", "jar")))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Opening up inner jar!");
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    JarInputStream innerJin = new JarInputStream(bais);
                    //if inner jar has manifest, add it to ByteArrayOutputStream
                    // Keeps the inner manifest in the rebuilt inner jar; otherwise it would be
                    // dropped.
                    JarOutputStream innerOut = newJarOutputStream(baos, innerJin.getManifest());

                    JarEntry innerEntry;
                    while((innerEntry = innerJin.getNextJarEntry()) != null)
                    {
                        counter++;
                        if ((counter % 10) == 0 && 
                            log.isDebugEnabled())
                        {
                            log.debug("Unpacking module[" + moduleName + "] - Running");
                        }
                        byte[] innerBytes = parseData(innerJin);
                        byte[] innerBuf = innerBytes;
                        int innerLength = innerBytes.length;
                        
                        innerBytes = null;
                        if (log.isDebugEnabled())
                        {
                            log.debug("Inner entry: " + innerEntry.getName());
                        }
                        if (regexPattern.matcher(innerEntry.getName()).matches())
                        {
                            String innerStr = new String(innerBuf, StandardCharsets.UTF_8);
                            if (log.isDebugEnabled())
                            {
                                log.debug("Before change");
                            }
                            innerStr = CommonStringUtil.replaceProperties(innerStr, props);
                            if (log.isDebugEnabled())
                            {
                                log.debug("After change");
                            }
                            innerBuf = innerStr.getBytes(StandardCharsets.UTF_8);
                            innerLength = innerBuf.length;
                        }
                        JarEntry innerOutEntry = new JarEntry(innerEntry.getName());
                        innerOutEntry.setTime(innerEntry.getTime());
                        innerOutEntry.setExtra(innerEntry.getExtra());
                        // The size and CRC are worked out from the bytes written, so STORED
                        // entries stay consistent.
                        innerOutEntry.setSize(innerLength);
                        CRC32 innerCrc = new CRC32();
                        innerCrc.update(innerBuf, 0, innerLength);
                        innerOutEntry.setCrc(innerCrc.getValue());
                        innerOutEntry.setMethod(innerEntry.getMethod());
                        innerOutEntry.setComment(innerEntry.getComment());
                    
                        innerOut.putNextEntry(innerOutEntry);
                        innerOut.write(innerBuf, 0, innerLength);
                        innerOut.closeEntry();
                    }
                    // Closing innerOut writes the inner jar's central directory into baos. It has
                    // to happen before toByteArray, otherwise the rebuilt inner jar would be
                    // truncated.
                    innerOut.flush();
                    innerOut.close();
                    baos.flush();
                    buf = baos.toByteArray();
                    length = baos.size();
                    innerJin.close();
                    
                }
                JarEntry outEntry = new JarEntry(entry.getName());
                outEntry.setTime(entry.getTime());
                outEntry.setExtra(entry.getExtra());
                outEntry.setMethod(entry.getMethod());
                outEntry.setComment(entry.getComment());
                // Both branches end up with the size equal to length, the number of bytes actually
                // written. This matters once substitution or an inner rebuild changed the length:
                // for STORED entries, a size or CRC that differs from the written bytes makes
                // ZipOutputStream fail with a ZipException.
                if (length != entry.getSize())
                {
                    outEntry.setSize(length);
                }
                else
                {
                    outEntry.setSize(entry.getSize());
                }

                CRC32 crc = new CRC32();
                // buf holds exactly length bytes here, so the CRC covers what is written.
                crc.update(buf);
                outEntry.setCrc(crc.getValue());
                outputStream.putNextEntry(outEntry);
                outputStream.write(buf, 0, length);
                outputStream.closeEntry();
            }
            
        }        
        catch (ZipException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            throw ex;
        }
        finally
        {
            // The flush runs first, and the streams are closed even if it throws. closeQuietly
            // swallows close failures and also closes the caller's fileOut through outputStream.
            try
            {
                if (outputStream != null)
                {
                    outputStream.flush();
                }
            }
            finally
            {
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(zipIn);
            }
        }
    }
    
    /**
     * A jar output stream that carries the manifest, when there is one.
     */
    private static JarOutputStream newJarOutputStream(OutputStream out, Manifest manifest)
           throws IOException
    {
        // JarInputStream consumes the manifest instead of returning it as an entry, so passing it
        // here is the only way it reaches the output; JarOutputStream writes it first.
        return manifest != null ? new JarOutputStream(out, manifest) : new JarOutputStream(out);
    }

    public static String getTempDirPath(String sessionID)
    {
        // Also used by getPluginDirPath, so every plugin path for a session sits under this
        // directory.
        return new StringBuilder(SystemUtils.JAVA_IO_TMPDIR)
                .append(SystemUtils.FILE_SEPARATOR)
                .append(SystemUtils.USER_NAME)
                .append(SystemUtils.FILE_SEPARATOR)
                .append(JarUtil.PREFIX)
                .append(sessionID)
                .toString();
    }
}
