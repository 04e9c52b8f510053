package com.brivanex.oms.model;

import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.security.CallbackNames;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.util.net.URLHelper;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Static Utility class used to load the Default Parameters
 * definitions from XML and validate parameter values against them.
 */
public class DefaultParametersXMLDAO {
	
	
	public static final String ROOT = "oms-parameters-definition";
	public static final String PARAMETER = "oms-parameter";
	public static final String NAME = "oms-parameter-name";
	public static final String DESCIRPTION = "oms-parameter-description";
	public static final String TYPE = "oms-parameter-type";
	public static final String MAX = "oms-parameter-max";
	public static final String MIN = "oms-parameter-min";
	public static final String DEFAULT = "oms-parameter-default";
	
	public static final String INTEGER = "integer";
	public static final String STRING = "string";
	public static final String BOOLEAN = "boolean";
	public static final String PATH = "path";
	
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
	/**
	 * Contains the Map for the Parameters defs.
	 */
	private static Map<String,Map<String,String>> parameterMappings = 
		new HashMap<String, Map<String, String>>();

	/**
	 * static method to load the defaults .xml file
	 * 
	 * @param location - location of the defaults XML
	 * @return Element - the root element, or null if it could not be loaded
	 */
	public static Element loadDefaultParameterMappings(String location) {
		Element root = loadDocument(location);
		if (root != null) {
			// The returned map is ignored; loading fills the static map as a side effect.
			getDefinitionMappings(root);		
		}
		return root;
	}
	
	/**
	 * Given the location of configuration XML (full URL)
	 * load and parse it to the Element.
	 */
	public static Element loadDocument(String location) {
		Document doc = null;
		try {
			URL url = URLHelper.createURL(location);
		    InputSource xmlInp = new InputSource(url.openStream());
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(docBuilderFactory);
			DocumentBuilder parser= docBuilderFactory.newDocumentBuilder();
			doc = parser.parse(xmlInp);
			Element root = doc.getDocumentElement();  
			root.normalize();
			return root;
		} catch (SAXParseException err) {
			OMSCatalogLogger.logErrorLoadingConfigXMLFile(location, " Parsing error ",
					" Line "+err.getLineNumber()+", uri "+err.getSystemId());
		} catch (SAXException e) {
			OMSCatalogLogger.logErrorLoadingConfigXMLFile(location, " Parsing error ",e.toString());
		} catch (MalformedURLException mfx) {
			OMSCatalogLogger.logErrorLoadingConfigXMLFile(location, " Malformed URL ", mfx.toString());
		} catch (IOException e) {
			OMSCatalogLogger.logErrorLoadingConfigXMLFile(location, " I/O exception ", e.toString());
		} catch(Exception pce) {
			OMSCatalogLogger.logErrorLoadingConfigXMLFile(location, "", pce.toString());
		}
		return null;
	}

	/**
	 * Turns off external entity resolution for each feature the parser supports.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
		}
	}
	
	/**
	 * Formats the Default Parameters Definition tag into a Map.  If the
	 * parameterMappings Map does not exist it is created.  The Map takes the
	 * form of
	 * 
	 * Map<name,Map<tag,value>> where name is the parameter name and tag
	 * is the tag key (TYPE,MAX,MIN,DEFAULT).
	 * @param root - Root Element for the Defaults
	 */
	private static Map getDefinitionMappings(Element root) {
	
		NodeList list = root.getElementsByTagName(PARAMETER);
		// The field is initialised at declaration and never set to null here, so this branch only
		// matters if something else nulls it.
		if (parameterMappings == null) {
			// reset the defaults
			parameterMappings =	new HashMap<String, Map<String, String>>();
		}
		for (int loop=0; loop<list.getLength(); loop++) {
			Node node = list.item(loop);
			if (node != null) {
				Map<String,String> parameterDefs = new HashMap<String,String>();
				String name = getSubTagValue(node,NAME);
				String type = getSubTagValue(node,TYPE);
				String max = getSubTagValue(node,MAX);
				String min = getSubTagValue(node,MIN);
				String def = getSubTagValue(node,DEFAULT);
				parameterDefs.put(TYPE, type);
				parameterDefs.put(MAX, max);
				parameterDefs.put(MIN, min);
				parameterDefs.put(DEFAULT, def);
				// Missing tags are stored as "", so an integer parameter without MIN or MAX fails
				// parseInt during validation.
				parameterMappings.put(name, parameterDefs);
			}
		}
		return parameterMappings;
	}
	
	private static String getSubTagValue(Node node, String subTagName) {
		String returnString = "";
		if (node != null) {
			NodeList children = node.getChildNodes();
			for (int innerLoop=0; innerLoop<children.getLength(); innerLoop++) {
				Node child = children.item(innerLoop);
				if (child != null && 
						child.getNodeName() != null && 
						child.getNodeName().equals(subTagName)) {
					Node grandChild = child.getFirstChild();
					if (grandChild != null && grandChild.getNodeValue() != null) {
						return grandChild.getNodeValue();
					}
				}
			}
		}
		return returnString;
	}
	
	// UTILITY METHODS FOR GETTING THE PARAMETER DEFINITION DATA
	
	/**
	 * get the type definition for the parameter
	 * @param parameter
	 * @return true if the parameter is an integer
	 */
	public static boolean isInteger(String parameter) {
		// An unknown parameter gives "", so every is* check returns false for it.
		return getDefinition(TYPE,parameter).equals(INTEGER);
	}
	
	/**
	 * get the type definition for the parameter
	 * @param parameter
	 * @return true if the parameter is a string
	 */
	public static boolean isString(String parameter) {
		return getDefinition(TYPE,parameter).equals(STRING);
	}
	
	/**
	 * get the type definition for the parameter
	 * @param parameter
	 * @return true if the parameter is a boolean
	 */
	public static boolean isBoolean(String parameter) {
		return getDefinition(TYPE,parameter).equals(BOOLEAN);
	}
	
	/**
	 * get the type definition for the parameter
	 * @param parameter
	 * @return true if the parameter is a path
	 */
	public static boolean isPath(String parameter) {
		return getDefinition(TYPE,parameter).equals(PATH);
	}
	
	/**
	 * get the Max definition for the parameter
	 * @param parameter
	 * @return the maximum value
	 */
	public static String getParameterMax(String parameter) {
		return getDefinition(MAX,parameter);
	}
	
	/**
	 * get the minimum value definition for the parameter
	 * @param parameter
	 * @return the minimum value
	 */
	public static String getParameterMin(String parameter) {
		return getDefinition(MIN,parameter);
	}
	
	/**
	 * get the default value definition for the parameter
	 * @param parameter
	 * @return the default value
	 */
	public static String getParameterDefault(String parameter) {
		return getDefinition(DEFAULT,parameter);
	}
	
	/**
	 * Return defined set of all Parameters in the XML Defaults file
	 * @return Set<String>
	 */
	public static Set<String> getKeyset() {
		return parameterMappings.keySet();
	}
	
	/** 
	 * gets the tagType definition for a parameter from the map.
	 * @param tagType - one of MIN, MAX, TYPE, DEFAULT
	 * @param parameter - the parameter name to locate
	 * @return - the definition or an empty string if not found
	 */
	private static String getDefinition(String tagType, String parameter) {
		if (parameterMappings.get(parameter) != null) {
			// Can return null for a tag that is not one of the four stored keys.
			return parameterMappings.get(parameter).get(tagType);
		}
		return "";
	}
	
	
	/**
	 * Confirms if the value is a valid value to update or enter for the key.
	 * The validation is based on the parameters max/min, boolean, and path criteria.
	 * A blank value is invalid unless the key is one of the parameters allowed to be empty.
	 * If the parameter value does not meet the defined criteria the
	 * method returns false.
	 * 
	 * @param key the parameter name
	 * @param value the value
	 * 
	 * @return boolean true or false
	 */
	public static boolean isValidValue(String key, String value) {
		boolean isValid = false;
		// A blank value fails immediately unless the key is on this list. The listed keys then go
		// on to the type checks below with their blank value.
		if (StringUtils.isBlank(value) && 
				!ConfigParametersXMLDAO.CONFIG_SECURITY_GLOBAL_QUERY_ROLES.equals(key) &&
				!ConfigParametersXMLDAO.CONFIG_CUSTOM_MENU_ACTION_MODEL_LOCATION.equals(key) &&
				!ConfigParametersXMLDAO.CONFIG_USE_UNION_OF_FILTERS_ACROSS_ROLES.equals(key) &&
				!CallbackNames.VIEW_ACCESS_PROVIDER_CALLBACK.equals(key) &&
				!"oracle.communications.ordermanagement.config.ModelResourceClasspath".equals(key) &&
				!"oracle.communications.ordermanagement.util.net.CatalogUriResolver.DefaultXmlCatalogsUris".equals(key) &&
				!"com.brivanex.oms.model.transform.OrderTransformer.ModelURL".equals(key)
				) {
			return false;
		} else if (isInteger(key)) {
			try {
				// A non-numeric value, or an empty or non-numeric MIN or MAX, lands in the catch
				// and is invalid. Example: min 1, max 100, value "100" is valid, while "101" and
				// "abc" are not.
				int intValue = Integer.parseInt(value);
				int max = Integer.parseInt(getParameterMax(key));
				int min = Integer.parseInt(getParameterMin(key));
				if (intValue <= max && intValue >= min) {
					isValid = true;
				}
			} catch (NumberFormatException ex) {
				isValid = false;
			}
		} else if (isString(key)) {
			// Any string is accepted for a string parameter, including a blank one for the keys
			// allowed above.
			isValid = true;
		} else if (isBoolean(key)) {
			// Accepts only "true" or "false" in any letter case. "yes" or "1" is rejected.
			if (value.equalsIgnoreCase(TRUE) || 
							value.equalsIgnoreCase(FALSE)) {
						isValid = true;
			}
		} else if (isPath(key)) {
			// Checks the file on the local file system at validation time; a relative path
			// resolves against the JVM's working directory.
			File path = new File(value);
			if (path.exists()) {
				isValid = true;
			}
		}
		// A key with no definition or an unrecognised type is invalid.
		return isValid;
	}
}
