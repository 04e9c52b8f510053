package oracle.communications.ordermanagement.metadata;

import java.util.Collection;

/**
 * Provider of metadata about a composite cartridge.
 * 
 */
public interface CompositeCartridgeDef extends CartridgeDef {

	/**
	 * @return a Collection containing the CartridgeDef's of all referenced cartridges directly by this cartridge
	 */
	abstract public Collection<CartridgeDef> getReferencedCartridges();
}
