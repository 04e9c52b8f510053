package oracle.communications.ordermanagement.model;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.order.IDEntity;

/**
 * An IDEntity that belongs to a cartridge. The cartridge may be set directly or resolved lazily
 * through the meta data accessor. The namespace is taken from that cartridge.
 */
public interface MnemonicEntity extends IDEntity  {
    /**
     * The cartridge definition that this entity belongs to
     * @return the cartridge, returns null if no cartridge is associated
     * 			with the mnemonic entity
     */
    public CartridgeDef getCartridge();
    
    /**
     * Sets the cartridge
     * @param cartridge def
     */
    public void setCartridge(CartridgeDef cartridge);
    
    /**
     * The namespace of the cartridge for this configurable
     * @return the namespace
     */
    public String getNamespace();

    /**
     * The cartridge meta data accessor that can be used to resolve the
     * lazy-loaded cartridge object associated with this mnemonic entity.
     *
     * @return the meta data accessor; may return {@link MnemonicEntitySupport#NO_METADATA_ACCESSOR}
     * 		   if this entity has no meta data accessor.
     */
    public IDEntityMetaDataAccessor<CartridgeDef> getCartridgeMetaDataAccessor();
}
