package oracle.communications.ordermanagement.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;

/**
 * Provides metadata about a OSM Data Dictionary field path 
 * thats usually represented in XPath Format
 * 
 */
public interface FieldPathDef {
  public static final String _PS_ = "/";
  public static final String _L_PREDICATE = "[";
  public static final String _L_IDX = "[@index='";
  public static final String IDX_R_ = "']";
  public static final String NO_INDEX_SPECIFIED = "-";
  /**
   * Both "no index" markers as Long or String are null, so callers must null-check instead of
   * comparing with "-".
   */
  public static final Long NO_INDEX_SPECIFIED_AS_LONG = null;
  public static final String XML_SEPERATOR = "/";
  public static final String EMPTY_STRING = "";
  public static final String XML_ROOT_MNEMONIC = "/";
  public static final String _S_TYPE = "[@type='{";
  public static final String TYPE_RCB = "}";
  public static final String TYPE_E_ = "'";
  public static final String _S_IDX = " and @index='";
  public static final String IDX_E_ = "']";
  public static final String NO_INDEX_SPECIFIED_AS_STRING = null;
  /**
   * Get the size of the field path definition
   * @return
   */
  public int size();
  
  /**
   * Provides the mnemonic present at the given index
   * @param idx
   * @return mneomnic
   */
  public String getMnemonicAt(int idx); 

  /**
   * Provides the mnemonic with optional {type} specification, present at the given index
   * @param idx
   * @return mneomnic
   */
  public String getMnemonicAndTypeAt(int idx);
  
  /**
   * Gets the namespace of the data dictionary definition at the given index,
   * maybe used to resolve the accessor at the given index.
   * @param idx
   * @return
   */
  public NamespaceHelper getNamespaceHelper(int idx);
  
  /**
   * Gets the indices (if specified) as Longs at the given location.
   * @param idx
   * @return index index  for a multi valued element 
   */
  public Set<Long> getIndexAsLongAt(int idx);
  
	/**
	 * Returns the list of all indices.
	 * 
	 * @return
	 */
	public List<Set<Long>> getIndices();
  
  /**
  * check if the given index is specified at the given location.
  * @param idx
  * @return boolean 
  */
  public boolean isIndexSpecified(int idx);
  
  
  /**
   * Is the set of given indices valid for this field
   * @param indices
   * @return validity of field
   */
  public boolean isValidIndex(final Collection<Long> indices);


  /**
  * Is the given index value valid for this field
  * @param index
  * @return validity of field
  */
  public boolean isValidIndex(final Long index);

  /**
  * Inserts a new node at the given index to the current data dictionary definition.
  * @param idx
  * @param mnemonic
  * @param index
  */
  public void insertPath(int idx, String mnemonic, Long index);

  /**
  * Gets the list of mnemonics stored in this path definition.
  * 
  * @return Mnemonics
  */
	public List<String> getMnemonics();
  
  /**
  * Gets the index of the next node under the given data dictionary definition.
  * 
  * @param idx
  * @return the index of the next node
  */
  public int nextIndex(int idx);

  /**
   * Provides the full dump of the current data dictionary
   * definition as a string.
   * @return definition as a String
   */
  public String getPath();

  /**
   * @return an Object.
   */
  public Object getUserData();
  
  /**
   * Stores an object in userData. This can be useful for internal implementations.
   * 
   * @param o
   */
  public void setUserData(Object o);

}
