/*
 * Runs an order purge by launching a separate JVM on the metadata handler main class with the
 * orderPurge command. execute resolves the attributes, and if the config file does not exist yet
 * it writes a configuration XML with the database user, a hex-encoded encrypted password and the
 * log settings. An existing config file is used unchanged, so the database attributes only reach a
 * newly written file. The child classpath is built according to build.sysclasspath, the tool
 * directory is passed as the XMLTOOL.APP_ROOT system property, and the purge filters go on the
 * command line.
 */
package com.brivanex.oms.deploytool.anttasks;

import com.brivanex.oms.useradmin.OSMEncryptionMgmt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;

import oracle.communications.ordermanagement.automation.deploy.ant.Util;

import org.apache.commons.codec.binary.Hex;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

@Deprecated
public class OMSOrderPurge extends Task
{
	/** Class name of the metadata handler "main" class.
	 */
	public static String METADATAHANDLERMAIN = "com.brivanex.oms.metadatahandler.MetadataHandlerMain";
	/**
	 * Name of the salt store file, which is looked for beside the config file and handed to the
	 * encrypter.
	 */
	private static final String SALT_FILE = "salt.store";
	private String encoding = "ISO-8859-1";
	private String dbuser;
	private String dbpassword;
	private String dburl;
	private String dbTimeZone = null;
	private File logfile;
	/**
	 * These final flags and actions are written into the generated config and cannot be set from
	 * the build file.
	 */
	private final boolean importvalidate = true;
	private final boolean exportvalidate = true;
	private final boolean exposeEntityID = true;
	private Path toolpath;
	private final String nonemptyDatabaseAction="abort";
	private final String entityConflictAction="abort";
	private Path classpath;
	private final boolean logfileoverwrite = true;
	private String configxml;
	private Util util;
	private File configfile;
	private String jvmargs;
	private String maxmemory;
	/**
	 * The purge filters default to empty strings, and buildArgs passes on only the non-empty ones.
	 */
	private String purgeAction = "";
	private String orderStates = "";
	private String namespace = "";
	private String version = "";
	private String orderType = "";
	private String orderSource = "";
	private String purgeBefore = "";
	private String startDate = "";
	private String stopDate = "";
	private String jobId = "";


// Encrypt DB password

	private String encryptPassword ( File saltFile, String userName, String password) {

		 // The user name seeds the encrypter and the salt store is set before encrypting; any
		 // failure becomes a BuildException, and the encrypted bytes come back as lowercase hex
		 // with two characters per byte.
		 OSMEncryptionMgmt encrypter= new OSMEncryptionMgmt(userName.toCharArray());

		 encrypter.setSaltStore(saltFile);
		 byte [] encrypted;

		 try {

			 encrypted = encrypter.encrypt(password);

		 } catch (Exception e) {

		      throw new BuildException(e);

		 }

		 char[] data = Hex.encodeHex(encrypted);

		 return new String(data);

	    }

	public void execute() throws BuildException {

		util = new Util (getProject());

		validateAttributes();

		// configfile is required and is resolved after validateAttributes; whether it already
		// exists decides if a new config is written.
		configfile = util.getProperty("configfile", configfile, true);

		// Create file to hold database connection information

		if( ! configfile.exists() ) {

			// salt store file next to the config file

			String parentPath = configfile.getAbsoluteFile().getParent();

			// getParent of an absolute file is null only for a root path, and then the salt file
			// resolves to /salt.store.
			if(parentPath  == null ) {

				parentPath = "";

			}

			File saltFile = new File( parentPath + "/" + SALT_FILE );
			// Only this encrypted hex value goes into the config; the plain dbpassword is not
			// written to it.
			String dbPassword = encryptPassword(saltFile, dbuser, dbpassword);


			buildConfigxml(dbPassword);

		}

		if (classpath == null) {

			classpath = new Path(getProject());

		}

		String systemClassPath = System.getProperty("java.class.path");

		// Make sure systemClassPath is not null
		if (systemClassPath == null) {

			systemClassPath = new Path(getProject()).toString();

		}

		String resultPath = "";

		// build.sysclasspath sets how the JVM's own classpath combines with the task classpath:
		// only uses just the system path, first puts it ahead, ignore (the value when the property
		// is unset) uses just the task classpath, and any other value appends it after.
		String order = getProject().getProperty("build.sysclasspath");

		if (order == null) {

			order = "ignore";

		}

		if (order.equals("only")) {

			resultPath = systemClassPath;

		}

		else if (order.equals("first")) {

			resultPath = systemClassPath + ":" + classpath;

		}

		else if (order.equals("ignore")) {

			resultPath = classpath.toString();

		}

		else  /** last by default **/ {

			resultPath = classpath.toString() + ":" + systemClassPath;

		}

		// The parts above are joined with ":", and translatePath turns the separators into the
		// platform's own form.
		String execClassPath = Project.translatePath(resultPath);

		Environment.Variable approot = new Environment.Variable();

		approot.setKey("XMLTOOL.APP_ROOT");

		approot.setValue(toolpath.toString());

		Java java1 = (Java) getProject().createTask("java");

		// Forking is needed for maxmemory and the JVM arguments to take effect, and failonerror
		// makes a non-zero exit of the child fail the build.
		java1.setFork(true);

		java1.addSysproperty(approot);

		java1.setFailonerror(true);

		java1.setClasspath(new Path(getProject(), execClassPath));

		java1.setClassname(METADATAHANDLERMAIN);

		java1.setMaxmemory(maxmemory);

		java1.createJvmarg().setLine(jvmargs);

		java1.createArg().setLine(buildArgs());

		java1.execute();

	}

	private String buildArgs() {

		// Arguments begin with orderPurge and the config path, and each non-empty filter follows
		// as key=value, quoted when it holds spaces; purgeAction alone goes without a key.
		// Example: namespace ns and version 1, with the rest empty, give " orderPurge <config>
		// namespace=ns version=1".
		return " orderPurge  " + Commandline.quoteArgument(configfile.toString())

			+ (( purgeAction != null && purgeAction.length() > 0 )? (" " + Commandline.quoteArgument(purgeAction) ): "" )
			+ (( purgeBefore != null && purgeBefore.length() > 0 )? (" " + Commandline.quoteArgument("purge_before=" + purgeBefore) ): "" )
			+ (( orderStates != null && orderStates.length() > 0 )? (" " + Commandline.quoteArgument("order_states=" + orderStates) ): "" )
			+ (( namespace != null && namespace.length() > 0 )? (" " + Commandline.quoteArgument("namespace=" + namespace) ): "" )
			+ (( version != null && version.length() > 0 )? (" " + Commandline.quoteArgument("version=" + version) ): "" )
			+ (( orderType != null && orderType.length() > 0 )? (" " + Commandline.quoteArgument("order_type=" + orderType) ): "" )
			+ (( orderSource != null && orderSource.length() > 0 )? (" " + Commandline.quoteArgument("order_source=" + orderSource) ): "" )
			+ (( startDate != null && startDate.length() > 0 )? (" " + Commandline.quoteArgument("start_date=" + startDate) ): "" )
			+ (( stopDate != null && stopDate.length() > 0 )? (" " + Commandline.quoteArgument("stop_date=" + stopDate) ): "" )
			+ (( jobId != null && jobId.length() > 0 )? (" " + Commandline.quoteArgument("job_id=" + jobId) ): "" );

	}

	private void validateAttributes() throws BuildException {

		checkDBAttributes();

		// logfile is resolved through util.getProperty, with "model.ant.log" passed as the third
		// argument.
		logfile = util.getProperty("logfile",logfile,"model.ant.log");

		purgeAction = util.getProperty("purgeAction",purgeAction);

		purgeBefore = util.getProperty("purgeBefore",purgeBefore);

		// The order states are read under the property name orderStatus.
		orderStates = util.getProperty("orderStatus",orderStates);

		namespace = util.getProperty("namespace",namespace);

		version = util.getProperty("version",version);

		orderType = util.getProperty("orderType",orderType);

		orderSource = util.getProperty("orderSource",orderSource);

		startDate = util.getProperty("startDate",startDate);

		stopDate = util.getProperty("stopDate",stopDate);

		jobId = util.getProperty("jobId",jobId);


	}

	private void checkDBAttributes() throws BuildException {

		dbuser = util.getProperty("dbuser",dbuser);

		dbpassword = util.getProperty("dbpassword",dbpassword);

		dburl = util.getProperty("dburl",dburl);

		// toolpath is required because execute and buildConfigxml both read it.
		if (toolpath == null) {

			throw new BuildException ("\"toolpath\" attribute cannot be null.");

		}

		if (classpath == null) {

			classpath = new Path(getProject());

		}

	}

	private void buildConfigxml(String encryptedDBPassword) {

		try {

			// The schema location points to config/config.xsd under toolpath as a file URL, and an
			// orderPurge element carrying dbTimeZone is added only when dbTimeZone is not blank.
			configxml = "<configuration xmlns=\"http://www.metasolv.com/OMS/OrderModel/configuration/2002/03/28\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xsi:schemaLocation=\"http://www.metasolv.com/OMS/OrderModel/configuration/2002/03/28 "
					+ (new File(toolpath + "/config/config.xsd")).toURI().toURL() + "\">"

			+ util.xmlnode("encoding", encoding)

			+ util.xmlnode("databaseConnection",
					util.xmlnode("user",dbuser)
					+ util.xmlnode("password", encryptedDBPassword)
					+ util.xmlnode("dataSource",dburl)

			)

			+ util.xmlattr("log",
				util.say("logFileUrl", logfile.toURI().toURL().toString())
				+ util.say(" overwrite", util.say(logfileoverwrite))

			)

			+ util.xmlattr("import",
				util.say("validateModel", util.say(importvalidate))
				+ util.say(" nonEmptyDatabaseAction",nonemptyDatabaseAction)
				+ util.say(" entityConflictAction", entityConflictAction)

			)

			+ util.xmlattr("export",
				util.say("validateModel", util.say(exportvalidate))
				+ util.say(" exposeEntityID", util.say(exposeEntityID))
			)


			+ ( (dbTimeZone != null && dbTimeZone.trim().length() != 0) ?  util.xmlattr( "orderPurge",

				util.say("dbTimeZone", dbTimeZone)

			) : "")

			+ "</configuration>";

		}

		catch (MalformedURLException e) {

			// A malformed URL stops the task before any config file is written.
			throw new BuildException ("Invalid log file name: " + logfile.toString());

		}

		// try-with-resources closes the writer, and a write failure becomes a BuildException that
		// names the file.
		try (FileWriter writer = new FileWriter(configfile)) {

			writer.write(configxml);

		}

		catch (IOException e) {

			throw new BuildException("Unable to create temporary config file: "
				+ configfile.toString());

		}

	}

	public void setPurgeBefore( String beforeDate ) {

		purgeBefore = beforeDate;

	}

	public void setStartDate(String newStartDate) {

		startDate = newStartDate;

	}


	public void setStopDate(String newStopDate) {

		stopDate = newStopDate;

	}

	public void setJobId(String jobId) {

		this.jobId = jobId;

	}

	public void setPurgeAction(String newAction) {

		purgeAction = newAction;

	}

	public void setNamespace(String newNamespace) {

		namespace = newNamespace;

	}

	public void setVersion(String newVersion) {

		version = newVersion;

	}

	public void setOrderStates(String orderStates) {

		this.orderStates = orderStates;

	}

	public void setOrderSource(String orderSource) {

		this.orderSource = orderSource;

	}

	public void setOrderType(String orderType) {

		this.orderType = orderType;

	}

	public void setLogfile(File newLogfile) {

		logfile = newLogfile;

	}

	public void setEncoding(String newEncoding) {

		encoding = newEncoding;

	}

	public void setDbuser(String newDbuser) {

		dbuser = newDbuser;

	}

	public void setDburl(String newDburl) {

		dburl = newDburl;

	}

	public void setDbpassword(String newDbpassword) {

		dbpassword = newDbpassword;

	}

	public void setDbTimeZone(String newDbTimeZone) {

		dbTimeZone = newDbTimeZone;

	}

	public void setClasspath(Path newClasspath) {

		// The first call keeps the given Path, and later calls append to it.
		if (classpath == null) {

			classpath = newClasspath;

		}

		else {

			classpath.append(newClasspath);

		}

	}

	public void setClasspathRef(Reference reference) {

		createClasspath().setRefid(reference);

	}

	/**
	 * Returns a new nested path element inside classpath, creating classpath first if needed;
	 * setClasspathRef points that element at a referenced path.
	 */
	public Path createClasspath() {

		if (classpath == null) {

			classpath = new Path(getProject());

		}

		return classpath.createPath();

	}

	public void setToolpath(Path newToolpath) {

		// As with classpath, the first call keeps the Path and later calls append to it.
		if (toolpath == null) {

			toolpath = newToolpath;

		}

		else {

			toolpath.append(newToolpath);

		}

	}

	public void setToolpathRef(Reference reference) {

		createToolpath().setRefid(reference);

	}

	public Path createToolpath() {

		// Same pattern as createClasspath: a nested element of toolpath, which is created when
		// missing.
		if (toolpath == null) {

			toolpath = new Path(getProject());

		}

		return toolpath.createPath();

	}

	public void setConfigfile(File newConfigfile) {

		configfile = newConfigfile;

	}

	public void setJvmargs(String newJvmargs) {

		jvmargs = newJvmargs;

	}

	public void setMaxmemory(String newMaxmemory) {

		maxmemory = newMaxmemory;

	}


}
