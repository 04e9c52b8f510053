package oracle.communications.ordermanagement.automation.deploy.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.automation.deploy.PluginAssembleInfo;
import oracle.communications.ordermanagement.automation.deploy.PluginDeploymentAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * ANT task that assembles (or only validates) an OSM plugin: the automation map, the plugin
 * classes, META-INF files and libraries are put into an EAR file by
 * {@link PluginDeploymentAPI#assemble(PluginAssembleInfo)}.
 */
public class OSMPluginAssemble extends Task {

	/**
	 * The default action is not one that OSMDeployPlugin stops on, so leaving the attribute out
	 * assembles and then deploys.
	 */
	private String action = PluginAssembleInfo.ASSEMBLE_ACTION;

	private String application;

	private String namespace;

	private String version;

	private File map;

	private File schema;

	private File sdkDir;

	private File binDir;

	private File stageDir;

	private File destDir;

	private String dispatchmode;

	private Path compileClasspath;

	private final List<File> pluginDirs = new ArrayList<File>();

	private final List<File> metainfDirs = new ArrayList<File>();

	private final List<File> libraryDirs = new ArrayList<File>();

	private static Log log = LogFactory.getLog(OSMPluginAssemble.class);

	/**
	 * ANT task <code>execute</code> method.
	 */
	@Override
	public void execute() throws BuildException {
		// Attributes are checked before any assembly work, so a missing attribute fails the build
		// first. Subclasses add their own checks by overriding checkAttributes.
		checkAttributes();

		try {
			new PluginDeploymentAPI().assemble(createAssembleInfo());
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new BuildException(e, getLocation());
		}
	}

	/**
	 * Builds the assemble settings from the task attributes.
	 * 
	 * @return the settings for {@link PluginDeploymentAPI#assemble(PluginAssembleInfo)}
	 */
	protected PluginAssembleInfo createAssembleInfo() {
		PluginAssembleInfo info = new PluginAssembleInfo(application, namespace, version, map);
		info.setAction(action);
		info.setProject(getProject());
		info.setSdkDir(sdkDir);
		info.setBinDir(binDir);
		info.setStageDir(stageDir);
		info.setDestDir(destDir);
		info.setCompileClasspath(compileClasspath);
		// Without a schema attribute the map is validated against the schema of the SDK.
		info.setSchema(schema != null ? schema : new File(sdkDir, PluginAssembleInfo.DFLT_SCHEMA));
		if (dispatchmode != null) {
			// The attribute is case-insensitive, so "internal" matches INTERNAL. checkAttributes
			// has already rejected unknown values, so valueOf does not throw when called from
			// execute.
			info.setDispatchmode(PluginDispatchMode.valueOf(dispatchmode.toUpperCase()));
		}
		// Directories are passed on in the order the attributes were given.
		for (File pluginDir : pluginDirs) {
			info.addPlugin(pluginDir);
		}
		for (File metainfDir : metainfDirs) {
			info.addMetainf(metainfDir);
		}
		for (File libraryDir : libraryDirs) {
			info.addLibrary(libraryDir, getProject());
		}
		return info;
	}

	/**
	 * Checks the expected task attributes: the action must be one of
	 * {@link PluginAssembleInfo#ACTIONS}, and every attribute the assembly reads must be set.
	 * 
	 * @throws BuildException if an attribute is missing or invalid
	 */
	protected void checkAttributes() throws BuildException {
		// The action must match an entry exactly, case included.
		if (!Arrays.asList(PluginAssembleInfo.ACTIONS).contains(action)) {
			throw new BuildException("'action' attribute value '" + action + "' is invalid; valid values are "
					+ Arrays.asList(PluginAssembleInfo.ACTIONS), getLocation());
		}
		checkRequired("application", application);
		checkRequired("namespace", namespace);
		checkRequired("version", version);
		checkRequired("map", map);
		checkRequired("sdkdir", sdkDir);
		checkRequired("bindir", binDir);
		checkRequired("stagedir", stageDir);
		checkRequired("destdir", destDir);
		// The dispatch mode is optional. An unknown value fails with the list of accepted values
		// rather than with an IllegalArgumentException.
		if (dispatchmode != null) {
			try {
				PluginDispatchMode.valueOf(dispatchmode.toUpperCase());
			} catch (IllegalArgumentException e) {
				throw new BuildException("'dispatchmode' attribute value '" + dispatchmode + "' is invalid; valid values are "
						+ Arrays.asList(PluginDispatchMode.values()), getLocation());
			}
		}
	}

	/**
	 * A null value is the only thing rejected; an empty string or a nonexistent file passes.
	 */
	private void checkRequired(String attribute, Object value) throws BuildException {
		if (value == null) {
			throw new BuildException("'" + attribute + "' attribute value is required!", getLocation());
		}
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getApplication() {
		return application;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setMap(File map) {
		this.map = map;
	}

	public void setSchema(File schema) {
		this.schema = schema;
	}

	public void setSdkdir(File sdkDir) {
		this.sdkDir = sdkDir;
	}

	public void setBindir(File binDir) {
		this.binDir = binDir;
	}

	public void setStagedir(File stageDir) {
		this.stageDir = stageDir;
	}

	public void setDestdir(File destDir) {
		this.destDir = destDir;
	}

	public File getDestdir() {
		return destDir;
	}

	/**
	 * Set the <code>dispatchmode</code> attribute: legacy (the default), internal or
	 * internallegacy.
	 */
	public void setDispatchmode(String dispatchmode) {
		this.dispatchmode = dispatchmode;
	}

	/**
	 * Adds a directory of plugin class files.
	 */
	public void setPlugindir(File pluginDir) {
		// Each call appends one directory, and nothing removes entries, so a reused task keeps the
		// earlier ones.
		pluginDirs.add(pluginDir);
	}

	/**
	 * Adds a directory of files for the META-INF folder.
	 */
	public void setMetainf(File metainfDir) {
		metainfDirs.add(metainfDir);
	}

	/**
	 * Adds a directory of library files.
	 */
	public void setLibrarydir(File libraryDir) {
		libraryDirs.add(libraryDir);
	}

	/**
	 * Adds a path to the classpath.
	 */
	public void setClasspath(Path classpath) {
		// The first classpath given becomes the classpath object itself. Later ones are appended
		// to it, which changes that first Path in place.
		if (compileClasspath == null) {
			compileClasspath = classpath;
		} else {
			compileClasspath.append(classpath);
		}
	}

	/**
	 * Sets the classpath reference to the path to the classpath.
	 */
	public void setClasspathRef(Reference r) {
		// The reference is set on a new nested path, so it combines with any other classpath given
		// to the task.
		createClasspath().setRefid(r);
	}

	/**
	 * Creates the classpath.
	 */
	public Path createClasspath() {
		// The classpath is created on first use, bound to the task's project. Each call adds a new
		// nested path.
		if (compileClasspath == null) {
			compileClasspath = new Path(getProject());
		}
		return compileClasspath.createPath();
	}
}
