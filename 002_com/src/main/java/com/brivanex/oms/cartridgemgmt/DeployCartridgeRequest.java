/*
 * Holds the state of one cartridge deployment. The public constructor copies the key, build info,
 * properties and PAR archive from a CartridgeDAO. Deployment steps then read model, system
 * configuration, workgroup and plugin content from the PAR and record progress flags, state and
 * failure here. When a live CartridgeDAO is attached, state, failure, name and version go through
 * it, and otherwise through this object's own copies. Transient members are null after
 * deserialization, so setCartridge and loadParFile must run before PAR-based calls, and
 * closeResources deletes the session's extracted files.
 */
package com.brivanex.oms.cartridgemgmt;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.cartridgemgmt.PAR.PARFile;
import com.brivanex.oms.cartridgemgmt.PAR.StreamZipEntry;
import com.brivanex.oms.cartridgemgmt.cache.DeployCartridgeCache;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.metadatahandler.MetadataProcessor;
import com.brivanex.oms.metadatahandler.handler.HandlerException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.util.MBeanUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import oracle.communications.sce.cartridgemanagement.ws.sdk.CartridgeDAO;
import oracle.communications.sce.cartridgemanagement.ws.sdk.CartridgeKey;
import oracle.communications.sce.cartridgemanagement.ws.sdk.DeploymentCommandStateType;
import oracle.communications.sce.cartridgemanagement.ws.sdk.DeploymentCommandType;
import oracle.communications.sce.cartridgemanagement.ws.sdk.PropertyType;
import oracle.communications.sce.cartridgemanagement.ws.sdk.TargetDeploymentStateType;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DeployCartridgeRequest implements Serializable {

	private static final long serialVersionUID = -173557679948345468L;
	/**
	 * Names of the environment properties that getAdminUserName and getAdminPassword look up;
	 * these are keys, not the values.
	 */
	private static final String USER_NAME = "appserver.deploy.username";
	private static final String PASSWORD = "appserver.deploy.password";
	
	/**
	 * Build id and last-update date kept apart from the transient DAO, so they survive
	 * serialization; as a non-static inner class each instance also references its enclosing
	 * request.
	 */
	public class AuxCartridgeInfo implements Serializable {

		private static final long serialVersionUID = -134950379352536723L;
		private final String buildId;
		private final Calendar lastUpdateDate;
		
		public AuxCartridgeInfo(String buildId, Calendar lastUpdateDate) {
			this.buildId = buildId;
			this.lastUpdateDate = lastUpdateDate;
		}
		
		public String getBuildID() {
			return buildId;
		}
		
		public Calendar getLastUpdateDate() {
			return lastUpdateDate;
		}
		
	}
	
	/**
	 * Stage flags set by the deployment steps; each starts false and is carried over by copyMe.
	 */
	private boolean isModelDeployemntComplete = false;
	private boolean isPluginDeployemntComplete = false;
	private boolean cancelRunningDeployment = false;
	private boolean isRunningDeploymentCancelled = false;
	private boolean isSystemConfigurationDeploymentComplete = false;
	private boolean isNewCartridge = false;
	/**
	 * Progress text that getProgressingLog hands out and then empties; stays null until setLog is
	 * called.
	 */
	private StringBuffer logs;
	private final CartridgeKey cartridgeKey;
	private final AuxCartridgeInfo auxCartridgeInfo;
	/**
	 * Used only while no CartridgeDAO is attached; otherwise the DAO's exception is read and
	 * written.
	 */
	private Object failureException;
	/**
	 * Fallback state used while no CartridgeDAO is attached, for example after deserialization.
	 */
	private DeploymentCommandStateType state;
	private String sessionID;
	private final String server;
	private short progressRate;
	private Map<String, String> cartridgeProperties;
	private Collection<PropertyType> environmentProperties;
	/**
	 * The same key serves as the global metadata parameter and as a per-cartridge property
	 * override in getDeployCartridgeRequestTimeToLiveMinutes.
	 */
	private static final String DeployCartridgeRequestTimeToLiveMinutesParam = 
		DeployCartridgeCache.class.getName() +
		".DeployCartridgeRequestTimeToLiveMinutes";
	/**
	 * Read once when the class loads; 30 minutes when the metadata parameter is absent.
	 */
	public static final int DefaultDeployCartridgeRequestTimeToLiveMinutes = 
		MetaDataManager.getMetaData().getParameterAsInt(DeployCartridgeRequestTimeToLiveMinutesParam, 30);
	private final DeployCartridgeMessage deployCartridgeMsg;
	
	/**
	 * Not serialized, so each of these fields is null after deserialization until restored by a
	 * setter or a lazy getter.
	 */
	private transient CartridgeDAO cartridge;
	private transient String pluginName;
	private transient MetadataProcessor metadataProcessor;
	private transient PARFile parFile;
	private transient String adminUserName;
	private transient String adminPassword;
	private transient Set<String> cartridgesDeployed;
	
	public class DeployCartridgeMessage implements Serializable {

		private static final long serialVersionUID = -173557679948345238L;
		private final String cartridgeName;
		private final String verion;
		private final String sessionID;
		
		public DeployCartridgeMessage(String cartridgeName,
				String verion, String sessionID) {
			super();
			this.cartridgeName = cartridgeName;
			this.verion = verion;
			this.sessionID = sessionID;
		}

		public String getCartridgeName() {
			return cartridgeName;
		}

		public String getVerion() {
			return verion;
		}

		public String getSessionID() {
			return sessionID;
		}
	}

	/**
	 * Order matters here: the session id is generated first so the message and the DAO's key carry
	 * it, and cartridge is assigned before setCartridgeProperties and setCartridgesDeployed, which
	 * both read it.
	 */
	public DeployCartridgeRequest(CartridgeDAO cartridge, 
			Collection<PropertyType> environmentProperties) throws IOException, OMSException {
		
		super();
		this.cartridge = cartridge;
		this.sessionID = DeployCartridgeCache.generateSessionID();
		this.server = MBeanUtil.getServerName();
		this.deployCartridgeMsg = new DeployCartridgeMessage(cartridge.getCartridgeKey().getCartridgeName(), 
				cartridge.getCartridgeKey().getVersionId(), getSessionID());
		// cartridgeKey below is the DAO's own key object, so this session id is the one stored in
		// this request's key as well.
		cartridge.getCartridgeKey().setSessionId(getSessionID());
		this.cartridgeKey = cartridge.getCartridgeKey();
		this.auxCartridgeInfo = new AuxCartridgeInfo(cartridge.getBuildId(), cartridge.getLastUpdateDate());
		this.failureException = cartridge.getDeploymentException();
		this.state = cartridge.getDeploymentCommandState();
		setCartridgeProperties();
		setEnvironmentProperties(environmentProperties);
		// Unlike loadParFile, this does not check for a missing attachment.
		this.parFile = new PARFile(cartridge.getAttachment());
		setCartridgesDeployed();
		setNewCartridge(cartridge.getCartridgeKey().getCartridgeName(), 
				cartridge.getCartridgeKey().getVersionId());
	}
	/**
	 * Builds a detached copy: the key and aux info are new objects, but the cartridge, PAR file,
	 * plugin name, logs, progress rate and deployed set are not copied. The property map and
	 * collection are shared with the source.
	 */
	private DeployCartridgeRequest(DeployCartridgeRequest request) {
		this.cartridgeKey = new CartridgeKey();
		CartridgeKey cKey = request.getCartridgeKey();
		this.cartridgeKey.setCartridgeName(cKey.getCartridgeName());
		this.cartridgeKey.setCartridgeType(cKey.getCartridgeType());
		this.cartridgeKey.setVersionId(cKey.getVersionId());
		this.cartridgeKey.setSessionId(cKey.getSessionId());
		this.sessionID = request.getSessionID();
		this.server = request.getServer();
		this.state = request.getState();
		this.deployCartridgeMsg = new DeployCartridgeMessage(cKey.getCartridgeName(), 
				cKey.getVersionId(), this.sessionID);
		AuxCartridgeInfo cInfo = request.getAuxCartridgeInfo();
		this.auxCartridgeInfo = new AuxCartridgeInfo(cInfo.getBuildID(), cInfo.getLastUpdateDate());
		this.cartridgeProperties = request.getCartridgeProperties();
		this.environmentProperties = request.getEnvironmentProperties();
		this.failureException = request.getFailureException();
		this.isModelDeployemntComplete = request.isModelDeployemntComplete();
		this.isPluginDeployemntComplete = request.isPluginDeployemntComplete();
		this.cancelRunningDeployment = request.cancelRunningDeployment();
		this.isRunningDeploymentCancelled = request.isRunningDeploymentCancelled();
		this.isSystemConfigurationDeploymentComplete = request.isSystemConfigurationDeploymentComplete();
		this.isNewCartridge =request.isNewCartridge();
	}

	public DeployCartridgeRequest copyMe() {
		return new DeployCartridgeRequest(this);
	}
	/**
	 * A non-empty cartridge property map selects the built plugin; a null or empty map returns the
	 * plugin as stored in the PAR.
	 */
	public InputStream getPluginAsStream(PARFile parFile) throws Exception {
		if (getCartridgeProperties() != null && getCartridgeProperties().size() > 0) {
			return getBuiltPluginAsStream(parFile);
		} else {
			return parFile.getPluginAsStream();
		}
	}
	private InputStream getBuiltPluginAsStream(PARFile parFile) throws Exception {
		return parFile.getBuiltPluginAsStream(sessionID, getCartridgeProperties());
	}
	/**
	 * Records the first non-null entry name as the plugin name; later calls never replace it.
	 */
	public StreamZipEntry getPluginEntry() throws IOException, SAXException {
		StreamZipEntry entry = parFile.getPluginEntry();
		if (entry != null && pluginName == null) {
			setPluginName(entry.getName());
		}
		return entry;

	}
	public StreamZipEntry getPluginEntry(PARFile parFile) throws IOException, SAXException {
		StreamZipEntry entry = parFile.getPluginEntry();
		if (entry != null && pluginName == null) {
			setPluginName(entry.getName());
		}
		return entry;

	}
	public Document getUserWorkgroupAsDocument() throws IOException, SAXException {
		return parFile.getUserWorkgroupsAsDocument();
	}
	
	/**
	 * A cartridge property overrides the default; for example a value of "45" gives 45, while a
	 * missing key gives the class default. A non-numeric value makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public int getDeployCartridgeRequestTimeToLiveMinutes() {
		if (getCartridgeProperties() != null) {
			String value = getCartridgeProperties().get(DeployCartridgeRequestTimeToLiveMinutesParam);
			if (value != null) {
				return Integer.valueOf(value);
			}
		}
		return DefaultDeployCartridgeRequestTimeToLiveMinutes;
	}
	
	public DeployCartridgeMessage getDeployCartridgeMsg() {
		return deployCartridgeMsg;
	}
	public CartridgeKey getCartridgeKey() {
		return cartridgeKey;
	}
	public AuxCartridgeInfo getAuxCartridgeInfo() {
		return auxCartridgeInfo;
	}
	public Document getXmlModelAsDocument() throws IOException, SAXException {
		return parFile.getModelAsDocument();
	}
	public Document getXmlSystemConfigurationAsDocument() throws IOException, SAXException {
		return parFile.getSystemConfigurationAsDocument();
	}
	/**
	 * Same choice as the overload above, but it uses this request's own PAR file, which must be
	 * loaded first.
	 */
	public InputStream getPluginAsStream() throws Exception {
		if (getCartridgeProperties() != null && getCartridgeProperties().size() > 0) {
			return getBuiltPluginAsStream();
		} else {
			return parFile.getPluginAsStream();
		}
	}
	private InputStream getBuiltPluginAsStream() throws Exception {
		return parFile.getBuiltPluginAsStream(sessionID, getCartridgeProperties());
	}
	public void setCartridge(CartridgeDAO cartridge) {
		this.cartridge = cartridge;
	}
	public CartridgeDAO getCartridge() {
		return cartridge;
	}
	public String getCartridgeBuildID() {
		return getAuxCartridgeInfo().getBuildID();
	}

	public short getProgressRate() {
		return progressRate;
	}
	public void setProgressRate(short progressRate) {
		this.progressRate = progressRate;
	}
	
	/**
	 * The attached DAO's exception wins over the local field, so after setCartridge the value
	 * reflects the DAO.
	 */
	public Object getFailureException() {
		if (cartridge == null) {
			return failureException;
		} else {
			return cartridge.getDeploymentException();
		}
	}
	
	/**
	 * Writes both copies, so the local value is still there if the DAO is detached by
	 * serialization.
	 */
	public void setFailureException(Exception deploymentException) {
		this.failureException = deploymentException; 
		if (cartridge != null) {
			cartridge.setDeploymentException(deploymentException);
		}
	}

	public DeploymentCommandStateType getState() {
		if (cartridge == null) {
			return state;
		} else {
			return cartridge.getDeploymentCommandState();
		}
	}
	/**
	 * Besides the state, marks the DAO's command as deploy; without a DAO only the local field
	 * changes.
	 */
	public void setState(DeploymentCommandStateType state) {
		this.state = state;
		if (cartridge != null) {
			cartridge.setDeploymentCommand(DeploymentCommandType.deploy);
			cartridge.setDeploymentCommandState(state);
		}
	}

	/**
	 * Does nothing when no DAO is attached; the target state is not kept locally.
	 */
	public void setCartridgeTargetDeploymentState(TargetDeploymentStateType state) {
		if (cartridge != null) {
			cartridge.setDeploymentCommand(DeploymentCommandType.deploy);
			cartridge.setTargetDeploymentState(state);
		}
	}

	/**
	 * Prefers the DAO's key; both keys carry the same name unless a different DAO is attached
	 * later.
	 */
	public String getCartridgeName() {
		if (cartridge == null) {
			return getCartridgeKey().getCartridgeName();
		} else {
			return cartridge.getCartridgeKey().getCartridgeName();
		}
	}

	public String getCartridgeVersion() {
		if (cartridge == null) {
			return getCartridgeKey().getVersionId();
		} else {
			return cartridge.getCartridgeKey().getVersionId();
		}
	}

	public boolean isModelDeployemntComplete() {
		return isModelDeployemntComplete;
	}

	public void setModelDeployemntComplete(boolean isModelDeployemntComplete) {
		this.isModelDeployemntComplete = isModelDeployemntComplete;
	}

	public boolean isSystemConfigurationDeploymentComplete() {
		return isSystemConfigurationDeploymentComplete;
	}

	public void setSystemConfigurationDeploymentComplete(
			boolean isSystemConfigurationDeploymentComplete) {
		this.isSystemConfigurationDeploymentComplete = isSystemConfigurationDeploymentComplete;
	}
	/**
	 * Evaluated once at construction, so the flag reflects metadata as it was before this
	 * deployment began.
	 */
	private void setNewCartridge(String cartridgeName, String cartridgeVersion) {
		MetaData metaData = MetaDataManager.getMetaData();
		this.isNewCartridge = (metaData.getCartridge(cartridgeName, cartridgeVersion) == null);
	}
	
	public boolean isNewCartridge() {
		return isNewCartridge;
	}
	
	public boolean isPluginDeployemntComplete() {
		return isPluginDeployemntComplete;
	}

	public void setPluginDeployemntComplete(boolean isPluginDeployemntComplete) {
		this.isPluginDeployemntComplete = isPluginDeployemntComplete;
	}
	
	public boolean cancelRunningDeployment() {
		return cancelRunningDeployment;
	}
	
	public void setCancelRunningDeployment(boolean cancelRunningDeployment) {
		this.cancelRunningDeployment = cancelRunningDeployment;
	}
	/**
	 * The value is cached once found, but a missing property gives null, which is looked up again
	 * on each call. Environment properties must be non-null, or the lookup fails.
	 */
	public String getAdminUserName() {
		if (adminUserName == null) {
			adminUserName = getEnvironmentPropertyValue(USER_NAME);
		}
		return adminUserName;
	}
	public String getAdminPassword() {
		if (adminPassword == null) {
			adminPassword = getEnvironmentPropertyValue(PASSWORD);
		}
		return adminPassword;
	}

	public String getSessionID() {
		return sessionID;
	}
	/**
	 * Keeps the session id in step across the field, this request's key and the attached DAO's
	 * key; these can be distinct objects after copyMe or deserialization.
	 */
	public void setSessionID(String sessionId) {
		this.sessionID = sessionId;
		if (cartridgeKey != null) {
			cartridgeKey.setSessionId(sessionId);
		}
		if (cartridge != null) {
			cartridge.getCartridgeKey().setSessionId(getSessionID());
		}
	}
	
	// Checks whether the named server is a member of the local server's cluster.
	public static boolean isServerRunning(String serverName) 
		throws OMSException {
		
		// Walks WebLogic runtime MBeans: from RuntimeService to ServerRuntime to ClusterRuntime,
		// whose ServerNames lists the cluster members.
		try {
			ObjectName rs = new ObjectName("com.bea:Name=RuntimeService"
					+ ",Type=weblogic.management.mbeanservers.runtime."
					+ "RuntimeServiceMBean");
			MBeanServerConnection mbeanServer = 
				new J2EEServiceFactory().createJ2EEService().getMBeanServer();
			ObjectName serverRuntimeMBean = (ObjectName)
					mbeanServer.getAttribute(rs
					, "ServerRuntime");
			ObjectName clusterRuntimeMBean = (ObjectName)
				mbeanServer.getAttribute(serverRuntimeMBean
				, "ClusterRuntime");
			// A server outside a cluster has no ClusterRuntime, so the answer is false.
			if (clusterRuntimeMBean != null) {
				String[] runningServers = (String[])
					mbeanServer.getAttribute(clusterRuntimeMBean
							, "ServerNames");
				if (runningServers != null) {
					// The match is exact and case-sensitive; if no name matches, the loop ends and
					// the method falls through to false.
					for (String runningServer : runningServers) {
						if (runningServer.equals(serverName)) {
							return true;
						}
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
			
		} catch (Exception e) {
			// Any lookup or cast failure is wrapped, so callers cannot tell "not running" apart
			// from "could not check" except by the exception.
			throw new OMSException("Could not check if there exists server " + serverName
					+ " running in the same cluster, due to ", e);
		}
		
		return false;
	}
	
	public String getServer() {
		return server;
	}
	public StringBuffer getLog() {
		return logs;
	}
	public void setLog(StringBuffer logs) {
		this.logs = logs;
	}
	/**
	 * Returns the text gathered since the last call and clears the buffer, so each call yields
	 * only new output; for example "a" then "b" appended across two calls returns "a", then "b".
	 */
	public String getProgressingLog() {
		if (logs == null) {
			return null;
		}
		String tempLogs = logs.toString();
		logs.delete(0, logs.length());
		return tempLogs;
	}
	/**
	 * Turns the DAO's property list into a map. With a duplicate name the later value wins, and a
	 * missing list leaves the map null, which the plugin getters treat as "no properties".
	 */
	private void setCartridgeProperties() {
		cartridgeProperties = null;
		if (cartridge != null && cartridge.getCartridgeProperties() != null) {
			cartridgeProperties = new HashMap<String, String>();
			for (PropertyType property : cartridge.getCartridgeProperties()) {
				getCartridgeProperties().put(property.getName(), property.getValue());
			}
		}
	}
	/**
	 * Resets the set to empty when a DAO is attached and to null otherwise; the constructor calls
	 * it after the DAO is assigned.
	 */
	public final void setCartridgesDeployed() {
		cartridgesDeployed = null;
		if (cartridge != null) {
			cartridgesDeployed = new HashSet<String>();
		}
	}
	public Set<String> getCartridgesDeployed() {
		return cartridgesDeployed;
	}
	public Map<String, String> getCartridgeProperties() {
		return cartridgeProperties;
	}
	
	public boolean isRunningDeploymentCancelled() {
		return isRunningDeploymentCancelled;
	}
	public void setRunningDeploymentCancelled(boolean isRunningDeploymentCancelled) {
		this.isRunningDeploymentCancelled = isRunningDeploymentCancelled;
	}	
	
	/**
	 * Fetched lazily because the field is transient; any failure to obtain it is rethrown as
	 * HandlerException.
	 */
	public MetadataProcessor getMetadataProcessor() throws HandlerException {
		
		if (metadataProcessor == null) {
			try {
				metadataProcessor = MetadataProcessor.getMetadataProcessor();
			} catch (Exception e) {
				throw new HandlerException(e);
			}
		}
		return metadataProcessor;
	}
	
	public void setMetadataProcessor(MetadataProcessor metadataProcessor) {
		this.metadataProcessor = metadataProcessor;
	}
	
	public PARFile getParFile() {
		return parFile;
	}
	
	/**
	 * Rebuilds the transient PAR file, for example after deserialization. It needs an attached DAO
	 * and keeps an existing PAR file.
	 */
	public void loadParFile() throws Exception {
		if (parFile == null) {
			if (cartridge == null) {
				throw new OMSException("Cannot find the cartridge for deployment.");
			}
			parFile = new PARFile(cartridge.getAttachment());
		}
	}
	
	/**
	 * The extracted plugin is stored per session, so the session id selects which copy to delete.
	 */
	private void removePluginFile(String pluginName) throws IOException {
		if (parFile != null) {
			parFile.removePluginFile(sessionID, pluginName);
		}
	}
	
	/**
	 * getPluginName may open the PAR to find the name; the plugin file goes first, then the
	 * session's temp directory. Both steps are skipped without a PAR file.
	 */
	public void closeResources() throws SAXException, IOException {
		if (getPluginName() != null) {
			removePluginFile(getPluginName());
		}
		if (parFile != null) {
			parFile.removeTempDir(sessionID);
		}
	}
	
	/**
	 * Resolves the name lazily from the PAR; it stays null if no PAR is loaded or it has no plugin
	 * entry, and is then retried on the next call.
	 */
	public String getPluginName() throws SAXException, IOException  {
		if (pluginName == null) {
			if (parFile != null) {
				StreamZipEntry entry = parFile.getPluginEntry();
				if (entry != null) {
					setPluginName(entry.getName());
				}
			}
		}
		return pluginName;
	}
	
	private void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
	public Collection<PropertyType> getEnvironmentProperties() {
		return environmentProperties;
	}
	private void setEnvironmentProperties(Collection<PropertyType> environmentProperties) {
		this.environmentProperties = environmentProperties;
	}
	/**
	 * Returns the first property whose name matches exactly, or null; a null property collection
	 * makes the iteration fail.
	 */
	public String getEnvironmentPropertyValue(String name) {
		for (Iterator<PropertyType> iterator = getEnvironmentProperties().iterator(); iterator.hasNext();) {
			PropertyType property = iterator.next();
			if (property.getName().equals(name)) {
				return property.getValue();
			}
		}
		return null;
	}
}
