package oracle.communications.ordermanagement.automation.deploy.ant;

import java.io.File;

import oracle.communications.ordermanagement.automation.deploy.PluginAssembleInfo;
import oracle.communications.ordermanagement.automation.deploy.PluginDeploymentAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;

/**
 * ANT task that assembles an OSM plugin, as {@link OSMPluginAssemble} does, and then deploys the
 * assembled EAR file to the given server, as {@link OSMPluginDeploy} does.
 */
public class OSMDeployPlugin extends OSMPluginAssemble {

	private String adminUrl;

	private String username;

	private String password;

	/**
	 * Server to which the plugin is to be deployed to.
	 */
	private String server;

	private static Log log = LogFactory.getLog(OSMDeployPlugin.class);

	/**
	 * ANT task <code>execute</code> method.
	 */
	@Override
	public void execute() throws BuildException {
		// super.execute() checks the attributes through the override below, so the server
		// attributes are checked too, and then it runs the assembly. A failed check or assembly
		// throws, and nothing is deployed.
		super.execute();

		// Only these actions end with the finished EAR file; the others stop before it is built.
		String action = getAction();
		if (PluginAssembleInfo.VALIDATE_ACTION.equals(action) || PluginAssembleInfo.ASSEMBLE_PREPARE_ACTION.equals(action)
				|| PluginAssembleInfo.ASSEMBLE_EAR_ACTION.equals(action)) {
			return;
		}

		// The same name that PluginDeploymentAPI.assemble gives the EAR file.
		File earFile = new File(getDestdir(), (getApplication() + "_" + getNamespace() + "_" + getVersion()).replace('.', '_') + ".ear");
		try {
			PluginDeploymentAPI api = new PluginDeploymentAPI();
			PluginDeploymentAPI.AppServerInfo serverInfo = api.new AppServerInfo(adminUrl, username, password);
			// The EAR is deployed under its own file name, so that name must match what the
			// assembly wrote.
			api.deploy(serverInfo, earFile, earFile.getName(), server, true);
		} catch (Exception e) {
			log.error(e.getMessage());
			// Any deployment failure becomes a BuildException at this task's location. The message
			// is logged before that.
			throw new BuildException(e, getLocation());
		}
	}

	/**
	 * Checks the assemble attributes and the server attributes needed for the deployment.
	 * 
	 * @throws BuildException if a required attribute is missing
	 */
	@Override
	protected void checkAttributes() throws BuildException {
		super.checkAttributes();

		if (adminUrl == null) {
			throw new BuildException("'adminurl' attribute value is required!", getLocation());
		}
		if (username == null) {
			throw new BuildException("'username' attribute value is required!", getLocation());
		}
		if (password == null) {
			throw new BuildException("'password' attribute value is required!", getLocation());
		}
		if (server == null) {
			throw new BuildException("'server' attribute value is required!", getLocation());
		}
	}

	public void setAdminUrl(String adminUrl) {
		this.adminUrl = adminUrl;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Set the value of the <code>server</code> attribute. This attribute is required.
	 * 
	 * @param server the name of the server for deployment
	 */
	public void setServer(String server) {
		this.server = server;
	}
}
