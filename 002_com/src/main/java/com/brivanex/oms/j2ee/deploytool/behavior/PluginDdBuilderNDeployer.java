/*
 * Abstract Ant task that holds deployment settings for a server-specific builder and deployer.
 * Subclasses implement ejbc to assemble the application and deploy to deploy or undeploy it. Each
 * call receives every setting as a parameter, plus a Project to fall back on when the task has
 * none. newInstance selects the implementation by server name and accepts only "WebLogic",
 * compared case-insensitively.
 */
package com.brivanex.oms.j2ee.deploytool.behavior;

import com.brivanex.oms.OMSException;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public abstract class PluginDdBuilderNDeployer extends Task {
	
	// class members
	public static final String SEP = File.separator;
	/**
	 * These fields are filled by each ejbc or deploy call before the subclass builds its command
	 * line from them, so they reflect only the most recent call.
	 */
	protected String action = null;
	protected String server = null;
	protected String username = null;
	protected String password = null;
	protected String application = null;
	protected File srcdir = null; // source directory
	protected File stagedir = null;
	protected File sdkdir = null;
	protected Path classpath = null; // Classpath
	protected String component = null;
	protected boolean debug = false;
    protected String providersoptions = null;
	
	protected PluginDdBuilderNDeployer(){
	}

	
	/**
	 * The action is one of deploy, undeploy or assemble, and it decides which arguments the
	 * implementation builds.
	 */
	public abstract void ejbc(
			File sdkdir, 
			Path classpath, 
			File stagedir,
			String action, // deploy, undeploy,assemble
			String application, 
			File srcdir, 
			String providersoptions,
			String server, 
			String username, 
			String password, 
			String component,
			boolean debug,
			Project aProject
			);

	public abstract void deploy(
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
			) throws Exception;	
	
	/**
	 * Accepts the name that J2EEClientHelper.getJ2EEServiceName returns for t3 URLs. Any other
	 * name throws OMSException.
	 */
	public static PluginDdBuilderNDeployer newInstance(String j2eeName) throws OMSException 
	{
		PluginDdBuilderNDeployer instance = null;
		if ("WebLogic".equalsIgnoreCase(j2eeName)) 
			{
			// create the appropriate class instance
			instance = new PluginDdBuilderNDeployerWebLogic();
			System.out.println("Inside PluginDdBuilderNDeployer"+instance);
			// return the instance
			System.out.println("Return the instance:=" + instance);
			return instance;
			}
		else 
			{
			// unable to create the appropriate class instance
			throw new OMSException("fail to get new instance of BehaviorBuilder" + j2eeName);
			}
	}
}//class
