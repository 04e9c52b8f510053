/*
 * Builds a static lookup from cartridge name and version to that cartridge's model variable
 * name/value pairs. setXmlObjects converts each loaded entry to a map keyed by its cartridge
 * properties, then replaces the shared table with one assignment, and getModelVariables reads from
 * that table.
 */
package com.brivanex.oms.model.base;

import com.oracle.xmlns.communications.ordermanagement.model.ModelVariableDocument;
import com.oracle.xmlns.communications.ordermanagement.model.ModelVariableType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class ModelVariableEntityProvider extends XmlEntityProvider {
	private static final Log log = LogFactory.getLog(ModelVariableEntityProvider.class);
	
	public static final String XML_TYPE = "modelVariable";

	/**
	 * Volatile, so a map assigned by a load is visible to other threads; it stays null until
	 * setXmlObjects runs for the first time.
	 */
	private static volatile HashMap<MultiKey, Map<String, String>> allModelVariables;
		
	public ModelVariableEntityProvider() {
		super(XML_TYPE);
	}
	
	@Override
	protected void setXmlObjects(List<? extends XmlObject> data) {
		String name = null;
		String version = null;
		HashMap<MultiKey, Map<String, String>> loadedModelVariables = new HashMap<MultiKey, Map<String, String>>();
		for (XmlObject entry : data) {
			ModelVariableType v = toModelVariableType(entry);
			if (loadedModelVariables.get(v.getName()) == null) {
				Map<String, String> modelVariablesPerCartridge = convertToMap(v.getEntryList());
				// The namespace comes from the document's first child and prefixes the cartridge
				// property names.
				String ns = entry.getDomNode().getFirstChild().getNamespaceURI();
				name = (String)entry.documentProperties().get(ns + ":CARTRIDGE_NAME");
				version = (String)entry.documentProperties().get(ns + ":CARTRIDGE_VERSION");
				MultiKey key = createKey(name, version);
				// A later entry with the same name and version replaces the map stored earlier.
				loadedModelVariables.put(key, modelVariablesPerCartridge);
			}
		}
		// The table is fully built before this single assignment, so readers never see a partly
		// filled map.
		allModelVariables = loadedModelVariables;
		if (log.isDebugEnabled()) {
			// Logs the name and version of the last entry processed.
			log.debug(" Cartridge Name " + name + " version " + version);
			for (Map.Entry<MultiKey, Map<String, String>> e : allModelVariables.entrySet()) {
				log.debug("name" + e.getKey() + " value " + e.getValue());
			}
		}

	}

	private static MultiKey createKey(String cartridgeName, String cartridgeVersion) {
		return new MultiKey(cartridgeName, cartridgeVersion);
	}
	
	private ModelVariableType toModelVariableType(XmlObject xmlObject) {
		return ((ModelVariableDocument) xmlObject).getModelVariable();
	}
	
	private Map<String, String> convertToMap(List<ModelVariableType.Entry> entryList) {
		Map<String, String> newModelVariable = new HashMap<String, String>();
		for (ModelVariableType.Entry entry : entryList) {
			// Entries with null or empty values are left out, so looking them up returns null just
			// as for names that were never defined.
			if (StringUtils.isNotEmpty(entry.getValue())) {
				newModelVariable.put(entry.getName(), entry.getValue());
			}
		}
		return newModelVariable;
	}

	public static Map<String, String> getModelVariables(String cartridgeName, String cartridgeVersion) {
		// Returns null for a name/version pair that has no entry.
		return allModelVariables.get(createKey(cartridgeName, cartridgeVersion));
	}

}
