/*
 * Records which template nodes refer to which other nodes, kept separately per cartridge ID. Each
 * cartridge gets a BiDirectionOneToManyMap whose keys are referenced mnemonic paths and whose
 * values are the paths of the nodes pointing at them, so one referenced node can have many
 * referencing ones. Every public method first resolves the cartridge's map through
 * getRelationsMap.
 */
package oracle.communications.ordermanagement.model.detadictionary;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.util.BiDirectionOneToManyMap;

public class ReferenceRelationsProvider implements Serializable {

	private static final long serialVersionUID = 544182169402881387L;
	private final Map<Long, BiDirectionOneToManyMap<MnemonicPath, MnemonicPath>> cartridgeMap;

	public ReferenceRelationsProvider() {
		this.cartridgeMap = new HashMap<Long, BiDirectionOneToManyMap<MnemonicPath, MnemonicPath>>();
	}

	public void addReference(MasterOrderTemplateNode reference, MasterOrderTemplateNode referenced) {
		BiDirectionOneToManyMap<MnemonicPath, MnemonicPath> relationsMap = getRelationsMap(reference);
		// The referenced path is the key and the reference path the value, which is why
		// isReferenceNode checks values and isReferencedNode checks keys.
		relationsMap.put(referenced.getMnemonicPath(), reference.getMnemonicPath());
	}

	public boolean isReferenceNode(MasterOrderTemplateNode reference) {
		BiDirectionOneToManyMap<MnemonicPath, MnemonicPath> relationsMap = getRelationsMap(reference);
		return relationsMap.containsValue(reference.getMnemonicPath());
	}

	public boolean isReferencedNode(MasterOrderTemplateNode referenced) {
		BiDirectionOneToManyMap<MnemonicPath, MnemonicPath> relationsMap = getRelationsMap(referenced);
		return relationsMap.containsKey(referenced.getMnemonicPath());
	}

	public MnemonicPath getReferencedNode(MasterOrderTemplateNode reference) {
		BiDirectionOneToManyMap<MnemonicPath, MnemonicPath> relationsMap = getRelationsMap(reference);
		return relationsMap.key(reference.getMnemonicPath());
	}

	/**
	 * Creates and stores an empty map for an unseen cartridge ID, so even the query methods add an
	 * entry to cartridgeMap on first use; a null ID is stored under HashMap's null key.
	 */
	private BiDirectionOneToManyMap<MnemonicPath, MnemonicPath> getRelationsMap(MasterOrderTemplateNode reference) {
		BiDirectionOneToManyMap<MnemonicPath, MnemonicPath> relationsMap = null;
		Long cartridgeID = reference.getCartridgeID();
		if (cartridgeMap.containsKey(cartridgeID)) {
			relationsMap = cartridgeMap.get(cartridgeID);
		} else {
			relationsMap = new BiDirectionOneToManyMap<MnemonicPath, MnemonicPath>();
			cartridgeMap.put(cartridgeID, relationsMap);
		}
		return relationsMap;
	}
	


}
