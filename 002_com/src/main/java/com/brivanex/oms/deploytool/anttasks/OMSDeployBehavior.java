package com.brivanex.oms.deploytool.anttasks;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.j2ee.deploytool.J2EEClientHelper;
import com.brivanex.oms.j2ee.deploytool.behavior.MyResolver;
import com.brivanex.oms.j2ee.deploytool.behavior.PluginDdBuilderNDeployer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.communications.ordermanagement.automation.deploy.XMLHelper;
import oracle.communications.ordermanagement.automation.deploy.ant.Util;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.ZipFileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OMSDeployBehavior extends Task {

	//---------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------
	public static final String SEP = File.separator;
	public static final String METAINF = "META-INF" + SEP;
	public static final String APPLICATIONXML = METAINF + "application.xml";
	public static final String  EJBDESCRIPTOR = METAINF+"ejb-jar.xml";
	public static final String DEPLOY_BIN = SEP + "behaviordeploy_bin" + SEP;


	//---------------------------------------------------------------------
	// Descriptor tags and prefixes
	//---------------------------------------------------------------------
	private final String TAG_EJB_NAME = "ejb-name";
	private final String TAG_JNDI_NAME = "jndi-name";
	private final String TAG_EJB_CLASS = "ejb-class";
	private final String BEHAVIOR_JNDI_PREFIX = "mslv/oms/oms1/behavior/ejb/";

	//---------------------------------------------------------------------
	// Data members
	//---------------------------------------------------------------------
	private String action = null;
	private Path classpath = null;
	private String server = null;
	private String j2eeName = null;	
	private String username = null;
	private String password = null;
	private String application = null;
    private String[] files = null;
	private String component = null;
	private boolean debug = false;
	private String providersoptions = null;
	private File srcdir = null;
	private File destdir = null;
	private File plugindir = null;
	private File stagedir = null;
	private File sdkdir = null;
	private String ejbName;
	private String jndiName; 	
	private String ejbClass;
	private Util util = null;
	private PluginDdBuilderNDeployer bhBuilder = null;
	
	//-------------------  the main process entry point ------------------

    /**
    * Execute the deployment tool operation.
    *
    * @exception BuildException if the operation fails.
    */
    public void execute() throws BuildException {
	util = new Util(getProject());
	
		validateAttributes();
		if(files !=null) {
			for (String filename: files) {
				setApplication(filename);
				processCommand();
			}
		}
		else {
			processCommand();
		}
	} 


	/**
	 * Process the command
	 *
	 * @exception BuildException if the operation fails.
	 */
	public void processCommand() throws BuildException {
		try{
			if(Util.isDeploy(action) || Util.isUndeploy(action)){

				bhBuilder.deploy(sdkdir, classpath, stagedir, action, application,
						srcdir, providersoptions, server, username, password,
						component, debug, getProject());

			}else if(Util.isAssemble(action)){
				assemble();
				makeDescriptors();
				bhBuilder.ejbc(sdkdir, classpath, stagedir, action, application,
						srcdir, providersoptions, server, username, password,
						component, debug, getProject());
				ear();

			}
		}catch(Exception x){
			// Every failure, checked or unchecked, is wrapped in a BuildException so that Ant
			// reports it.
			throw new BuildException(x);
		}
	}


	// Grab the attributes passed in xyz.xml and make sure they are valid
	public void validateAttributes() throws BuildException {
		// Check required parameters
		if(action == null)
			throwAttrException("action");

        //No need to validate application if we're doing a mass-deploy, but
        // need to clear out whatever was passed in, in case user used *.ear syntax.
        files = null;

		if(Util.isDeploy(action)){
			//deploy ${j2eeName} ${username} ${password} ${server} ${application} ${srcdir}
			checkServerAttributes();
			checkDeployAttributes();
		}
		else if(Util.isUndeploy(action)){
			//undeploy ${j2eeName} ${username} ${password} ${server} ${application} ${srcdir}
			checkServerAttributes();
			srcdir = util.getProperty("srcdir", srcdir, false);
		}
		else if (Util.isAssemble(action)){
			//ejbc ${j2eeName} ${username} ${password} ${server} ${application} ${plugindir} ${sdkdir} ${srcdir} ${providersoptions}
			j2eeName = util.getProperty("j2eeName", j2eeName);
			server = util.getProperty("server", server);
			application = util.getProperty("application", application);
			plugindir = util.getProperty("plugindir", plugindir, true);
			sdkdir = util.getProperty("sdkdir", sdkdir, true);
			srcdir = util.getProperty("srcdir", srcdir, true);
			username = util.getProperty("username", username);
			password = util.getProperty("password", password);
			component = util.getProperty("component", component);
			stagedir = util.getProperty("stagedir", stagedir, false);
			if(stagedir == null)
				stagedir = new File(destdir.toString()+SEP+application+"-stage");
            ejbName = util.getProperty("ejbName", ejbName, true);
            ejbClass = util.getProperty("ejbClass", ejbClass, true);
            jndiName = util.getProperty("jndiName", jndiName, true);
		}
		else {
			throw new BuildException("Invalid action \"" + action + "\" passed");
		}
		// With deploy or undeploy and no application name, every *.ear file directly in srcdir
		// becomes a target. execute then runs the command once for each of them, and
		// setApplication removes the ".ear" suffix from each name.
		if(!Util.isAssemble(action)&&(application == null || application.length() == 0)){
			if (srcdir == null || !srcdir.exists())
                throw new BuildException("No applications found to deploy. Check application and "
                        +"srcdir attributes.");

            FileSet fileset = new FileSet();
            fileset.setDir(srcdir);
            fileset.setIncludes("*.ear");
            DirectoryScanner ds = fileset.getDirectoryScanner(getProject());
            files = ds.getIncludedFiles();

        }
		 try {
           // The server name is worked out from the server URL only when none was given
           // explicitly. The builder must be created here, because processCommand calls it for
           // every action.
           if((j2eeName == null) && (server != null))
             j2eeName = J2EEClientHelper.getJ2EEServiceName(server);
			bhBuilder = PluginDdBuilderNDeployer.newInstance(j2eeName);
           
		} catch (OMSException ox) {
		   throw new BuildException(ox);
        }
	}

    //Fetches the server attributes.
	private void checkServerAttributes() throws BuildException {
		server = util.getProperty("server", server);
		username = util.getProperty("username", username);
		password = util.getProperty("password", password);
		application = util.getProperty("application", application, false);
	}

    //Fetches the deployment attributes.
	private void checkDeployAttributes() throws BuildException {
		sdkdir = util.getProperty("sdkdir", sdkdir, true);
		application = util.getProperty("application", application);
		srcdir = util.getProperty("srcdir", srcdir, true);
		stagedir = util.getProperty("stagedir", stagedir, false);
		if(stagedir == null)
			stagedir = new File(destdir.toString()+SEP+application+"-stage");
		component = util.getProperty("component", component);
	}

	/**
     * Assemble stagedir into deployable Ear named application.ear
     *
     * @exception Exception failed assembly
     */
    public void ear() throws Exception {
		log("start of Ear");
        log("Creating "+application+".ear file");

        log("Updating the application.xml file");
        // application.xml is rewritten completely, so the display name and the EJB module match
        // the final "<application>.ear" name.
        embedAppName(stagedir.toString() +SEP+ APPLICATIONXML, application);
		log("stagedir.toString() + SEP + APPLICATIONXML, application:="+stagedir.toString() + SEP +APPLICATIONXML);
        //build up includes using the fileset
        FileSet fileset = new FileSet();
        fileset.setDir(stagedir);
        fileset.createInclude().setName(APPLICATIONXML);
        // The archive holds only application.xml and "<application>.jar" from the stage. Nothing
        // else in the stage directory is packed.
        fileset.createInclude().setName(application+".jar");

        //create the Jar task
        Jar jar = (Jar)getProject().createTask("jar");
		File destFile = new File(destdir.getAbsolutePath() +SEP+application+".ear") ;
        jar.setDestFile(destFile);
        jar.addFileset(fileset);

        //adding libs
        ZipFileSet libs = new ZipFileSet();
        // The listed libraries go into APP-INF/lib inside the archive. A name that is missing from
        // behaviordeploy_bin is simply not matched.
        libs.setPrefix("/APP-INF/lib");

        //repeat for each lib to build up libs zip file set
		libs.setDir(new File(sdkdir,"behaviordeploy_bin"));
		String [] includes = {"omslogging.jar","commons-logging.jar",
				"commons-collections4.jar", "commons-lang3.jar",
				"xmlparserv2.jar", "jaxen.jar",
                "saxon-ee-java.jar",
                "saxon-ee-java-osm-license.jar"
		};


		for (String includeName : includes) {
			libs.createInclude().setName(includeName);
		}

		jar.addZipfileset(libs);


		// Do the actual write to the jar file
        jar.execute();
    }

    /**
     * Embed the application name in the application.xml file.
     * <br><br>
     * The application name needs to be the name of the application.ear file
     * so we need to update that.
     *
     * @param fileName filename of the application.xml file to update
     * @exception BuildException problem with this build.
     */
    private void embedAppName(String fileName, String appName)
        throws BuildException
    {
        // Make the file contents to write
        StringBuffer buf = new StringBuffer();

        buf.append("<application xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        buf.append("xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/application_1_4.xsd\" version=\"1.4\">");
        buf.append("<display-name>Provisioning Task Assignment: ");
		buf.append(appName).append("</display-name>" );
        buf.append("<module><ejb>").append(appName).append(".jar");
        buf.append("</ejb></module></application>");

        // Now write it to the file
        try (FileWriter out = new FileWriter(fileName))
        {
			out.write(buf.toString());
        }
        catch (Exception e)
        {
            throw new BuildException(e.getMessage());
        }
    }

	/**
	 * Assemble stagedir with the class files and all provider-specific
	 * extensions.
	 * <br><br>
	 * Creates the stagedir and copies the provider plugin files from
	 * plugindir and unjars the specific provider extensions. Call this before
	 * building the phase-specific plugin class files.
	 *
	 * @exception Exception failed assembly
	 */
	public void assemble() throws Exception {
		log("");
		log("Assembling...");
		log("Creating staging directory: "+stagedir.toString());
		
		// Empties the stage directory first, so files left from an earlier assembly cannot end up
		// in the new archive.
		Delete delete = (Delete)getProject().createTask("delete");
		delete.setDir(stagedir);
		delete.execute();
		
		Mkdir mkdir = (Mkdir)getProject().createTask("mkdir");
		mkdir.setDir(stagedir);
		mkdir.execute();
		mkdir.setDir(destdir);
		mkdir.execute();
	
		// Copy all base class files for plugin from plugindir
		log("");
		log("Copying plug-in class files to staging directory");
		FileSet fileset = new FileSet();
		fileset.setDir(plugindir);
		Copy copy = (Copy)getProject().createTask("copy");
		copy.setOverwrite(true);
		copy.addFileset(fileset);
		copy.setTodir(stagedir);
		copy.execute();
		// Unjar all sdk extensions
		log("");
		log("Unjar SDK files to staging directory");
		// The plug-in jar and then the logging jar are unpacked on top of the copied plug-in
		// files. Because overwrite is on, a file from a jar replaces one with the same path.
		Expand expand = (Expand)getProject().createTask("unjar");
		expand.setOverwrite(true);
		expand.setSrc(new File(sdkdir,"behaviordeploy_bin"+File.separator+"behavior_plugins.jar"));
		expand.setDest(stagedir);
		expand.execute();
		
		expand.setSrc(new File(sdkdir,"behaviordeploy_bin"+File.separator+"omslogging.jar"));
		expand.execute();
		
        // copy the standard and provider-specific DDs to META-INF directory.
		// the standard DD must be named ejb-jar.xml, the provider-specific one
		// is named after the server's DD prefix. Make sure we have all of these
		// files available in the sdkdir.
        String descriptor_filename = J2EEClientHelper.getDDPrefix(server) + "-ejb-jar.xml";
		fileset = new FileSet();
		fileset.setDir(sdkdir);
		// Only the standard descriptor and the one for this server are copied out of sdkdir's
		// META-INF. makeDescriptors expects both of them to be present in the stage.
		fileset.createInclude().setName("META-INF");
		fileset.createInclude().setName("META-INF/ejb-jar.xml");
		fileset.createInclude().setName("META-INF/"+descriptor_filename);
		copy = (Copy)getProject().createTask("copy");
		copy.setOverwrite(true);
		copy.addFileset(fileset);
		copy.setTodir(stagedir);
		copy.execute();
	}
    
    /**
	 * Make the ejb deployment descriptors
	 * <br><br>
	 * This replaces the ejb-name, jndi, and ejb-class parameters
	 * in the standard and provider-specific deployment descriptors.
	 * The information is taken from the task attributes.
	 *
	 * @exception Exception failed generating descriptors.
	 */
	public void makeDescriptors() throws Exception {
		log("");
		log("Parsing file "+stagedir+SEP + EJBDESCRIPTOR);
		Document ejbDoc = createDocumentFromFile(stagedir + SEP + EJBDESCRIPTOR);

		Node n;
		//ejb-name
		NodeList nodes = XMLHelper.getNodesByName(ejbDoc, TAG_EJB_NAME);
		// Every ejb-name in the standard descriptor gets the same value. Only the first ejb-class
		// is replaced.
		for(int i=0; i<nodes.getLength(); i++){
			log("Substituting value for "+TAG_EJB_NAME+" with "+ejbName);
			XMLHelper.setParameterAsText(nodes.item(i), ejbName);
		}

		//ejb-class
		n=XMLHelper.getFirstNodeByName(ejbDoc, TAG_EJB_CLASS);
		log("Substituting value for "+TAG_EJB_CLASS+" with "+ejbClass);
		XMLHelper.setParameterAsText(n, ejbClass);

		log("Saved changes to the file "+stagedir+SEP +EJBDESCRIPTOR);
		XMLHelper.domToXml(ejbDoc, stagedir+SEP +EJBDESCRIPTOR);

		// here starts the provider DD
		String descriptor_filename = J2EEClientHelper.getDDPrefix(server)+"-ejb-jar.xml";
		log("");
		descriptor_filename=METAINF+descriptor_filename;
		log("Parsing file "+stagedir+SEP + descriptor_filename);
		Document providersDoc = createDocumentFromFile(stagedir + SEP
				+ descriptor_filename);
		Node ejbN;

		//ejb-name
		ejbN = XMLHelper.getFirstNodeByName(providersDoc, TAG_EJB_NAME);
		log("Substituting value for " + TAG_EJB_NAME + " with " + ejbName);
		XMLHelper.setParameterAsText(ejbN, ejbName);

		//jndi
		nodes = XMLHelper.getNodesByName(providersDoc, TAG_JNDI_NAME);
		String enterpriseBeanTag = J2EEClientHelper.getEnterpriseBeanTagPrefix(server);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node currentNode = nodes.item(i);
			String parentNodeName = oracle.communications.ordermanagement.util.xml.XMLHelper.getLocalName(currentNode.getParentNode());
			
			// Only jndi-name elements whose parent is the server's enterprise-bean element get the
			// behavior prefix. Any other jndi-name entries are left as they are.
			if(enterpriseBeanTag.equals(parentNodeName)){
				log("Substituting value for " + TAG_JNDI_NAME + " with "
						+ BEHAVIOR_JNDI_PREFIX + jndiName);
				XMLHelper.setParameterAsText(currentNode, BEHAVIOR_JNDI_PREFIX
						+ jndiName);
			}
			
		}

		log("Saved changes to the file "+stagedir+SEP + descriptor_filename);
		XMLHelper.domToXml(providersDoc, stagedir+SEP + descriptor_filename);

	}

	/**
	 * Creates a Document.
	 *
	 * @param file name of the file to be parsed
	 * @exception BuildException creation error
	 */
	private Document createDocumentFromFile(String file)
	throws BuildException {

		Document xmlDoc = null;

		DocumentBuilderFactory fact = null;
		DocumentBuilder db = null;

		File xmlFile = new File(file);

		// A path that does not exist, cannot be read or is a directory fails here with a "cannot
		// be read" error and is never parsed.
		if (xmlFile != null && xmlFile.exists() && xmlFile.canRead() &&
				xmlFile.isFile()) {

			try {
				fact = DocumentBuilderFactory.newInstance();
				db = fact.newDocumentBuilder();
				MyResolver resolver = new MyResolver();
				String sdkPath = null;
				
				 // The SDK path for the entity resolver comes from the first property that is set:
				 // "sdkdir", then "solution.behavior.sdk.dir", then "solution.behavior.root" plus
				 // "/SDK", then "solution.root" plus "/Behavior/SDK". If none of them is set, the
				 // resolver gets null.
				 if((sdkPath = util.getProperty("sdkdir", sdkPath, false)) == null) {
	      		   if((sdkPath = util.getProperty("solution.behavior.sdk.dir", sdkPath, false)) == null) {
	         	   		if((sdkPath = util.getProperty("solution.behavior.root", sdkPath, false)) == null) {
			            	if((sdkPath = util.getProperty("solution.root", sdkPath, false)) != null)
	            				sdkPath = util.getProperty("solution.root", sdkPath, false) + "/Behavior/SDK";
	         	   		} 
	         	   		else
	            			sdkPath = util.getProperty("solution.behavior.root", sdkPath, false) + "/SDK";   
	      		   }
	   		 }
					
				resolver.setSdkpath(sdkPath);
				db.setEntityResolver(resolver);

					FileReader theInFileReader =
						new FileReader(xmlFile);
					
				try (BufferedReader bufReader = 
						new BufferedReader(theInFileReader)) {
					
					StringBuffer tmpStringB = new StringBuffer();
					String line = null;
					// readLine drops the line breaks, so the lines are joined with nothing between
					// them. Text that spans two lines loses the break, and a word at the end of
					// one line runs into the first word of the next.
					while((line=bufReader.readLine())!=null){
						tmpStringB.append(line);
					}
					String tmpString = tmpStringB.toString();
					String xmlString=null;
					int bidx = tmpString.indexOf("<?xml");
					// Accept an upper case XML declaration as well
					if(bidx ==-1)
						bidx = tmpString.indexOf("<?XML");
					if(bidx == -1) {
						xmlString = tmpString;
						log("xmlString:="+xmlString);
					}else{
						int eidx = tmpString.indexOf("?>", bidx);
						if (eidx == -1)
						{
							// An opening "<?xml" with no closing "?>" stops the build rather than
							// sending a broken document to the parser.
							throw new BuildException("There is no closing '?>'");
						}
						
						// Cuts out the XML declaration, from "<?xml" up to and including its "?>",
						// and keeps the text on both sides. For example, "<?xml
						// version=\"1.0\"?><a/>" becomes "<a/>". Only the first declaration is
						// removed, and the parser is always given a string, never the file.
						xmlString = tmpString.substring(0,bidx)+tmpString.substring(eidx+2,tmpString.length());
						log("xmlString:="+xmlString);
					}
				
					xmlDoc = db.parse(new InputSource(new StringReader(xmlString)));

				}
			} catch (Exception ex) {
				throw new BuildException(ex);
			} 
		} else {
			String errorMsg = "File " + file + " cannot be read";
			throw new BuildException(errorMsg);
		}

		return xmlDoc;
	}

	// Throws the error for a missing required attribute.
	private void throwAttrException(String attribute)
	throws BuildException {
		throw new BuildException("The \"" + attribute + "\" attribute must " +
		"be set");
	}


	// Creates a classpath.
	public Path createClasspath() {
		if (classpath == null) {
			classpath = new Path(getProject());
		}
		// Each call adds a new nested path to the same shared classpath, so several nested
		// classpath elements add up.
		return classpath.createPath();
	}

	/**
	 * Set the action to be run; valid values are
	 * deploy, undeploy or assemble.
	 */
	public void setAction(String newAction) {
		action = newAction;
	}

	/**
	 * Set the archive file name of the component to be deployed.
	 *
	 */
	public void setApplication(String newApplication) {
		// Removes a trailing ".ear", so "orders.ear" becomes "orders". The value is later used to
		// build "<name>.jar" and "<name>.ear". A null argument throws a NullPointerException.
		application = newApplication.toString();
		if(application.endsWith(".ear")) {
			application=application.substring(0,application.lastIndexOf(".ear"));
		}
	}

	/**
	 * Set the classpath to be used for this run.
	 */
	public void setClasspath(Path newClasspath) {
		classpath = newClasspath;
	}

	/**
	 * Set the extracted name of the component to be deployed.
	 */
	public void setComponent(String newComponent) {
		component = newComponent;
	}

	/**
	 * Enable verbose output.
	 */
	public void setDebug(boolean newDebug) {
		debug = newDebug;
	}

	/**
	 * Set the admin server password.
	 */
	public void setPassword(String newPassword) {
		password = newPassword;
	}

	/**
	 * Set the URL to the admin server (e.g., t3://localhost:7001).
	 */
	public void setServer(String newServer) {
		server = newServer;
	}

    /**
	 * Set the application server name (e.g., WebLogic, JBoss).
	 */
	public void setJ2eeName(String newJ2eeName) {
		j2eeName = newJ2eeName;
	}

	/**
	 * Set the source directory for the application.
	 */
	public void setSrcdir(File newSrcdir) {
		srcdir = newSrcdir;
	}

	/**
	 * Set the admin server username.
	 */
	public void setUsername(String newUsername) {
		username = newUsername;
	}

	/**
	 * Set the provider-specific options.
	 */
	public void setProvidersoptions(String newProvidersoptions) {
		providersoptions = newProvidersoptions;
	}

	/**
	 * Sets plugindir for OMS solution
	 * @param newPlugindir
	 */
	public void setPlugindir(File newPlugindir)
	{
	plugindir = newPlugindir;
	}

	/**
	 * Set staging directory
	 * @param newStagedir
	 */
	public void setStagedir(File newStagedir)
	{
	stagedir = newStagedir;
	}

	/**
	 * Sets sdkdir for OMS solution
	 * @param newSdkdir
	 */
	public void setSdkdir(File newSdkdir)
	{
	sdkdir = newSdkdir;
	}

	/**
	 * Set the destination directory where Behavior deployment builds the ear
	 */
	public void setDestdir(File newDestdir) {
		destdir = newDestdir;
	}

	/**
	 * Set ejb name
	 */
	public void setEjbName(String newEjbName) {
		ejbName = newEjbName;
	}

	/**
	 * Set jndi name
	 */
	public void setJndiName(String newJndiName) {
		jndiName = newJndiName;
	}

	/**
	 * Set Ejb class
	 */
	public void setEjbClass(String newEjbClass) {
		ejbClass = newEjbClass;
	}

    /**
     * Writes META-INF/MANIFEST.MF in the stage directory. The Class-Path attribute is built here
     * but never added to mf, so the file holds only what a new Manifest writes by default.
     */
    private void createManifest() {

		PrintWriter writer = null;
		String fileName = stagedir.toString()+File.separator+METAINF+"MANIFEST.MF";
		try {

			StringBuffer fileList=new StringBuffer();
			log("Creating manifest file at "+fileName);
			writer = new PrintWriter(new FileWriter(fileName));
			Manifest mf = new Manifest();

			//Class-Path List of files
			Manifest.Attribute classattr =new Manifest.Attribute();
			classattr.setName("Class-Path");


			// The manifest Class-Path is a list of jar names separated by spaces, and they are
			// resolved relative to the archive.
			fileList.append(" omslogging.jar commons-logging-1.2.jar commons-lang3-3.3.2.jar commons-collections4-4.1.jar concurrent.jar jaxen-1.1.6.jar saxon9ee.jar xmlparserv2.jar commons-vfs2-2.0.jar commons-net-3.3.jar commons-io-2.4.jar httpclient-4.3.5.jar httpcore-4.3.2.jar commons-codec-1.9.jar commons-pool2-2.2.jar xml-resolver.jar coherence.jar tangosol.jar osm-common-model.jar ");
			log("Setting Class-Path in manifest.mf file to: "+fileList.toString());
			classattr.addValue(fileList.toString());

			mf.write(writer);
			writer.flush();
		} catch (Exception ex) {
			log("Error creating manifest file:"+ex.getLocalizedMessage());
			ex.printStackTrace();

			throw new BuildException(ex.getMessage());
		} finally {
			// A failure while closing is only logged, so it does not replace an exception that was
			// already thrown.
			try {
				if(writer != null) {
					writer.close();
				}
			} catch (Exception ex) {
				log("Error creating manifest file:"+ex.getLocalizedMessage());
				ex.printStackTrace();
			}

		}
	}
}
