/*
 * A DataType that sits on an underlying data type but takes its mnemonic, description, length,
 * mask, lookups, storage kind and significance from a model element. Each getter checks the
 * element's concrete kind (text, numeric, date, date-time, lookup or XML) and picks the matching
 * setting. The mnemonic is captured from the element name at construction. Lookups are built on
 * first request and cached.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.metadatahandler.model.DataDictionary.Date;
import com.brivanex.oms.metadatahandler.model.DataDictionary.DateTime;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.oracle.xmlns.communications.ordermanagement.model.DateTimeType;
import com.oracle.xmlns.communications.ordermanagement.model.DateType;
import com.oracle.xmlns.communications.ordermanagement.model.LookupType;
import com.oracle.xmlns.communications.ordermanagement.model.NamedElementType;
import com.oracle.xmlns.communications.ordermanagement.model.NumericType;
import com.oracle.xmlns.communications.ordermanagement.model.TextType;
import com.oracle.xmlns.communications.ordermanagement.model.XmlType;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataType implementation for complex data types.
 * This is on top of a 'real' data type as the complex types
 * still need to be implemented in terms of text, numeric 
 * or clob types
 * 
 *
 */
public class VirtualDataType extends AbstractVirtualDataType {	

	private static final Log LOG = LogFactory.getLog(VirtualDataType.class);
	private static final long serialVersionUID = -4344982588301372526L;
	
	protected final NamedElementType metaObject;
	protected Set<Lookup> lookups;
	/**
	 * Copied once from the element name, so a later rename of the element is not reflected here.
	 */
	private final String mnemonic;

	public VirtualDataType(final DataType dataType, final NamedElementType _metaObject, final long cartridgeId) {
	    
	    super(dataType, cartridgeId);
		this.metaObject = _metaObject;
		this.mnemonic = _metaObject.getName();
	}
	
	@Override
	public String getMnemonic() {
		return this.mnemonic;
	}
	
	@Override
	public String getBusinessName() {
		return metaObject.getDescription();
	}
	
	@Override
	public int getLength() {

		// -1 is returned when the element is neither text nor numeric, or when its length is not
		// set. For example, a text element with length 40 gives 40, and a date element gives -1.
		Integer length = -1;

		if (metaObject instanceof TextType) {

			TextType textType = (TextType) metaObject; 

			if (textType.isSetLength()) {

				length = textType.getLength();
			} 
		} else if (metaObject instanceof NumericType) {

			NumericType numberType = (NumericType) metaObject; 

			if (numberType.isSetLength()) {

				length = numberType.getLength();
			}
		} 

		return length;
	}

	@Override
	public String getMask() {

		// An empty string, not null, is the default for elements with no mask. Date and date-time
		// elements always use the fixed masks of the data dictionary Date and DateTime classes,
		// ignoring the element.
		String mask = "";

		if (metaObject instanceof TextType) {

			TextType textType = (TextType) metaObject; 

			if (textType.isSetMask()) {

				mask = textType.getMask();
			} 
		} else if (metaObject instanceof NumericType) {

			NumericType numberType = (NumericType) metaObject; 

			if (numberType.isSetMask()) {

				mask = numberType.getMask();
			}
		} else if (metaObject instanceof DateType) {
			
			mask = Date.mask;
			
		} else if (metaObject instanceof DateTimeType) {
			
			mask = DateTime.mask;
		}
		
		return mask;
	}

	@Override
	public Set<Lookup> getLookups() {

		// Built on first call and then reused. Non-lookup elements get an empty set, which is also
		// cached, so later calls return the same instance.
		if (this.lookups == null) {

			Set<Lookup> tmplookups = new HashSet<Lookup>();

			if (metaObject instanceof LookupType) {

				LookupType lookupType = (LookupType) metaObject;

				tmplookups.addAll(createLookupSet(lookupType));
			} 

			this.lookups = tmplookups;
		}

		return this.lookups;
	}

	private Set<Lookup> createLookupSet(final LookupType lookupType) {

		Set<Lookup> tmplookups = new HashSet<Lookup>();

		LookupType.LookupEntry[] lookupEntries = lookupType.getLookupEntryArray();

		// A null entry array yields an empty set rather than an error.
		if (lookupEntries != null) {

			for (final LookupType.LookupEntry lookupEntry : lookupEntries) {

				final Lookup lookup = createLookup(lookupEntry.getCode(), lookupEntry.getDescription());
				tmplookups.add(lookup);
			}
		}

		return tmplookups;
	}
	
	@Override
	public Lookup findLookupByCode(final String code) {
		
		Lookup foundLookup = null;
		final Set<Lookup> alllookups = this.getLookups();
		
		for (final Lookup lookup : alllookups) {
			
			// Iteration order of the HashSet is not defined, so if two lookups share a code,
			// either may be returned. A null code argument matches nothing and gives null.
			if (lookup.getCode().equals(code)) {
				
				foundLookup = lookup;
				break;
			}
		}
		
		return foundLookup;
	}

	@Override
	public boolean isNumericStorage() {
	    
		return metaObject instanceof NumericType;
	}

	@Override
	public boolean isTextStorage() {
	    
		// Text storage is the fallback for every element that is not numeric or XML. Date,
		// date-time and lookup elements therefore report text storage.
		return !isNumericStorage() && !isClobStorage();
	}
	
	@Override
	public boolean isClobStorage() {
	    
		return metaObject instanceof XmlType;
	}
	
	@Override
	public boolean isSignificant() {
		// Defaults to true. It stays true when the element is null, when its flag is unset, or
		// when reading the flag throws, in which case the error is logged.
		Boolean significant = true;
		if(metaObject!=null && metaObject.isSetSignificant()){
			try{
				significant = metaObject.getSignificant();
			}catch(Exception e){
				LOG.error("Error on getting significant setting", e);
			}
		}
		return significant;
	}
}
