/*
 * Loads a parameter-definition XML document into a class-wide static map and checks candidate
 * values against it. loadDefaultParameterMappings parses the location and, when a root results,
 * stores each parameter's type, max, min and default text under the parameter's name. The type
 * checks, the bound and default getters, and isValidValue all read that shared map, so they find
 * no definition until a load has run. Later loads add entries or overwrite them by name but never
 * clear the map.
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

/**
 * This class is a DAO to read default parameter definition from an XML file
 */

public class DefaultParametersXMLDAO extends BaseConfigParametersXMLDAO
{
    /**
     * These are tag names matched exactly against direct child elements of each parameter element.
     */
    public static final String ROOT = "oms-parameters-definition";
    public static final String PARAMETER = "oms-parameter";
    public static final String NAME = "oms-parameter-name";
    public static final String DESCIRPTION = "oms-parameter-description";
    public static final String TYPE = "oms-parameter-type";
    public static final String MAX = "oms-parameter-max";
    public static final String MIN ="oms-parameter-min";
    public static final String DEFAULT = "oms-parameter-default";
    /**
     * These type texts are compared with case-sensitive equals, so a definition whose type text is
     * "Integer" matches none of them.
     */
    public static final String INTEGER = "integer";
    public static final String STRING = "string";
    public static final String BOOLEAN = "boolean";
    public static final String PATH = "path";
    /**
     * isValidValue compares TRUE and FALSE case-insensitively, so "TRUE" and "False" are both
     * accepted.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    
    /**
     * The outer key is a parameter name. Each inner map is keyed by the tag constants TYPE, MAX,
     * MIN and DEFAULT, and holds their texts.
     */
    private static Map< String, Map< String, String > > parameterMappings = new HashMap< String, Map< String, String > >();
    
    /**
     * This method will process the elements.
     *
     * @param location
     * String
     *
     * @return Element
     */
    public static Element loadDefaultParameterMappings(String location)
    {
    	Element root=loadDocument(location);
    	
    	if (root !=null)
	    {
    		getDefinitionMappings(root);
	    }

        // The root is returned even though the definitions have already been stored in the static
        // map as a side effect.
        return root;
    }
  
    /**
     * This method will processed the elements.
     *
     * @param root Element
     *
     * @return map of parameter names to their definitions
     */

    private static Map< String, Map<String, String> > getDefinitionMappings(Element root)
    {
	    NodeList tagList = root.getElementsByTagName(PARAMETER);

	    if (parameterMappings == null)
	    {
	        parameterMappings = new HashMap< String, Map< String, String > >();
	    }

	    for( int loop = 0 ; loop < tagList.getLength() ; loop++ )
	    {
	        Node tempNode = tagList.item(loop);
	
	        if( tempNode != null )
	        {    	   
	        	
	        	Map< String, String > parameterDefs = new HashMap< String, String >();
	            // Missing sub-tags come back as empty strings, never null, so each stored inner
	            // map has non-null values for all four keys.
	            String key = getSubTagValue(tempNode, NAME);
	            String typeDef = getSubTagValue(tempNode, TYPE);
	            String maxDef = getSubTagValue(tempNode, MAX);
	            String minDef = getSubTagValue(tempNode, MIN);
	            String defaultDef = getSubTagValue(tempNode, DEFAULT);
	            
	            parameterDefs.put(TYPE, typeDef);
	            parameterDefs.put(MAX, maxDef);
	            parameterDefs.put(MIN, minDef);
	            parameterDefs.put(DEFAULT, defaultDef);
	            // A parameter name defined again, whether later in the same file or in a later
	            // load, replaces the earlier definition as a whole.
	            parameterMappings.put(key, parameterDefs);
	        }
	    }
	
	    return parameterMappings;
    }
  
    /**
     * This method will processed the elements.
     *
     * @param tempNode Node
     * @param subTagName String
     *
     * @return the text value of the sub tag, or an empty string
     */
    private static String getSubTagValue( Node tempNode, String subTagName )
    {
        String returnString = "";

        if (tempNode != null)
        {
	        NodeList subList  = tempNode.getChildNodes();
	
	        for(int innerLoop=0;innerLoop<subList.getLength();innerLoop++)
	        {
	            Node subNode = subList.item(innerLoop);
	            
	            if(subNode !=null && subNode.getNodeName() != null
	                           && subNode.getNodeName().equals(subTagName))
	            {
	                Node value =subNode.getFirstChild();

	                if(value != null && value.getNodeValue() != null)
	                {
	                    return value.getNodeValue();
	                }
	            }
	        }
        }

        return returnString;
    }

    public static boolean isInteger(String parameter)
    {
    	// getDefinition returns an empty string for unknown parameters and stored values are never
    	// null, so these equals calls cannot hit a null receiver; an unknown parameter gives
    	// false.
    	return getDefinition(TYPE, parameter).equals(INTEGER);
    }
    
    public static boolean isString(String parameter)
    {
    	return getDefinition(TYPE, parameter).equals(STRING);
    }
    
    public static boolean isBoolean(String parameter)
    {   	
    	return getDefinition(TYPE, parameter).equals(BOOLEAN);
    }
    
    public static boolean isPath(String parameter)
    {
    	return getDefinition(TYPE, parameter).equals(PATH);
    }
    
    public static String getParameterMax(String parameter)
    {
    	return getDefinition(MAX, parameter);
    }
    
    public static String getParameterMin(String parameter)
    {
    	return getDefinition(MIN, parameter);
    }
    
    public static String getParameterDefault(String parameter)
    {
    	return getDefinition(DEFAULT, parameter); 
    }
    
    public static Set<String> getKeyset()
    {
    	return parameterMappings.keySet();
    }
    
    private static String getDefinition(String key, String parameter)
    {
    	// When no definition is loaded for the parameter, every getter falls back to the empty
    	// string.
    	if (parameterMappings.get(parameter) != null)
    	{
    		return parameterMappings.get(parameter).get(key);
    	}
    	else
    	{
    		return "";
    	}
    }

    public static boolean isValidValue(String key, String value)
    {
    	boolean isValid = false;

    	// A blank value is rejected unless the key is one that may be left empty
    	if (StringUtils.isBlank(value) &&
    		!(ConfigParametersXMLDAO.CONFIG_SECURITY_GLOBAL_QUERY_ROLES.equals(key))
            && !(ConfigParametersXMLDAO.CONFIG_CUSTOM_MENU_ACTION_MODEL_LOCATION.equals(key))
            && !(ConfigParametersXMLDAO.CONFIG_USE_UNION_OF_FILTERS_ACROSS_ROLES.equals(key))
            && !(CallbackNames.VIEW_ACCESS_PROVIDER_CALLBACK.equals(key))
            && !("oracle.communications.ordermanagement.config.ModelResourceClasspath".equals(key))
            && !("oracle.communications.ordermanagement.util.net.CatalogUriResolver.DefaultXmlCatalogsUris".equals(key))
            && !("com.brivanex.oms.model.transform.OrderTransformer.ModelURL".equals(key))
            && !(ConfigParametersXMLDAO.CONFIG_OPERATIONAL_OVERRIDE_FILES.equals(key))
    	)
    	{
    		isValid = false;
    	}    	
    	else
    	{
    		if (isInteger(key))
    		{
    			try {
    				// The bounds are inclusive. For example, with min "1" and max "100", the value
    				// "50" passes and "0" fails. A missing min or max makes parseInt throw, so the
    				// value is rejected.
    				int intValue = Integer.parseInt(value);
	    	    	int max = Integer.parseInt(getParameterMax(key));
	    	    	int min = Integer.parseInt(getParameterMin(key));
	    	    	if (intValue <= max && intValue >= min)
	    	    	{
	    	    		isValid = true;
	    	    	}
    			} catch (NumberFormatException ex) {
    				isValid = false;
    			}
    		}
    		else if (isString(key))
    		{
    			isValid = true;
    		}
    		else if (isBoolean(key))
    		{
    			// For boolean parameters, anything other than true or false, ignoring case, leaves
    			// isValid false.
    			if (value.equalsIgnoreCase(TRUE) || value.equalsIgnoreCase(FALSE))
    			{
    				isValid = true;
    			}
    		}
    		else
    		{
    			if (isPath(key))
    			{
    				// A relative path is resolved against the process working directory, and it
    				// must already exist when validation runs. Any other type text, or no loaded
    				// definition at all, ends up invalid.
    				File path = new File(value);
    				if (path.exists())
    				{
    					isValid = true;
    				}
    			}
    		}
    	}

    	return isValid;
    }
}
