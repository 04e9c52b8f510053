package com.brivanex.oms.deploytool.anttasks;

import com.brivanex.oms.useradmin.OSMEncryptionMgmt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;

import oracle.communications.ordermanagement.automation.deploy.ant.Util;

import org.apache.commons.codec.binary.Hex;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * <code>OMSDeployModel</code> is a simple ant task wrapping Java call to the
 * XMLMetaHandlerMain, particularly {@link com.brivanex.oms.metadatahandler.MetadataHandlerMain}
 * class.
 */
@Deprecated
public class OMSDeployModel extends Task {
	// Main class used for invoking the OMS XML Metadata Handler
  private static String METADATAHANDLERMAIN = "com.brivanex.oms.metadatahandler.MetadataHandlerMain";

  private static final String SALT_FILE = "salt.store";

	// Action to be performed
	private String action = null;
	// Encoding written to the generated configuration
	private String encoding = "ISO-8859-2";
	// User name in the database
	private String dbuser;
	// Password to the database
	private String dbpassword;
	// Database data source
	private String dburl;
	// Log file name
	private File logfile;
	// Validate the model on import
	private boolean importvalidate = true;
	// Validate the model on export
	private boolean exportvalidate = true;
	// Expose entity IDs on export
	private boolean exposeEntityID = true;
	// Path to the XML Metadata Handler installation
	private Path toolpath;
	// Optional action when import found database non-empty
	private String nonemptyDatabaseAction = "abort";
	// Optional action when import found conflicting entities in the database
	private String entityConflictAction = "abort";
	// Default namespace of the model to be handled
	private String namespace = "default";
	// Default version of the model to be handled
	private String version = "default";
	// OMS XML Model file
	private File model;
	// User specified classpath
	private Path classpath;
	// Flag indicating whether log file should be overwritten
	private final boolean logfileoverwrite = true;
	// Text property of generated configuration file
	private String configxml;
	// Utility class
	private Util util;
	// Configuration file name to be used by XML Metadata Handler
	private File configfile;
	// Command line extra arguments passed to the JVM when executing XML Metadata Handler
	private String jvmargs;
	// Parameter to specify maximum usable memory by XML Metadata Handler
	private String maxmemory;
  // XML API user name
  private String xmlUsername;
  // XML API user's password
  private String xmlPassword;
  // XML API URL
  private String xmlURL;
  
  private String migrateSourceNamespace;
  private String migrateSourceVersion;
  private String migrateSourceOrderType;
  private String migrateSourceOrderSource;
  private String migrateTargetVersion;
  private boolean migrateCloseSource = true;
  private boolean migrateSubmitTarget = true;
  private boolean migrateCopyRemarks = true;
  private boolean migrateCopyReference = true;
  private String migrateErrorAction = "abort";

  /**
   * Encrypts a password keyed by its user name with salt from the given store, and returns it as
   * lowercase hex text, two characters per byte. Any failure is rethrown as a BuildException so
   * the build stops.
   */
  private String encryptPassword(File saltFile, String userName, String password)
  {
    OSMEncryptionMgmt encrypter = new OSMEncryptionMgmt(userName.toCharArray());
    encrypter.setSaltStore(saltFile);
    byte[] encrypted;
    try
    {
      encrypted = encrypter.encrypt(password);
    } catch (Exception e)
    {
      throw new BuildException(e);
    }
    char[] data = Hex.encodeHex(encrypted);
    return new String(data);
  }

  /**
	 * Entry point of every <code>Task</code>.
	 */
  public void execute() throws BuildException
  {
    util = new Util(getProject());
    // Action is checked first because checkModelFile, validateAttributes and buildArgs all branch
    // on it.
    if (action == null)
    {
      util.throwAttrException("action");
    }
    // first check for model file(s) and attributes
    if (!checkModelFile())
    {
      log("OMS XML Model deploy tool did not find any models to deploy.");
      return;
    }
    validateAttributes();
    // An existing configuration file is used as is, so changed credentials or options only take
    // effect once it is deleted.
    configfile = util.getProperty("configfile", configfile, true);
    // only create configuration file if it does not exist
    if (!configfile.exists())
    {
      String parentPath = configfile.getAbsoluteFile().getParent();
      if (parentPath == null)
      {
        parentPath = "";
      }
      // The salt store sits beside the configuration file, so the database and XML API passwords
      // written into it share one salt file.
      File saltFile = new File(parentPath + "/" + SALT_FILE);

      // A password is encrypted only when its user name is set; with no user the password node
      // gets null.
      String dbPassword = dbuser != null ? encryptPassword(saltFile, dbuser, dbpassword) : null;
      String xmlApiPassword =
          xmlUsername != null ? encryptPassword(saltFile, xmlUsername, xmlPassword) : null;

      buildConfigxml(dbPassword, xmlApiPassword);
    }
    // determine what is going to be used as classpath
    if (classpath == null)
    {
      classpath = new Path(getProject());
    }
    String systemClassPath = System.getProperty("java.class.path");
    if (systemClassPath == null)
    {
      systemClassPath = new Path(getProject()).toString();
    }

    String resultPath = "";
    // Mirrors Ant's build.sysclasspath: "only" uses the system path alone, "first" puts it ahead,
    // "ignore" or unset drops it, and any other value appends it after the user classpath.
    String order = getProject().getProperty("build.sysclasspath");
    if (order == null)
    {
      order = "ignore";
    }
    if (order.equals("only"))
    {
      resultPath = systemClassPath;
    }
    else
    {
      if (order.equals("first"))
      {
        // Entries are joined with ':' and then passed through translatePath, which turns them into
        // the platform's separators.
        resultPath = systemClassPath + ":" + classpath;
      }
      else
      {
        if (order.equals("ignore"))
        {
          resultPath = classpath.toString();
        }
        else
        {
          resultPath = classpath.toString() + ":" + systemClassPath;
        }
      }
    }
    String execClassPath = Project.translatePath(resultPath);
    // build up the system property passed to OMS infrastructure
    Environment.Variable approot = new Environment.Variable();
    approot.setKey("XMLTOOL.APP_ROOT");
    approot.setValue(toolpath.toString());
    // create actual java task
    Java javaTask = (Java)getProject().createTask("java");
    // Forking is needed for maxmemory, jvmargs and the system property to reach the handler JVM;
    // failonerror makes a non-zero exit fail the build.
    javaTask.setFork(true);
    javaTask.addSysproperty(approot);
    javaTask.setFailonerror(true);
    javaTask.setClasspath(new Path(getProject(), execClassPath));
    javaTask.setClassname(METADATAHANDLERMAIN);
    javaTask.setMaxmemory(maxmemory);
    // setLine splits on whitespace, so jvmargs and the generated arguments rely on quotes to keep
    // paths with spaces together.
    javaTask.createJvmarg().setLine(jvmargs);
    // build Java command arguments
    String args = buildArgs();
    javaTask.createArg().setLine(args);
    // execute call to the OMS XML Metadata Handler
    javaTask.execute();
  }

	/**
	 * Creates a set of arguments passed eventually to the XMLMetaHandler
	 * 
	 * @return String representation of arguments
	 */
  private String buildArgs() {
    String args;
    if (Util.isDeploy(action)) {
      args = " import "
          + "\""
          + model.toString()
          + "\" "
          + "\""
          + configfile.toString()
          + "\""
          + (namespace != null && namespace.length() > 0 ? " -n " + namespace : "")
          + (version != null && version.length() > 0
              ? " -v " + version : "");
    } else if (Util.isExport(action)) {
      args = " export "
          + "\""
          + model.toString()
          + "\" "
          + "\""
          + configfile.toString()
          + "\""
          + (namespace != null && namespace.length() > 0 ? " -n " + namespace : "")
          + (version != null && version.length() > 0 ? " -v " + version : "");
    } else if (Util.isValidate(action)) {
      args = " validate \"" + model.toString() + "\" \"" + configfile.toString() + "\"";
    } else if (Util.isUndeploy(action)) {
      args = " cleanup "
          + " " + "\""
          + configfile.toString()
          + "\""
          + (namespace != null && namespace.length() > 0 ? " -n " + namespace : "")
          + (version != null && version.length() > 0 ? " -v " + version : "");
    } else if (Util.isMigrate(action)) {
      args = "migrate "
          + "\""
          + configfile.toString()
          + "\" "
          + (this.migrateSourceNamespace != null
              ? "-sourcenamespace " + this.migrateSourceNamespace + " " : "")
          + (this.migrateSourceVersion != null
              ? "-sourceversion " + this.migrateSourceVersion + " " : "")
          + (this.migrateSourceOrderType != null
              && !"MIGRATE_ALL_TYPES".equals(this.migrateSourceOrderType)
              ? "-sourceordertype " + this.migrateSourceOrderType + " " : "")
          + (this.migrateSourceOrderSource != null
              && !"MIGRATE_ALL_SOURCES".equals(this.migrateSourceOrderSource)
              ? "-sourceordersource " + this.migrateSourceOrderSource + " " : "")
          + (this.migrateTargetVersion != null
              ? "-targetversion " + this.migrateTargetVersion : "");
    } else {
      // Unreachable after validateAttributes, which rejects unknown actions first; kept as a
      // guard.
      throw new BuildException("Invalid value for attribute action: " + action);
    }
    return args;
  }

	/**
	 * Performs checks of mandatory attributes
	 * 
	 * @throws {@link BuildException} when mandatory attribute is missing, or invalid value is
	 * found
	 */
	private void validateAttributes() throws BuildException {
		// check common attributes (only for metadatahandler)
		checkModelAttributes();
		// check common attributes
		logfile = util.getProperty("logfile", logfile, "model.ant.log");
		// Only undeploy reads namespace and version from project properties, even though deploy
		// and export pass them too.
		if (Util.isUndeploy(action)) {
			namespace = util.getProperty("namespace", namespace);
			version = util.getProperty("version", version);
		} else if (Util.isDeploy(action) || Util.isValidate(action) || Util.isExport(action)
				|| Util.isMigrate(action)) {
			// nothing more to resolve for these actions
		} else {
			throw new BuildException("Invalid action \"" + action + "\" passed");
		}
	}

	/**
	 * Check mandatory attributes required for metadatahandler
	 * 
	 * @throws {@link BuildException} when mandatory attribute is missing, or invalid value is
	 * found
	 */
	
  private void checkModelAttributes() throws BuildException {
    // resolve database attributes
    dbuser = util.getProperty("dbuser", dbuser);
    dbpassword = util.getProperty("dbpassword", dbpassword);
    dburl = util.getProperty("dburl", dburl);
    if (toolpath == null) {
      throw new BuildException("\"toolpath\" attribute cannot be null.");
    }
    // determine what is going to be used as classpath
    if (classpath == null) {
      classpath = new Path(getProject());
    }
    checkFileResource("models", true);
    checkFileResource("stylesheets", true);
  }
	
	/**
	 * Check whether model file has been passed correctly.
	 * 
	 * @return True if model file is present, false if not.
	 * @throws {@link BuildException} when mandatory attribute is missing
	 */
  private boolean checkModelFile() throws BuildException {
    // there's no model for export, undeploy or migrate
    if (Util.isExport(action) || Util.isUndeploy(action) || Util.isMigrate(action)) {
      return true;
    }
    model = util.getProperty("model", model, false);
    if (model == null) {
      throw new BuildException("invalid value for model attribute.");
    }
    // model can be a single file or a directory, if a directory is found
    // scan it for possible model files
    if (model.isDirectory()) {
      // create a fileset to scan for possible model files
      FileSet fileset = new FileSet();
      fileset.setDir(model);
      // we will care about xml files only
      fileset.setIncludes("*.xml");
      // get the scanner
      DirectoryScanner ds = fileset.getDirectoryScanner(getProject());
      // run it..
      String[] files = ds.getIncludedFiles();
      if (files.length > 0) {
        // Only one model is used even when the directory holds several XML files, and the
        // scanner's order decides which.
        model = new File(model, files[0]);
      } else {
        return false;
      }
      log("Detected XML model " + model.toString());
    }
    if (model.exists() == false) {
      throw new BuildException("OMS Model " + model.toString() + " does not exist.");
    }
    return true;
  }

	/**
	 * Indicates whether a required resource exists. Handler resources must be present in
	 * {@link OMSDeployModel#toolpath} for successful operation.
	 * 
	 * @param name Name of the resource
	 * @throws {@link BuildException} resource is mandatory
	 */
  private boolean checkFileResource(String name, boolean mandatory) throws BuildException {
    File file = new File(toolpath.toString(), name);
    if (!file.exists())
    {
      if (mandatory)
      {
        throw new BuildException(
            "Cannot find necessary OMS resources. "
                + "Probably an invalid path for OMS XMLMetadataHandler is specified. "
                + "Check your \"toolpath\" attribute.");
      }
      return false;
    }
    return true;
  }
	
	/**
	 * Writes the configuration document. The schema location and log URL come from File.toURL, and
	 * a malformed URL is reported as a bad log file name.
	 */
	private void buildConfigxml(String encryptedDBPassword, String encryptedXmlApiPassword) {
		try {
			configxml = "<configuration"
					+ " xmlns=\"http://www.metasolv.com/OMS/OrderModel/configuration/2002/03/28\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xsi:schemaLocation=\"http://www.metasolv.com/OMS/OrderModel/configuration/2002/03/28 "
					+ new File(toolpath + "/config/config.xsd").toURL() + "\">"
					+ util.xmlnode("encoding", encoding) 
					+ util.xmlnode("databaseConnection", 
								util.xmlnode("user", dbuser)
								+ util.xmlnode("password", encryptedDBPassword)
								+ util.xmlnode("dataSource", dburl))
          + util.xmlnode("xmlAPIConnection",
                  util.xmlnode("user", xmlUsername)
                      + util.xmlnode("password", encryptedXmlApiPassword)
                      + util.xmlnode("url", xmlURL))
					+ util.xmlattr("log",
									util.say("logFileUrl", logfile.toURL().toString())
									+ util.say(" overwrite", util.say(logfileoverwrite)))
					+ util.xmlattr("import",
									util.say("validateModel", util.say(importvalidate))
									+ util.say(" nonEmptyDatabaseAction", nonemptyDatabaseAction)
									+ util.say(" entityConflictAction", entityConflictAction))
					+ util.xmlattr("export",
									util.say("validateModel", util.say(exportvalidate))
									+ util.say(" exposeEntityID", util.say(exposeEntityID)))
					+ util.xmlattr("migrate",
              util.say("submitTarget", util.say(migrateSubmitTarget))
                  + util.say(" closeSource", util.say(migrateCloseSource))
                  + util.say(" copyReference", util.say(migrateCopyReference))
                  + util.say(" copyRemarks", util.say(migrateCopyRemarks))
                  + util.say(" errorAction", migrateErrorAction))
          + "</configuration>";
		} catch (MalformedURLException e) {
			throw new BuildException("Invalid log file name: " + logfile.toString());
		}
		try {
			FileWriter writer = new FileWriter(configfile);
			// Keeps the write error as the primary one and attaches any close failure to it as
			// suppressed, like try-with-resources.
			Throwable primaryError = null;
			try {
				writer.write(configxml);
			} catch (Throwable writeError) {
				primaryError = writeError;
				throw writeError;
			} finally {
				if (writer != null) {
					if (primaryError != null) {
						try {
							writer.close();
						} catch (Throwable closeError) {
							primaryError.addSuppressed(closeError);
						}
					} else {
						writer.close();
					}
				}
			}
			return;
		} catch (IOException e) {
			// The cause is dropped, so only the file name reaches the build output.
			throw new BuildException("Unable to create temporary config file: " + configfile.toString());
		}
	}

	// definition of setter methods for attributes
	public void setAction(String newAction) {
		action = newAction;
	}

	public void setNamespace(String newNamespace) {
		namespace = newNamespace;
	}

	public void setVersion(String newVersion) {
		version = newVersion;
	}

	public void setModel(File newModel) {
		model = newModel;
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

	/**
	 * Sets the <code>Path</code> to classpath to be used during invocation of the
	 * XMLMetadataHandler.
	 * 
	 * @param newClasspath Classpath to be used
	 * @see OMSDeployModel#classpath
	 */
	public void setClasspath(Path newClasspath) {
		// Repeated classpath or toolpath settings append to the existing path instead of replacing
		// it.
		if (classpath == null) {
			classpath = newClasspath;
		} else {
			classpath.append(newClasspath);
		}
	}

	public void setClasspathRef(Reference r) {
		createClasspath().setRefid(r);
	}

	public Path createClasspath() {
		if (classpath == null) {
			classpath = new Path(getProject());
		}
		return classpath.createPath();
	}

	public void setToolpath(Path newToolpath) {
		if (toolpath == null) {
			toolpath = newToolpath;
		} else {
			toolpath.append(newToolpath);
		}
	}

	public void setToolpathRef(Reference r) {
		createToolpath().setRefid(r);
	}

	public Path createToolpath() {
		if (toolpath == null) {
			toolpath = new Path(getProject());
		}
		return toolpath.createPath();
	}

	public void setEntityConflictAction(String newEntityConflictAction) {
		entityConflictAction = newEntityConflictAction;
	}

	public void setExportvalidate(boolean newExportvalidate) {
		exportvalidate = newExportvalidate;
	}

	public void setExposeEntityID(boolean newExposeEntityID) {
		exposeEntityID = newExposeEntityID;
	}

	public void setImportvalidate(boolean newImportvalidate) {
		importvalidate = newImportvalidate;
	}

	public void setNonemptyDatabaseAction(String newNonemptyDatabaseAction) {
		nonemptyDatabaseAction = newNonemptyDatabaseAction;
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

  /**
   * Sets the XML API user name.
   * 
   * @param username XML API user name
   */
  public void setXMLAPIUser(String username) {
    this.xmlUsername = username;
  }

  /**
   * Sets the XML API user's password
   * 
   * @param password User's password
   */
  public void setXMLAPIPassword(String password) {
    this.xmlPassword = password;
  }

  /**
   * Sets the XML API URL
   * 
   * @param url XML API URL
   */
  public void setXMLAPIURL(String url) {
    this.xmlURL = url;
  }

  public void setMigrateSourceNamespace(String namespace) {
    this.migrateSourceNamespace = namespace;
  }

  public void setMigrateSourceVersion(String version) {
    this.migrateSourceVersion = version;
  }

  public void setMigrateSourceOrderType(String orderType) {
    this.migrateSourceOrderType = orderType;
  }

  public void setMigrateSourceOrderSource(String orderSource) {
    this.migrateSourceOrderSource = orderSource;
  }

  public void setMigrateTargetVersion(String version) {
    this.migrateTargetVersion = version;
  }

  public void setMigrateCloseSource(boolean closeSource) {
    this.migrateCloseSource = closeSource;
  }

  public void setMigrateSubmitTarget(boolean submitTarget) {
    this.migrateSubmitTarget = submitTarget;
  }

  public void setMigrateCopyRemarks(boolean copyRemarks) {
    this.migrateCopyRemarks = copyRemarks;
  }

  public void setMigrateCopyReference(boolean copyReference) {
    this.migrateCopyReference = copyReference;
  }

  public void setMigrateErrorAction(String errorAction) {
    // Only "abort" and "ignore" are accepted; any other value is silently ignored and the previous
    // value, "abort" by default, stays.
    if ("abort".equals(errorAction) || "ignore".equals(errorAction)) {
      this.migrateErrorAction = errorAction;
    }
  }
}
