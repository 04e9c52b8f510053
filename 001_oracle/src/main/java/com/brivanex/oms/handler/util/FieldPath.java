package com.brivanex.oms.handler.util;

import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Parsed mnemonic path. Position 0 always holds the root element "/", so path elements start at
 * position 1.
 */
public class FieldPath {
    private String path;
    private final List<NamespaceHelper> pathList = new ArrayList<NamespaceHelper>();

    public static final String _PS_       = "/";
    
    public static final String _L_IDX       = "[@index='";
    public static final String IDX_R_       = "']";
    public static final String _S_TYPE      = "[@type='{";
    public static final String TYPE_RCB     = "}";
    public static final String TYPE_E_      = "'";
    public static final String _S_IDX       = " and @index='";
    public static final String IDX_E_       = "']";   
    
    public static final String NO_INDEX_SPECIFIED = "-";
    /**
     * A missing index is represented as null.
     */
    public static final Long NO_INDEX_SPECIFIED_AS_LONG = null;
    public static final String NO_INDEX_SPECIFIED_AS_STRING = null;
	public static final String XML_SEPERATOR = "/";
	public static final String EMPTY_STRING = "";
	public static final String XML_ROOT_MNEMONIC = "/";

	
    /**
     * Creates an instance of FieldPath from a String.
     * @param path Path to parse
     */
    public FieldPath(String path) throws ParameterException {
      super();
      parse(path);
    }

    /**
     * Size of path.
     * @return the amount of splitted elements the path holds.
     */
    public int size() {
      return pathList.size();
    }
 
    /**
     * Gets the Mnemonic at the given position.
     * 
     * @return the Mnemonic as a String or empty string if no element exists at the position.
     */
    
    public String getMnemonicAt(int index) {
        // Throws if index is outside 0..size()-1; it does not return an empty string in that case.
        NamespaceHelper nameHelper = pathList.get(index);
        String mnemonicAndType = "";        
        if(nameHelper != null) {
           mnemonicAndType = nameHelper.getMnemonicAndType();
        }
          
        return mnemonicAndType;
    }

    /**
     * Gets the index at the given position as a String
     * 
     * @return the index or '-' if the index was not specified
     */
    public String getIndexAt(int index) {
        Long value = getIndexAsLongAt(index);
        if(value == null) {
           return NO_INDEX_SPECIFIED;
        }
        return value.toString();
    }

    /**
     * Returns null when no index is set; throws NumberFormatException if the index id is not
     * numeric.
     */
    public Long getIndexAsLongAt(int index) {
        NamespaceHelper nameHelper = pathList.get(index);
        Long indexValue = null;
        
        if(nameHelper != null && nameHelper.getIndexId() != null) {
           indexValue = Long.valueOf(nameHelper.getIndexId());
        }          
        
        return indexValue;
    }

    public boolean isIndexSpecified(int index) {
        boolean result = isValidIndex(getIndexAsLongAt(index));
        return result;
    }
    
    public boolean isValidIndex(Long indexValue) {
        if(indexValue == null) {
           return false;
        }
        // Compares against null, so any non-null value counts as a valid index.
        return indexValue != NO_INDEX_SPECIFIED_AS_LONG; 
    }
    
    /**
     * Returns a list of all mnemonic
     * @return Not modifiable List<String>
     */
    public List<String> getMnemonics() {
      List<String> mnemonics = new ArrayList<String>();
      for(Iterator<NamespaceHelper> mci = pathList.iterator(); mci.hasNext();) {
        NamespaceHelper namepath = mci.next();
        mnemonics.add(namepath.getMnemonicAndType());
      }
      return Collections.unmodifiableList(mnemonics);
    }

    /**
     * Returns a list of all indices
     * @return Not modifiable List<Long>
     */
    public List<Long> getIndices() {
      List<Long> indices = new ArrayList<Long>();
      for(Iterator<NamespaceHelper> ici = pathList.iterator(); ici.hasNext();) {
        NamespaceHelper namepath = ici.next();
        Long index = null;
        if(namepath.getIndexId() != null)
         index= Long.valueOf(namepath.getIndexId());
        indices.add(index);
      }
      return Collections.unmodifiableList(indices);
    }
 
  /**
   * Returns the value of the next specified index, searching from the given position
   * 
   * @param startPos where to begin to search 
   * @return index value or null if no index was found
   */
  public Long nextIndexValue(int startPos) {
    int pos = nextIndex(startPos);
    if (pos == -1) {
      return NO_INDEX_SPECIFIED_AS_LONG;
    } else {
      return Long.valueOf(pathList.get(pos).getIndexId());
    }
  }

   /**
    * Finds the next index position by searching from the given position.
    *
    * @param startPos where to begin to search
    * @return index position int or -1 if index was not found
    */
    public int nextIndex(int startPos) {
        // Returns -1 if startPos is at or beyond size().
        for (int index = startPos; index < pathList.size(); index++) {
            NamespaceHelper  nameHelper = pathList.get(index);
            
            // Reference comparison against null, so any non-null index id counts as specified.
            if (nameHelper.getIndexId() != NO_INDEX_SPECIFIED_AS_STRING) {
                return index;
            }
        }
        
        return -1;
    }

    /**
     * Parses the given path, replacing the current elements.
     * @param path path to parse
     */
    public void parse(String path) {
      // The path is built before any state changes, so a failure there leaves the previous
      // elements in place.
      MnemonicPath mPath = MnemonicPath.buildFromString(path);
      this.path = path;
      pathList.clear();
      // Adds the root element first, so even a path with no elements gives size() of 1.
      pathList.add(NamespaceHelper.createNamespaceHelper(XML_ROOT_MNEMONIC));
	  List<String> subPaths = mPath.getPath();
	  if(subPaths != null) {
		  for(String subPath : subPaths) {
			  NamespaceHelper  nameHelper = NamespaceHelper.createNamespaceHelper(subPath);
			  pathList.add(nameHelper);
		  }
	  }  	
      
    }

    /**
     * Get actual path.
     * @return actual path
     */
    public String getPath() {
      return path;
    }

    public MnemonicPath toMnemonicPath() {
        // Skips the root element added by parse.
        List<NamespaceHelper> namepaths = pathList.subList(1, pathList.size());
        
        List<String> paths = new ArrayList<String>();
        for(NamespaceHelper namepath : namepaths) {
          paths.add(namepath.getMnemonicAndType());
        }
        
        return new MnemonicPath(paths);
    }
      
    @Override
    public String toString() {
      // Uses reflection, so the output includes both the raw path and the element list.
      return ToStringBuilder.reflectionToString(this,
          ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
