/*
 * Models one node of an order's data tree. Each instance points at a view template node that
 * supplies its metadata, such as type, mnemonic, lookups, limits and storage, and it holds an
 * optional data value. Its children sit in a map keyed by mnemonic plus complex-type ID, where
 * each key holds a TreeSet ordered by DataInstanceComparator. addChild and removeChild keep the
 * parent link in step and notify registered listeners, while findByFieldPath walks a field path
 * from the root, taking one path step per tree level. Read-only and relevance flags spread from a
 * node down to all its children. On serialization the view node is replaced by template IDs and a
 * mnemonic path, and it is looked up again through MetaDataManager on read.
 */
package com.brivanex.oms.model.order.base;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DVBoolean;
import com.brivanex.oms.model.datadictionary.DVCurrency;
import com.brivanex.oms.model.datadictionary.DVDate;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.DVLookup;
import com.brivanex.oms.model.datadictionary.DVNumeric;
import com.brivanex.oms.model.datadictionary.DVPhone;
import com.brivanex.oms.model.datadictionary.DVText;
import com.brivanex.oms.model.datadictionary.DVXml;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.InvalidDataValue;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataInstanceEvent;
import com.brivanex.oms.model.order.DataInstanceListener;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.view.rule.base.LookupResultCursor;
import com.brivanex.oms.view.rule.def.LookupRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseExternalInstanceCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;
import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseDataInstance extends BaseExternalInstanceCache implements DataInstance {

	private static final long serialVersionUID = 1346095652712390271L;
	private final static Log log = LogFactory.getLog(BaseDataInstance.class);

	/**
	 * Shared by every child TreeSet. The comparator decides which siblings count as the same
	 * element, so changing it changes which children a node can hold at once.
	 */
	private final static Comparator<DataInstance> COMPARATOR = new DataInstanceComparator();
	private DataValue value;
	private long index;
	private long parentIndex;
	private transient ViewNode viewNode; // the DataInstance could live outside the view lifetime,
						// but it should not live an order lifetime.
	private transient int hashCode = 0;
	/**
	 * Transient wrapper that stores its collections in childDataInstanceNodesData. Only that map
	 * is serialized, and readObject rebuilds this wrapper around it. Stays null for VALUE nodes.
	 */
	private transient MultiValueMap childDataInstanceNodes;

	/**
	 * Backing map keyed by (mnemonic, complex-type ID), with each value a TreeSet of siblings.
	 */
	private Map<MultiKey, TreeSet<DataInstance>> childDataInstanceNodesData;
	private DataInstance parent;
	private boolean isInstanceLocked;
	boolean readonly; // whether or not editable since model building
	private boolean readOnlyBehavior; // used to override isEditable flag
	private boolean relevant = true;
	private transient LookupResultCursor lookupResultCursor;
	private Object cacheKey;
	private Long fallout;
	private transient List<DataInstanceListener> listeners;
	private transient DataInstanceEvent evt;
	private transient String tempDisplayValue; // when default value for lookups, dates, numbers are defined
												// in the XSD, they are stored in a temp variable.
	// Set reference data instance
	private transient Set<DataInstance> dataInstanceReferences;

	// Set the number of total instances present in the ParentTemplateNode
	private long totalInstanceCount = 0;
	
	/**
	 * Fails fast when viewNode is null, since nearly every getter here delegates to it. The
	 * template node is set first because the VALUE check below reads it through getTemplateNode.
	 */
	public BaseDataInstance(ViewNode viewNode, long index, long parentIndex, boolean isInstanceLocked) {
		Validate.notNull(viewNode, "View node is null for data instance with index: {0}.", index);
		setTemplateNode(viewNode);
		setIndex(index);
		setParentIndex(parentIndex);
		setInstanceLocked(isInstanceLocked);
		if(!getTemplateNode().isNodeType(MasterOrderTemplateNode.Type.VALUE)){ //Value nodes are leaves and hold no children
			childDataInstanceNodesData = new HashMap<MultiKey, TreeSet<DataInstance>>();
			// The plain map is created first and handed to the wrapper, so the serializable field
			// and the transient view share the same storage.
			childDataInstanceNodes = initialChildDataInstanceNodes(childDataInstanceNodesData);
		}
	}

	/**
	 * Wraps the given map so that each new key gets a fresh TreeSet sorted by COMPARATOR. A put on
	 * an existing key adds to that key's set, and a sibling that compares equal to one already
	 * present is not added.
	 */
	private MultiValueMap initialChildDataInstanceNodes(Map<MultiKey, TreeSet<DataInstance>> childDataInstanceNodesData) {
		return MultiValueMap.multiValueMap(childDataInstanceNodesData, new Factory<TreeSet<DataInstance>>() {
				@Override
				public TreeSet<DataInstance> create() {
					return new TreeSet<DataInstance>(COMPARATOR);
				}
		});
	}

	@Override
	public DataInstance getRoot() {
		// Recurses up the parent links. A node with no parent is its own root.
		return this.parent == null ? this : this.parent.getRoot();
	}
	@Override
	public DataInstance getParent() {
		return this.parent;
	}
	@Override
	public void setParent(DataInstance newParent) {
		// A ReferenceDataInstance parent is unwrapped to the instance it refers to, so parent and
		// parentIndex always describe the real node. A null parent clears the link and sets
		// parentIndex to -1.
		DataInstance realNewParent;
		if (newParent != null) {
			if (!(newParent instanceof ReferenceDataInstance))
				realNewParent = newParent; else 
			realNewParent = ((ReferenceDataInstance) newParent).getReferencedDataInstance();
		} else realNewParent = null;
			
		if (realNewParent != null)
			this.parentIndex = realNewParent.getIndex(); else {
				this.parentIndex = -1L;
		}
		this.parent = realNewParent;
	}
	@Override
	public Collection<DataInstance> getChildren() {
		// Returns a read-only view of the children under all keys. A node with no child map, such
		// as a VALUE node, gets an empty list.
		return childDataInstanceNodes ==  null? Collections.<DataInstance> emptyList(): Collections
				.<DataInstance> unmodifiableCollection(childDataInstanceNodes.values());
	}

	@Override
	public void addChild(DataInstance child) {
		// The key is the child's mnemonic plus the numeric ID the namespace manager gives its
		// complex type name and namespace. removeChild and findChildren build the key the same
		// way, so a child is found only under the mnemonic and type it had when added.
		NamespaceManager namespaceManager = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
		long complexTypeId = namespaceManager.getComplexTypeId(child.getComplexTypeName(), child.getComplexTypeNamespace());
		MultiKey key = new MultiKey(child.getMnemonic(), complexTypeId);
		// Callers must not add children to a VALUE node, because its child map is never created
		// and this put has nothing to write to.
		this.childDataInstanceNodes.put(key, child);
		// The parent link is set after the child is stored, and listeners are told only once both
		// are in place.
		child.setParent(this);
		fireChildNodeAdded(child);
	}
	
	@Override
	public boolean removeChild(DataInstance child) {
		ObjectHolder<Boolean> isRemoved = new ObjectHolder<Boolean>(Boolean.FALSE);
		NamespaceManager namespaceManager = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
		long complexTypeId = namespaceManager.getComplexTypeId(child.getComplexTypeName(), child.getComplexTypeNamespace());
		MultiKey key = new MultiKey(child.getMnemonic(), complexTypeId);
		// Removes only from the set under this child's key. Since the sets are TreeSets, removal
		// matches by comparator, so a sibling with the same real index under that key counts as a
		// match. Listeners hear of it, and true is returned, only when something was removed.
		if (this.childDataInstanceNodes.removeMapping(key, child)) {
			fireChildNodeRemoved(child);
			isRemoved.setObject(Boolean.TRUE);
		}
		return isRemoved.getObject().booleanValue();
	}

	@Override
	public ViewNode getTemplateNode() {
		return this.viewNode;
	}
	@Override
	public OrderViewTemplate getOrderViewTemplate() {
		return (OrderViewTemplate) getTemplateNode().getViewTemplate();
	}
	protected void setTemplateNode(ViewNode view) {
		this.viewNode = view;
	}
	@Override
	public long getIndex() {
		return index;
	}
	public void setIndex(long index) {
		this.index = index;
	}
	@Override
	public long getParentIndex() {
		return parentIndex;
	}
	protected void setParentIndex(long parentIndex) {
		this.parentIndex = parentIndex;
	}
	@Override
	public DataValue getDataValue() {
		return this.value;
	}
	@Override
	public void setDataValue(DataValue value) {
		// The old value is captured before the assignment so that listeners receive both the old
		// and the new value.
		DataValue oldValue = this.value;
		this.value = value;
		fireDataValueChanged(oldValue, value);
	}	
	public void setInstanceLocked(boolean isInstanceLocked) {
		this.isInstanceLocked = isInstanceLocked;
	}
	@Override
	public boolean isInstanceLocked() {
		return isInstanceLocked;
	}
	@Override
	public int getMaxInstances() {
		return this.viewNode.getMaxInstances();
	}

	@Override
	public int getMinInstances() {
		return this.viewNode.getMinInstances();
	}

	@Override
	public long getNodeID() {
		return this.viewNode.getNodeID();
	}

	@Override
	public int getNodeType() {
		return this.viewNode.getNodeType();
	}
	@Override
	public boolean isNodeType(int type) {
		// Converts the int code to the Type enum and delegates to the enum overload.
		return isNodeType(MasterOrderTemplateNode.Type.valueOfInt(type));		
	}	
	@Override
	public boolean isNodeType(MasterOrderTemplateNode.Type type) {
		return this.viewNode.isNodeType(type);		
	}	
	@Override
	public String getNodeTypeCode() {
		return this.viewNode.getNodeTypeCode();
	}

	@Override
	public MnemonicPath getMnemonicPath() {
		return this.viewNode.getMnemonicPath();
	}
	@Override
	public MnemonicPath getMnemonicPathWithIndexes() {
		// Appends an index predicate to the plain path. For example, if getMnemonicPath() prints
		// as P and the index is 7, the string parsed is P[@index='7'].
		return MnemonicPath.buildFromString(getMnemonicPath().toString() + "[@index='" + getIndex() + "']");
	}
	@Override
	public String getMnemonic() {
		return this.viewNode.getMnemonic();
	}
	@Override
	public String getComplexTypeName() {
		return this.viewNode.getComplexTypeName();
	}
	@Override
	public String getComplexTypeNamespace() {
		return this.viewNode.getComplexTypeNamespace();
	}
	@Override
	public int getType() {
		return this.viewNode.getType();
	}
	@Override
	public boolean isType(int type) {
		return viewNode.isType(type);
	}
	@Override
	public String getTypeCode() {
		return this.viewNode.getTypeCode();
	}
	@Override
	public String getBusinessName() {
		return this.viewNode.getBusinessName();
	}
	@Override
	public int getLength() {
		return this.viewNode.getLength();
	}
	@Override
	public String getMask() {
		return this.viewNode.getMask();
	}
	@Override
	public boolean hasLookups() {
		// With a lookup cursor set, lookups count as present without running the query. Otherwise
		// the view node's static lookup set decides.
		if (getLookupResultCursor() == null)
			return !this.viewNode.getLookups().isEmpty(); 
		return true;
	}
	@Override
	public Set<Lookup> getLookups() {
		// Without a cursor the view node's static set is returned as is. With a cursor, every
		// result row is fetched and turned into a code/label Lookup.
		if (getLookupResultCursor() == null)
			return this.viewNode.getLookups(); 
		Set<Lookup> lookups = new HashSet<Lookup>();
		List<?> result = null;
		try {
			// Any failure while fetching is rethrown unchecked, carrying only the message text of
			// the caught exception.
			result = getLookupResultCursor().retrieveAllLookupResults();
		} catch (Exception x) {
			throw new RuntimeException (x.getMessage());
		}	
		LookupRuleDef lookupDef = getLookupResultCursor().getLookupRuleDef();
		for (Object object : result) {
			// Each row must be an Object[]. Any other row type aborts the whole call with a
			// RuntimeException that names the row's class.
			if (object instanceof Object[]) {
				Object[] values = (Object[])object;
				// A single-column row supplies both code and label, and a null cell becomes an
				// empty string. For example, row {"A"} gives Lookup("A","A").
				if (values.length == 1) {
					String code;
					if(values[0] == null) {
						code = "";
					} else code = values[0].toString();
					lookups.add(new Lookup(code, code));					
				} else {
					// Wider rows take the code from the rule's result column and the label from
					// its first visible column. For example, with result column 0 and first
					// visible column 1, row {"A","Alpha"} gives Lookup("A","Alpha"), and a null
					// cell gives an empty string.
					String code = "";
					String label = "";
					if (values[lookupDef.getResultColumnNum()] != null) code = values[lookupDef.getResultColumnNum()].toString();
					if (values[lookupDef.getFirstVisibleColumnNum()] != null) label = values[lookupDef.getFirstVisibleColumnNum()].toString();
					if (code == null) code = "";
					if (label == null) label = "";
					lookups.add(new Lookup(code, label));
				}	
			} else throw new RuntimeException ("Unsupported result type[" + object.getClass().getName() + "] contained in Map returned from lookup rule method " + this.getClass().getName());
		}	
		return lookups;
	}
	@Override
	public Lookup findLookupByCode(String code) {
		// Searches only the view node's lookups, never the rows from a lookup cursor.
		return this.viewNode.findLookupByCode(code);
	}

	/**
	 * Indicates whether data has NUMERIC storage
	 * @return
	 */
	@Override
	public boolean isNumericStorage() {
		return this.viewNode.isNumericStorage();
	}

	/**
	 * Indicates whether data has VARCHAR storage
	 * @return
	 */
	@Override
	public boolean isTextStorage() {
		return this.viewNode.isTextStorage();
	}

	/**
	 * Indicates whether data has CLOB storage
	 * @return
	 */
	@Override
	public boolean isClobStorage() {
		return this.viewNode.isClobStorage();
	}
	@Override
	public List<String> getSchema() {
		return this.viewNode.getSchema();
	}
	@Override
	public List<URI> getSchemaURI() {
		return this.viewNode.getSchemaURI();
	}
	@Override
	public DataInstance findChild(FieldPathDef path) {
		// Always resolves from the root, whatever node it is called on. An empty path gives null,
		// a one-step path is taken to name the root itself, and longer paths start matching at
		// step 1. A result is returned only when exactly one instance matches, so both zero and
		// several matches give null.
		if (path.size() == 0)
			return null;
		if (path.size() == 1)
			return getRoot();
		Set<DataInstance> matches = getRoot().findByFieldPath(path, 1);
		if (matches != null && matches.size() == 1) {
			Object[] value = matches.toArray();
			return (DataInstance) value[0];
		} else return null;
	}

	@Override
	public Collection<DataInstance> findChildren(String mnemonic) {
		Collection<DataInstance> foundChildren = new ArrayList<DataInstance>();
		// if no children or node type is 1, return empty collection.
		if (isNodeType(1) || childDataInstanceNodes == null) return foundChildren;
		Set<MultiKey> keys = childDataInstanceNodes. keySet();
		for (MultiKey key : keys) {
			if(key.getKey(0) != null && key.getKey(0).equals(mnemonic)){
				Collection<DataInstance> childrenForMnemonic = childDataInstanceNodes.getCollection(key);
				if(CollectionUtils.isNotEmpty(childrenForMnemonic))
					foundChildren.addAll(childrenForMnemonic);
			} 
		}
		return foundChildren;
	}

	@Override
	public Collection<DataInstance> findChildren(String mnemonic, String typeName, String typeNs) {
		Collection<DataInstance> emptyCollection = Collections.emptyList();
		ObjectHolder<Collection<DataInstance>> foundChildren = new ObjectHolder<Collection<DataInstance>>(emptyCollection);
		NamespaceManager namespaceManager = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
		long complexTypeId = namespaceManager.getComplexTypeId(typeName, typeNs);
		MultiKey key = new MultiKey(mnemonic, complexTypeId);
		// if no children or node type is 1, return empty collection.
		if (isNodeType(1) || childDataInstanceNodes == null) return foundChildren.getObject();

		Collection<DataInstance> childrenForMnemonic = childDataInstanceNodes.getCollection(key);
		if(childrenForMnemonic != null)
			foundChildren.setObject(childrenForMnemonic);


		return foundChildren.getObject();
	}

	/**
	 * Treats every type as complex except omsAny in the one namespace tested here. Callers use a
	 * false result to widen a child search beyond the exact type key.
	 */
	private boolean isComplexType(String typeName, String typeNs){
		ObjectHolder<Boolean> complexType = new ObjectHolder<Boolean>(Boolean.TRUE);
		if("urn:com:metasolv:oms:xmlapi:1".equals(typeNs) && "omsAny".equals(typeName))
			complexType.setObject(Boolean.FALSE);
		
		return complexType.getObject().booleanValue();
	}
	/**
	 *  Find a child element of passed in list with uniq index
	 * @param children
	 * @param index
	 * @return Child with required ID, if found. null if not found
	 */
	private DataInstance findChildWithIndex(Collection<DataInstance> children, long index){
		// Scans in the collection's iteration order. For a TreeSet from the child map, real
		// indexes come in ascending order and -1 entries come last.
		DataInstance dataInstance  = null;
		if(children != null && children.size() > 0){
			Iterator iterator = children.iterator();
			DataInstance current;
			while(iterator.hasNext()){
				current = (DataInstance)iterator.next();
				if(current.getIndex() == index){
					dataInstance = current;
					break;
				}
			}
		}
		return dataInstance;
	}
	
	/**
	 * Finds the child with the given index among the children of the given mnemonic and type.
	 * For a non-complex type, all children are searched if no match was found.
	 */
	@Override
	public DataInstance findChild(String mnemonic, String typeName, String typeNs, long index) {
		ObjectHolder<DataInstance> dataInstance  = new ObjectHolder<DataInstance>(null);
		Collection<DataInstance> children = findChildren (mnemonic, typeName, typeNs);
		dataInstance.replaceIfNotNull(findChildWithIndex(children, index));
		boolean isComplexType = isComplexType (typeName, typeNs);
		// The fallback searches the children of every mnemonic and type. So for omsAny, a child
		// with the wanted index stored under another mnemonic can be returned.
		if(!isComplexType && dataInstance.getObject() == null){
			dataInstance.replaceIfNotNull(findChildWithIndex(getChildren(), index));
		}
		return dataInstance.getObject();
	}

	/**
	 * Matches path step index against this node's children, then recurses into each match with
	 * index+1 and merges the results. It returns null when index is past the end or when this step
	 * matches nothing, and an empty set when deeper steps fail under every match.
	 */
	@Override
	public Set<DataInstance> findByFieldPath(FieldPathDef path, int index) {
		if (index >= path.size())
			return null;
		String mnemonicAndClause = path.getMnemonicAt(index);
		// NamespaceHelper splits the step text into a mnemonic, a complex type name and a
		// namespace, which together select the child key.
		NamespaceHelper mamesHelper = new NamespaceHelper(mnemonicAndClause);
		Set<DataInstance> matches = null;
		// When the step carries an index, only the first index value is used, so this step yields
		// at most one child.
		if (path.isIndexSpecified(index)) {
			DataInstance match = findChild(mamesHelper.getMnemonic(), mamesHelper.getComplexTypeName(), mamesHelper.getComplexTypeNamespace(), path.getIndexAsLongAt(index).iterator().next().longValue());
			if (match != null) {
				matches = new HashSet<DataInstance>();
				matches.add(match);
			}
		} else {
			ObjectHolder<Collection<DataInstance>> childHolder = new ObjectHolder<Collection<DataInstance>>(null);
			// First try to search with the complex type name to get the child collection.
			childHolder.setObject(findChildren(mamesHelper.getMnemonic(), mamesHelper.getComplexTypeName(), mamesHelper.getComplexTypeNamespace()));
			if(childHolder.getObject() == null || childHolder.getObject().size() == 0){
				childHolder.setObject(null);
				// When the exact key has no children, an omsAny step falls back to the first
				// non-empty set under any key with the same mnemonic. Key order follows HashMap
				// iteration, so with several types under one mnemonic the chosen set is not fixed.
				boolean isComplexType = isComplexType(mamesHelper.getComplexTypeName(), mamesHelper.getComplexTypeNamespace());
				if(!isComplexType) {
					Set<MultiKey> keys = childDataInstanceNodes.keySet();
					for (MultiKey key : keys) {
						if(key.getKey(0).equals(mamesHelper.getMnemonic())){
							Collection<DataInstance> childrenForMnemonic = childDataInstanceNodes.getCollection(key);
							if(childrenForMnemonic != null && childrenForMnemonic.size() != 0){
								childHolder.setObject(childrenForMnemonic);
								break;
							}
						}
					}
				}
			}

			if(childHolder.getObject() != null && childHolder.getObject().size() != 0){
				matches = new HashSet<DataInstance>(childHolder.getObject());
			}
		}
		if (matches == null)
			return null;
		// On the last step the matches themselves are the answer. For example, for a three-step
		// path called with index 1, step 1 is matched here, each match then matches step 2, and
		// those results are returned merged.
		if (index + 1 >= path.size())
			return matches;
		Set<DataInstance> childMatches = new HashSet<DataInstance>();
		for (Iterator<DataInstance> i = matches.iterator(); i.hasNext();) {
			DataInstance current = i.next();
			Set<DataInstance> currentMatches = current.findByFieldPath(path, index + 1);
			if (currentMatches != null)
				childMatches.addAll(currentMatches);
		}
		return childMatches;
	}
	@Override
	public void delete() {
		// The root can't be deleted. The parent's total count is lowered before the child is
		// unlinked, whatever removeChild returns.
		if (this.parent == null)
			throw new IllegalStateException("Cannot delete the root node");
			this.getParent().setTotalInstanceCount(this.getParent().getTotalInstanceCount()-1); //Deleted instance from parent
			this.getParent().removeChild(this);
	}
	
	
	/*
	 * Listener handling
	 */	
	@Override
	public void addDataInstanceListener(DataInstanceListener l) {
		// The list is created on first use, and a listener already present is not added again, so
		// one registered twice is notified once.
		if (listeners == null)
			this.listeners = new LinkedList<DataInstanceListener>();
		if (!listeners.contains(l))
			listeners.add(l);
	}

	@Override
	public void removeDataInstanceListener(DataInstanceListener l) {
		// Nothing has been registered yet, so there is nothing to remove.
		if (listeners == null)
			return;
		this.listeners.remove(l);
	}

	private DataInstanceEvent getDataInstanceEvent() {
		// One event object is made on first use and reused for every later notification from this
		// node.
		if (this.evt == null)
			this.evt = new DataInstanceEvent(this);
		return this.evt;

	}

	protected void fireDataValueChanged(DataValue oldValue, DataValue newValue) {
		if (CollectionUtils.isEmpty(this.listeners))
			return;
		// Compares by reference. Setting the same object again fires nothing, while a new but
		// equal value still notifies listeners.
		if (oldValue == newValue)
			return;
		DataInstanceEvent evt = getDataInstanceEvent();
		for (DataInstanceListener l : this.listeners) {
			l.dataValueChanged(evt, oldValue, newValue);
		}
	}

	protected void fireChildNodeAdded(DataInstance child) {
		if (CollectionUtils.isEmpty(this.listeners))
			return;
		DataInstanceEvent evt = getDataInstanceEvent();
		for (DataInstanceListener l : this.listeners) {
			l.childNodeAdded(evt, child);
		}
	}

	/**
	 * Called by removeChild only after a mapping was actually removed.
	 */
	protected void fireChildNodeRemoved(DataInstance child) {
		if (CollectionUtils.isEmpty(this.listeners))
			return;
		DataInstanceEvent evt = getDataInstanceEvent();
		for (DataInstanceListener l : this.listeners) {
			l.childNodeRemoved(evt, child);
		}
	}

	@Override
	public void setTempDisplayValue(String value) {
		this.tempDisplayValue = value;
	}

	@Override
	public String getTempDisplayValue() {
		return this.tempDisplayValue;
	}

	@Override
	public long getCartridgeID() {
		return this.viewNode.getCartridgeID();
	}
	@Override
	public boolean isReadOnly() {
        return this.readonly;
    }
    @Override
    public void setReadOnlyBehavior(boolean readOnlyBehavior) {
        this.readOnlyBehavior = readOnlyBehavior;
    }
    @Override
    public boolean hasReadOnlyBehavior() {
        return this.readOnlyBehavior;
    }
	/**
	 * Precedence runs in this order: readonly wins, then a non-root node without read-only
	 * behavior takes the view node's flag. The root, or any node with readOnlyBehavior set, is
	 * editable when not readonly.
	 */
	@Override
	public boolean isEditable() {
		if (this.readonly) { // if the node is readonly, it cannot be changed in any case
			return false;
		}
		if (!this.viewNode.isNodeType(MasterOrderTemplateNode.Type.ROOT) && !hasReadOnlyBehavior()) { // don't redefine the <Order> editable flag
			return this.viewNode.isEditable();
		} else return true;
    }
	
  @Override
  public void setReadOnly(boolean readonly) {
		//If the parent is readonly, force the child to have same value
		if (!readonly && getParent() != null && getParent().isReadOnly()) {
			this.readonly = true;
			return;
		}

    // The assignment must come before the loop, because each child checks this node's flag.
    // Clearing it here first is what lets the children clear theirs, while setting it forces the
    // whole subtree read-only.
    this.readonly = readonly;
    for (DataInstance child : getChildren()) {
        child.setReadOnly(readonly);
    }
  }
	@Override
	public boolean isRelevant() {
        return this.relevant;
    }
	@Override
	public void setRelevant(boolean relevant) {
		//If the parent not relevant, force the child to be non-relevant
    	if (relevant && getParent() != null && !getParent().isRelevant()) {
        this.relevant = false;
        return;
    	}
	    // As in setReadOnly, this node is updated before the children so their parent check sees
	    // the new value. A false value therefore marks the whole subtree non-relevant.
	    this.relevant = relevant;
	    for (DataInstance child : getChildren()) {
	        child.setRelevant(relevant);
	    }
	}
	/**
	 * Builds a detached instance and, when a parent is given, attaches it through addChild, which
	 * links both sides and notifies the parent's listeners.
	 */
	public static DataInstance createDataInstance (ViewNode viewNode, DataInstance parent) {

		DataInstance data = createDataInstance(viewNode);
		if (parent != null) {
			parent.addChild(data);
			data.setParent(parent);
		}
		return data;
			
	}
	public static DataInstance createDataInstance(ViewNode viewNode) {
		// New instances start with index and parent index -1, the unsaved marker the comparator
		// sorts last, and are unlocked.
		DataInstance data = new BaseDataInstance(viewNode, -1, -1, false);
		DataValue value = null;
		String def = viewNode.getDefaultValue();
		// A blank default leaves the value null. A default that fails to parse is logged and kept
		// as the temp display value instead, and so is any default whose data type has no
		// DataValue class in createDataValue.
		if (StringUtils.isNotBlank(def)) {
			try {
				value = createDataValue(viewNode, def);
			} catch (InvalidDataValue ex) {
				log.warn("Invalid default[" + def + "] on node[" + viewNode.getMnemonicPath().toString() + "]", ex);
			}					
		}
		if (value != null)
			data.setDataValue(value); 
		else if (StringUtils.isNotBlank(def)) data.setTempDisplayValue(def);
		return data;		
	}
	protected static DataValue createDataValue(ViewNode viewNode, String def) throws InvalidDataValue {
		DataValue value = null;
		// Picks the DataValue class from the node's data type. A type not listed gives null rather
		// than an error, and each constructor may reject the text with InvalidDataValue.
		switch (viewNode.getType()) {
			case DataType.CURRENCY:
				value = new DVCurrency(viewNode, def);
				break;
			case DataType.DATE:
				value = new DVDate(viewNode, def);
				break;
			case DataType.LOOKUP:
				value = new DVLookup(viewNode, def);
				break;
			case DataType.NUMERIC:
				value = new DVNumeric(viewNode, def);
				break;
			case DataType.PHONE:
				value = new DVPhone(viewNode, def);
				break;
			case DataType.TEXT:
				value = new DVText(viewNode, def);
				break;
			case DataType.BOOLEAN:
				value = new DVBoolean(viewNode, def);
				break;
			case DataType.DATETIME:
				value = new DVDateTime(viewNode, def);
				break;
			case DataType.XML:
				value = new DVXml(viewNode, def);
				break;
		}
		return value;
	}
	@Override
	public Object getCacheKey() {
		return this.cacheKey;
	}
	@Override
	public void setCacheKey(Object key) {
		this.cacheKey = key;
	}
	@Override
	public void setLookupResultCursor(LookupResultCursor lookupResultCursor) {
		this.lookupResultCursor = lookupResultCursor;
	}
	@Override
	public LookupResultCursor getLookupResultCursor() {
		return this.lookupResultCursor;
	}
	@Override
	public boolean isSignificant() {
		return this.viewNode.isSignificant();	
	}
	@Override
	public Long getFallout() {
		return fallout;
	}
	@Override
	public void setFallout(Long fallout) {
		this.fallout = fallout;
	}
	@Override
	public List<XQueryExpression> getInsignificantSelectors() {
		return this.viewNode.getInsignificantSelectors();
	}
	@Override
	public boolean hasReferenceDataInstances () {
		return !getDataInstanceReferences().isEmpty();
	}
	@Override
	public Set<DataInstance> getReferenceDataInstances() {
		// Read-only view of the set. Changes go through addReferenceDataInstance and
		// removeReferenceDataInstance.
		return Collections.unmodifiableSet(getDataInstanceReferences());
	}
	@Override
	public void addReferenceDataInstance(DataInstance dataInstance) {
		getDataInstanceReferences().add(dataInstance);	
	}
	@Override
	public void removeReferenceDataInstance(DataInstance dataInstance) {
		if (getDataInstanceReferences().contains(dataInstance))
			getDataInstanceReferences().remove(dataInstance);
	}

	@Override 
	public String toString() {
		// For example, a view node that prints as N with index 4 gives N[4].
		return viewNode.toString() + '[' + index + ']';
	}

	private Set<DataInstance> getDataInstanceReferences() {
		if (dataInstanceReferences == null) {
			this.dataInstanceReferences = new HashSet<DataInstance>();
		}
		return dataInstanceReferences;
	}

	@Override
	public DataInstance findSelfOrDescendent(long nodeIndex) {
		// Depth-first search by index that checks this node before its children and returns the
		// first hit. If indexes repeat, which one is found depends on the order of the child sets.
		if (index == nodeIndex) return this;
		if (childDataInstanceNodes == null) return null;
		DataInstance match = null;
		for (Object childObj : childDataInstanceNodes.values()) {
			DataInstance child = (DataInstance)childObj;
			match = child.findSelfOrDescendent(nodeIndex);
			if (match != null) return match;
		}
		return null;
	}

	@Override
	public Set<DataInstance> getDescendents() {
		// Collects every node below this one, not the node itself, into a new set. A node with no
		// child map gives an immutable empty set.
		if (childDataInstanceNodes == null) return Collections.emptySet();
		Set<DataInstance> descendents = new HashSet<DataInstance>();
		for (Object childObj : childDataInstanceNodes.values()) {
			DataInstance child = (DataInstance)childObj;
			descendents.add(child);
			descendents.addAll(child.getDescendents());
		}
		return descendents;
	}
	
	// write out the IDs of the view template, order type and order source, and the mnemonic path of the
	// master node this DataInstance refers to.
	private void writeObject(ObjectOutputStream out) throws IOException {

		OrderViewTemplate orderViewTemplate = getOrderViewTemplate();
		// The path comes from the master template node, so readObject can find the view node again
		// by walking down from its template's root.
		String mnemonicPath = viewNode.getOrderTemplateNode().getMasterOrderTemplateNode().getMnemonicPath().toString();
		
		// The three IDs and the path are written before defaultWriteObject. readObject must read
		// them back in this same order, before its own defaultReadObject call.
		out.writeLong(this.viewNode.getViewTemplate().getID());
		out.writeLong(orderViewTemplate.getOrderType().getID());
		out.writeLong(orderViewTemplate.getOrderSource().getID());

		out.writeUTF(mnemonicPath);
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		long orderViewSeqId = in.readLong();
		long orderTypeId = in.readLong();
		long orderSourceId =  in.readLong();
		String mnemonicPath =  in.readUTF();
		// Restores the non-transient fields, including the child data map and the parent link,
		// before the view node is looked up.
		in.defaultReadObject();
		this.viewNode = getViewNode(orderViewSeqId, orderTypeId, orderSourceId, mnemonicPath);
		// The wrapper is rebuilt over the restored map so the children become visible again.
		// Transient listeners, references and the lookup cursor start out empty or null.
		if(!getTemplateNode().isNodeType(MasterOrderTemplateNode.Type.VALUE) && this.childDataInstanceNodesData != null){ //Value nodes are leaves and hold no children
			this.childDataInstanceNodes = initialChildDataInstanceNodes(this.childDataInstanceNodesData);
		}
	}

	/**
	 * Resolves a view node from global metadata. It finds the view template by its three IDs, then
	 * walks down from that template's root view node along the parsed mnemonic path.
	 */
	public static ViewNode getViewNode(long orderViewSeqId, long orderTypeId, long orderSourceId, String mnemonicPath) {
		MetaData metaData = MetaDataManager.getMetaData();
		OrderViewTemplate viewTemplate = metaData.getOrderViewTemplate(orderViewSeqId, orderTypeId, orderSourceId);
		ViewNode root = viewTemplate.getRootViewNode();
		return root.findDescendant(MnemonicPath.buildFromString(mnemonicPath));
	}    
	@Override
	public long getDataDictionaryID() {
		return this.viewNode.getDataDictionaryID();
	}

	@Override
	public long getTotalInstanceCount() {
		return totalInstanceCount;
	}

	@Override
	public void setTotalInstanceCount(long totalInstanceCount) {
		this.totalInstanceCount = totalInstanceCount;
	}
	@Override
	public String getFieldPath() {
		ViewNode viewNode  = getTemplateNode();
		// Returns null when there is no view node or it has no order template node. Unlike
		// getMnemonicPath, this path is read from the order template node rather than the view
		// node.
		OrderTemplateNode template =viewNode != null ? viewNode.getOrderTemplateNode() : null;
		return template != null ? template.getMnemonicPath().toString() : null;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (obj.getClass() != getClass()) {
			return false;
		}
		BaseDataInstance rhs = (BaseDataInstance) obj;
		// Equality needs the superclass check, the same class, the same index and the same data
		// dictionary ID. For example, two instances with index 5 for the same dictionary node are
		// equal if the superclass check passes.
		return new EqualsBuilder().
				appendSuper(super.equals(obj)).
				append(this.getIndex(), rhs.getIndex()).
				append(rhs.getDataDictionaryID(), this.getDataDictionaryID()).
				append(rhs.getClass(), this.getClass()).
				isEquals();
	}
	@Override
	public int hashCode() {
		// Computed on the first call and cached. It uses the same index and dictionary ID that
		// equals compares, together with the superclass hash.
		if (hashCode == 0) {
			hashCode = new HashCodeBuilder().appendSuper(super.hashCode()).
					append(getIndex()).
					append(getDataDictionaryID())
					.toHashCode();
		}
		return hashCode;
	}
	
	/**
	 * Orders siblings by index ascending, with index -1 always after any real index. Two -1 visual
	 * instances are ordered by web ID, two other distinct -1 instances by identity; any other tie
	 * returns 0, so a TreeSet keeps only the first of them. Example: indexes 3, -1, 1 sort as 1, 3, -1.
	 */
	static class DataInstanceComparator implements Comparator<DataInstance>, Serializable {

		private static final long serialVersionUID = 4747439256517907685L;

		@Override
		public int compare(DataInstance o1, DataInstance o2) {
			// For example, comparing -1 with 3 takes this branch because -1 is smaller, but since
			// o1 is -1 the result is 1, so the unsaved instance sorts after 3.
			if (o1.getIndex() < o2.getIndex()) {
				if (o1.getIndex() == -1L) {
					return 1;
				} else {
					return -1;
				}
			} else if (o1.getIndex() > o2.getIndex()) {
				if (o2.getIndex() == -1L) {
					return -1;
				} else {
					return 1;
				}
			}
			// Only unsaved instances are told apart here, visual ones by web ID; two siblings that
			// share a real index count as one element in the child set.
			if (o1.getIndex() == -1L && o1 instanceof BaseVisualDataInstance && o2 instanceof BaseVisualDataInstance) {
				BaseVisualDataInstance b1 = (BaseVisualDataInstance) o1;
				BaseVisualDataInstance b2 = (BaseVisualDataInstance) o2;
				return b1.getWebID().compareTo(b2.getWebID());

			}
			if (o1.getIndex() == -1L && o1 != o2) {
				return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
			}
			return 0;
		}
	}

	@Override
	public boolean isComplexTypeChildElement() {
		return this.viewNode.isComplexTypeChildElement();
	}
	@Override
	public String getElementContext() {
		return this.viewNode.getElementContext();
	}

	@Override
	public boolean instanceOf(MnemonicPath mnemonicPath) {
		// True when this node's mnemonic path equals, or is a subset of, the given path, judged
		// within this node's cartridge ID.
		return getMnemonicPath().equalOrSubsetOf(mnemonicPath, getCartridgeID());
	}


}
