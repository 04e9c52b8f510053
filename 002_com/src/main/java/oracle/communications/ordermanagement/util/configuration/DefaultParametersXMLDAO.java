/*
 * Loads a parameter-definition XML file into a static map from parameter name to its type, max,
 * min and default text, then answers lookups and validates candidate values against those
 * definitions. loadDefaultParameterMappings must run first. Until then every lookup finds nothing,
 * so type checks return false and getters return the empty string. The map is shared by all
 * callers and is never cleared here, so loading a second file adds to it and replaces definitions
 * that have the same name.
 */
package oracle.communications.ordermanagement.util.configuration;

import com.brivanex.oms.security.CallbackNames;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultParametersXMLDAO extends BaseConfigParametersXMLDAO {

	public static final String		ROOT                                        = "oms-parameters-definition";
	public static final String		PARAMETER                                   = "oms-parameter";
	public static final String		NAME                                        = "oms-parameter-name";
	public static final String      DESCIRPTION                                 = "oms-parameter-description";
	public static final String		TYPE                                        = "oms-parameter-type";
	public static final String		MAX                                         = "oms-parameter-max";
	public static final String		MIN                                         = "oms-parameter-min";
	public static final String		DEFAULT                                     = "oms-parameter-default";
	
	// The possible types for parameters.
	public static final String      INTEGER                                     = "integer";
	public static final String      DOUBLE                                      = "double";
	public static final String      STRING                                      = "string";
	public static final String      BOOLEAN                                     = "boolean";
	public static final String      PATH                                        = "path";
	
	/**
	 * Boolean values are compared to these ignoring case, so TRUE and False both pass.
	 */
	public static final String      TRUE                                        = "true";
	public static final String      FALSE                                       = "false";
	

    // <String,Map<String,String>> = <name_of_parameter,<type,max,min,default > >
    private static Map<String, Map<String, String>> parameterMappings  = new HashMap<>();

		
	/**
	 * Returns the root even though its main effect is filling the shared map; a null root, from a
	 * failed load, leaves the map as it was.
	 */
	public static Element loadDefaultParameterMappings(String location){
		Element root = loadDocument(location);
		if(root != null) // the document was loaded
			getDefinitionMappings(root);
		
		return root;
	}
	
	private static Map<String, Map<String, String>>  getDefinitionMappings(Element root){
		NodeList list = root.getElementsByTagName(PARAMETER);
		
		if(parameterMappings == null)
			parameterMappings  = new HashMap<>();

		for(int loop =0; loop<list.getLength();loop++){
			Node node = list.item(loop);
			 if(node !=null){
				 // A new inner map is made for each parameter and always holds all four keys; an
				 // absent sub-element is stored as the empty string, not left out.
				 Map<String,String> parameterDefs = new HashMap<>();
				 String name = getSubTagValue(node,NAME);
				 String type = getSubTagValue(node,TYPE);
				 String max = getSubTagValue(node,MAX);
				 String min = getSubTagValue(node,MIN);
				 String def = getSubTagValue(node,DEFAULT);
				 
				 parameterDefs.put(TYPE, type);
				 parameterDefs.put(MAX, max);
				 parameterDefs.put(MIN, min);
				 parameterDefs.put(DEFAULT, def);
				 
				 // A repeated name replaces the whole earlier definition, not single fields.
				 parameterMappings.put(name,parameterDefs);
			}
		 }
		return parameterMappings;
	}

	private static String getSubTagValue(Node node, String subTagName) {
		String returnString = StringUtils.EMPTY;
		if(node != null){
			NodeList children = node.getChildNodes();
			for(int innerLoop = 0; innerLoop<children.getLength();innerLoop++){
				Node child = children.item(innerLoop);
				if(child != null && child.getNodeName() !=null && child.getNodeName().equals(subTagName)){
					Node grandChild = child.getFirstChild();
					if(grandChild != null && grandChild.getNodeValue() != null)
						 return grandChild.getNodeValue();
				}
			} 
		}
		return returnString;
	}
	
	/**
	 * An unknown parameter gets "" from getDefinition, so every isX check is false for it.
	 */
	public static boolean isInteger(String parameter){
		return getDefinition(TYPE, parameter).equals(INTEGER);
	}
	
	public static boolean isDouble(String parameter){
		return getDefinition(TYPE, parameter).equals(DOUBLE);
	}
	
	public static boolean isString(String parameter){
		return getDefinition(TYPE, parameter).equals(STRING);
	}
	
	public static boolean isBoolean(String parameter){
		return getDefinition(TYPE, parameter).equals(BOOLEAN);
	}
	
	public static boolean isPath(String parameter){
		return getDefinition(TYPE, parameter).equals(PATH);
	}
	
	public static String getParameterMax(String parameter){
		return getDefinition(MAX, parameter);
	}
	
	public static String getParameterMin(String parameter){
		return getDefinition(MIN, parameter);
	}
	
	public static String getParameterDefault(String parameter){
		return getDefinition(DEFAULT, parameter);
	}
	
	/**
	 * A live view of the shared map, so later loads show through it.
	 */
	public static Set<String> getKeyset(){
		return parameterMappings.keySet();
	}

	/**
	 * Only a missing parameter yields "" here; a known one always has all four keys, though some
	 * of them may hold "".
	 */
	private static String getDefinition(String key, String parameter) {
		if(parameterMappings.get(parameter) != null)
			return parameterMappings.get(parameter).get(key);
		return StringUtils.EMPTY;
	}
	
	// This is to validate the possibility of a certain value
	// for the parameter.
	public static boolean isValidValue (String key, String value){
		boolean isValid = false;
		// A blank value is rejected outright unless the parameter is one of these,
		// which go on to the type checks.
		if(StringUtils.isBlank(value) &&
				!ConfigParametersXMLDAO.CONFIG_SECURITY_GLOBAL_QUERY_ROLES.equals(key) &&
					!ConfigParametersXMLDAO.CONFIG_CUSTOM_MENU_ACTION_MODEL_LOCATION.equals(key) &&
						!ConfigParametersXMLDAO.CONFIG_USE_UNION_OF_FILTERS_ACROSS_ROLES.equals(key) &&
							!CallbackNames.VIEW_ACCESS_PROVIDER_CALLBACK.equals(key) &&
								!"oracle.communications.ordermanagement.config.ModelResourceClasspath".equals(key) &&
									!"oracle.communications.ordermanagement.util.net.CatalogUriResolver.DefaultXmlCatalogsUris".equals(key) &&
										!"com.brivanex.oms.model.transform.OrderTransformer.ModelURL".equals(key) &&
											!ConfigParametersXMLDAO.CONFIG_OPERATIONAL_OVERRIDE_FILES.equals(key))
			isValid = false;
		else if (isInteger(key)){
			try{
				int intValue = Integer.parseInt(value);
				// A blank or non-numeric max or min throws as well, so an integer parameter with
				// no declared range rejects every value. With min 1 and max 500, "500" passes,
				// "501" fails, and " 5" fails because parseInt does not trim.
				int max= Integer.parseInt(getParameterMax(key));
				int min = Integer.parseInt(getParameterMin(key));
				if(intValue <= max && intValue >= min)
					isValid = true;
			}catch(NumberFormatException ex){
				isValid = false;
			}
		}
		else if(isString(key)){
			// Any value passes, including a blank one for the keys exempted above.
			isValid = true;
		}
		else if(isBoolean(key)){
			if(value.equalsIgnoreCase(TRUE) || value.equalsIgnoreCase(FALSE))
				isValid = true;
		}
		else if(isDouble(key)){
			try{
				double doubleValue = Double.parseDouble(value);
				double max= Double.parseDouble(getParameterMax(key));
				double min = Double.parseDouble(getParameterMin(key));
				// Double.compare orders NaN above every number and -0.0 below 0.0, so "NaN" fails
				// any numeric max and "-0" fails a min of 0.
				int compareWithMax = Double.compare(doubleValue, max);
				int compateWithMin = Double.compare(doubleValue, min);
				if(compareWithMax <=0 && compateWithMin >= 0)
					isValid = true;
			}catch(NumberFormatException ex){
				isValid = false;
			}
		}
		else if(isPath(key)){
			// Only existence is checked, so a file or a directory passes; a relative value is
			// resolved against the process working directory.
			File path = new File(value);
			if(path.exists())
				isValid = true;
		}
		
		// A parameter whose type is none of the five names falls through every branch and is
		// rejected.
		return isValid;
	}
}
