/*
 * Ant task that either generates EJB deployment descriptors from a plugin's
 * META-INF/automationMap.xml or validates that map before packaging, chosen by the mode attribute.
 * Deploy mode reads paths from project properties in initEnv and parses the map into automator
 * entries. EJBDescriptor then updates the ejb-jar and weblogic-ejb-jar documents, which are
 * written out along with a generated application.xml. Validate mode reads its properties in
 * assembleEnv, checks the map against an XML schema, then checks that each automator's class file
 * exists and its mnemonics contain no whitespace. Several validation failures print to standard
 * output and end the JVM with status 1 instead of throwing BuildException.
 */
package oracle.communications.ordermanagement.automation.deploy.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.communications.ordermanagement.automation.deploy.AutomatorInfoArray;
import oracle.communications.ordermanagement.automation.deploy.EJBDescriptor;
import oracle.communications.ordermanagement.automation.deploy.XMLHelper;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLParseException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ant task to support building application package
 */
public class DescriptorTask extends Task {

   /**
    * Deploy mode sets this from deploy.source.dir, validate mode from source.dir. Every META-INF
    * path below is built under it.
    */
   private String sourceDir;
   private String ejbDir;
   private String binDir;
   private String targetFile;
   private String jndiRoot;
   private String mode;
   /**
    * Starts true and is switched off in execute when the debug property is missing or off. Every
    * log call checks it.
    */
   private boolean debugMode = true;
   /**
    * Used only in validate mode. createURL compares file names against it to choose which error
    * message to print.
    */
   private String schemaFile;
   
    /**
     * Sets the task mode: "deploy" or "validate"
     */
    public void setMode(String m) {
        this.mode = m;
    }
    
    /*
     * Convienatly method to initiate env
     */
    public void initEnv() {
        project = getProject();

        // Each property is required, and the first missing one aborts with BuildException, so
        // later ones are not checked.
        ejbDir = project.getProperty("ejb.dir");
        if (ejbDir == null) {
            throw new BuildException("ejb.dir is not available");
        }

        sourceDir = project.getProperty("deploy.source.dir");
        if (sourceDir == null) {
            throw new BuildException("deploy.source.dir is not available");
        }

        targetFile = project.getProperty("deploy.target.file");
        if (targetFile == null) {
            throw new BuildException("deploy.target.file is not available");
        }

        binDir = project.getProperty("bin.dir");
        if (binDir == null) {
          throw new BuildException("bin.dir is not available");
        }

        jndiRoot = project.getProperty("oms.jndiroot");
        if (jndiRoot == null) {
            throw new BuildException("oms.jndiroot is not available");
        }
    }

    /**
     * Execute method
     */
    public void execute() {
   	
       // Verify whether or not we are in debug mode...
    	   String debugString = project.getProperty("debug");

    	   // Any other value, including on or an empty string, keeps debug logging enabled.
    	   if (debugString == null || debugString.equalsIgnoreCase("off")) {
    		   debugMode = false;
    	   }

        // Mode comparison ignores case. In validate mode, validatePlugins reads the same map file
        // again after the schema check.
        if (mode.equalsIgnoreCase("deploy")) {
            initEnv();
            processDeploy();
        } else if (mode.equalsIgnoreCase("validate")) {
            assembleEnv();
            validateAutomationMap();
            validatePlugins();
        } else {
            throw new BuildException("Invalid mode : [" + mode
                     + "]. mode should be <deploy> ");

        }
    }
    
    /**
     * Convenient method to check if automationMap.xml exist
     * and if command line env is set correctly for this
     * specific function
     */
    private void assembleEnv() {
        project = getProject();

        // Validate mode reads source.dir, not deploy.source.dir as deploy mode does.
        sourceDir = project.getProperty("source.dir");
        if (sourceDir == null) {
            throw new BuildException("source.dir is not available");
        }

        String filename = project.getProperty("deploy.target.file");
        if (filename == null) {
           throw new BuildException("deploy.target.file not set in config property file");
        }
        
        // Only tests whether the archive named by deploy.target.file plus .oar already exists;
        // this method never writes it.
        File oarfile = new File(filename + ".oar");
        
        if (oarfile.exists() ) {
            try {
                 BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        
                System.out.println("The file " + oarfile.getAbsolutePath() + " exist, do you want rewrite? (Y/N): ");
        
                 // Any answer other than Y or y ends the JVM with status 1. Exceptions while
                 // prompting are caught and assembly continues, including readLine returning null
                 // at end of input.
                 if (!reader.readLine().equalsIgnoreCase("Y")) {
                    System.out.println("Assemble ignored");
                    System.exit(1);				 
                 }
                                      		       
            } catch (Exception e) {
            }
        }

        binDir = project.getProperty("bin.dir");
        if (binDir == null) {
          throw new BuildException("bin.dir is not available");
        }
        
        schemaFile = project.getProperty("externalSchema");
        // An empty externalSchema counts as unset. For example, with bin.dir=/opt/bin the schema
        // becomes /opt/bin/automationMap.xsd.
        if ((schemaFile == null) || (schemaFile.length() == 0)) {
         schemaFile = binDir + "/automationMap.xsd";
        }
    }
 
    /**
     * Method for deploy
     */
    private void processDeploy() {
        String mapFile = sourceDir + "/META-INF/automationMap.xml";

        AutomatorInfoArray infoArray = new AutomatorInfoArray("", "", mapFile, jndiRoot);
        log("Parse the automationMap file");
        infoArray.execute();

        // A map with no taskAutomator or notificationAutomator entries stops the build before any
        // descriptor is written, so existing files under ejbDir stay unchanged.
        if (infoArray.isEmpty()) {
           StringBuffer msg = new StringBuffer();
           msg.append("automationMap should contain taskAutomator or notificationAutomator");
           throw new BuildException(msg.toString());
        }

        EJBDescriptor ejbDescriptor = new EJBDescriptor(infoArray);
        log("Update the ejb-jar and weblogic-ejb-jar XML Document");
        ejbDescriptor.execute();

        // Both documents are read after execute, and each is written over its matching file under
        // ejbDir/META-INF.
        Document ejbDoc = ejbDescriptor.getEjbJarDocument();
        Document wlEjbDoc = ejbDescriptor.getWlEjbJarDocument();

        log("Write the new ejb-jar.xml");
        writeDocumentToFile(ejbDoc, ejbDir + "/META-INF/ejb-jar.xml");

        log("Write the new weblogic-ejb-jar.xml");
        writeDocumentToFile(wlEjbDoc, ejbDir + "/META-INF/weblogic-ejb-jar.xml");

        log("Write the application.xml");
        // targetFile is used as the application name, not a path. For example, myplugin yields
        // display name 'Provisioning Automation plugin: myplugin' and module myplugin.jar.
        writeEarFile(ejbDir + "/META-INF/application.xml", targetFile);
    }

    private void writeDocumentToFile(Document ejbDoc, String fileName) {

            log("print EJB Content ffor File" + fileName);
            // The document is printed through XMLHelper before it is serialized to fileName.
            XMLHelper.printEJBDD(ejbDoc);

            XMLHelper.domToXml(ejbDoc, fileName);
    }
    
    private void writeEarFile(String fileName, String appName) {
        StringBuffer buf = new StringBuffer();

        buf.append("<application xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        buf.append("xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/application_1_4.xsd\" version=\"1.4\">");
        buf.append("<display-name>Provisioning Automation plugin: ");
        buf.append(appName).append("</display-name>");
        buf.append("<module><ejb>").append(appName).append(".jar");
        buf.append("</ejb></module></application>");

        // FileWriter replaces any existing file and encodes with the JVM's default charset. Any
        // failure becomes a BuildException that carries only the message.
        try (FileWriter out = new FileWriter(fileName)) {
           out.write(buf.toString());
        } catch (Exception e) {
         throw new BuildException(e.getMessage());
        }

    }

    private void validateAutomationMap() {

        String mapFile = sourceDir + "/META-INF/automationMap.xml";

        try {
            // build the schema
            XSDBuilder builder = new XSDBuilder();

            // createURL may end the JVM if the schema file does not exist, before any parsing
            // starts.
            URL url = createURL(schemaFile);
            XMLSchema schemadoc = builder.build(url);

            // parse document
            DOMParser dp = new DOMParser();
            URL url2 = createURL(mapFile);

            // set up parser
            dp.setXMLSchema(schemadoc);
            dp.setValidationMode(3);
            dp.setPreserveWhitespace(true);
            // Parser errors go to standard output, not the Ant log, so they appear even when debug
            // logging is off.
            dp.setErrorStream(System.out);

            dp.parse(url2);
        } catch (XMLParseException pe) {
            throw new BuildException("Parser Exception: " + pe.getMessage());
        } catch (Exception e) {
            // Other failures, including a BuildException thrown by createURL, are rewrapped with a
            // NonParser prefix.
            throw new BuildException("NonParser Exception: " + e.getMessage());
        }
    }

    // Verify that the plugins specified in the automationMap.xml
    // exist in the source code location specified by the property.
    private void validatePlugins() {
       // Joins sourceDir to the class path. The class path itself keeps '/' separators, which
       // java.io.File also accepts on Windows.
       final String seprator = System.getProperty("file.separator"); 
    	String mapFile = sourceDir + "/META-INF/automationMap.xml";
    	Document xmlDoc = XMLHelper.createDocumentFromFile(mapFile);
    	NodeList childNodes;
   	 Node childNode;
   	 String nodeName;
   	 
   	 // Only the first automationMap element and its direct children are read. Text or comment
   	 // children simply fail the name test below.
   	 NodeList automationMap = xmlDoc.getElementsByTagName("automationMap");
    			 
    	 // this is where we actually read the xml fragement.
    	 // Each child is either a Task or Notification
    	 
    	 childNodes = automationMap.item(0).getChildNodes();                                                                                                 
   	 int length = childNodes.getLength();                                                            
   			 
   	 for (int i = 0; i < length; i++) {
   		 childNode = childNodes.item(i);
   		 nodeName = oracle.communications.ordermanagement.util.xml.XMLHelper.getLocalName(childNode);
   			 
   		 // if node type is "taskAutomator" or "notificationAutomator" check its plugin class and mnemonics
   		 if (nodeName.equals("taskAutomator") 
   				 || nodeName.equals("notificationAutomator"))  {
   			 
    			 Node classNameNode = XMLHelper.getFirstChildNodeByName(childNode, "className");
    			 String className = XMLHelper.getParameterAsText(classNameNode);
    			 
    			 
    			 // Maps the class name to its compiled file: a.b.MyPlugin becomes
    			 // a/b/MyPlugin.class, looked up directly under sourceDir, so that directory must
    			 // hold compiled classes.
    			 className = className.replace('.', '/') + ".class";

    			 File f = new File(sourceDir + seprator + className);
			 
    			 // The first missing class ends the run, so later automators are not checked.
    			 if (!f.exists()) {
    				 System.out.println("\n\tCLASSNAME [" +
    					XMLHelper.getParameterAsText(classNameNode) + "] DOES NOT EXIST IN DIRECTORY \n\t[" +
    					sourceDir + "] WHICH IS DEFINED IN automationMap.xml\n\n\tPLEASE CHECK YOUR automationMap.xml, EXIT ASSEMBLE!!\n");
    				 

    				 // Exits with a non-zero status, so callers that test the
    				 // exit code see the failure.
    				 System.exit(1);
    			 }
     			 
    			 Node receiveNode = XMLHelper.getFirstChildNodeByName(childNode, "receive");
    			 
    			 // receive is optional. When present, its mnemonic children are checked.
    			 if (receiveNode != null) {
    				 validatePluginMnemonic(receiveNode);
    			 }
	
   		 }
   	 }

   	}

    
   // Verify that the mnemonic does not have any spaces.
   //  The mnemonic is denoted like so with "xxx" representing the mnemonic:
   //  <mnemonic>xxx</mnemonic>
   private void validatePluginMnemonic(Node node) {
   	 NodeList childNodes;
   	 Node childNode;
   	 String nodeName;
   	 
       // Only direct children of receive named mnemonic are checked; deeper elements are not
       // visited.
       childNodes = node.getChildNodes();                                                                                                 
   	 int length = childNodes.getLength();                                                            
   			 
   	 for (int i = 0; i < length; i++) {
   		 childNode = childNodes.item(i);
   		 nodeName = oracle.communications.ordermanagement.util.xml.XMLHelper.getLocalName(childNode);
   			 
   		 // if node type is "mnemonic"...check for spaces
   		 if (nodeName.equals("mnemonic"))  {
   			 
   			 // Verify that the mnemonic does not contain spaces
   			 String mnemonicName = XMLHelper.getParameterAsText(childNode);
   			 
   			 char[] cArray = mnemonicName.toCharArray();
   			 
   			 // Any Java whitespace character fails, including tabs and newlines. For example, 'new
   			 // order' fails at the space.
   			 for (char element : cArray) {
				if (Character.isWhitespace(element)) {
					   System.out.println("\n\t Mnemonic \"" +
								   mnemonicName + "\" is invalid.  The mnemonic cannot contain white space.\n\t Please check your automationMap.xml, Exiting Assemble!!\n");
					System.exit(1);
				}
			}

   		 }
   	 }

   }
    
    private URL createURL(String fileName) {
        URL url = null;
        try {
            // A string that already parses as a URL, such as one starting with file:, is used as
            // is with no existence check.
            url = new URL(fileName);
        } catch (MalformedURLException ex) {
            File f = new File(fileName);
            // A missing file ends the JVM with status 1 after printing which file was missing. The
            // schema is told apart by comparing against schemaFile.
            if (!f.exists()) {
            	if (fileName.equals(schemaFile)) {
            	  System.out.println("\n\t Cannot get automationMap schema file: " + f.getAbsolutePath());
            	  
            	} else{
                 System.out.println("\n\t Cannot get automationMap file: " + f.getAbsolutePath());
                }
            	
                System.out.println("\n\t Exit Assemble!!\n");
                System.exit(1);
            }
            try {
                String path = f.getAbsolutePath();
                String fs = System.getProperty("file.separator");
                if (fs.length() == 1) {
                    char sep = fs.charAt(0);
                    if (sep != '/')
                        path = path.replace(sep, '/');
                    if (path.charAt(0) != '/')
                        path = '/' + path;
                }
                path = "file://" + path;
                url = new URL(path);
            } catch (MalformedURLException e) {
                if (fileName.equals(schemaFile)) {
                  throw new BuildException("Cannot get automationMap schema file: " + f.getAbsolutePath());

                } else{
                	throw new BuildException("Cannot get automationMap file: " + f.getAbsolutePath());
                }
            }
        }
        return url;
    }
    
    
    public void log(String logMsg, int logLevel) {
   	 // The level is ignored, so every message, whatever its level, is logged at info and only in
   	 // debug mode.
   	 log(logMsg);
    }
    
    @Override
    public void log(String logMsg) {
   	 // Log output goes to the project's log (Ant routes standard output back into this
   	 // method) and is shown only in debug mode.
   	 if (debugMode) {
   		 super.log(logMsg, Project.MSG_INFO);
   	 }
    }
}
