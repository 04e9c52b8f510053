package oracle.communications.ordermanagement.automation.deploy.ant;

import java.io.File;
import java.io.FileInputStream;
import java.net.URISyntaxException;
import java.util.jar.JarInputStream;

import oracle.communications.ordermanagement.automation.deploy.PluginDeploymentAPI;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * @deprecated This class is deprecated.
 */
@Deprecated public class OSMPluginRegister extends AbstractWLSPluginTask {

	private String namespace;
	
	private String version;
	
	private boolean ignoreUnregisterError = true;
	
	private Path compileClasspath;
		
	/**
	 * Identifier for the register action.
	 */
	private static final String REGISTER_ACTION = "register";

	/**
	 * Identifier for the unregister action.
	 */
    private static final String UNREGISTER_ACTION = "unregister";
    
	private static Log log = LogFactory.getLog(OSMPluginRegister.class);
	
	/**
	 * A public no-argument constructor lets Ant build the task itself.
	 */
	public OSMPluginRegister() {
		super();
	}
	
	/**
	 * ANT task <code>execute</code> method.
	 */
	@Override
	public void execute() throws BuildException {
		// Attributes are checked before scan() builds fileList, so a missing namespace or version
		// stops the build before any file is opened.
		checkAttributes();	
		
		scan();
		
		if (REGISTER_ACTION.equals(this.getAction())) {
			this.runHandler(true);
		} else if (UNREGISTER_ACTION.equals(this.getAction())) {
			this.runHandler(false);
		}
	}
	
	/**
	 * Set the <code>namespace</code> attribute.
	 * 
	 * @param namespace the namesapce of the plug-in archive; this attribute is required
	 */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	
	/**
	 * Set the <code>version</code> attribute.
	 * 
	 * @param version the version of the plug-in archive; this attribute is required
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Set whether and un-register action failure should cause the build to fail.  This
	 * setter is meaningless if the value of the deployment action is not <code>unregister</code>.
	 * 
	 * @param ignore set to <code>true</code> if an unregister action error is to be ignored
	 */
	public void setIgnoreUnregisterError(boolean ignore) {
		this.ignoreUnregisterError = ignore;
	}
	
    /**
     * Adds a path to the classpath.
     */
    public void setClasspath(Path classpath) {
        // The first path given is kept as the holder itself; later paths are appended to it.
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
        createClasspath().setRefid(r);
    }
    
    /**
     * Creates the classpath.
     */
    public Path createClasspath(){
        if (compileClasspath == null) {
            compileClasspath = new Path(getProject());
        }
        // Every call adds a new nested path to the shared holder.
        return compileClasspath.createPath();
    }
    
	/**
	 * Checks the expected task attributes.   Make sure that the value specified for the <code>action</code>
	 * attribute is <code>register</code> or <code>unregister</code>, and that the <code>namespace</code> and 
	 * <code>version</code> attributes have values.
	 * 
	 * @throws BuildException if a required attribute is missing
	 */
	@Override
	protected void checkAttributes() throws BuildException {
		super.checkAttributes();	
		
		// Make sure that the given action is register or unregister
		if (!REGISTER_ACTION.equals(this.getAction()) && !UNREGISTER_ACTION.equals(this.getAction())) {
			throw new BuildException("'action' attribute value '" + this.getAction() + 
					                 "' is invalid; valid values are 'register' and 'unregister'!",
					                 getLocation());
		}
		
		// namespace is required
		if (this.namespace == null) {
			throw new BuildException("'namespace' attribute is required!", getLocation());
		}
		
		// version is required
		if (this.version == null) {
			throw new BuildException("'version' attribute is required!", getLocation());
		}
	}

	/*
	 * Registers or unregisters each JAR file identified,
	 * as determined by the value of the <code>action</code> attribute.
	 */
	private void runHandler(boolean register) throws BuildException {
		PluginDeploymentAPI api = new PluginDeploymentAPI();
        for (Object element : fileList) {
            // for each JAR file
            File file = (File) element;
            JarInputStream jarStream = null;
            try {
                // Each JAR is opened as a stream and handed to the API together with the file name
                // for that plugin.
                jarStream = new JarInputStream(new FileInputStream(file));
                // Server info is rebuilt for every file, so each file's failure is handled on its
                // own and the loop goes on to the next file.
                PluginDeploymentAPI.AppServerInfo serverInfo = api.new AppServerInfo(getAdminUrl(), getUsername(),
                                                                 getPassword());
                api.register(register, serverInfo, namespace, version, jarStream, file.getName(), true, true);
            } catch (URISyntaxException e) {
                log.error("ERROR: URI Syntax exception throw for URI: " + this.getUrl());
                e.printStackTrace();
                
                // A URI syntax failure while registering does not fail the build; only an unregister
                // failure with ignoreUnregisterError false does. The default is true, so errors are ignored.
                if (!register && !this.ignoreUnregisterError) {
					throw new BuildException(
						"Exception thrown " + (register ? "" : "un") + 
						"registering plugin: " + e.getMessage(), getLocation());
				}                
            } catch (Exception e) {
				e.printStackTrace();
				
				if (register || !this.ignoreUnregisterError) {
					throw new BuildException(
							"Exception thrown " + (register ? "" : "un") + 
							"registering plugin: " + e.getMessage(), getLocation());
				}
            } finally {
                // Closes the stream on both success and failure; stays quiet if opening the file
                // failed and the stream is still null.
                IOUtils.closeQuietly(jarStream);
            }
        }            
           
	}
	
}
