/*
 * Runs WebLogic's appc and Deployer tools in a forked JVM through an Ant Java task. Both ejbc and
 * deploy copy their parameters into the inherited fields first, because getArguments builds the
 * command line from those fields according to the action. ejbc extends the classpath with SDK
 * jars, while deploy uses only the current JVM's classpath and the given path. Because failonerror
 * is set, a tool that exits with a nonzero code fails the build.
 */
package com.brivanex.oms.j2ee.deploytool.behavior;

import java.io.File;

import oracle.communications.ordermanagement.automation.deploy.ant.Util;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.util.FileUtils;

public class PluginDdBuilderNDeployerWebLogic extends PluginDdBuilderNDeployer {
	
	private final static String WEBLOGIC_EJBC_CLASS_NAME = "weblogic.appc";
	private final static String WEBLOGIC_DEPLOY_CLASS_NAME = "weblogic.Deployer";

	PluginDdBuilderNDeployerWebLogic() {
		super();
	}

	public void ejbc(
			File sdkdir, 
			Path classpath,
			File stagedir,
			String action,
			String application, 
			File srcdir, 
			String providersoptions,
			String server, 
			String username, 
			String password, 
			String component,
			boolean debug,
			Project aProject
		) {
		// Sets the attributes.
		this.sdkdir = sdkdir;
		this.classpath = classpath;
		this.stagedir = stagedir;
		this.action = action;
		this.application = application;
		this.srcdir = srcdir;
		this.server = server;
		this.username = username;
		this.password = password;
		this.component = component;
		this.debug = debug;
		this.providersoptions = providersoptions;
	
		final Java javaTask;
	
		// The parts are joined with ':' and then translatePath converts them to the platform's
		// separators.
		String systemClassPath = System.getProperty("java.class.path");
		// Extra libraries from the SDK needed by the forked appc process
		File loggingJar = new File( sdkdir,"behaviordeploy_bin/omslogging.jar");
		File commonsLoggingJar = new File( sdkdir,"behaviordeploy_bin/commons-logging.jar");
		File commonsLangJar = new File( sdkdir,"behaviordeploy_bin/commons-lang3.jar");
		File collectionsJar = new File( sdkdir,"behaviordeploy_bin/commons-collections4.jar");
	    File xmlparserJar = new File( sdkdir, "behaviordeploy_bin/xmlparserv2.jar" );
        File jaxenJar = new File( sdkdir, "behaviordeploy_bin/jaxen.jar" );
		File saxonJar = new File( sdkdir, "behaviordeploy_bin/saxon-ee-java.jar" );
		File saxonLicenseJar = new File( sdkdir, "behaviordeploy_bin/saxon-ee-java-osm-license.jar" );
		String execClassPath = FileUtils.translatePath(systemClassPath 
					+ ":" + classpath 
					+ ":" + loggingJar.getAbsolutePath() 
					+ ":" + commonsLoggingJar.getAbsolutePath() 
					+ ":" + commonsLangJar.getAbsolutePath()
					+ ":" + collectionsJar.getAbsolutePath()
					+ ":" + jaxenJar.getAbsolutePath() 
					+ ":" + xmlparserJar.getAbsolutePath() 
					+ ":" + saxonJar.getAbsolutePath() 
					+ ':' + saxonLicenseJar.getAbsolutePath()
					);
	
		// getProject is null when this task was created directly through newInstance rather than
		// configured by Ant, so the caller's project is used.
		Project project = getProject();
		if (project == null) {
			project = aProject;
		}
	
		javaTask = (Java) project.createTask("java");
		// Forking lets the tool run with the classpath assembled above instead of the current
		// JVM's classpath.
		javaTask.setFork(true);
		javaTask.setFailonerror(true);
		javaTask.setClasspath(new Path(project, execClassPath));
		javaTask.setClassname(WEBLOGIC_EJBC_CLASS_NAME);
		// setLine splits the argument string on whitespace, so the extra spaces produced by
		// buildArg are harmless.
		javaTask.createArg().setLine(getArguments());
		javaTask.execute();
	}

	public void deploy(
			File sdkdir, 
			Path classpath, 
			File stagedir,
			String action, 
			String application, 
			File srcdir, 
			String providersoptions, 
			String server, 
			String username, 
			String password,
			String component,
			boolean debug,
			Project aProject) throws Exception {
		// Sets the attributes.
		this.sdkdir = sdkdir;
		this.classpath = classpath;
		this.stagedir = stagedir;
		this.action = action;
		this.application = application;
		this.srcdir = srcdir;
		this.server = server;
		this.username = username;
		this.password = password;
		this.component = component;
		this.debug = debug;
		this.providersoptions = providersoptions;

		final Java javaTask;
		Project project = getProject();
		if (project == null) {
			project = aProject;
		}
		javaTask = (Java) project.createTask("java");
		javaTask.setFork(true);
		javaTask.setFailonerror(true);

        final String systemClassPath = System.getProperty("java.class.path");
        final String execClassPath = FileUtils.translatePath(systemClassPath + ":" + classpath);
		javaTask.setClasspath(new Path(project, execClassPath));
		javaTask.setClassname(WEBLOGIC_DEPLOY_CLASS_NAME);
		javaTask.createArg().setLine(getArguments());
		javaTask.execute();

	}

	/**
	 * The three action checks run one after another, and each match overwrites args.
	 * providersoptions is appended as is, with no separator added.
	 */
	private String getArguments() throws BuildException {
		String args = null;
		if( Util.isDeploy(action) ) {
			args = buildDeployArgs();
		}
		if( Util.isUndeploy(action) ) {
			args = buildUndeployArgs();
		}
		if( Util.isAssemble(action) ) {
			args = buildEjbcArgs();
		}
		if(providersoptions != null) {
			args += providersoptions;
			}
		return args;		
	}

	/**
	 * For example, with stagedir /tmp/stage and application orders, the result is "/tmp/stage
	 * -output /tmp/stage/orders.jar".
	 */
	private String buildEjbcArgs() {
		return new StringBuffer(1024)
		.append(stagedir.toString())
        .append(" -output ")
        .append(stagedir.toString() + SEP + application + ".jar")
        .toString();
	}

	/**
	 * The ".ear" suffix is added only when it is missing. For example, application orders or
	 * orders.ear with srcdir /src both give "-source /src/orders.ear".
	 */
	private String buildDeployArgs() {
		return buildArgsPrefix()
            .append( buildArg( "source", 
			    srcdir.toString() + SEP + application
			    + ((application.endsWith(".ear")) ? "" : ".ear") ) )
            .append( buildArg( "name", application ) )
            .append( "-upload" )
            .toString();
	}

	private String buildUndeployArgs() {
		return buildArgsPrefix()
            .append( buildArg( "name", application ) )
            .toString();
	}

	/**
	 * Options whose value is null collapse to a single space and are omitted. Debug becomes
	 * "-debug" followed by an empty value when true, and is dropped when false.
	 */
	private StringBuffer buildArgsPrefix() {
		return new StringBuffer(1024)
            .append( getDeployerAction() )
            .append( buildArg( "adminurl", server ) )
            .append( buildArg( "username", username ) )
			.append( buildArg( "targets", component ) )
            .append( buildArg( "password", password ) )
            .append( buildArg( "debug", debug ? "" : null ) );
	}

	
	/**
	 * For example, buildArg("name", "orders") gives "-name orders ", and buildArg("name", null)
	 * gives " ".
	 */
	private String buildArg( String tag, String option ) {
		return option != null ? ( "-" + tag + " " + option + " " ) : " ";
	}

    /**
     * A null action throws BuildException. Deploy and undeploy map to their Deployer flags, and
     * any other action is passed through as "-" followed by the action.
     */
    private String getDeployerAction() {
		if( action == null ) {
		    throw new BuildException("Unexpected exception occured when verifying \"action\" "
			+ "attribute");
		}
        if( Util.isDeploy( action ) ) {
			return "-deploy ";
		}
		if( Util.isUndeploy( action ) ) {
			return "-undeploy ";
		}
		return "-" + action;	
	}
}//class
