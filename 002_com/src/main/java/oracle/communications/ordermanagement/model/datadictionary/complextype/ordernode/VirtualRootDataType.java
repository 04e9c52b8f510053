package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.util.Set;

/**
 * DataType implementation for the root of a complex type.
 * This is on top of a 'real' data type and takes its
 * mnemonic and business name from the complex type's name
 * 
 *
 */
public class VirtualRootDataType extends AbstractVirtualDataType {	

	private static final long serialVersionUID = -6282776509862022563L;

	private final ComplexType type;

	public VirtualRootDataType(final DataType dataType, final ComplexType type, final long cartridgeId) {
	    
	    super(dataType, cartridgeId);
		this.type = type;
	}

	@Override
	public String getMnemonic() {

		return type.getName();
	}

	@Override
	public String getBusinessName() {

		return type.getName();
	}

	@Override
	public int getLength() {

		// The root type has no storage of its own, so length is 0, mask and lookups are null, and
		// every storage check is false.
		return 0;
	}

	@Override
	public String getMask() {
		// Callers must handle null here, unlike VirtualDataType, which returns an empty string.
		return null;
	}

	@Override
	public Set<Lookup> getLookups() {
		// null rather than an empty set; callers must check before iterating.
		return null;
	}
	
	@Override
	public Lookup findLookupByCode(final String code) {
		return null;
	}

	@Override
	public boolean isNumericStorage() {

	    return false;
	}

	@Override
	public boolean isTextStorage() {

	    return false;
	}
	
	@Override
	public boolean isClobStorage() {

		return false;
	}
	
	@Override
	public boolean isSignificant() {

		return false;
	}
}
