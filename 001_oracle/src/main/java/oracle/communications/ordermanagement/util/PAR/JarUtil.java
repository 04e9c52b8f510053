/*
 * Rewrites jar or zip streams entry by entry, putting property values into entries whose names
 * match a fixed pattern. The public three-step path writes the rewritten archive to a per-session
 * temporary file through the four-argument overload and returns a stream on that file;
 * getPluginInputStream reopens the file and removePluginFile deletes it. The overload copies
 * plainly through copyStream when there is nothing to replace. Otherwise it also rebuilds nested
 * jars whose entry names contain a name derived from the module name.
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

/**
 *  This class handles processing of the jarFiles in order to 
 *  "inject" the list of properties to be replaced with their values, 
 *  in the places in the jar file.
 * 
 *
 */
public class JarUtil {

  private static final Log log = LogFactory.getLog(JarUtil.class);
  private static final String PREFIX = "sce";
  /**
   * "\\." is a literal dot, so any name containing ".xq" or ".xsl" anywhere, such as
   * "rules/a.xquery" or "b.xslt", qualifies.
   */
  private static final String FILEEXTREGEX1 = "(.*\\.xq.*)";
  private static final String FILEEXTREGEX2 = "(.*\\.xsl.*)";
  private static final String FILENAMESREGEX[] = {
	  "(.*automationMap.xml)", "(.*catalog.xml)","(.*ejb-jar.xml)"
  };
  private static Pattern regexPattern;


  static{
	  // Joins the fragments into
	  // "(.*automationMap.xml)|(.*catalog.xml)|(.*ejb-jar.xml)|(.*\.xq.*)|(.*\.xsl.*)". The last
	  // fragment gets no trailing "|", which would add an empty alternative.
	  StringBuilder regex = new StringBuilder();
	  for(String fileNameRegex:FILENAMESREGEX){
		  regex.append(fileNameRegex).append("|");
	  }
	  regex.append(FILEEXTREGEX1).append("|");
	  regex.append(FILEEXTREGEX2);
	  regexPattern = Pattern.compile(regex.toString());

  }

  /**
   * When props is null, returns jin itself, unread. An empty but non-null map still goes through
   * the temp file, where entries are copied without substitution. The returned stream reads the
   * finished file, and the caller must close it.
   */
  public static InputStream jarSearchAndReplace(Map<String, String> props, ZipInputStream jin, String pluginJarName, String sessionID) throws IOException{
    //if no replacement will be needed, skip processing
    if(props == null){
      return jin;
    }
    if(log.isInfoEnabled()){
    	log.info("Preparation of module[" + pluginJarName + "] for deployment - Running");
    }
    String pluginTempFilePath = getPluginPath(sessionID, pluginJarName);
    // Not closed here, because the overload closes it together with the JarOutputStream wrapped
    // around it.
    FileOutputStream tempFileOut = new FileOutputStream(pluginTempFilePath);

		jarSearchAndReplace(pluginJarName, props, jin, tempFileOut);

    InputStream result = getPluginInputStream(pluginTempFilePath);
    
    if(log.isInfoEnabled()){
    	log.info("Preparation of module[" + pluginJarName + "] for deployment - Complete");
    }
    return result;

  }

  /**
   * ZipInputStream reads stop at the end of the current entry. This returns exactly that entry's
   * uncompressed bytes and leaves the stream ready for getNextEntry.
   */
  private static byte[] parseData(InputStream stream) throws IOException {
    return IOUtils.toByteArray(stream);

  }

  public static InputStream getPluginInputStream(String sessionID, String pluginName) throws IOException{
    return getPluginInputStream(getPluginPath(sessionID, pluginName));
  }


  /**
   * The result of delete is ignored, so a missing file passes without notice.
   */
  public static void removePluginFile(String sessionID, String pluginName) throws IOException{
    new File(getPluginPath(sessionID, pluginName)).delete();
  }

  private static InputStream getPluginInputStream(String pluginPath) throws IOException{
    File tempFile = new File(pluginPath);
    InputStream stream = new FileInputStream(tempFile);
    return stream;
  }

  private static String getPluginPath(String sessionID, String pluginName){
    return new StringBuilder(getPluginDirPath(sessionID))
      .append(SystemUtils.FILE_SEPARATOR)
      .append(pluginName)
      .toString();
  }

	private static String getPluginDirPath(String sessionID){
		String tempDir = getTempDirPath(sessionID);
		File dir = new File(tempDir);
		// The result of mkdirs is not checked, so a failure shows up later, when the file is
		// opened.
		if(!dir.exists()){
			dir.mkdirs();
		}
		// Registered again on every call. File deletion removes only empty directories, so this
		// takes effect at JVM exit only if the plugin files were removed first.
		dir.deleteOnExit();
		return tempDir;
  }

  // No replacement tokens passed in, so just copy entry by entry.
  public static void copyStream(ZipInputStream zipIn, OutputStream fileOut) throws IOException {
  	ZipEntry entry;
  		
  	JarOutputStream outputStream = null;
  	try {
  	
  		// JarInputStream consumes the manifest and does not return it from getNextEntry, so it
  		// must be passed here to be written back. A plain ZipInputStream gets an output without a
  		// separate manifest.
  		outputStream = newJarOutputStream(fileOut, zipIn instanceof JarInputStream ? ((JarInputStream)zipIn).getManifest() : null);
  		
  		while ((entry = zipIn.getNextEntry()) != null) {
  		 	// Read the entry's data
  			byte bytes[] = parseData(zipIn);
  			byte[] buf = bytes;
  			int length = buf.length;
  			if (buf != null)
  			{
  			    // Write it out to new output stream
  			    JarEntry outEntry = new JarEntry(entry.getName());
  			    outEntry.setTime(entry.getTime());
  		
  			    outEntry.setExtra(entry.getExtra());
  			    outEntry.setMethod(entry.getMethod());
  			    outEntry.setComment(entry.getComment());
  			    outEntry.setSize(entry.getSize());
  			    // The CRC is recomputed from the bytes actually read rather than copied from the
  			    // source entry.
  			    CRC32 crc = new CRC32();
  			    crc.update(buf);
  		
  			    outEntry.setCrc(crc.getValue());

  			    outputStream.putNextEntry(outEntry);
  			    
  			    outputStream.write(buf, 0, length);
  			    
  			    outputStream.closeEntry();

  			}
  		}
  	} catch (Exception ex) {
  		// Every failure, including runtime ones from the entry setters, leaves as an IOException
  		// wrapping the cause.
  		throw new IOException(ex);
  	} finally {
  		if(outputStream != null){
  			try{
  				outputStream.flush();
  				outputStream.close();
  			}catch(IOException ex){
  				// just continue on and try to close the rest
  			}
  	  }
  		   
  		zipIn.close();
  	}
  }
  
	/**
	 * Rejects null streams before anything is read. A null or empty props hands over to
	 * copyStream, which also closes both streams.
	 */
	public static void jarSearchAndReplace(String moduleName, Map<String, String> props, ZipInputStream zipIn, OutputStream fileOut) throws IOException {
  	
  	if(zipIn == null){
  		throw new IOException("jarSearchAndReplace.ZipInputStream is null.");
  	}
  	
  	if(fileOut == null){
  		throw new IOException("jarSearchAndReplace.OutputStream is null.");
  	}
  
  	if (props==null || props.size()==0){
  		copyStream(zipIn, fileOut);
    	return;
  	}
  
  	// open up jar and filter... 
		ZipEntry entry;
    // Nested jars are opened only for a JarInputStream input.
    boolean processInnerJar = true;
    int counter = 0;
		byte[] buf;
		int length;  	
		
  	JarOutputStream outputStream = null;
  	if (zipIn instanceof JarInputStream){
      outputStream = newJarOutputStream(fileOut, ((JarInputStream)zipIn).getManifest());
    }else{
      // No manifest is passed for a plain ZipInputStream; a manifest entry in it is copied like
      // any other entry.
      outputStream = new JarOutputStream(fileOut);
      processInnerJar = false; // this jar does not have inner jar.
    }
  	if(log.isDebugEnabled()){
  		log.debug("Unpacking module[" + moduleName + "] - Running");
  	}
  	try { 
  	    while ((entry = zipIn.getNextEntry()) != null) {
  	    	counter++;
  	    	if((counter % 10 == 0) && (log.isDebugEnabled())){
  	    		log.debug("Unpacking module[" + moduleName + "] - Running");
  	    	}
  	    	if(log.isDebugEnabled()){
  	    		log.debug("entryName:" + entry.getName() + " entry.getSize():" + entry.getSize() + " compressed size:" + entry.getCompressedSize() + " crc:" + entry.getCrc() + " method:" + entry.getMethod());
  	    	}

  	    	byte[] bytes = parseData(zipIn);
  	    	buf = bytes;
  	    	length = bytes.length;

  	    	// matches() tests the whole entry name, including directories, which the leading ".*"
  	    	// absorbs. For example, "META-INF/ejb-jar.xml" is rewritten but "lib/rules.jar" is
  	    	// not.
  	    	if(regexPattern.matcher(entry.getName()).matches()){
  	    		if(log.isDebugEnabled()){
  	    			log.debug("replacing model variables in:" + entry.getName());
  	    		}
  	    		// The text is decoded and encoded as UTF-8, whatever the JVM's locale.
  	    		String content = new String(buf, StandardCharsets.UTF_8);
  	    		// From here on, buf and length describe the substituted bytes, and the nested-jar
  	    		// handling, size and CRC below all work from them.
  	    		content = CommonStringUtil.replaceProperties(content, props);
  	    		buf = content.getBytes(StandardCharsets.UTF_8);
  	    		length = buf.length;
  	    	}

  	        // A trailing "ear" in moduleName becomes "jar". So for "orders.ear", every entry whose
  	        // name contains "orders.jar" is opened, and a moduleName not ending in "ear" is
  	        // searched for unchanged.
  	        if(processInnerJar && (entry.getName().contains(moduleName.replaceAll("ear$", "jar"))) )
  	        {
  	          if(log.isDebugEnabled()){
  	            log.debug("Opening up inner jar!");
  	          }
  	          
  	          ByteArrayInputStream bais = new ByteArrayInputStream(buf);
  	          ByteArrayOutputStream baos = new ByteArrayOutputStream();
  	          // The nested archive is read from memory and rebuilt into baos with its own
  	          // manifest.
  	          JarInputStream innerJin = new JarInputStream(bais);
	          JarOutputStream innerOut = newJarOutputStream(baos, innerJin.getManifest());

  	          JarEntry innerEntry;
        	    while ((innerEntry = innerJin.getNextJarEntry()) != null) {
          	    counter++;
          	    
          	    if((counter % 10 == 0) && (log.isDebugEnabled())){
          	    	log.debug("Unpacking module[" + moduleName + "] - Running");
          	    }

          	    byte[] innerBytes = parseData(innerJin);
          	    byte[] innerBuf = innerBytes;
          	    int innerLength = innerBytes.length;
 
          	    if(log.isDebugEnabled()){
          	    	log.debug("Inner entry: "+innerEntry.getName());
          	    }
        	    	if(regexPattern.matcher(innerEntry.getName()).matches()){
        	    		String innerContent = new String(innerBuf, StandardCharsets.UTF_8);
        	    		if(log.isDebugEnabled()){
        	    			log.debug("Before change");
        	    		}
        	    		innerContent = CommonStringUtil.replaceProperties(innerContent, props);
        	    		if(log.isDebugEnabled()){
        	    			log.debug("After change");
        	    		}
        	    		
        	    		innerBuf = innerContent.getBytes(StandardCharsets.UTF_8);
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
        	    	// Copying the method keeps a STORED entry STORED. That entry depends on the
        	    	// size and CRC set just above being present before putNextEntry.
        	    	innerOutEntry.setMethod(innerEntry.getMethod());
        	    	innerOutEntry.setComment(innerEntry.getComment());
  
        	    	innerOut.putNextEntry(innerOutEntry);
        	    	innerOut.write(innerBuf, 0, innerLength);
        	    	innerOut.closeEntry();
        	    }
  	        
          	innerOut.flush();
            // Closing innerOut finishes the nested archive. baos ignores close, so toByteArray
            // then returns the complete rebuilt jar, which becomes the outer entry's data.
            innerOut.close();
            baos.flush();
            buf = baos.toByteArray(); //save it back
            length = baos.size();
            innerJin.close();
  	        }
    	    
  	    JarEntry outEntry = new JarEntry(entry.getName());
  	    outEntry.setTime(entry.getTime());
  	    
  	    outEntry.setExtra(entry.getExtra());
  	    outEntry.setMethod(entry.getMethod());
  	    outEntry.setComment(entry.getComment());
				// Both branches leave the size equal to length. For example, a 1200-byte entry
				// that grows to 1250 after substitution is written with size 1250.
				if (length != entry.getSize()) {
	    	    outEntry.setSize(length);
				} else {
	    	    outEntry.setSize(entry.getSize());
				}

  	    // buf always holds exactly length bytes here, so the CRC matches the data written next.
  	    CRC32 crc = new CRC32();
  	    crc.update(buf);

  	    outEntry.setCrc(crc.getValue());

  	    outputStream.putNextEntry(outEntry);
  	    outputStream.write(buf, 0, length);

  	    outputStream.closeEntry();
  	    
  	  }
  	    
  	}catch(ZipException ex){

  	    throw ex;

  	}catch(IOException ex){

  	    throw ex;

  	}finally{
  		// Runs on failure too, closing the output, and with it fileOut, before zipIn.
  		outputStream.flush();
  		outputStream.close();
  	    zipIn.close();
  	}
  }

	/**
	 * A jar output stream that carries the manifest, when there is one.
	 */
	private static JarOutputStream newJarOutputStream(OutputStream out, Manifest manifest) throws IOException {
		return manifest != null ? new JarOutputStream(out, manifest) : new JarOutputStream(out);
	}

  /**
	 * Returns the temporary directory for the given session, located under the
	 * system temporary directory and the user name.
	 * 
	 * @param sessionID the session id appended to the directory name
	 * @return the session temporary directory path
	 */
	public static String getTempDirPath(String sessionID) {
		// The session id follows the "sce" prefix with no separator. With a temp dir of "/tmp" and
		// session "42", the result is "/tmp/<user name>/sce42".
		String tempDir = new StringBuilder(SystemUtils.JAVA_IO_TMPDIR)
		.append(SystemUtils.FILE_SEPARATOR)
		.append(SystemUtils.USER_NAME)
		.append(SystemUtils.FILE_SEPARATOR)
		.append(PREFIX)
		.append(sessionID)
		.toString();
		return tempDir;
	}

}
