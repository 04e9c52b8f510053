/*
 * Metadata accessor that knows only a cartridge ID and resolves it to a placeholder CartridgeDef
 * carrying that ID. The other resolve overloads throw UnsupportedOperationException, so only the
 * no-argument resolve() is usable.
 */
package oracle.communications.ordermanagement.metadata;

import java.util.Date;
import java.util.Locale;

public class CartridgeIDOnlyProviderMetaDataAccessor implements IDEntityMetaDataAccessor<CartridgeDef> {

	private static final long serialVersionUID = 3619494553135828757L;
	
	final long cartridgeID;
	
    public CartridgeIDOnlyProviderMetaDataAccessor(long cartridgeID) {
        this.cartridgeID = cartridgeID;
    }
    
    @Override
    public CartridgeDef resolve() {

    	// A new anonymous object is built on every call; it captures cartridgeID, and getID is the
    	// only method that returns real data.
    	return new CartridgeDef() {
			
			@Override
			public long getID() {
				return cartridgeID;
			}
			
			@Override
			public String getDescription() {
				// With assertions enabled (-ea) this throws AssertionError; without them it
				// returns null. Every other accessor here that starts with assert false behaves
				// the same way.
				assert false;
				return null;
			}
			
			@Override
			public boolean isDefaultVersion() {
				assert false;
				return false;
			}
			
			@Override
			public String getVersion() {
				assert false;
				return null;
			}
			
			@Override
			public String getValue() {
				assert false;
				return null;
			}
			
			@Override
			public Date getTimeStamp() {
				assert false;
				return null;
			}
			
			@Override
			public String getMnemonic() {
				assert false;
				return null;
			}
			
			@Override
			public String getDescription(Locale locale) {
				assert false;
				return null;
			}

			@Override
            public String getCheckSum() {
                assert false;
                return null;
            }

            @Override
            public String getBuildId() {
                assert false;
                return null;
            }

            @Override
            public Date getLastUpdate() {
            		// Returns the current time on each call, so two calls usually yield different
            		// dates.
            		return new Date();
            }

            @Override
            public CartridgeType getCartridgeType() {
                return null;
            }

            @Override
            public String getCopyright() {
                return "";
            }

            @Override
            public String getLicense() {
                return "";
            }

            @Override
            public String getVendor() {
                return "";
            }

            @Override
            public String getTargetApplication() {
                return null;
            }

		};
	}
    
    @Override
    public CartridgeDef resolve(Long entityID) {
        throw new UnsupportedOperationException("resolve(Long) is not implemented on this type");
    }

    @Override
    public CartridgeDef resolve(Long entityID, Long... otherEntityIDs) {
        throw new UnsupportedOperationException("resolve(Long, Long...) is not implemented on this type");
    }
}
