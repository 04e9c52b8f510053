/*
 * Ant task that reads connection and location settings from project properties and parses
 * META-INF/automationMap.xml under the source directory. It then registers or unregisters each
 * automator entry through RegisterEventHandler, according to the mode attribute. initJMX must run
 * first because it fills the fields that execute, registerEvent and log depend on; execute calls
 * it itself. In create mode the task also collects the JNDI names and destination types from the
 * map's from, to and replyTo elements into the destinationList project property.
 */
package oracle.communications.ordermanagement.automation.deploy.ant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.automation.deploy.AutomatorInfo;
import oracle.communications.ordermanagement.automation.deploy.AutomatorInfoArray;
import oracle.communications.ordermanagement.automation.deploy.RegisterEventHandler;
import oracle.communications.ordermanagement.automation.deploy.XMLHelper;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceTask extends Task {
	private String sourceDir;
	private String mode;
	private String jndiRoot;
	/**
	 * Stays true until initJMX reads the debug property, so messages logged before then are
	 * emitted; after that, a missing debug property or the value off (any case) silences log.
	 */
	private boolean debugMode = true;

	private String url = null;
	private String userName = null;
	private String password = null;
	private String operation = null;

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void initJMX() {
		project = this.getProject();
		String debugString = project.getProperty("debug");
		if ((debugString == null) || debugString.equalsIgnoreCase("off"))
			debugMode = false;

		// The required properties are checked in this order, and the first missing one aborts with
		// a BuildException naming it.
		sourceDir = project.getProperty("deploy.source.dir");
		if (sourceDir == null) {
			throw new BuildException("deploy.source.dir is not available");
		}

		url = project.getProperty("weblogic.server.url");
		if (url == null) {
			throw new BuildException("weblogic.server.url is not available");
		}

		userName = project.getProperty("deploy.user");
		if (userName == null) {
			throw new BuildException("deploy.user is not available");
		}

		password = project.getProperty("deploy.password");
		if (password == null) {
			throw new BuildException("deploy.password is not available");
		}

		String server = project.getProperty("weblogic.server.name");
		if (server == null) {
			throw new BuildException("weblogic.server.name is not available");
		}

		if (mode == null) {
			throw new BuildException("ant task property [mode] is not available");
		}

		jndiRoot = project.getProperty("oms.jndiroot");
		if (jndiRoot == null) {
			throw new BuildException("oms.jndiroot is not available");
		}

		operation = project.getProperty("deploy.operation");
	}



	public void execute() {
		initJMX();
		String mapFile = sourceDir + "/META-INF/automationMap.xml";
		log("Create XML Document from file : " + mapFile);
		Document doc = XMLHelper.createDocumentFromFile(mapFile);
		// The map file is read twice: once into a DOM document, which only printAllDestinations
		// uses, and once through infoArray.execute, whose entries are what registerEvent
		// processes.
		AutomatorInfoArray infoArray = new AutomatorInfoArray("", "", mapFile, jndiRoot);
		log("Parse the automationMap file");
		infoArray.execute();

		// Mode is compared ignoring case and is validated only here, so an invalid mode still
		// reads the map file first.
		if (mode.equalsIgnoreCase("create")) {
			registerEvent(infoArray);
			printAllDestinations(doc);
		} else if (mode.equalsIgnoreCase("delete")) {
			registerEvent(infoArray);
		} else {
			throw new BuildException("Invalid mode. mode should be <create> or <delete>");
		}

	}


	/**
	 * One handler serves all entries, choosing register or unregister for each from mode, and
	 * refreshCache runs once after the loop; any failure prints its stack trace to standard output
	 * and becomes a BuildException with a fixed message.
	 */
	private void registerEvent(AutomatorInfoArray infoArray) {
		try {
			RegisterEventHandler reHndl = new RegisterEventHandler(url, jndiRoot,
					userName, password, true);
			Iterator it = infoArray.iterator();
			while (it.hasNext()) {
				AutomatorInfo autoInfo = (AutomatorInfo) it.next();
				if (mode.equalsIgnoreCase("create")) {
					reHndl.registerEvent(autoInfo);
				} else if (mode.equalsIgnoreCase("delete")) {
					reHndl.unregisterEvent(autoInfo);
				}
			}
			reHndl.refreshCache();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new BuildException("\n Can not register such event");
		}
	}

	private void printAllDestinations(Document doc) {
		StringBuffer sb = new StringBuffer(256);
		Map destmap = null;
		// Later putAll calls replace entries with the same JNDI name, so a name found under both
		// to and replyTo keeps its replyTo type; output lines follow HashMap order.
		destmap = getAllDestFromDoc(doc, "from");
		destmap.putAll(getAllDestFromDoc(doc, "to"));
		destmap.putAll(getAllDestFromDoc(doc, "replyTo"));
		Set entrySet = destmap.entrySet();
		Iterator itr = entrySet.iterator();
		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			sb.append("\tJNDI NAME:[" + entry.getKey() + "], TYPE:["
					+ entry.getValue() + "]\n");
		}
		project.setProperty("destinationList", sb.toString());
	}

	private Map getAllDestFromDoc(Document doc, String type) {
		Map destMap = new HashMap();
		// Every element with this tag anywhere in the document is included, and a repeated
		// jndiName keeps the last destinationType read.
		NodeList list = doc.getElementsByTagName(type);
		log("following destination is type" + type);
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node parent = list.item(i);
			Node child = null;
			child = XMLHelper.getElementChildNode(parent, "jndiName");
			String jndiName = XMLHelper.getParameterAsText(child);
			child = XMLHelper.getElementChildNode(parent, "destinationType");
			String destType = XMLHelper.getParameterAsText(child);
			log("JNDI NAME:[" + jndiName + "], TYPE:[" + destType + "]");
			destMap.put(jndiName, destType);
		}
		return (destMap);
	}

	/*
	 * Overrides the log method taking a log level; the level is ignored.
	 */
	public void log(String logMsg, int logLevel) {
		log(logMsg);
	}

	public void log(String logMsg) {
		// The project's log: Ant routes standard output back into this method.
		if (debugMode) {
			super.log(logMsg, Project.MSG_INFO);
		}
	}

	public static void main(String[] args) {
		try {
			ResourceTask task = new ResourceTask();
			task.setMode("delete");
			task.execute();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

}
