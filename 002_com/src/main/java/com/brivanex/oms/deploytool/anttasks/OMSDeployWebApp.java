/*
 * Builds and installs web application cartridge jars in an Ant build, and the action attribute
 * chooses between assembling and deploying. Assembly stages a docs directory under
 * stagedir/docs/<namespace>/<version>, jars the staged docs into dest and then removes the staging
 * area. Deployment extracts oms.war from oms.ear, unpacks one or more cartridge jars into a
 * staging directory, merges them into that oms.war and writes it back into oms.ear in place.
 * validateAttributes must run first, because it resolves the attributes, derives omsearfile and
 * fills the files list that later steps read.
 */
package com.brivanex.oms.deploytool.anttasks;

import java.io.File;

import oracle.communications.ordermanagement.automation.deploy.ant.Util;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Ear;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.taskdefs.War;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;

/*
 * Ant task that assembles a web application docs directory into a cartridge jar,
 * or deploys such jars into the oms.war inside oms.ear.
 */
public class OMSDeployWebApp extends Task {

	private static final String VERSION_JSP_ONLY = "true";

	private File docsroot;
	private String action = null;
	private String namespace = null;
	private String version = null;
	private File stagedir = null;
	private File omseardir;
	private File omsearfile;
	private File dest;
	private File srcdir;
	private String application = null;
	private String versionjsponly = null;
	private boolean backup = true;
	/**
	 * Set once deploy has copied oms.ear to oms.ear.bak, so a run that deploys several jars backs
	 * up only the ear as it was before the first of them.
	 */
	private boolean backupDone = false;
	private Util util;
	/**
	 * Jar names scanned from srcdir when a deploy has no application; null means a single pass
	 * with the configured application.
	 */
	private String [] files = null;

	public void execute() throws BuildException {

		// A fresh Util is bound to the current project on each run, and the backup flag is cleared
		// so each execute may take one backup.
		util = new Util (getProject());

		backupDone = false;

		validateAttributes();

		if (files != null) {

			// Each scanned name such as web.jar becomes the application "web" through
			// setApplication, and false makes deploy open the jar by that plain name without
			// adding namespace and version; an empty scan deploys nothing.
			for (String filename:files) {

				setApplication(filename);

				processCommand(false);

			}
		}
		else {

			processCommand(true);

		}

	}

	private void processCommand(boolean addNSV) throws BuildException {

		if (Util.isAssemble(action)) {

			assemble();

			// Only assembly removes the whole staging directory; deploy leaves stagedir, with the
			// rebuilt oms.war in it, until the next run clears it.
			cleanUp();

		}
		else if (Util.isDeploy(action)) {

			deploy(addNSV);

		}

	}

	public void assemble() {

		log("");
		log("Assembling " + docsroot.toString() + " directory into " + dest.toString() + File.separator
			+ application + " application...");

		// create staging directory structure
		log("Creating staging dir: " + stagedir.toString() );

		// delete staging directory
		Delete delete = (Delete) getProject().createTask("delete");
		// Clearing the staging directory first keeps files from an earlier run out of the new jar.
		delete.setDir(stagedir);
		delete.execute();

		// create docs directory
		String stageDocs = stagedir + File.separator + "docs";

		File movetodir = new File(stageDocs, namespace + File.separator + version );
		Mkdir mkdir = (Mkdir) getProject().createTask("mkdir");
		mkdir.setDir(movetodir);
		mkdir.execute();

		// copy jsp files from docs to version directory
		FileSet jspset = new FileSet();
		jspset.setDir(docsroot);
		// With versionjsponly "true" in any letter case, only the top-level *.jsp files of
		// docsroot go to the version directory; with any other value, null included, the whole
		// docsroot tree is copied there.
		if ("true".equalsIgnoreCase(versionjsponly))
		{
			jspset.setIncludes("*.jsp");
		}

		Copy copy = (Copy) getProject().createTask("copy");
		copy.setOverwrite(true);
		copy.setTodir(movetodir);
		copy.addFileset(jspset);
		copy.execute();

		if ("true".equalsIgnoreCase(versionjsponly))
		{
			// copy other non jsp files from docs to docs
			FileSet nonjspset = new FileSet();
			nonjspset.setDir(docsroot);
			// The pattern has no **, so only top-level JSPs are left out here and JSPs in
			// subdirectories are copied under docs.
			nonjspset.setExcludes("*.jsp");

			copy = (Copy) getProject().createTask("copy");
			copy.setOverwrite(true);
			copy.setTodir(new File(stageDocs));
			copy.addFileset(nonjspset);
			copy.execute();
		}
		else
		{
			// copy other non doc directory docs
			FileSet nondocset = new FileSet();
			nondocset.setDir(dest);
			nondocset.setExcludes(docsroot.getName() + "," + docsroot.getName() + "/**");

			copy = (Copy) getProject().createTask("copy");
			copy.setOverwrite(true);
			copy.setTodir(new File(stageDocs));
			copy.addFileset(nondocset);
			copy.execute();
		}

		// create app jar
		log("");

		Jar jar = (Jar) getProject().createTask("jar");
		// Example: application web, namespace ns.a and version 1.0 give dest/web_ns_a_1_0.jar,
		// whose entries are rooted at docs, so the versioned pages sit under ns.a/1.0 inside it.
		jar.setDestFile(new File(dest, buildCartridgeName(application, namespace, version) + ".jar"));
		jar.setBasedir(new File(stageDocs));
		jar.execute();

	}

	public void deploy(boolean addNSV) {

		log("Updating " + omsearfile.toString() + " application...");

		// Delete & create staging directory structure
		log("Creating staging dir: " + stagedir.toString() );
		// Deployment restarts from an empty stagedir so that the oms.war extracted below comes
		// from the current oms.ear.
		Delete delete = (Delete) getProject().createTask("delete");
		delete.setDir(stagedir);
		delete.execute();
		Mkdir mkdir = (Mkdir) getProject().createTask("mkdir");
		mkdir.setDir(stagedir);
		mkdir.execute();

		Copy copy =(Copy) getProject().createTask("copy");
		// The backup is taken once per run, before oms.ear is first updated in place, and any
		// earlier oms.ear.bak is overwritten.
		if (backup && !backupDone) {
			backupDone = true;
			log("Making a backup copy from " + omseardir.toString());
			copy = (Copy) getProject().createTask("copy");
			copy.setOverwrite(true);
			copy.setTofile(new File(omseardir, "oms.ear.bak"));
			copy.setFile(omsearfile);
			copy.execute();
		}

		// unjar oms.war from oms.ear into the staging directory
		PatternSet pattern = new PatternSet();
		// Only the oms.war entry is extracted, landing at stagedir/oms.war where the war step
		// below looks for it.
		pattern.setIncludes("oms.war");

		org.apache.tools.ant.taskdefs.Expand unjar;
		unjar = (org.apache.tools.ant.taskdefs.Expand) getProject().createTask("unjar");
		unjar.addPatternset(pattern);
		unjar.setDest(stagedir);
		unjar.setSrc(omsearfile);
		unjar.execute();

		// create application staging directory
		File appstage = new File(stagedir.toString(), application + "-stage");
		mkdir.setDir(appstage);
		mkdir.execute();

		// unjar application to application-stage staging directory
		String applicationfile = (addNSV ? buildCartridgeName(application, namespace, version) : application) + ".jar";

		unjar = (org.apache.tools.ant.taskdefs.Expand) getProject().createTask("unjar");
		unjar.setDest(appstage);
		unjar.setSrc(new File(srcdir, applicationfile));
		unjar.execute();

		File omswarfile = new File(stagedir, "oms.war");

		// build oms.war file in staging directory
		War war = (War) getProject().createTask("war");
		war.reset();
		war.setDestFile(omswarfile);
		war.setBasedir(appstage);
		// Update mode adds the unpacked cartridge files to the extracted oms.war rather than
		// building a war from appstage alone.
		war.setUpdate(true);
		war.execute();

		// build oms.ear file that includes oms.war updated with application files
		Ear ear = (Ear) getProject().createTask("ear");
		ear.reset();
		ear.setDestFile(omsearfile);
		// Update mode with the oms.war include replaces that entry and keeps the other entries of
		// oms.ear.
		ear.setUpdate(true);
		ear.setBasedir(stagedir);
		ear.createInclude().setName("oms.war");
		ear.execute();

		// delete application staging directory
		delete = (Delete) getProject().createTask("delete");
		delete.setDir(appstage);
		// Only the cartridge staging directory is removed here, so the next jar in a multi-jar run
		// starts from a fresh one.
		delete.execute();

		log("Update was successful.");

	}

	private void validateAttributes() throws BuildException {

		if (action == null) {

			util.throwAttrException("action");

		}

		// Cleared so that a task object executed again does not reuse jar names scanned on an
		// earlier run.
		files = null;

		if (Util.isAssemble(action)) {

			namespace = util.getProperty("namespace",namespace);

			version = util.getProperty("version",version);

			// Each attribute is resolved through util.getProperty from its current field value,
			// and "temp-stage" is passed as the third argument for stagedir.
			stagedir = util.getProperty("stagedir",stagedir,"temp-stage");

			dest = util.getProperty("dest",dest,true);

			application = util.getProperty("application",application);

			docsroot = util.getProperty("docsroot",docsroot,true);

			versionjsponly = util.getProperty("versionjsponly",versionjsponly,false);

		}
		else if (Util.isDeploy(action)) {

			omseardir = util.getProperty("omseardir",omseardir,true);

			// omsearfile is always oms.ear inside omseardir, and validation fails just below when
			// that file does not exist.
			omsearfile =  new File(omseardir, "oms.ear");

			srcdir = util.getProperty("srcdir",srcdir,true);

			application = util.getProperty("application",application,false);

			namespace = util.getProperty("namespace",namespace);

			version = util.getProperty("version",version);

			stagedir = util.getProperty("stagedir",stagedir,"temp-stage");

			if ( ((omsearfile == null) || (! omsearfile.exists()))) {

				throw new BuildException ("Invalid value for 'omseardir' attribute."
					+ " Cannot access oms.ear file in " +  omseardir.toString());

			}

			// validate stagedir
			stagedir = util.getProperty("stagedir",stagedir,false);

			// When stagedir is still null, a directory named <application>-stage relative to the
			// working directory is used.
			if( stagedir == null ) {

				stagedir =  new File(application + "-stage");

			}

		}

		else {

			throw new BuildException("Invalid action \"" + action + "\" passed");

		}

		// A deploy without an application takes every *.jar directly inside srcdir, which must
		// exist; subdirectories are not searched.
		if (Util.isDeploy(action) && ((application == null) || (application.length() == 0))) {

			if (srcdir == null || ( ! srcdir.exists())) {

				throw new BuildException("No applications found to process. Check"
					+ " application and srcdir attributes.");

			}

			FileSet fileset = new FileSet();
			fileset.setDir(srcdir);
			fileset.setIncludes("*.jar");

			DirectoryScanner ds = fileset.getDirectoryScanner(getProject());

			files = ds.getIncludedFiles();

		}

	}

	public void setDocsroot(File docsroot) {

		this.docsroot = docsroot;

	}

	public void setDest(File dest) {

		this.dest = dest;

	}

	public void setApplication(String newApplication) {

		// A value still in ${...} form, an Ant property reference that was not expanded, counts as
		// unset; a trailing .jar is stripped, so web.jar becomes web.
		if( (newApplication != null) && newApplication.startsWith("${") && newApplication.endsWith("}")) {

			application = null;
		}

		else {

			application = newApplication;

		}

		if (application != null && application.endsWith(".jar") ) {

			application = application.substring(0, application.lastIndexOf(".jar"));

		}

	}

	public void setVersionjsponly(String newVersionjsponly) {

		if((newVersionjsponly != null) &&
				newVersionjsponly.startsWith("${") && newVersionjsponly.endsWith("}")) {

			versionjsponly = null;

		}

		else {

			versionjsponly = newVersionjsponly;

		}

	}

	public void setAction(String newAction) {

		action = newAction;

	}

	public void setNamespace(String newNamespace) {

		namespace = newNamespace;

	}

	public void setStagedir(File newStagedir) {

		stagedir = newStagedir;
	}

	public void setSrcdir(File newSrcdir) {

		srcdir = newSrcdir;

	}

	public void setOmseardir(File newOmseardir) {

		omseardir = newOmseardir;

	}

	public void setVersion(String newVersion) {

		version = newVersion;

	}

	public void setBackup(boolean newBackup) {

		backup = newBackup;

	}

	private void cleanUp() {

		// delete staging directory
		Delete delete = (Delete) getProject().createTask("delete");
		delete.setDir(stagedir);
		delete.execute();

	}

	private String buildCartridgeName(String application, String namespace, String version) {

		// All three parts are required; dots are replaced by underscores in the whole joined name,
		// so web, ns.a and 1.0 give web_ns_a_1_0.
		if (application != null && namespace != null && version != null) {

			return (application + "_" + namespace + "_" + version).replace('.', '_');

		}
		else {

			throw new BuildException("Unexpected exception occured when building the cartridge name");

		}

	}

}
