package oracle.communications.ordermanagement.automation.deploy.ant;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * Ant Task to deploy and un-deploy applications to WLS.
 * 
 * The task operates by launching the WLS application deployment tool as command line.
 * 
 * The attributes and nested elements are configured to facilitate normal usage.
 * 
 * @deprecated 
 */
@Deprecated
public class WLSDeployTask extends Task {

	/**
	 * Main class launched in the forked JVM. It must be loadable from the classpath assembled in
	 * run().
	 */
	private static final String WEBLOGIC_DEPLOY_CLASS_NAME = "weblogic.Deployer";

	private String adminurl;

	private String username;

	private String password;

	private String name;

	private String targets;

	/**
	 * Holds the FileSet entries from both addDeleteFiles and setDeleteFiles, in call order.
	 */
	private Vector delete_files = new Vector();

	private File userConfigFile;

	private File userKeyFile;

	/**
	 * Raw switch strings added by the boolean setters, in call order. Passing false never removes
	 * an entry, and calling a setter twice with true adds the switch twice.
	 */
	private Vector flags = new Vector();

	private String output;

	/**
	 * Stays 0 until set, and reset() uses -1. Only values above zero produce a -timeout argument.
	 */
	private long timeout;

	private File source;

	private File altappdd;

	private File altwlsappdd;

	private String id;

	/**
	 * Required. execute() fails before launching anything when this is null.
	 */
	private Action action;

	private Path classpath;

	/**
	 * Sole entry point for the task when invoked from Ant
	 */
	public void execute() {
		// Validation comes first so that a missing action fails the build before any JVM is
		// forked.
		checkAttributes();
		run();
	}

	// ---
	// Setter and getter methods required by Ant, see documentation for
	// explanation
	// on use of attributes.
	// ---

	/**
	 * Set the action to apply to the application - 'deploy', 'undeploy',
	 * 'redeploy', 'start', 'stop', 'distribute', 'cancel', 'list', 'listTask',
	 * 'listApps'
	 * 
	 * @param action
	 *            input argument as string
	 */
	public void setAction(String action) {
		// An unknown name leaves the action null. The error then surfaces later as the "'action'
		// attribute is required!" build failure, not here.
		this.action = Action.findAction(action);
	}

	/**
	 * Set the action to apply to the application - 'deploy', 'undeploy',
	 * 'redeploy', 'start', 'stop', 'distribute', 'cancel', 'list', 'listTask',
	 * 'listApps'
	 * 
	 * @param action
	 *            Action instance
	 */
	public void setAction(Action action) {
		this.action = action;
	}

	/**
	 * Get the current action set to be applied to the application.
	 * 
	 * Valid actions are - 'deploy', 'undeploy', 'redeploy', 'start', 'stop',
	 * 'distribute', 'cancel', 'list', 'listTask', 'listApps'
	 * 
	 * @return action current action
	 */
	public Action getAction() {
		return this.action;
	}

	/**
	 * Set the URL for admin server in the target WLS cluster.
	 * 
	 * Must be a URL of the form - t3://hostname:port
	 * 
	 * @param url
	 *            input argument as string
	 */
	public void setAdminUrl(String url) {
		adminurl = url;
	}

	/**
	 * Get the admin server URL configured for this task
	 * 
	 * @return adminurl a URL for the admin server of the target WLS cluster
	 */
	public String getAdminUrl() {
		return adminurl;
	}

	/**
	 * Set the username to use when authenticating using the WLS clients
	 * 
	 * @param username
	 *            input argument as string
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Returns the username to use when authenticating using the WLS clients
	 * 
	 * @return username
	 */
	public String getUserName() {
		return username;
	}

	/**
	 * Set the password to use when authenticating using the WLS clients
	 * 
	 * @param password
	 *            input argument as string
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Get the password to use when authenticating using the WLS clients
	 * 
	 * @return password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set the name of the application to deploy to the target WLS cluster
	 * 
	 * @param name
	 *            input argument as string
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the name of the application to deploy to the target WLS cluster
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Will restrict the deployment to the specified cluster targets list.
	 * Specify as a comma separated string.
	 * 
	 * @param targets
	 *            input argument as string
	 */
	public void setTargets(String targets) {
		this.targets = targets;
	}

	/**
	 * Will restrict the deployment to the specified cluster targets list.
	 * 
	 * @return targets
	 */
	public String getTargets() {
		return targets;
	}

	/**
	 * Store a {@link FileSet} of included files to delete before distribution
	 * (redeploy).
	 * 
	 * @param deleteFiles
	 */
	public void addDeleteFiles(FileSet deleteFiles) {
		this.delete_files.add(deleteFiles);
	}

	/**
	 * Set a comma separated list of files to delete before distribution
	 * (redeploy).
	 * 
	 * @param deleteFiles
	 *            A string containing an input argument list of files to delete
	 *            before redeploy
	 */
	public void setDeleteFiles(String deleteFiles) {
		// Both comma and space act as delimiters, and empty tokens are dropped. For example,
		// "a.xml, b.xml" yields two FileSets, one per file.
		StringTokenizer tokenizer = new StringTokenizer(deleteFiles, ", ",
				false);

		while (tokenizer.hasMoreTokens()) {

			String token = tokenizer.nextToken();
			FileSet fs = new FileSet();
			// Each token becomes a single-file FileSet, so both setter styles share one
			// representation when arguments are built.
			fs.setFile(new File(token));
			delete_files.add(fs);
		}
	}

	/**
	 * Get the list of the included files to delete before redeploy.
	 * 
	 * @return list
	 */
	public List getDeleteFiles() {
		// Read-only view of the current vector. reset() swaps in a new vector, so a view taken
		// earlier keeps showing the old entries.
		return Collections.unmodifiableList(delete_files);
	}

	/**
	 * Set the user config file. Corresponding flag: -userconfigfile
	 * 
	 * @param file
	 *            input argument as a File instance
	 */
	public void setUserConfigFile(File file) {
		userConfigFile = file;
	}

	/**
	 * Get the user config file.
	 * 
	 * @return the user config file as File instance
	 */
	public File getUserConfigFile() {
		// Returns the absolute form, the same path setArgs passes after -userconfigfile.
		return userConfigFile.getAbsoluteFile();
	}

	/**
	 * Set the user secure store file. Corresponding flag {@code -userkeyfile}
	 * 
	 * @param file
	 *            input argument as a File instance
	 */
	public void setUserKeyFile(File file) {
		userKeyFile = file;
	}

	/**
	 * Get the user secure store file.
	 * 
	 * @return the user secure store file as File instance
	 */
	public File getUserKeyFile() {
		return userKeyFile.getAbsoluteFile();
	}

	/**
	 * Set the verbose flag. Corresponding flag: -verbose
	 * 
	 * @param verbose
	 *            a boolean.
	 */
	public void setVerbose(boolean verbose) {
		if (verbose) {
			flags.add("-verbose");
		}
	}

	/**
	 * Check if the verbose flag is set. Corresponding flag: -verbose
	 * 
	 * @return verbose true if flag is set
	 */
	public boolean isVerbose() {
		// Every isX flag check tests membership in flags, so it reports true once the setter has
		// ever been called with true.
		return flags.indexOf("-verbose") != -1;
	}

	/**
	 * Set the output file.
	 * 
	 * @param output
	 *            A string that must contain the path to the output file
	 */
	public void setOutput(String output) {
		this.output = output;
	}

	/**
	 * Get the output file.
	 * 
	 * @return A string that contains the path to the output file
	 */
	public String getOutput() {
		return output;
	}

	/**
	 * Sets the debug mode. Corresponding flag: -debug
	 * 
	 * @param debug
	 *            a boolean
	 */
	public void setDebug(boolean debug) {
		if (debug) {
			flags.add("-debug");
		}
	}

	/**
	 * Check the debug flag. Corresponding flag: -debug
	 * 
	 * @return debug true if the flag is set
	 */
	public boolean isDebug() {
		return flags.indexOf("-debug") != -1;
	}

	/**
	 * Set the help flag - display simple help; use 'advanced' to get additional
	 * flags.
	 * 
	 * Corresponding flag: -help
	 * 
	 * @param help
	 *            a boolean
	 */
	public void setHelp(boolean help) {
		if (help) {
			flags.add("-help");
		}
	}

	/**
	 * Check the help flag - display simple help; use 'advanced' to get
	 * additional flags.
	 * 
	 * Corresponding flag: -help
	 * 
	 * @return help true is the flag is set
	 */
	public boolean isHelp() {
		return flags.indexOf("-help") != -1;
	}

	/**
	 * Set the advanced help flag. Display detailed help information.
	 * 
	 * Corresponding flag: -advanced
	 * 
	 * @param advanced
	 *            a boolean.
	 */
	public void setAdvanced(boolean advanced) {
		if (advanced) {
			flags.add("-advanced");
		}
	}

	/**
	 * Check the advanced help flag. Display detailed help information.
	 * 
	 * Corresponding flag: -advanced
	 * 
	 * @return restrict true if the flag is set
	 */
	public boolean isAdvanced() {
		return flags.indexOf("-advanced") != -1;
	}

	/**
	 * Set the examples flag. Display list of example commands.
	 * 
	 * Corresponding flag: -examples
	 * 
	 * @param examples
	 *            a boolean.
	 */
	public void setExamples(boolean examples) {
		if (examples) {
			flags.add("-examples");
		}
	}

	/**
	 * Check the examples flag. Display list of example commands.
	 * 
	 * Corresponding flag: -examples
	 * 
	 * @return restrict true if the flag is set
	 */
	public boolean isExamples() {
		return flags.indexOf("-examples") != -1;
	}

	/**
	 * Enable upload ability flag.
	 * 
	 * Corresponding flag: -upload
	 * 
	 * @param upload
	 *            A boolean.
	 */
	public void setUpload(boolean upload) {
		if (upload) {
			flags.add("-upload");
		}
	}

	/**
	 * Check the upload flag. Check whether upload ability is enabled.
	 * 
	 * Corresponding flag: -upload
	 * 
	 * @return restrict true: means upload ability is enabled
	 */
	public boolean isUpload() {
		return flags.indexOf("-upload") != -1;
	}

	/**
	 * Set the remote flag. Enables remote file deployment.
	 * 
	 * Corresponding flag: -remote
	 * 
	 * @param remote
	 *            A boolean value
	 */
	public void setRemote(boolean remote) {
		if (remote) {
			flags.add("-remote");
		}
	}

	/**
	 * Check whether the remote flag is set. Remote file deployment is enabled.
	 * 
	 * Corresponding flag: -remote
	 * 
	 * @return restrict true: Remote file deployment is enabled
	 */
	public boolean isRemote() {
		return flags.indexOf("-remote") != -1;
	}

	/**
	 * Set the stage flag. Stage the deployment files to targets before
	 * deploying.
	 * 
	 * Corresponding flag: -stage
	 * 
	 * @param stage
	 *            A boolean value
	 */
	public void setStage(boolean stage) {
		if (stage) {
			flags.add("-stage");
		}
	}

	/**
	 * Check whether the stage flag is set. Deployment file staging is enabled
	 * or disabled.
	 * 
	 * Corresponding flag: -stage
	 * 
	 * @return restrict true: Deployment file staging of targets is enabled
	 */
	public boolean isStage() {
		return flags.indexOf("-stage") != -1;
	}

	/**
	 * Set the no stage flag. Do not stage the deployment files to targets
	 * before deploying.
	 * 
	 * Corresponding flag: -nostage
	 * 
	 * @param nostage
	 *            A boolean value
	 */
	public void setNoStage(boolean nostage) {
		if (nostage) {
			flags.add("-nostage");
		}
	}

	/**
	 * Check whether the no stage flag is set. Deployment file staging is
	 * enabled or disabled.
	 * 
	 * Corresponding flag: -nostage
	 * 
	 * @return restrict true: Deployment file staging of targets is disabled
	 */
	public boolean isNoStage() {
		return flags.indexOf("-nostage") != -1;
	}

	/**
	 * Set the external stage flag.
	 * 
	 * Corresponding flag: -external_stage
	 * 
	 * @param extStage
	 *            A boolean value
	 */
	public void setExternalStage(boolean extStage) {
		if (extStage) {
			flags.add("-external_stage");
		}
	}

	/**
	 * Check whether the external stage flag is set.
	 * 
	 * Corresponding flag: -external_stage
	 * 
	 * @return restrict true: External stage function is enabled
	 */
	public boolean isExternalStage() {
		return flags.indexOf("-external_stage") != -1;
	}

	/**
	 * Set the no wait flag. Refrain from blocking the command line while the
	 * operation is ongoing.
	 * 
	 * Corresponding flag: -nowait
	 * 
	 * @param noWait
	 *            An boolean value
	 */
	public void setNoWait(boolean noWait) {
		if (noWait) {
			flags.add("-nowait");
		}
	}

	/**
	 * Check whether the no wait flag is set. Don't block the command line
	 * operation while the operation is ongoing.
	 * 
	 * Corresponding flag: -nowait
	 * 
	 * @return restrict true will refrain to block,false will not.
	 */
	public boolean isNoWait() {
		return flags.indexOf("-nowait") != -1;
	}

	/**
	 * Set the timeout flag - timeout in milliseconds.
	 * 
	 * Corresponding flag: -timeout
	 * 
	 * @param millisecs
	 *            timeout interval in milliseconds; timeout disabled if set <= 0
	 */
	public void setTimeout(long millisecs) {
		// Values of zero or below suppress the -timeout argument entirely; see setArgs.
		this.timeout = millisecs;
	}

	/**
	 * Get the stored timeout flag - timeout in milliseconds.
	 * 
	 * Corresponding flag: -timeout
	 * 
	 * @return timeout timeout in milliseconds.
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Set the source flag.
	 * 
	 * Corresponding flag: -source
	 * 
	 * @param source
	 *            A File object containing the path to the user supplied deploy
	 *            content
	 */
	public void setSource(File source) {
		this.source = source;
	}

	/**
	 * Get the source flag.
	 * 
	 * Corresponding flag: -source
	 * 
	 * @return source A File object containing the path to the user supplied
	 *         deploy content
	 */
	public File getSource() {
		return source;
	}

	/**
	 * Set the alternate application XML file in the archive during a deploy if
	 * a jar or war does not have a META-INF/application.xml.
	 * 
	 * Corresponding flag: -altappdd
	 * 
	 * @param altappdd
	 *            an alternate application XML file in the archive
	 */
	public void setAltappdd(File altappdd) {
		this.altappdd = altappdd;
	}

	/**
	 * Get the alternate application XML file in the archive during a deploy if
	 * a jar or war does not have a META-INF/application.xml.
	 * 
	 * Corresponding flag: -altappdd
	 * 
	 * @return altappdd an alternate application XML file in the archive
	 */
	public File getAltappdd() {
		return altappdd;
	}

	/**
	 * Set the alternate WebLogic application XML file in the archive during a
	 * deploy if a jar or war does not have a META-INF/weblogic-application.xml.
	 * Corresponding flag: -altwlsappdd
	 * 
	 * @param altwlsappdd
	 *            an alternate WebLogic application deployment descriptor file
	 *            in the archive
	 */
	public void setAltwlsappdd(File altwlsappdd) {
		this.altwlsappdd = altwlsappdd;
	}

	/**
	 * Get the alternate WebLogic application XML file in the archive during a
	 * deploy if a jar or war does not have a META-INF/weblogic-application.xml.
	 * 
	 * Corresponding flag: -altwlsappdd
	 * 
	 * @return altwlsappdd an alternate WebLogic application deployment
	 *         descriptor file in the archive
	 */
	public File getAltwlsappdd() {
		return altwlsappdd;
	}

	/**
	 * Set the deployment task ID.
	 * 
	 * Corresponding flag: -id
	 * 
	 * @param id
	 *            The corresponding input argument as string
	 */
	public void setID(String id) {
		this.id = id;
	}

	/**
	 * Get the deployment task ID.
	 * 
	 * Corresponding flag: -id
	 * 
	 * @return id	 The corresponding input argument as string
	 */
	public String getID() {
		return id;
	}

	/**
	 * Set the version flag. Display version information.
	 * 
	 * Corresponding flag: -version
	 * 
	 * @param version
	 *            a boolean value
	 */
	public void setVersion(boolean version) {
		if (version) {
			flags.add("-version");
		}
	}

	/**
	 * Check the version flag. Display version information.
	 * 
	 * Corresponding flag: -version
	 * 
	 * @return restrict true is the version flag is set on, else false.
	 */
	public boolean isVersion() {
		return flags.indexOf("-version") != -1;
	}

	/**
	 * Sets the classpath to be used by the WLS deployment tool.
	 * 
	 * @param classpath
	 *            Ant Path instance for setting the classpath
	 */
	public void setClasspath(Path classpath) {
		// Repeated classpath settings accumulate. The first Path becomes the base that later ones
		// are appended to.
		if (this.classpath == null) {
			this.classpath = classpath;
		} else {
			this.classpath.add(classpath);
		}
	}

	/**
	 * Adds a classpath given by reference.
	 * 
	 * @param ref
	 *            Ant Reference instance for setting classpath by reference.
	 */
	public void setClasspathRef(Reference ref) {
		if (this.classpath == null) {
			this.classpath = new Path(getProject());
		}
		// The reference is added as a nested path, so it accumulates with setClasspath entries
		// instead of replacing them.
		this.classpath.createPath().setRefid(ref);
	}
	
	/**
	 * Returns the output from the WLS Deployment tool
	 * 
	 * @return output from the java process as string
	 */
	public String getJVMOutput() {
		// Filled from the output property set in run(), so it is null until the task has executed.
		return getProject().getProperty("jvmOutput");
	}
	
	/**
	 * Returns the return code from the WLS Deployment tool
	 *  
	 * @return return code from the java process as string
	 */
	public String getJVMRetCode() {
		// Holds the deployer's exit code as text, taken from the result property set in run().
		return getProject().getProperty("jvmRetCode");
	}
	
	/**
	 * Reset the attributes to their initial values.
	 */
	public void reset() {

		adminurl = null;
		username = null;
		password = null;
		name = null;
		targets = null;
		delete_files = new Vector();
		userConfigFile = null;
		userKeyFile = null;
		flags = new Vector();
		output = null;
		// -1 rather than 0, but both values suppress -timeout.
		timeout = -1;
		source = null;
		altappdd = null;
		altwlsappdd = null;
		id = null;
		action = null;

	}

	/**
	 * Ant attributes must be checked and validated outside of the execute()
	 * method.
	 * 
	 * @throws  {@link BuildException} if any attribute fails to be
	 *          valid
	 */
	void checkAttributes() throws BuildException {

		// Action is mandatory - all others are optional
		if (action == null)
			throw new BuildException("'action' attribute is required!",
					getLocation());
	}

	/**
	 * Main method for the Task
	 */
	void run() {

		// Construct a Java Task for invoking the WLS deployment tool
		final Java javaTask = (Java) getProject().createTask("java");
		// Captures the deployer's console output and exit code as project properties, which
		// getJVMOutput and getJVMRetCode read back.
		javaTask.setOutputproperty("jvmOutput");
		javaTask.setResultProperty("jvmRetCode");
		
		// Set the classpath needed by Java
		
		final Path cp = new Path(getProject());
		
		// Task-specific entries go first, so they take precedence over the launching JVM's
		// classpath appended below.
		if(classpath != null)
			cp.add(classpath);
		
		// Ant exposes system properties as project properties, so this is the classpath of the JVM
		// running Ant. A blank value is skipped so no empty path entry is added.
		final String sysCP = getProject().getProperty("java.class.path");
		
		if (sysCP != null && !"".equals(sysCP.trim())) {
			cp.createPath().setPath(sysCP);
		}

		javaTask.setClasspath(cp);

		// A non-zero deployer exit code becomes a BuildException. Forking runs the deployer in its
		// own JVM with the classpath above, and Ant fills the result property only for forked
		// runs.
		javaTask.setFailonerror(true);
		javaTask.setFork(true);

		// Set the class to run
		javaTask.setClassname(WEBLOGIC_DEPLOY_CLASS_NAME);

		// Set the arguments
		setArgs(javaTask, true);

		// Run the Java command line program
		javaTask.execute();

	}
	
	
	/**
	 * Sets the arguments for command line invocation
	 * 
	 * @param javaTask	Ant java task
	 * @param reset		if true, previously set arguments of the java task
	 * 					are cleared first.
	 */
	private void setArgs(final Java javaTask, final boolean reset) {

		// Clears any arguments already on the task so they are not repeated ahead of this call's
		// options.
		if (reset) {
			// Clear any previously set arguments
			javaTask.clearArgs();
		}
		
		// Set Admin
		if (adminurl != null) {
			javaTask.createArg().setValue("-adminurl");
			javaTask.createArg().setValue(adminurl);
		}

		// Set User
		if (username != null) {
			javaTask.createArg().setValue("-username");
			javaTask.createArg().setValue(username);
		}

		// Set Password
		if (password != null) {
			javaTask.createArg().setValue("-password");
			javaTask.createArg().setValue(password);
		}

		// Set name
		if (name != null) {
			javaTask.createArg().setValue("-name");
			javaTask.createArg().setValue(name);
		}

		// Set targets
		if (targets != null) {
			javaTask.createArg().setValue("-targets");
			javaTask.createArg().setValue(targets);
		}
		
		// Set delete_files
		if (delete_files.size() > 0) {
			// The whole list goes out as one argument. Within one FileSet the included names,
			// relative to its base directory, are separated by single spaces, as in "a.xml b.xml".
			javaTask.createArg().setValue("-delete_files");
			
			StringBuffer buf = new StringBuffer();
			Iterator i = delete_files.iterator();
			while (i.hasNext()) {
				FileSet fs = (FileSet) i.next();
				String[] names = fs.getDirectoryScanner(getProject())
						.getIncludedFiles();
				// A FileSet matching nothing adds no text. The guard also keeps names.length - 1
				// from indexing -1.
				if (names.length > 0) {
					if (buf.length() > 0) {
						buf.append(" ");
					}
					for (int j = 0, length = names.length; j < length-1 ; j++) {
						buf.append(names[j]).append(" ");
					}
					buf.append(names[names.length - 1]);
				}
			}

			javaTask.createArg().setValue(buf.toString());
		}
		
		// Set userConfigFile
		if (userConfigFile != null) {
			javaTask.createArg().setValue("-userconfigfile");
			// Absolute paths make the argument independent of the working directory the forked JVM
			// starts in.
			javaTask.createArg().setValue(userConfigFile.getAbsolutePath());
		}
		
		// Set userKeyFile
		if (userKeyFile != null) {
			javaTask.createArg().setValue("-userkeyfile");
			javaTask.createArg().setValue(userKeyFile.getAbsolutePath());
		}
		
		// Set output
		if (output != null) {
			javaTask.createArg().setValue("-output");
			javaTask.createArg().setValue(output);
		}

		// Set timeout
		if (timeout > 0) {
			javaTask.createArg().setValue("-timeout");
			javaTask.createArg().setValue(String.valueOf(timeout));
		}

		// Set source
		if (source != null) {
			javaTask.createArg().setValue("-source");
			javaTask.createArg().setValue(source.getAbsolutePath());
		}

		// Set altappdd
		if (altappdd != null) {
			javaTask.createArg().setValue("-altappdd");
			javaTask.createArg().setValue(altappdd.getAbsolutePath());
		}

		// Set altwlsappdd
		if (altwlsappdd != null) {
			javaTask.createArg().setValue("-altwlsappdd");
			javaTask.createArg().setValue(altwlsappdd.getAbsolutePath());
		}

		// Set id
		if (id != null) {
			javaTask.createArg().setValue("-id");
			javaTask.createArg().setValue(id);
		}

		// Set flags
		Iterator i = flags.iterator();
		while (i.hasNext()) {
			String flag = (String) i.next();
			javaTask.createArg().setValue(flag);
		}

		// set the action to the last arg
		javaTask.createArg().setValue(action.getActionName());
	}

	/**
	 * Action enumeration for performing WLS actions on the published
	 * application.
	 * 
	 */
	public static final class Action implements Comparable {
		/**
		 * Each constant's name is the exact deployer switch, leading dash included. These
		 * constants are the only instances findAction returns.
		 */
		public static final Action DEPLOY = new Action("-deploy");
		public static final Action UNDEPLOY = new Action("-undeploy");
		public static final Action REDEPLOY = new Action("-redeploy");
		public static final Action START = new Action("-start");
		public static final Action STOP = new Action("-stop");
		public static final Action DISTRIBUTE = new Action("-distribute");
		public static final Action CANCEL = new Action("-cancel");
		public static final Action LIST = new Action("-list");
		public static final Action LISTTASK = new Action("-listtask");
		public static final Action LISTAPPS = new Action("-listapps");

		// Below sorted array is for use with a binary search to find the action
		//
		private static final Action actions[] = new Action[10];
		static {
			// Entries must stay in ascending String order of their names ("-listapps" sorts before
			// "-listtask"), because findAction binary-searches with compareTo. A new action needs
			// both a slot in sorted position and a larger array.
			int i = 0;
			actions[i++] = CANCEL;
			actions[i++] = DEPLOY;
			actions[i++] = DISTRIBUTE;
			actions[i++] = LIST;
			actions[i++] = LISTAPPS;
			actions[i++] = LISTTASK;
			actions[i++] = REDEPLOY;
			actions[i++] = START;
			actions[i++] = STOP;
			actions[i++] = UNDEPLOY;
		}

		/**
		 * Search for the Action with the specified name.
		 * 
		 * @param name
		 *            to be found in an action
		 * @return found action, or null
		 */
		public static Action findAction(String name) {
			if (name != null) {
				// The leading dash is optional, so "deploy" and "-deploy" find the same constant.
				// Matching is case-sensitive, and any name not listed yields null.
				if (!name.startsWith("-")) {
					name = "-" + name;
				}
				// A throwaway probe used only as the search key. The shared constant from the
				// array is returned, so callers can compare with ==.
				Action test = new Action(name);
				int index = Arrays.binarySearch(actions, test);
				if (index >= 0) {
					return actions[index];
				}
			}
			return null;
		}

		private final String action;

		private Action(String action) {
			this.action = action;
		}

		public String getActionName() {
			return action;
		}

		/**
		 * Equality, like ordering, depends only on the name string.
		 */
		public boolean equals(Object o) {
			if (o instanceof Action) {
				Action a = (Action) o;
				return a.action.equals(action);
			} else {
				return false;
			}
		}

		/**
		 * Returns a string representation of the object. In general, the
		 * {@code toString} method returns a string that "textually represents"
		 * this object.
		 * 
		 * @return String representaion of object.
		 */
		public String toString() {
			return action;
		}

		public int hashcode() {
			return action.hashCode();
		}

		/**
		 * Plain String order of the names, which the sorted array depends on. A non-Action
		 * argument raises ClassCastException.
		 */
		public int compareTo(Object o) {
			return action.compareTo(((Action) o).getActionName());
		}
	}

}
