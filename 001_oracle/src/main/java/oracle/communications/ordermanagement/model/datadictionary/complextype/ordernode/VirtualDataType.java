/*
 * Presents a model element as a data type. The mnemonic and business name come from the element's
 * name and description. Length, mask, lookups and storage kind depend on which element kind it is:
 * text, numeric, lookup or XML. Lookup values are built on the first getLookups call and cached,
 * and findLookupByCode searches that cached set.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.oracle.xmlns.communications.ordermanagement.model.LookupType;
import com.oracle.xmlns.communications.ordermanagement.model.NamedElementType;
import com.oracle.xmlns.communications.ordermanagement.model.NumericType;
import com.oracle.xmlns.communications.ordermanagement.model.TextType;
import com.oracle.xmlns.communications.ordermanagement.model.XmlType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VirtualDataType extends AbstractVirtualDataType
{
	private static final Log LOG = LogFactory.getLog(VirtualDataType.class);

	private static final long serialVersionUID = -4344982588301372526L;
	protected final NamedElementType metaObject;

	/**
	 * Stays null until the first getLookups call and is filled in once after that.
	 */
	protected Set<Lookup> lookups;

	public VirtualDataType(DataType dataType, NamedElementType metaObject, long cartridgeId)
	{
		super(dataType, cartridgeId);
		this.metaObject = metaObject;
	}

	@Override
	public String getMnemonic()
	{
		return metaObject.getName();
	}

	@Override
	public String getBusinessName()
	{
		return metaObject.getDescription();
	}

	@Override
	public int getLength()
	{
		// Returns -1 when the element is neither text nor numeric, or when it has no length set.
		// For example, a text element with length 40 returns 40.
		Integer length = -1;
		if (metaObject instanceof TextType)
		{
			TextType textType = (TextType) metaObject;
			if (textType.isSetLength())
			{
				length = textType.getLength();
			}
		}
		else if (metaObject instanceof NumericType)
		{
			NumericType numberType = (NumericType) metaObject;
			if (numberType.isSetLength())
			{
				length = numberType.getLength();
			}
		}
		return length;
	}

	@Override
	public String getMask()
	{
		// Starts from an empty string, so elements that are not text or numeric, or that have no
		// mask set, return "" rather than null.
		String mask = "";
		if (metaObject instanceof TextType)
		{
			TextType textType = (TextType) metaObject;
			if (textType.isSetMask())
			{
				mask = textType.getMask();
			}
		}
		else if (metaObject instanceof NumericType)
		{
			NumericType numberType = (NumericType) metaObject;
			if (numberType.isSetMask())
			{
				mask = numberType.getMask();
			}
		}
		return mask;
	}

	@Override
	public Set<Lookup> getLookups()
	{
		if (lookups == null)
		{
			// Elements that are not lookups get an empty set, and that empty set is cached too, so
			// the type check runs only once.
			Set<Lookup> tmplookups = new HashSet<Lookup>();
			if (metaObject instanceof LookupType)
			{
				LookupType lookupType = (LookupType) metaObject;
				tmplookups.addAll(createLookupSet(lookupType));
			}
			// The field is assigned only after the set is fully built, so it holds either null or
			// a complete set.
			lookups = tmplookups;
		}

		return lookups;
	}

	private Set<Lookup> createLookupSet(LookupType lookupType)
	{
		// A null entry list yields an empty set. Each entry becomes one Lookup built from its code
		// and description.
		Set<Lookup> tmplookups = new HashSet<Lookup>();
		List<LookupType.LookupEntry> lookupEntries = lookupType.getLookupEntryList();
		if (lookupEntries != null)
		{
			for (LookupType.LookupEntry lookupEntry : lookupEntries)
			{
				Lookup lookup = createLookup(lookupEntry.getCode(), lookupEntry.getDescription());
				tmplookups.add(lookup);
			}
		}
		return tmplookups;
	}

	@Override
	public Lookup findLookupByCode(String code)
	{
		// Returns null when no lookup has the given code. Because a HashSet has no fixed order,
		// which lookup is returned when several share a code is not fixed.
		Lookup foundLookup = null;
		Set<Lookup> alllookups = getLookups();
		for (Lookup lookup : alllookups)
		{
			if (lookup.getCode().equals(code))
			{
				foundLookup = lookup;
				break;
			}
		}
		return foundLookup;
	}

	@Override
	public boolean isNumericStorage()
	{
		return metaObject instanceof NumericType;
	}

	@Override
	public boolean isTextStorage()
	{
		// text storage if not number or clob
		return !isNumericStorage() && !isClobStorage();
	}

	@Override
	public boolean isClobStorage()
	{
		return metaObject instanceof XmlType;
	}

	/**
	 * Determines if the data type is significant; defaults to true when not set.
	 * 
	 * @return result
	 */
	@Override
	public boolean isSignificant()
	{
		Boolean significant = Boolean.TRUE;
		if (metaObject != null && metaObject.isSetSignificant())
		{
			// If reading the flag throws, the error is logged and the default of true is kept.
			try
			{
				significant = metaObject.getSignificant();
			}
			catch (Exception e)
			{
				LOG.error("Error on getting significant setting", e);
			}
		}
		return significant;
	}
}
