/*
 * Rewrites the entries of a jar or zip stream into a new jar. Entries whose names match one
 * compiled pattern have their text passed through CommonStringUtil.replaceProperties with a
 * caller-supplied map. The session-based jarSearchAndReplace spools the result to a temporary file
 * for each user and session and returns a stream on that file; removePluginFile deletes the file
 * afterwards. The four-argument jarSearchAndReplace does the work: it reads each entry fully into
 * memory, substitutes text in matching entries, opens one level of inner jar named after the
 * module, and writes every entry with a recomputed size and CRC. Both rewriting methods close the
 * input and output streams they are given.
 */
package com.brivanex.oms.cartridgemgmt.PAR;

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

public class JarUtil {

    /**
     * Declared before the static block because getCustomRegex logs during class initialization,
     * and static initializers run in textual order.
     */
    private static final Log log = LogFactory.getLog(JarUtil.class);
    private static final String PREFIX = "sce";
    /**
     * Name of a system property. If its value compiles as a regex, it is added as one more
     * alternative to regexPattern.
     */
    private static final String CUSTOMREGEX="oracle.communications.ordermanagement.model.substitution.resourceregex";
    
    /**
     * Extension patterns are open on both sides, so any name containing .xq or .xsl matches, for
     * example rules.xquery or style.xslt.
     */
    private static final String FILEEXTREGEX1 = "(.*\\.xq.*)";
    private static final String FILEEXTREGEX2 = "(.*\\.xsl.*)";
    
    /**
     * Each alternative must match the whole entry name because regexPattern is applied with
     * matches(). For example, META-INF/ejb-jar.xml matches but catalog.xml.bak does not.
     */
    private static final String[] FILENAMESREGEX = {"(.*automationMap.xml)",
                                            "(.*catalog.xml)",
                                            "(.*ejb-jar.xml)"};

    /**
     * Built once when the class loads and shared by all calls, so changing the custom-regex
     * property after that has no effect.
     */
    private static Pattern   regexPattern;


    static {
        // Joins the fixed patterns into a single alternation,
        // (.*automationMap.xml)|(.*catalog.xml)|(.*ejb-jar.xml)|(.*\.xq.*)|(.*\.xsl.*). When a
        // custom pattern is present, it is appended last behind its own |.
        StringBuilder regex = new StringBuilder();

        for ( String afile : FILENAMESREGEX ) {
            regex.append(afile);
            regex.append("|");
        }

        regex.append(FILEEXTREGEX1);
        regex.append("|");
        regex.append(FILEEXTREGEX2);
        String customRegex = getCustomRegex();
        if(customRegex!=null){
            regex.append("|").append(customRegex);
        }

        regexPattern = Pattern.compile(regex.toString());
    }

    /**
     * Returns jin itself, unread, when props is null. Otherwise the rewritten jar goes to a
     * temporary file under the session directory, and a new FileInputStream on that file is
     * returned. The caller must close that stream, and removePluginFile with the same session ID
     * and name deletes the file. An empty but non-null map still goes through the file, as a plain
     * copy.
     */
    public static InputStream jarSearchAndReplace(Map<String, String> props, ZipInputStream jin, String pluginJarName, String sessionID) throws IOException {

        if ( props == null ) {
            return jin;
        }

        if (log.isInfoEnabled()) {
            log.info("Preparation of module[" + pluginJarName + "] for deployment - Running");
        }

        String pluginTempFilePath = getPluginPath(sessionID, pluginJarName);
        // Not closed here: the four-argument overload closes its JarOutputStream in a finally
        // block, which also closes this stream, so the file is complete before it is reopened
        // below.
        FileOutputStream tempFileOut = new FileOutputStream(pluginTempFilePath);
   
        jarSearchAndReplace(pluginJarName, props, jin, tempFileOut);

        InputStream result = getPluginInputStream(pluginTempFilePath);

        if (log.isInfoEnabled()) {
            log.info("Preparation of module[" + pluginJarName + "] for deployment - Complete");
        }

        return result;
    }

    
    /**
     * Reads up to the end of the current entry only, because a ZipInputStream signals end of
     * stream at each entry boundary. Each call therefore returns exactly one entry's bytes.
     */
    private static byte[] parseData(InputStream stream) throws IOException {

        return IOUtils.toByteArray(stream);
    }

    public static InputStream getPluginInputStream(String sessionID, String pluginName) throws IOException {
        return getPluginInputStream(getPluginPath(sessionID, pluginName));
    }

    /**
     * Deletes only the file and ignores the boolean result, so a missing file raises no error. The
     * session directory remains.
     */
    public static void removePluginFile(String sessionID, String pluginName) throws IOException {
        new File(getPluginPath(sessionID, pluginName)).delete();
    }

    private static InputStream getPluginInputStream(String pluginPath) throws IOException {

        File tempFile = new File(pluginPath);
        return new FileInputStream(tempFile);
    }

    /**
     * For example, temp dir /tmp, user app, session 42 and name x.par give /tmp/app/sce42/x.par.
     * Calling this also creates the directory if it is missing.
     */
    private static String getPluginPath(String sessionID, String pluginName) {
       return  new StringBuilder(getPluginDirPath(sessionID) + SystemUtils.FILE_SEPARATOR + pluginName).toString();
    }

    private static String getPluginDirPath(String sessionID) {
        
        // Separate directories per user and session mean that two sessions preparing the same
        // plugin name write to different files.
        String tempDir =  new StringBuilder(SystemUtils.JAVA_IO_TMPDIR + SystemUtils.FILE_SEPARATOR +  SystemUtils.USER_NAME + SystemUtils.FILE_SEPARATOR +  PREFIX + sessionID).toString();
        
        File dir = new File(tempDir);
        if(!dir.exists()){
            dir.mkdirs();
        }

        // File.deleteOnExit on a directory only succeeds if the directory is empty at exit, so
        // plugin files must be deleted first, for example through removePluginFile.
        dir.deleteOnExit();
        return tempDir;
    }


    /**
     * Copies every entry with its content unchanged. Time, extra, method, comment and size come
     * from the source entry, and the CRC is recomputed from the bytes read. Exceptions raised
     * while copying are rethrown wrapped in an IOException, and both streams are closed when the
     * method returns, whether or not it succeeded.
     */
    public static void copyStream(ZipInputStream zipIn, OutputStream fileOut) throws IOException {
        JarOutputStream outputStream = null;
        try { 
             // JarInputStream does not return the manifest as an entry, so it is passed on here.
             outputStream = newJarOutputStream(fileOut, zipIn instanceof JarInputStream ? ((JarInputStream)zipIn).getManifest() : null);

            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                byte[] buf = parseData(zipIn);
                int length = buf.length;
                if (buf != null) {
                    JarEntry outEntry = new JarEntry(entry.getName());
                    outEntry.setTime(entry.getTime());
                    outEntry.setExtra(entry.getExtra());
                    outEntry.setMethod(entry.getMethod());
                    outEntry.setComment(entry.getComment());
                    outEntry.setSize(entry.getSize());
                    
                    // ZipOutputStream requires a STORED entry to have its size and CRC set before
                    // putNextEntry, and checks both against the bytes written when the entry is
                    // closed.
                    CRC32 crc = new CRC32();
                    crc.update(buf);
                    outEntry.setCrc(crc.getValue());
                    
                    outputStream.putNextEntry(outEntry);
                    outputStream.write(buf, 0, length);
                    outputStream.closeEntry();
                }
            }
        }
        catch (Exception ex) {
            throw new IOException(ex);
        }
        finally {
            outputStream.flush(); 
            outputStream.close();
            zipIn.close();
        }
    }

    /**
     * Checks both streams, then falls back to copyStream when the map is null or empty. Only a
     * JarInputStream source keeps its manifest and has its inner module jar opened; a plain
     * ZipInputStream is rewritten at the top level only. Both streams are closed on return, and
     * exceptions pass through unchanged.
     */
    public static void jarSearchAndReplace(String moduleName, Map<String, String> props, ZipInputStream zipIn, OutputStream fileOut) throws IOException {

        if (zipIn == null) {
            throw new IOException("jarSearchAndReplace.ZipInputStream is null.");
        }

        if (fileOut == null) {
            throw new IOException("jarSearchAndReplace.OutputStream is null.");
        }

        if (props == null || props.size() == 0) {
            copyStream(zipIn, fileOut);
            return;
        }

        JarOutputStream outputStream = null;
        boolean processInnerJar = true;
        if ( zipIn instanceof JarInputStream ) {
            outputStream = newJarOutputStream( fileOut, ((JarInputStream)zipIn).getManifest());
        }else {
            outputStream = new JarOutputStream(fileOut);
            processInnerJar = false;
        }
        
        if ( log.isDebugEnabled()) {
            log.debug("Unpacking module[" + moduleName + "] - Running");
        }  

        try {
            int counter = 0;

            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                // Outer and inner entries share this counter, so the progress message is logged at
                // every tenth entry read across both levels, for example at 10, 20 and 30.
                counter++;

                if (counter % 10 == 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Unpacking module[" + moduleName + "] - Running");
                    }
                }
                
                if ( log.isDebugEnabled()) {
                    log.debug("entryName:" + entry.getName() + " entry.getSize():" + entry.getSize() + " compressed size:" + entry.getCompressedSize() +  " crc:" +entry.getCrc() + " method:" +entry.getMethod());
                }
                
                // The whole entry is held in memory. buf is the array that will be written and
                // szie is its length; both are updated whenever the content is rewritten.
                byte[] bytes = parseData(zipIn);
                byte[] buf  = bytes;
                int szie = bytes.length;
                bytes=null;
                // Matching uses the full entry path, so a pattern must also cover any directory
                // prefix; the leading .* in the built-in patterns does this.
                if ( regexPattern.matcher(entry.getName()).matches()) {
                    if (log.isDebugEnabled()) {
                        log.debug("replacing model variables in:" + entry.getName());
                    }

                    // Uses UTF-8 both ways, so non-ASCII text can change if the file's encoding
                    // differs.
                    String str = new String(buf, StandardCharsets.UTF_8);
                    str = CommonStringUtil.replaceProperties(str, props);
                    buf = str.getBytes(StandardCharsets.UTF_8);
                    szie = buf.length;
                } 
                
                // An inner jar named after the module (ear -> jar) is unpacked and processed too
                if ( processInnerJar && entry.getName().contains(moduleName.replaceAll("ear$", "jar"))){
                    if ( log.isDebugEnabled() ) {
                         log.debug( "Opening up inner jar!" );
                    }

                    // The inner jar is rebuilt in memory. Its manifest is carried over, and each
                    // inner entry gets the same pattern test and replacement. The rebuilt bytes
                    // then replace buf for the outer entry.
                    ByteArrayInputStream bais = new ByteArrayInputStream( buf );
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    JarInputStream innerJin = new JarInputStream(bais);
                    JarOutputStream innerOut = newJarOutputStream(baos, innerJin.getManifest());
                    JarEntry innerEntry;
                    while ( (innerEntry = innerJin.getNextJarEntry ()) != null) {
                        counter++;
                        if (counter % 10 == 0) {
                            if (log.isDebugEnabled()) {
                                log.debug("Unpacking module[" + moduleName + "] - Running");
                            }
                        }
                        byte[] innerBytes = parseData(innerJin);
                        byte[] innerBuf = innerBytes;
                        int innerSize = innerBytes.length;
                        innerBytes = null;
                        if ( log.isDebugEnabled() ) {
                            log.debug( "Inner entry: " + innerEntry.getName() );
                       }
                        if ( regexPattern.matcher(innerEntry.getName()).matches() ) {
                            String innerStr = new String(innerBuf, StandardCharsets.UTF_8);
                            if ( log.isDebugEnabled() ) {
                                log.debug( "Before change" );
                           }
                            innerStr = CommonStringUtil.replaceProperties(innerStr,props);
                            if ( log.isDebugEnabled() ) {
                                log.debug( "After change" );
                           }
                            innerBuf = innerStr.getBytes(StandardCharsets.UTF_8);
                            innerSize = innerBuf.length;
                        }
                        JarEntry innerOutEntry = new JarEntry( innerEntry.getName() );
                        innerOutEntry.setTime( innerEntry.getTime() );
                        innerOutEntry.setExtra( innerEntry.getExtra() );
                        // The size and CRC are taken from the bytes written, which may have been
                        // rewritten. STORED entries need both before putNextEntry.
                        innerOutEntry.setSize( innerSize );
                        CRC32 innerCrc = new CRC32();
                        innerCrc.update( innerBuf, 0, innerSize );
                        innerOutEntry.setCrc( innerCrc.getValue() );
                        innerOutEntry.setMethod(innerEntry.getMethod() );
                        innerOutEntry.setComment( innerEntry.getComment() );
                        innerOut.putNextEntry( innerOutEntry );
                        innerOut.write( innerBuf, 0 ,  innerSize );
                        innerOut.closeEntry();
                    }
                    // Closing innerOut writes the inner jar's central directory into baos, so it
                    // must happen before toByteArray is called. Without it, the rebuilt jar would
                    // be incomplete.
                    innerOut.flush();
                    innerOut.close();
                    baos.flush();
                    buf = baos.toByteArray();
                    szie = baos.size();
                    innerJin.close();
                }
                
                JarEntry outEntry = new JarEntry(entry.getName());
                outEntry.setTime(entry.getTime());
                outEntry.setExtra(entry.getExtra());
                outEntry.setMethod(entry.getMethod());
                outEntry.setComment(entry.getComment());
                // The recorded size is the length of the bytes actually written. It differs from
                // the source entry's size whenever replacement or inner-jar rebuilding changed the
                // content. The CRC below is also computed from buf, so STORED entries pass
                // ZipOutputStream's checks.
                if(szie != entry.getSize()){
                    outEntry.setSize(szie);
                } else {
                outEntry.setSize(entry.getSize());
                }

                CRC32 crc = new CRC32();
                crc.update(buf);
                outEntry.setCrc(crc.getValue());
                
                outputStream.putNextEntry(outEntry);
                outputStream.write(buf , 0, szie);
                outputStream.closeEntry();
            }
        }
        catch ( ZipException ex ) {
            throw ex;
        }
        
        catch (IOException ex) {
            throw ex;
        }
        finally {
            
            // Closing the jar stream also closes fileOut, and zipIn is closed too, so the caller
            // can reuse neither stream.
            outputStream.flush(); 
            outputStream.close();
            zipIn.close();
        }
    }

    /**
     * A jar output stream that carries the manifest, when there is one.
     */
    private static JarOutputStream newJarOutputStream(OutputStream out, Manifest manifest) throws IOException {
        // When a manifest is given, the constructor writes it as the jar's first entry, before any
        // entries copied by the loops.
        return manifest != null ? new JarOutputStream(out, manifest) : new JarOutputStream(out);
    }

    /**
     * Returns the property value only if it compiles. An invalid pattern is logged and replaced by
     * null, so class initialization still succeeds using the built-in patterns.
     */
    private static String getCustomRegex(){
        String customRegex = System.getProperty(CUSTOMREGEX);
        if (log.isInfoEnabled()) {
            log.info("Custom Regular expression is  " + customRegex );
        }
        if(customRegex!=null){
            try {
                Pattern.compile(customRegex);
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Custom Regular has validation error " + customRegex);
                }
                customRegex = null;
            }
            
        }
        return customRegex;
    }
}
