/*
 * Loads an XML file named by a URL string into a DOM tree and returns its root element, or null
 * after logging the cause. loadDocument opens the URL's stream, parses it with a builder from
 * XMLHelper and normalizes the root. Every failure goes through logErrorLoadingConfigXMLFile,
 * which formats one error line with the shared static logger and pattern.
 */
package oracle.communications.ordermanagement.util.configuration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilder;

import oracle.communications.ordermanagement.util.net.URLHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * This class implements the default DAO to load XML files.
 * 
 * 
 */
public class BaseConfigParametersXMLDAO {

	protected static Log log_logErrorLoadingConfigXMLFile = LogFactory
			.getLog("com.brivanex.oms.core.logErrorLoadingConfigXMLFile");
	protected static MessageFormat msglogErrorLoadingConfigXMLFile = new MessageFormat(
			"Error reading configuration parameters XML file(URL: {0}) - {1} - {2}");

	/**
	 * Logs only when error level is enabled and always returns null; loadDocument ignores the
	 * result.
	 */
	protected static String logErrorLoadingConfigXMLFile(String url,
			String cause, String msg) {
		if (log_logErrorLoadingConfigXMLFile.isErrorEnabled()) {
			Object[] args = { url, cause, msg };
			log_logErrorLoadingConfigXMLFile
					.error(msglogErrorLoadingConfigXMLFile.format(args));
		}
		return null;
	}

	/**
	 * Loads XML configuration file with a given URL into XML DOM tree
	 * 
	 * @param location
	 *            - URL to XML file location
	 * 
	 * @return XML DOM root Element
	 */
	public static Element loadDocument(String location) {

		Document doc = null;

		try {
			URL url = URLHelper.createURL(location);

			InputSource xmlInp = new InputSource(url.openStream());
			DocumentBuilder parser = XMLHelper.getDocumentBuilder(false, false,
					false);
			doc = parser.parse(xmlInp);
			Element root = doc.getDocumentElement();
			// Merges adjacent text nodes under the root, so subclasses that read an element's
			// first child see its whole text in one node.
			root.normalize();
			return root;

		} catch (SAXParseException err) {
			logErrorLoadingConfigXMLFile(location, " Parsing error ", " Line "
					+ err.getLineNumber() + ", uri " + err.getSystemId());
		} catch (SAXException e) {
			logErrorLoadingConfigXMLFile(location, " Parsing error ",
					e.toString());
		} catch (MalformedURLException mfx) {
			// MalformedURLException is an IOException, so this catch has to come before the I/O
			// one.
			logErrorLoadingConfigXMLFile(location, " Malformed URL ",
					mfx.toString());
		} catch (IOException e) {
			logErrorLoadingConfigXMLFile(location, " I/O exception ",
					e.toString());
		} catch (Exception pce) {
			logErrorLoadingConfigXMLFile(location, "", pce.toString());
		}

		return null;
	}
}
