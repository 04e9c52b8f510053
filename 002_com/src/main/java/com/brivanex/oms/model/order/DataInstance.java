package com.brivanex.oms.model.order;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.view.rule.base.LookupResultCursor;

import java.util.Collection;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.rule.def.ExternalInstanceCache;

/**
 * Entity instance.
 */
public interface DataInstance extends DataType, ExternalInstanceCache
{
    /**
     * Index value used when an instance has no position among its parent's children.
     */
    static final long NO_INDEX = -1;

    /**
     * Checks whether this DataInstance has valid lookup group.
     *  
     * @return boolean true if DataInstance has valid lookup group, false otherwise
     */
    boolean hasLookups();	
		
    /**
     * Returns the root (aka: msoDI) of this model.
     * @return the root (aka: msoDI) of this model. 
     */
    DataInstance getRoot();

    // ============================================================================
    // Tree stuff
    // ============================================================================

    /**
     * Returns the parent <code>DataInstance</code> tree node. The
     * root parent tree node returns <code>null</code>.
     * 
     * @return the parent <code>DataInstance</code> tree node
     */
    DataInstance getParent();

    /**
     * Sets the parent <code>DataInstance</code> tree node.
     * 
     * @param parent the parent tree node
     */
    void setParent(DataInstance parent);

    /**
     * Returns the children as an <code>unmodifiable</code> collection of
     * <code>DataInstance</code> elements.
     * 
     * @return an <code>unmodifiable</code> collection of
     *         <code>DataInstance</code> elements
     */
    Collection<DataInstance> getChildren();

    /**
     * Adds a new child to this <code>Node</code>.
     * 
     * @param child child tree node
     */
    void addChild(DataInstance child);

    /**
     * Removes a child from this <code>Node</code>.
     * 
     * @param child the child to remove
     * @return returns <code>true</code> if the remove had effect, 
     *         <code>false</code> otherwise
     */
    boolean removeChild(DataInstance child);

    /**
     * Returns the corresponding node in the template tree for this data tree.
     * @return the data node in the template tree
     */
    ViewNode getTemplateNode();
    
    /**
     * Returns the corresponding order view template node in the template tree for this data tree.
     * @return the order view template node
     */
    OrderViewTemplate getOrderViewTemplate();
    
    /**
     * Returns the position index of this data instance in the parent data tree.
     */
    long getIndex();
    
    /**
     * Returns the position index of the parent in its own parent tree.
     */
    long getParentIndex();
    
    /**
     * Holds the instance's data value. The listener interface reports changes to it through
     * dataValueChanged with the old and new values.
     */
    DataValue getDataValue();
    
    void setDataValue(DataValue dataValue);
        
    boolean isInstanceLocked();
    
    int getMaxInstances();
    
    int getMinInstances();
    
    /**
     * Returns the unique ID associated with the DataInstance.
     * 
     * @return the DataInstance ID.
     */
    long getNodeID();
    
    /**
     * Returns the node's type.
     * @return the node type  
     */    
    @Deprecated
    int getNodeType();
    
    /**
     * Checks whether the node type is equal to the given constant.
     * @return true if the node type is equal to the constant, false otherwise
     */
    @Deprecated     
    boolean isNodeType(int nodeType);

    /**
     * Checks whether this node type has to be one of master node types.
     * @param masterOrderTemplateNodeType
     * @return true if the node type is equal to one of the masterorder node types, false otherwise
     */
    boolean isNodeType(MasterOrderTemplateNode.Type masterOrderTemplateNodeType);

    /**
     * Non-deprecated string form of the node type, used alongside the deprecated int-based
     * getNodeType and isNodeType.
     */
    public String getNodeTypeCode();
    
    /**
     * Creates a mnemonic path of this node.
     * 
     * @return mnemonic path
     */
    MnemonicPath getMnemonicPath();

    /**
     * 
     * @return the MnemonicPath, except that any collection objects have an index specifier to distinguish which item in the collection the "address" is targetting.
     */
    MnemonicPath getMnemonicPathWithIndexes();
     
    // ============================================================================
    // External instance cache
    // ============================================================================
        
    /**
     * Returns the cache key.
     * @return cache key
     */
    Object getCacheKey();

    /**
     * Sets the cache key of this instance.
     * @param cacheKey
     */
    void setCacheKey(Object cacheKey);
    
    // ============================================================================
    // Tree search stuff
    // ============================================================================
    
    DataInstance findChild(FieldPathDef fieldPath);
    
    /**
     * Finds children by mnemonic name. The two-argument-form overloads below also filter by node
     * type code and a match-or-replace mode.
     */
    Collection<DataInstance> findChildren(String mnemonic);
    
    /**
     * The matchNodeTypeCode and matchandReplace arguments are strings here, while findByFieldPath
     * takes matchandReplace as an int.
     */
    Collection<DataInstance> findChildren(String mnemonic, String matchNodeTypeCode, String matchandReplace);
    
    /**
     * Selects a single child by mnemonic, type and index, where NO_INDEX stands for no position.
     */
    DataInstance findChild(String mnemonic, String matchNodeTypeCode, String matchandReplace, long index);
    
    /**
     * Finds the instances matching the given field path.
     * @param fieldPath the FieldPath value.
     * @param matchandReplace match or replace mode
	 */
    Set<DataInstance> findByFieldPath(FieldPathDef fieldPath, int matchandReplace);
    
    /**
     * Deletes this instance from its tree.
     */
    void delete();

    // ============================================================================
    // Events - Listener management
    // ============================================================================

    /**
     * Adds a new entry to the listener (observer) list.
     * 
     * @param listener the listener to add
     */
    void addDataInstanceListener(DataInstanceListener listener);

    /**
     * Removes an entry from the listener (observer) list.
     * 
     * @param listener the listener to remove
     */
    void removeDataInstanceListener(DataInstanceListener listener);
    
   
    
    //Used for temporary representation of data value as input is entered in UI
    //and not yet committed to the data
    public void setTempDisplayValue(String value);
    //The value in the display that may differ from the data, or where the data store value is null
    public String getTempDisplayValue();
    
    //Used to indicate whether instance is read-only or not. 
    public boolean isReadOnly(); 
    /**
     * Separate from isReadOnly, so the two flags are not necessarily opposites.
     */
    public boolean isEditable(); 
    public void setReadOnly(boolean value);
    
    public boolean isRelevant(); 
    /**
     * The read-only behaviour flag is kept apart from the read-only state set by setReadOnly.
     */
    public void setReadOnlyBehavior(boolean readBehavior);
    public boolean hasReadOnlyBehavior();
    public void setRelevant(boolean value);

    //Parameters for the lookup table.
    public void setLookupResultCursor(LookupResultCursor lookupResultCursor);
    public LookupResultCursor getLookupResultCursor();
    /**
     * Fallout uses a boxed Long, so null is a possible value distinct from zero.
     */
    public void setFallout(Long fallout);
	public Long getFallout(); 
	
	//Repeating group references
	public boolean hasReferenceDataInstances();
    /**
     * Other instances from repeating groups that this instance refers to, kept as a set so the
     * same reference is held once.
     */
    public Set<DataInstance> getReferenceDataInstances();
    public void addReferenceDataInstance(DataInstance referenceInst);
    public void removeReferenceDataInstance(DataInstance referenceInst);
    
    /**
     * Searches this node and everything below it for the given node ID.
     */
    public DataInstance findSelfOrDescendent(long nodeID);
    
    public Set<DataInstance>getDescendents();
    
    /**
     * @return a count of all instances to be contained at this node
     */
	public long getTotalInstanceCount();

	/**
	 * @param totalInstanceCount a count of all instances to be contained at this node
	 */
	public void setTotalInstanceCount(long totalInstanceCount);

	/**
	 * Returns the field path of this node.
	 */
	public String getFieldPath();
	
	/**
	 * 
	 * @param somePath
	 * @return true if somePath is included within the current node path starting at 
	 *         the ROOT
	 */
	boolean instanceOf(MnemonicPath somePath);
}
