/*
 * Checks the automation map found at META-INF/automationMap.xml under a source directory, in two
 * separate passes. validateAutomationMap parses the map against an XML schema. validatePlugins
 * walks the task and notification automator entries, requires each named class file to exist under
 * the same directory, and rejects receive mnemonics that contain white space. Both return at once
 * if either argument is null and report problems as Ant BuildExceptions. createURL turns the
 * schema and map locations into URLs, accepting either a URL string or a local file path.
 */
package oracle.communications.ordermanagement.automation.deploy;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapValidator {

	/**
	 * Appended as is to the source directory, so "build/classes" becomes
	 * "build/classes/META-INF/automationMap.xml".
	 */
	private static final String AUTOMATIONMAP	        	= "/META-INF/automationMap.xml";
	private static final String AUTOMATION_TAG          	= "automationMap";
	private static final String TASK_AUTOMATOR           	= "taskAutomator";
	private static final String NOTIF_AUTOMATOR            	= "notificationAutomator";
	private static final String RECEIVE     	 			= "receive";
	private static final String MNEMONIC              		= "mnemonic";

	public void validateAutomationMap(
			String sourcedir,
			String schemaFile) throws BuildException {


		// A missing directory or schema skips validation silently rather than failing the build.
		if (sourcedir == null || schemaFile == null){

			return;

		}


		String mapFile = sourcedir + AUTOMATIONMAP;
		try {
	         XSDBuilder builder = new XSDBuilder();
	         URL url = createURL(schemaFile);
	         XMLSchema  schemadoc = builder.build(url);
	         DOMParser dp = new DOMParser();
	         URL inUrl = createURL(mapFile);
	         dp.setXMLSchema(schemadoc);
	         dp.setValidationMode(3);
	         dp.setPreserveWhitespace(true);
	         // Parser diagnostics are written to standard output.
	         dp.setErrorStream(System.out);
	         dp.parse(inUrl);


		}catch (Exception  se) {
			// Failures from building the schema, creating either URL or parsing are all rewrapped
			// here, keeping only the original message text.
			throw new BuildException("Cannot parse automationMap.xml: " + se.getMessage());

		}

	}

	public void validatePlugins(
			String sourcedir,
			String schemaFile) throws BuildException {

		if (sourcedir == null || schemaFile == null){

			return;

		}

		// The platform separator is used only to join the class file path, while the map path
		// keeps the "/" from its constant.
		String seprator = System.getProperty("file.separator");
		String mapFile = sourcedir + AUTOMATIONMAP;
		Document xmlDoc = XMLHelper.createDocumentFromFile(mapFile);
		NodeList automationMap = xmlDoc.getElementsByTagName(AUTOMATION_TAG);
		// Only the direct children of the first automationMap element are examined, and nested
		// elements are not searched.
		NodeList automators = automationMap.item(0).getChildNodes();
		int length = automators.getLength();
		for (int i = 0; i < length; i++){

			Node childNode = automators.item(i);
			String nodeName = oracle.communications.ordermanagement.util.xml.XMLHelper.getLocalName(childNode);
			if (nodeName.equals(TASK_AUTOMATOR) || nodeName.equals(NOTIF_AUTOMATOR)){

				Node classNameNode = XMLHelper.getFirstChildNodeByName(childNode, "className");
				String className = XMLHelper.getParameterAsText(classNameNode);
				// A class name "pkg.sub.Plugin" becomes "pkg/sub/Plugin.class", which is then
				// joined to sourcedir to give the path of the compiled class.
				className = className.replace('.', '/') + ".class";
				File f = new File(sourcedir + seprator + className);
				if (!f.exists()){

					throw new BuildException("Cannot read " + XMLHelper.getParameterAsText(classNameNode) +
							" file or it does not exist in " + sourcedir + " directory." +
							" Check your automationMap.xml file.");

				}

				Node receiveNode = XMLHelper.getFirstChildNodeByName(childNode, RECEIVE);
				// The receive element is optional, and only the first one in each automator is
				// checked.
				if (receiveNode != null){
					validatePluginMnemonic(receiveNode);
				}

			}

		}

	}

	/**
	 * Throws on the first mnemonic child whose text has any character Character.isWhitespace
	 * accepts, so "ORDER_A" passes and "ORDER A" fails. An empty mnemonic passes because the loop
	 * has no characters to test.
	 */
	private void validatePluginMnemonic(Node node) throws BuildException {

		NodeList list = node.getChildNodes();

		int length = list.getLength();
		for (int i = 0 ; i < length; i++){

			Node childNode = list.item(i);
			String nodeName = oracle.communications.ordermanagement.util.xml.XMLHelper.getLocalName(childNode);
			if (nodeName.equals(MNEMONIC)){
				String mnemonicName = XMLHelper.getParameterAsText(childNode);
				char[] cArray = mnemonicName.toCharArray();
				for (char element : cArray){

					if (Character.isWhitespace(element)){
						throw new BuildException("Mnemonic \"" + mnemonicName +
						                         "\" is invalid.  The mnemonic cannot contain white space" +
						                         ".  Please check your automationMap.xml file");

					}
				}

			}

		}

	}


	private URL createURL(String fileName) throws BuildException {

		URL url = null;
		try{
			url = new URL(fileName);
		}catch (MalformedURLException ex){

			// not a URL, so treat it as a local file path
			File f = new File(fileName);
			if (!f.exists()){
				throw new BuildException("Cannot get automation file: " + f.getAbsolutePath());
			}

			try{

				String path = f.getAbsolutePath();
				String fs = System.getProperty("file.separator");
				// The rewrite runs only for a one-character separator; otherwise the absolute path
				// is used unchanged.
				if (fs.length() == 1){
					char sep = fs.charAt(0);
					if (sep != '/'){
						path = path.replace(sep, '/');
					}
					if (path.charAt(0) != '/') path = '/' + path;
				}

				path = "file://" + path;
				url = new URL(path);

			} catch (MalformedURLException e) {

				throw new BuildException("Cannot get automation file: " + f.getAbsolutePath());

			}

		}
		return url;

	}

}
