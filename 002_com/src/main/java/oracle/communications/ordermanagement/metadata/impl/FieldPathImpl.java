/*
 * Represents a field path such as "/a/b/c" as three position-aligned lists: the segment names, a
 * set of numeric indexes per segment, and the NamespaceHelper parsed from each segment. String
 * constructors go through parse, which seeds a root "/" entry and then splits the text with
 * buildFromString and split, where quoted values may contain '/'. getPath rebuilds the text from
 * the helpers and indexes and caches it, and each mutator clears that cache and the cached hash.
 * Equality and hashing use the names, the index sets and the user data, but not the helpers or the
 * cached text.
 */
package oracle.communications.ordermanagement.metadata.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.metadata.FieldPathDef;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class FieldPathImpl implements FieldPathDef
{
	/**
	 * Marker wrapped around a counter to build placeholder tokens that stand in for quoted values
	 * while a path is split on '/'.
	 */
	private static final String VALUE_TOKEN = "__value__";
	
	/**
	 * Matches one single-quoted value, including its quotes; a lone unmatched quote does not match
	 * and is split like ordinary text.
	 */
	private static final Pattern CONVERT_VALUE_PATTERN = 
					Pattern.compile("'[^']*'"); 
	
	private static final Pattern UNCONVERT_VALUE_PATTERN = 
					Pattern.compile(VALUE_TOKEN+"[0-9]*"+VALUE_TOKEN); 
	
	
	// Duplicate memory data, but it will save effort to append and split 
	// path every time.
	private String path;
	/**
	 * Kept parallel to mnemonics and indices by the constructors, parse and insertPath; getPath
	 * walks it by position against indices.
	 */
	private List<NamespaceHelper> pathList = new ArrayList<NamespaceHelper>();
	
    private final List<String>	mnemonics;
	private final List<Set<Long>>	indices;
	
	/**
	 * Zero means the hash has not been computed; every mutator resets it so hashCode recomputes.
	 */
	private int hashCode = 0;
	
	private Object userData = null;

	public FieldPathImpl(String path)
	{
		// Resolves to the Collection<Long> overload, so the path is parsed and no extra indexes
		// are applied.
		this(path , Collections.<Long>emptyList());
	}
	
	public FieldPathImpl(String path, Collection<Long> indexesAtEnd)
	{
		this(path , new ArrayList<Set<Long>>());
		
		if(CollectionUtils.isNotEmpty(indexesAtEnd))
		{
			// With a parsed path, the last position is the final segment, or the root when the
			// path is empty. The no-index marker is removed first so the set holds only the
			// supplied indexes.
			Collection<Long> lastIndexes = indices.get(size()-1);// get last index
			
			lastIndexes.remove(NO_INDEX_SPECIFIED_AS_LONG);
			
			indices.get(indices.size()-1).addAll(indexesAtEnd);// apply
		}
	}
	
	public FieldPathImpl(List<String> mnemonics, int indexesPos, Collection<Long> indexesAtPos)
	{
		this(mnemonics);
		
		if(CollectionUtils.isNotEmpty(indexesAtPos))
		{
			Collection<Long> lastIndexes = indices.get(indexesPos);// get indexes at position
			
			lastIndexes.remove(NO_INDEX_SPECIFIED_AS_LONG);
			
			indices.get(indexesPos).addAll(indexesAtPos);// apply
		}
	}
	
	public FieldPathImpl(String path, int indexesPos, Collection<Long> indexesAtPos)
	{
		this(path , new ArrayList<Set<Long>>());
		
		if(CollectionUtils.isNotEmpty(indexesAtPos))
		{
			Collection<Long> lastIndexes = indices.get(indexesPos);// get indexes at position
			
			lastIndexes.remove(NO_INDEX_SPECIFIED_AS_LONG);
			
			indices.get(indexesPos).addAll(indexesAtPos);// apply
		}
	}
	
	public FieldPathImpl(String path, List<Set<Long>> indices)
	{
		// The supplied index list becomes this instance's live list, but parse clears it and
		// refills it from the text, so any indexes passed in are discarded.
		this(new ArrayList<String>(), indices);
		parse(path);
	}
	
	public FieldPathImpl(List<String> mnemonics)
	{
		// Unlike parse, no root "/" entry is added, so position 0 is the first supplied segment.
		pathList.clear();
		
		this.indices = new ArrayList<Set<Long>>(mnemonics.size());
		
		this.mnemonics = new ArrayList<String>(mnemonics.size());

		for(String mnemonic : mnemonics)
		{
			NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(mnemonic);
			pathList.add(nameHelper);
			
			if(nameHelper.isComplexType())
			{
				this.mnemonics.add(nameHelper.getMnemonicAndType());
			}
			else
			{
				this.mnemonics.add(nameHelper.getMnemonic());
			}
			
			// Each segment gets exactly one index entry, the marker when its helper carries no
			// index id, keeping indices the same length as mnemonics.
			if(StringUtils.isEmpty(nameHelper.getIndexId()))
			{
				appendIndex(NO_INDEX_SPECIFIED_AS_LONG);
			}
			else
			{
				appendIndex(Long.valueOf(nameHelper.getIndexId()));				
			}
		}
	}

	public FieldPathImpl(List<String> mnemonics, List<Set<Long>> indices)
	{
		pathList.clear();
		
		// Stored without copying and not filled here; the caller must supply one set per name or
		// size() will reset both lists.
		this.indices = indices;
		
		this.mnemonics = new ArrayList<String>(mnemonics.size());

		for(String mnemonic : mnemonics)
		{
			NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(mnemonic);
			pathList.add(nameHelper);
			
			if(nameHelper.isComplexType())
			{
				this.mnemonics.add(nameHelper.getMnemonicAndType());
			}
			else
			{
				this.mnemonics.add(nameHelper.getMnemonic());
			}
		}
	}
	
	public FieldPathImpl()
	{
		// "/" splits into no segments, so the result holds only the root entry.
		this("/");
	}

	@Override
	public int size()
	{
		// A length mismatch clears both name and index lists and reports 0; pathList is left as it
		// is.
		if(mnemonics.size() != indices.size())
		{
			// inconsistent state: reset both lists
			mnemonics.clear();
			indices.clear();
			return 0;
		}
		return mnemonics.size();
	}

	@Override
	public String getMnemonicAt(int index)
	{
		// Out-of-range positions past the end give null; a negative position still throws from the
		// list.
		if(index < mnemonics.size())
		{
			return this.mnemonics.get(index);
		}
		else
		{
			return null;
		}
	}

	@Override
	public Set<Long> getIndexAsLongAt(int index)
	{
		if(index < indices.size())
		{
			return this.indices.get(index);
		}
		else
		{
			return null;
		}
	}

	@Override
	public boolean isIndexSpecified(int index)
	{
		// True if at least one value in the set is a real index; for example {marker, 3} gives
		// true.
		Collection<Long> indices = getIndexAsLongAt(index);
		if(CollectionUtils.isNotEmpty(indices))
		{
			for(Long indexValue : indices)
			{
				boolean result = isValidIndex(indexValue);
				if(result)
				{
					return result;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isValidIndex(Long indexValue)
	{
		if(indexValue == null)
		{
			return false;
		}
		// Any non-null value counts as valid unless it is the NO_INDEX_SPECIFIED_AS_LONG marker.
		return (indexValue != NO_INDEX_SPECIFIED_AS_LONG);
	}
	
	/**
	 * Convenience method for appending to the current path.
	 * @param mnemonic Mnemonic to append to the path.
	 * @param index "-" for no index specified.
	 */
	protected void appendPath(String mnemonic, String index)
	{
		hashCode = 0;
		if ("-".equals(index))
		{
			appendPath(mnemonic, NO_INDEX_SPECIFIED_AS_LONG);
		}
		else
		{
			// A value that is neither "-" nor numeric makes Long.valueOf throw
			// NumberFormatException.
			appendPath(mnemonic, Long.valueOf(index));
		}
	}
	
	private void insertIndex(int position, Long index)
	{
		hashCode = 0;
		// A null index is stored as a set holding null, which isValidIndex treats as unspecified.
		Set<Long> indexes = new HashSet<Long>(1);
		indexes.add(index);
		indices.add(position, indexes);
	}

	private void appendIndex(Long index)
	{
		hashCode = 0;
		Set<Long> indexes = new HashSet<Long>(1);
		indexes.add(index);
		indices.add(indexes);
	}

	@Override
	public void insertPath(int position, String mnemonic, Long index)
	{
		// Position applies to all three lists; insertPath is the only mutator that updates
		// pathList along with mnemonics and indices.
		NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(mnemonic);
		if(index == null)
		{
			nameHelper.setIndexId(null);
		}
		else
		{
			nameHelper.setIndexId(String.valueOf(index));
		}
		hashCode = 0;
		pathList.add(position, nameHelper);
		if(nameHelper.isComplexType())
		{
			mnemonics.add(position, nameHelper.getMnemonicAndType());
		}
		else
		{
			mnemonics.add(position, nameHelper.getMnemonic());
		}
		
		insertIndex(position, index);
		// Clearing the cached text makes the next getPath rebuild it with the inserted segment.
		path = null;
	}

	/**
	 * Convenience method for appending to the current path.
	 * @param mnemonic Mnemonic to append to the path.
	 * @param index NO_INDEX_SPECIFIED_AS_LONG for no index specified.
	 */
	protected void appendPath(String mnemonic, Long index)
	{
		hashCode = 0;
		// Only mnemonics and indices grow here; parse adds the matching helper to pathList itself
		// before calling this.
		mnemonics.add(mnemonic);
		appendIndex(index);
		path = null;
	}

	@Override
	public List<String> getMnemonics()
	{
		return Collections.unmodifiableList(this.mnemonics);
	}

	/**
	 * Finds the first position, starting at the start position, that has a specified index.
	 * @param startPos Position to start searching from.
	 * @return Position with a specified index, or -1 if there isn't one.
	 */
	@Override
	public int nextIndex(int startPos)
	{
		// Example: with sets [{marker}, {marker}, {4}], nextIndex(0) returns 2 and nextIndex(3)
		// returns -1.
		for(int index = startPos; index < indices.size(); ++index)
		{
			Collection<Long> values = indices.get(index);
			if(CollectionUtils.isNotEmpty(values))
			{
				for(Long value : values)
				{
					if(isValidIndex(value))
					{
						return index;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Parses a path into its component parts.
	 * @param path The path to parse.
	 */
	protected void parse(String path)
	{
		
		hashCode = 0;
		this.path = null;
		pathList.clear();
		mnemonics.clear();
		// Clearing all three lists first lets parse rebuild an existing instance from new text.
		indices.clear();

		//First lets make sure that first element is '/' , in case path starts accidentally with something else
		pathList.add(NamespaceHelper.createNamespaceHelper("/"));
		//Root element carries no index
		appendPath("/", NO_INDEX_SPECIFIED_AS_LONG);
		
		// Example: "/a/b" gives ["a", "b"], so the lists end up as the root plus two segments.
		List<String> subPaths = buildFromString(path);
		if(subPaths != null)
		{
			for(String subPath : subPaths)
			{
				NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(subPath);
				pathList.add(nameHelper);
				
				String mnemonic;
				if(nameHelper.isComplexType())
				{
					mnemonic = nameHelper.getMnemonicAndType();
				}
				else
				{
					mnemonic = nameHelper.getMnemonic();
				}
				
				if(StringUtils.isEmpty(nameHelper.getIndexId()))
				{
					appendPath(mnemonic,NO_INDEX_SPECIFIED_AS_LONG);
				}
				else
				{
					appendPath(mnemonic, Long.valueOf(nameHelper.getIndexId()));
				}
				
			}
		}
	}
	
	@Override
	public String getPath()
	{
		if(this.path == null)
		{
			StringBuilder buff = new StringBuilder();
			int counter = 0;
			for(NamespaceHelper nameHelper : pathList)
			{
				// Only the first element of the set is written back to the helper; with several
				// indexes in a HashSet, which one that is is not fixed.
				Collection<Long> indexes = indices.get(counter); 
				if(CollectionUtils.isNotEmpty(indexes))
				{
					Long index = indexes.iterator().next();
					if(isValidIndex(index))
					{
						nameHelper.setIndexId(String.valueOf(index));
					}
					else
					{
						nameHelper.setIndexId(null);
					}
				}
				else
				{
					nameHelper.setIndexId(null);
				}

				// The root is written bare, without an index.
				if("/".equals(nameHelper.getMnemonic()))
				{
					buff.append(nameHelper.getMnemonic());
				}
				else if(nameHelper.isComplexType())
				{
					buff.append(nameHelper.getMnemonicAndTypeWithIndexIfPersent());
				}
				else
				{
					buff.append(nameHelper.getMnemonicWithIndexIfPersent());
				}
				
				counter++;
				// The separator goes after every non-root entry except the last; with [/, a, b]
				// the output is "/", then a, then "/", then b, each with its index if present.
				if(!"/".equals(nameHelper.getMnemonic()) && counter > 1 && counter < pathList.size() )
				{
					buff.append("/");
				}
			}
			
			this.path = buff.toString();
		}
		return path;
	}
	
	@Override
	public String toString()
	{
		// Fills the cached path field first so the reflective dump shows the text form.
		getPath();
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
	
	@Override
	public int hashCode()
	{
		// If the computed hash happens to be 0, it is recomputed on every call.
		if(hashCode == 0)
		{
			hashCode = new HashCodeBuilder()
					.append(this.mnemonics)
					.append(this.indices)
					.append(getUserData())
					.toHashCode();
		}
		
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof FieldPathImpl)
		{
			FieldPathImpl other = (FieldPathImpl)obj;
			// Compares the same fields hashCode uses, so equal paths hash alike; helpers and
			// cached text are ignored.
			return new EqualsBuilder()
				.append(mnemonics, other.mnemonics)
				.append(indices, other.indices)
				.append(getUserData(), other.getUserData())
				.isEquals();
		}
		return false;
	}
	
	@Override
	public Object getUserData()
	{
		return userData;
	}
	
	@Override
	public void setUserData(Object userData)
	{
		hashCode = 0;
		this.userData = userData;
	}

	@Override
	public boolean isValidIndex(Collection<Long> indexValues)
	{
		// Requires every value to be a real index; a null or empty collection gives false.
		if(CollectionUtils.isNotEmpty(indexValues))
		{
			for(Long indexValue : indexValues)
			{
				if(!isValidIndex(indexValue))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public List<Set<Long>> getIndices()
	{
		return Collections.unmodifiableList(indices);
	}

	
	/**
	 * Splits a field path string into its non-empty segments.
	 * Quoted values inside a segment may contain '/'.
	 * 
	 * @param pathString the field path, with or without a leading '/'
	 * @return a list of path segment strings
	 */
	public static List<String> buildFromString(String pathString)
	{
		if (pathString == null)
			return Collections.emptyList();
		String normalized;
		if(pathString.startsWith("/"))
		{
			// Only one leading slash is stripped; remaining empty segments are filtered below.
			normalized = pathString.substring(1);
		}
		else
		{
			normalized = pathString;
		}
		String[] mnemonics = split(normalized);
		List<String> path = new LinkedList<String>();
		for (String mnemonic : mnemonics)
		{
			if(!"".equals(mnemonic))//Ignoring empty ones
			{
				path.add(mnemonic);
			}
		}
		return path;
	}

	/**
	 * Helper method: split a path based on '/' delimiter.
	 * @param fieldPath to be split
	 * @return array of '/' delimited strings
	 */
	protected final static String[] split(String fieldPath) {
		
		// Double quotes become single quotes so one pattern handles both, and returned segments
		// keep the single-quote form.
		String normalizedPath = fieldPath.replaceAll("\"", "'");
		
		// seed for token numbers that are unique within this call
		long bracseIndex = System.currentTimeMillis();
		
		Map<String, String> valuesMap = new HashMap<String, String>();
		
		StringBuffer fieldPathBuilder = new StringBuffer();

		// convert quoted values, replace all values by tokens
		Matcher matter = CONVERT_VALUE_PATTERN.matcher(normalizedPath);
		while (matter.find())
		{
			String value = matter.group();
			// Keys come from an incrementing counter, so each quoted value in this call gets a
			// distinct token; the token holds only letters, digits and underscores and is safe as
			// a replacement string.
			String valueKey = VALUE_TOKEN+ (bracseIndex++)+VALUE_TOKEN;
			valuesMap.put(valueKey, value);
			matter.appendReplacement(fieldPathBuilder, valueKey);
		}
		matter.appendTail(fieldPathBuilder);
		
		ArrayList<String> pathsArray = new ArrayList<String>();
		
		// Example: a/b='x/y' becomes a/b=<token> here, splits into "a" and "b=<token>", and the
		// loop below restores "b='x/y'".
		String[] paths = fieldPathBuilder.toString().split("/");
		
		// unconvert tokens
		for(String path : paths)
		{
			StringBuffer pathBuilder = new StringBuffer();
			
			Matcher convertedValueMatter = UNCONVERT_VALUE_PATTERN.matcher(path);
			while (convertedValueMatter.find())
			{
				String valueKey = convertedValueMatter.group();
				String value = valuesMap.get(valueKey);
				// Token-like text with no stored value is left unchanged.
				if (value != null)
				{
					convertedValueMatter.appendReplacement(pathBuilder, 
									Matcher.quoteReplacement(value));
				}
			}
			convertedValueMatter.appendTail(pathBuilder);
			
			if (pathBuilder.toString().length() > 0) {
				pathsArray.add(pathBuilder.toString());
			}
		}
		
		return pathsArray.toArray(new String[pathsArray.size()]);
	}

	@Override
	public String getMnemonicAndTypeAt(int index)
	{
		// Reads from pathList, so positions follow the helpers; a non-complex segment still
		// returns the helper's mnemonic-and-type form.
		if(index < pathList.size())
		{
			return pathList.get(index).getMnemonicAndType();
		}
		else
		{
			return null;
		}
	}

	@Override
	public NamespaceHelper getNamespaceHelper(int index)
	{
		if(index < pathList.size())
		{
			return pathList.get(index);
		}
		else
		{
			return null;
		}
	}
}
