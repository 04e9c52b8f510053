/*
 * Mutable holder for the settings of one plugin assembly or validation run: the automation map
 * file, application, namespace, version and service name given to the constructor, plus
 * directories, classpath, Ant project and action, which start null and are filled through setters.
 * Plugin, META-INF and library sources are kept as Ant FileSet lists that start empty and grow
 * through the add methods, while the set methods replace a whole list. The dispatch mode starts as
 * LEGACY unless overwritten.
 */
package com.brivanex.oms.deploytool.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.ZipFileSet;

public class PluginAssembleInfo {

	private File map;
	private String application;
	private String namespace;
	private String version;
	/**
	 * The default applies whenever setDispatchmode is never called.
	 */
	private PluginDispatchMode dispatchmode = PluginDispatchMode.LEGACY;
	/**
	 * The three lists are returned by their getters as the live objects, so a caller that adds to
	 * a returned list changes this holder.
	 */
	private List<FileSet> plugins = new ArrayList<FileSet>();
	private List<FileSet> metainf = new ArrayList<FileSet>();
	private List<FileSet> libraries = new ArrayList<FileSet>();
	private File schema= null;
	private File sdkDir = null;
	private File stageDir = null;
	private File destDir = null;
	/**
	 * Null until setAction is called; the ACTIONS constants list the known action names.
	 */
	private String action = null;	
	private Path compileClasspath = null;
	
	private File binDir = null;
	private Project project = null;
	private String j2eeServiceName = null;
	
	public static final String ASSEMBLE_ACTION = "assemble";
	public static final String ASSEMBLE_PREPARE_ACTION = "assemble-prepare";
	public static final String ASSEMBLE_EJBC_ACTION = "assemble-ejbc";
	public static final String ASSEMBLE_APPC_ACTION = "assemble-appc";
	public static final String ASSEMBLE_EAR_ACTION = "assemble-ear";
	public static final String VALIDATE_ACTION = "validate";
	/**
	 * The same six names as above, in alphabetical order rather than declaration order.
	 */
	public static final String ACTIONS[] = { ASSEMBLE_ACTION, ASSEMBLE_APPC_ACTION, ASSEMBLE_EAR_ACTION, ASSEMBLE_EJBC_ACTION, ASSEMBLE_PREPARE_ACTION, VALIDATE_ACTION };
	public final static String WEBLOGIC_APPC_CLASS_NAME = "weblogic.appc";
	
	public final static String DFLT_SCHEMA = "automationMap.xsd";
	
	/**
	 * Fully qualified names of seven plugin classes from two packages; XSLTReceiver and XSLTSender
	 * appear under both.
	 */
	public final static String[] OOB_CLASSES = { "com.brivanex.oms.automation.plugin.XSLTReceiver",
													"com.brivanex.oms.automation.plugin.XSLTSender",
													"com.brivanex.oms.automation.plugin.database.DatabasePlugin",
													"oracle.communications.ordermanagement.automation.plugin.XQueryReceiver",
													"oracle.communications.ordermanagement.automation.plugin.XQuerySender",
													"oracle.communications.ordermanagement.automation.plugin.XSLTReceiver",
													"oracle.communications.ordermanagement.automation.plugin.XSLTSender"};
	
	
	/**
	 * Only these five fields are set here; every other field keeps its initializer value until a
	 * setter runs.
	 */
	public PluginAssembleInfo(String application, String namespace, String version,String j2eeServiceName, File map) {
		
		super();
		this.application = application;
		this.namespace = namespace;
		this.version = version; 
		this.j2eeServiceName = j2eeServiceName;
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
	 * The given Project is attached only to the new FileSet; this holder's own project field is
	 * left unchanged.
	 */
	public void addLibrary(File libraryDir, Project project) {
		
		FileSet fs = new FileSet(); 
		fs.setDir(libraryDir);
		fs.setProject(project);
		libraries.add(fs);
	}

	/**
	 * Replaces the list object itself, so a later addLibrary appends to the caller's list.
	 */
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
	 * Wraps the directory in a ZipFileSet, Ant's FileSet subtype for archive contents, so it fits
	 * the FileSet list alongside sets added by the overload below.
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
	 * Only the directory is set on the new FileSet; each call appends another entry, so the same
	 * directory added twice yields two entries.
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
	public String getJ2eeServiceName() {
		return j2eeServiceName;
	}

	public void setJ2eeServiceName(String j2eeServiceName) {
		this.j2eeServiceName = j2eeServiceName;
	}
	
	

	public PluginDispatchMode getDispatchmode() {
		return dispatchmode;
	}

	public void setDispatchmode(PluginDispatchMode dispatchmode) {
		this.dispatchmode = dispatchmode;
	}
	
	
}
