/*
 * Carries the settings for assembling or validating automation plugins: application name,
 * namespace, version, map file, dispatch mode, Ant file sets for plugin classes, META-INF content
 * and libraries, several working directories, the compile classpath and the Ant project. The
 * action string selects a step, and ACTIONS gathers the six step names built from the constants
 * below. The lists start empty and grow through the add methods, while the set methods replace
 * them whole. Dispatch mode defaults to LEGACY, and every other unset field stays null.
 */
package oracle.communications.ordermanagement.automation.deploy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.ZipFileSet;

public class PluginAssembleInfo {

	private File  map;
    private String application;
	private String namespace;
	private String version;
	private PluginDispatchMode dispatchmode = PluginDispatchMode.LEGACY;
	/**
	 * The getters return these list objects themselves, so changes a caller makes through them
	 * show up here.
	 */
	private List<FileSet> plugins       = new ArrayList<FileSet>();
	private List<FileSet> metainf       = new ArrayList<FileSet>();
	private List<FileSet> libraries     = new ArrayList<FileSet>();
	private File schema			= null;
	private File sdkDir			= null;

    private File stageDir       = null;

	private File destDir		= null;

	private String action		= null;
	private Path compileClasspath = null;
	private File binDir			= null;
	private Project project 	= null;
	public static final String ASSEMBLE_ACTION 				= "assemble";
	/**
	 * Each step name extends ASSEMBLE_ACTION; for example, "assemble" plus "-prepare" gives
	 * "assemble-prepare".
	 */
	public static final String ASSEMBLE_PREPARE_ACTION 	    = ASSEMBLE_ACTION + "-prepare";
	public static final String ASSEMBLE_EJBC_ACTION 		= ASSEMBLE_ACTION + "-ejbc";
	public static final String ASSEMBLE_APPC_ACTION 		= ASSEMBLE_ACTION + "-appc";
	public static final String ASSEMBLE_EAR_ACTION 			= ASSEMBLE_ACTION + "-ear";
	public static final String VALIDATE_ACTION          	= "validate";

    /**
     * Sets only the application, namespace, version and map, so the remaining settings must come
     * from setters or keep their defaults.
     */
    public PluginAssembleInfo(String application, String namespace,
                                    String version, File map) {

        this.application = application;
        this.namespace = namespace;
        this.version = version;
        this.map = map;
    }



	public String getAction() {
		return action;
	}

	public void setAction(String action) {

		this.action = action;
	}

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

	public Path getCompileClasspath() {

		return compileClasspath;

	}

	public void setCompileClasspath(Path compileClasspath) {

		this.compileClasspath = compileClasspath;

	}

	public File getDestDir() {

		return destDir;
	}

	public void setDestDir(File destDir) {

		this.destDir = destDir;
	}

	public List<FileSet> getLibraries() {

        return libraries;

	}

	/**
	 * This is the only add method that binds its file set to an Ant project, and it uses the
	 * project argument rather than the project field.
	 */
	public void addLibrary(File libraryDir, Project project) {

		FileSet fs = new FileSet();
		fs.setDir(libraryDir);
		fs.setProject(project);
		libraries.add(fs);

	}

	public void setLibraries(List<FileSet> libraries) {

		this.libraries = libraries;
	}

	public File getMap() {

		return map;

	}

	public void setMap(File map) {

		this.map = map;

	}

	public List<FileSet> getMetainf() {

		return metainf;
	}

	/**
	 * Wraps the directory in a ZipFileSet, yet stores it in the same list as sets passed to the
	 * FileSet overload.
	 */
	public void addMetainf(File metainf) {

		ZipFileSet fs = new ZipFileSet();
		fs.setDir(metainf);
		this.metainf.add(fs);

	}

    public void addMetainf(FileSet metainf) {

		this.metainf.add(metainf);
	}

	public void setMetainf(List<FileSet> metainf) {

		this.metainf = metainf;
	}

	public String getNamespace() {

		return namespace;
	}

	public void setNamespace(String namespace) {

		this.namespace = namespace;
	}

	public List<FileSet> getPlugins() {

		return plugins;
	}

	/**
	 * The file set is rooted at the directory but gets no project.
	 */
	public void addPlugin(File pluginDir) {

		FileSet fs = new FileSet();
		fs.setDir(pluginDir);
		plugins.add(fs);

	}

	public void setPlugins(List<FileSet> plugins) {

		this.plugins = plugins;
	}

	public File getSchema() {
		return schema;
	}

	public void setSchema(File schema) {
		this.schema = schema;
	}

	public File getSdkDir() {

		return sdkDir;

	}

	public void setSdkDir(File sdkDir) {

		this.sdkDir = sdkDir;

	}

    public File getStageDir() {

        return stageDir;

    }

    public void setStageDir(File stageDir) {

        this.stageDir = stageDir;

    }

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}


	public File getBinDir() {
		return binDir;
	}

	public void setBinDir(File binDir) {
		this.binDir = binDir;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public PluginDispatchMode getDispatchmode() {
		return dispatchmode;
	}

	public void setDispatchmode(PluginDispatchMode dispatchmode) {
		this.dispatchmode = dispatchmode;
	}

	/**
	 * Holds six names: plain assemble, its four sub-steps and validate, in an order that differs
	 * from their declaration.
	 */
	public static final String []ACTIONS = {ASSEMBLE_ACTION, ASSEMBLE_APPC_ACTION,
											ASSEMBLE_EAR_ACTION, ASSEMBLE_EJBC_ACTION,
											ASSEMBLE_PREPARE_ACTION, VALIDATE_ACTION};

	public static final String WEBLOGIC_APPC_CLASS_NAME = "weblogic.appc";
	/**
	 * A bare file name with no directory part.
	 */
	public static final String DFLT_SCHEMA	= "automationMap.xsd";

	/**
	 * Fully qualified plugin class names listed as shipped with the product, under both the
	 * com.brivanex and oracle package roots.
	 */
	public static final String[] OOB_CLASSES =
		        {"com.brivanex.oms.automation.plugin.XSLTReceiver",
		            "com.brivanex.oms.automation.plugin.XSLTSender",
		            "com.brivanex.oms.automation.plugin.database.DatabasePlugin",
		            "oracle.communications.ordermanagement.automation.plugin.XQueryReceiver",
		            "oracle.communications.ordermanagement.automation.plugin.XQuerySender",
		            "oracle.communications.ordermanagement.automation.plugin.XSLTReceiver",
		            "oracle.communications.ordermanagement.automation.plugin.XSLTSender"
		        };

}
