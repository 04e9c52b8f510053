/*
 * Loads model variables for each cartridge and keeps them in a shared static map keyed by
 * cartridge name and version. setXmlObjects turns each document's entries into a name-to-value map
 * and then publishes the whole map in one assignment; getModelVariables looks up one cartridge's
 * map.
 */
package oracle.communications.ordermanagement.model.base;

import com.oracle.xmlns.communications.ordermanagement.model.ModelVariableDocument;
import com.oracle.xmlns.communications.ordermanagement.model.ModelVariableType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class ModelVariableEntityProvider extends XmlEntityProvider {

    private static final Log log = LogFactory.getLog(ModelVariableEntityProvider.class);

    public static final String XML_TYPE = "modelVariable";

    /**
     * Replaced as a whole on each load and never changed in place, so volatile makes each new map
     * visible to readers on other threads.
     */
    private static volatile HashMap<MultiKey, Map<String, String>> allModelVariables;

	public ModelVariableEntityProvider() {
		super(XML_TYPE);
	}

	@Override
	protected void setXmlObjects(List<? extends XmlObject> data) {

		String name = null;
		String version = null;

		// Filled locally so readers never see a half-built map.
		HashMap<MultiKey, Map<String, String>> loadedModelVariables = new HashMap<MultiKey, Map<String, String>>();

		for (XmlObject entry : data) {
			ModelVariableType v = toModelVariableType(entry);
			if (loadedModelVariables.get(v.getName())==null) {
				Map<String, String> modelVariablesPerCartridge = convertToMap(v.getEntryArray());
				// The cartridge properties are stored under keys qualified by the namespace of the
				// document's root element, for example ns + ":CARTRIDGE_NAME".
				String ns = entry.getDomNode().getFirstChild().getNamespaceURI();

				name = (String) entry.documentProperties().get(ns + ":CARTRIDGE_NAME");
				version = (String) entry.documentProperties().get(ns + ":CARTRIDGE_VERSION");
				MultiKey key = createKey(name, version);
				loadedModelVariables.put(key, modelVariablesPerCartridge);
			}
		}
		// A single reference swap: readers see either the old map or the complete new one.
		allModelVariables = loadedModelVariables;

		if (log.isDebugEnabled())  {
			// name and version hold only the values from the last entry read.
			log.debug(" Cartridge Name " + name + " version " + version);
			for (Map.Entry<MultiKey, Map<String, String>> e:allModelVariables.entrySet()) {
				log.debug("name" + e.getKey() + " value " +e.getValue());
			}
		}
	}

	private static MultiKey createKey(String cartridgeName, String cartridgeVersion) {
		return new MultiKey(cartridgeName, cartridgeVersion);
	}

	private ModelVariableType toModelVariableType(XmlObject xmlObject) {
        return ((ModelVariableDocument) xmlObject).getModelVariable();
    }

	private Map<String, String> convertToMap(
			com.oracle.xmlns.communications.ordermanagement.model.ModelVariableType.Entry[] entryArray) {
		Map<String, String> newModelVariable = new HashMap<String, String>();
		for (com.oracle.xmlns.communications.ordermanagement.model.ModelVariableType.Entry entry:entryArray) {
			// Entries with a null or empty value are dropped; a repeated name keeps the last
			// non-empty value.
			if  (StringUtils.isNotEmpty(entry.getValue()))
				newModelVariable.put(entry.getName(),entry.getValue());
		}
		return newModelVariable;
	}

    public static Map<String, String> getModelVariables(String cartridgeName, String cartridgeVersion) {
    	// Returns null when no variables were loaded for that name and version.
    	return allModelVariables.get(createKey(cartridgeName, cartridgeVersion));
    }
}
