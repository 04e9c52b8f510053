package oracle.communications.ordermanagement.automation.deploy.ant;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;

import oracle.communications.ordermanagement.automation.deploy.PluginDeploymentAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * ANT task that deploys a given OSM plugin.
 */
public class OSMPluginDeploy extends AbstractWLSPluginTask {
	
    /**
     * Server to which the plugin is to be deployed to.
     */
    private String server;
    
    private Path compileClasspath;
    
    /**
     * If set to true the build will fail if an error is encountered during the deployment;
     * otherwise the error will be logged but the build will continue.
     */
    private boolean failOnError = true;
    
    /**
     * Identifier for the deploy action.
     */
    private static final String DEPLOY_ACTION = "deploy";

    /**
     * Identifier for the undeploy action.
     */
    private static final String UNDEPLOY_ACTION = "undeploy";

    private static Log log = LogFactory.getLog(OSMPluginDeploy.class);
    
    
	/**
	 * ANT task <code>execute</code> method.
	 */
	@Override
	public void execute() throws BuildException {
		// Validates the action and the server before scan() builds fileList, so a bad attribute
		// fails the build before any files are gathered.
		checkAttributes();	
		
		scan();
		
		// checkAttributes accepts any WLSDeployTask.Action, but only "deploy" and "undeploy" are
		// handled here; any other accepted action completes without doing anything.
		if (DEPLOY_ACTION.equals(this.getAction())) {
			this.deploy();
		} else if (UNDEPLOY_ACTION.equals(this.getAction())) {
			this.undeploy();
		}
	}
	
	/**
	 * Set the <code>checkserver</code> attribute.  This method is deprecated; the new
	 * preference is to use <code>failOnError</code> to indicate whether the build should fail
	 *  should an error occur during deployment or undeployment. 
	
	 * @param check if true, log a deprecation warning (but do not fail)
	 */
	public void setCheckServer(boolean check) {
		if (check) {
			log.warn("The 'checkserver' attribute is deprecated.  It will be ignored.");
		}
	}
	
	/**
	 * Set the value of the <code>server</code> attribute. This attribute is required.
	 * 
	 * @param server the name of the server for deployment
	 */
	public void setServer(String server) {
		this.server = server;
	}
	
	/**
	 * Set the <code>failOnError</code> attribute.  By default this attribute has a
	 * value of <code>true</code>.
	 * 
	 * @param failOnError if true then the build should fail if an error occur during any
	 * deployment or undeployment
	 */
	public void setFailOnError(boolean failOnError) {
		this.failOnError = failOnError;
	}
	
    /**
     * Adds a path to the classpath.
     */
    public void setClasspath(Path classpath) {
        // The first path given is kept as the holder itself; later paths are appended to it rather
        // than replacing it.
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
        // The reference is set on a fresh nested path, so earlier classpath entries stay in place.
        createClasspath().setRefid(r);
    }
    
    /**
     * Creates the classpath.
     */
    public Path createClasspath(){
        if (compileClasspath == null) {
            // The holder is made lazily so that nested classpath elements and classpathRef share
            // one Path bound to this project.
            compileClasspath = new Path(getProject());
        }
        return compileClasspath.createPath();
    }


	/**
	 * Checks the expected task attributes.   Make sure that the value specified for the <code>action</code>
	 * attribute is a valid <code>Action</code> value, and that the <code>server</code> attribute has
	 * a value.
	 * 
	 * @throws BuildException if a required attribute is missing 
	 */
	@Override
	protected void checkAttributes() throws BuildException {
		super.checkAttributes();
		
		String action = this.getAction();
		WLSDeployTask.Action theAction = WLSDeployTask.Action.findAction(action);
		
		if (theAction == null) {
			throw new BuildException("'action' attribute value '" + action + "' is invalid!",
					         getLocation());
		}
		
		// Only null is rejected; an empty server string passes this check.
		if (server == null) {
			throw new BuildException("'server' attribute value is required!", getLocation());
		}	
	}
	   
	/* 
	 * Deploy all file(s) identified.
	 *
	 * For each file deploy() the given plugin archive to the specified server.
	 * 
	 * If the value of the failOnError flag is set to true, a weblogic deployment exception will 
	 * fail the build; otherwise an error is logged and the build will continue.
	 */
	private void deploy() throws BuildException {
		PluginDeploymentAPI api = new PluginDeploymentAPI();
    	PluginDeploymentAPI.AppServerInfo serverInfo = null;
        try 
        {
        	// make the call to get the Application Server Info
        	serverInfo = api.new AppServerInfo(getAdminUrl(), getUsername(), getPassword());
        	
	        // loop through each of the files and call api.deploy() with appropriate params.
	        for (Iterator it = fileList.iterator(); it.hasNext(); ) {
	        	File file = (File) it.next();
	    		// When a name is set, every file is deployed under that same name; otherwise each
	    		// file's own name is used.
	    		String name = getName();

	    		if (name == null) {
	    			name = file.getName();
	    		}
	
	    		api.deploy(serverInfo, file, name, server, true);
	        }
        } 
        catch (FileNotFoundException e) 
        { 
        	// With failOnError false the exception is only logged; files after the failing one in
        	// the list are not deployed.
        	if (failOnError) {
				log.error(e.getMessage());
				throw new BuildException(e);
        	} else {
        		log.error(e.getMessage());
        	}
        } catch (Exception e) {
        	if (failOnError) {
        		log.error(e.getMessage());
				throw new BuildException(e);
        	} else {
        		log.error(e.getMessage());
        	}
        }
    }
   
	/*
	 * Undeploy all file(s) identified.
	 *
	 * For each file attempt to undeploy() the identified (plugin archive) from the specified server.
	 * 
	 * If the value of the failOnError flag is set to true, a weblogic deployment exception will 
	 * fail the build; otherwise an error is logged and the build will continue.
	 */
	private void undeploy() {
		log("undeploying application(s) from: " + this.server + " @ " + this.getUrl());
		
		// With several files and a name set, only the named application is undeployed below and
		// the files are ignored, so this is just a warning.
		if (this.fileList.size() > 1 && this.getName() != null) {
			log.warn("'name' attribute '" + this.getName() +
				     "' cannot be used when undeploying more that one application");
		}

		// An empty file list is still acceptable when a name is given, because undeploy can then
		// go by name alone.
		if (this.fileList.size() == 0 && this.getName() == null) {
			log.error("no files to undeploy; exiting");
			return;
		}
		PluginDeploymentAPI api = new PluginDeploymentAPI();
    	PluginDeploymentAPI.AppServerInfo serverInfo = null;
    	
    	try {
    		serverInfo = api.new AppServerInfo(getAdminUrl(), getUsername(), getPassword());
    		
    		if (this.getName() != null) {
    			// A name takes precedence over the file list, so exactly one undeploy call is
    			// made.
    			api.undeploy(serverInfo, this.getName(), true, true, server);
    		} else {
		        // Iterate through the given fileList and use file.getName() to act as application name to undeploy()
    			for (File file : this.fileList) {
    				String name = this.getName();
    				if (name == null) {
    					name = file.getName();
    				}

    				// The application name comes from file.getName(), so it has to match the name
    				// the file was deployed under when no name was given.
    				api.undeploy(serverInfo, file.getName(), true, true, server);
    			}
    		}
		} catch (Exception e) {
			// Unlike deploy, the failing case here throws without logging the message first.
			if (failOnError) {
				throw new BuildException(e);
			} else {
				log.error(e.getMessage());
			}
		} 
    }
}
