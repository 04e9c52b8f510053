/*
 * Models one node of an order's data tree. Each instance pairs a ViewNode, which most metadata
 * getters simply read from, with an optional DataValue, an index and a parent link. Children live
 * in a multi-valued map keyed by mnemonic plus complex-type id, and each key holds a TreeSet
 * sorted by DataInstanceComparator. Lookups by mnemonic, type and index, or by a field path walked
 * from the root, all read that map. Value changes and child additions or removals notify
 * registered listeners, and read-only and relevance settings spread down the tree. Custom
 * serialization writes template ids and the mnemonic path so the transient view node can be found
 * again on read.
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

/**
 * equals and hashCode also fold in the result of the superclass's own equals and hashCode.
 */
public class BaseDataInstance extends BaseExternalInstanceCache implements DataInstance {

	private static final long serialVersionUID = 1346095652712390271L;
	private static final Log log = LogFactory.getLog(BaseDataInstance.class);

	/**
	 * Shared by every child TreeSet. It decides both sibling order and which siblings count as
	 * duplicates, so a second child comparing 0 to one already stored under the same key is not
	 * kept.
	 */
	private static final Comparator<DataInstance> COMPARATOR = new DataInstanceComparator();

	private DataValue value;
	private long index;
	private long parentIndex;
	/**
	 * Not serialized; readObject rebuilds it from the template ids and mnemonic path that
	 * writeObject puts in front of the default fields.
	 */
	private transient ViewNode viewNode;
	/**
	 * A value of 0 means the hash has not been computed yet, so a real hash of 0 is recomputed on
	 * every call.
	 */
	private transient int hashCode = 0;

	/**
	 * A transient wrapper over childDataInstanceNodesData, which holds the actual sets. It is
	 * rebuilt after deserialization and stays null for VALUE nodes, which cannot hold children.
	 */
	private transient MultiValueMap childDataInstanceNodes;
	/**
	 * The backing map that really stores the children and is serialized. The wrapper above writes
	 * into it.
	 */
	private Map<MultiKey, TreeSet<DataInstance>> childDataInstanceNodesData;

	private DataInstance parent;
	private boolean isInstanceLocked;
	/**
	 * Package-private so that classes in this package can read it directly. setReadOnly is the
	 * path that spreads the flag to children.
	 */
	boolean readonly;

	/*
	 * When set, isEditable does not defer to the view node.
	 */
	private boolean readOnlyBehavior;

	/**
	 * Starts true, so a new instance is relevant until setRelevant turns it off.
	 */
	private boolean relevant = true;
	private transient LookupResultCursor lookupResultCursor;
	private Object cacheKey;
	private Long fallout;
	/**
	 * Created lazily and not serialized, so listeners must be registered again after an instance
	 * is read back.
	 */
	private transient List<DataInstanceListener> listeners;
	/**
	 * One event object is built lazily and reused for every notification from this instance.
	 */
	private transient DataInstanceEvent evt;
	private transient String tempDisplayValue;
	/**
	 * Created lazily by getDataInstanceReferences and not serialized.
	 */
	private transient Set<DataInstance> dataInstanceReferences;

	/**
	 * In this class it is only lowered, by one, in delete. Any other changes come through
	 * setTotalInstanceCount.
	 */
	private long totalInstanceCount = 0;

	/**
	 * The view node is checked first because the remaining steps read it. A VALUE node gets no
	 * child map, so addChild must not be called on such a node.
	 */
	public BaseDataInstance(ViewNode viewNode, long index, long parentIndex, boolean isInstanceLocked) {
		Validate.notNull(viewNode, "View node is null for data instance with index: {0}.", index);
		setTemplateNode(viewNode);
		setIndex(index);
		setParentIndex(parentIndex);
		setInstanceLocked(isInstanceLocked);
		if (!getTemplateNode().isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
			childDataInstanceNodesData = new HashMap<>();
			childDataInstanceNodes = initialChildDataInstanceNodes(childDataInstanceNodesData);
		}

	}

	/**
	 * The factory gives each new key its own TreeSet ordered by COMPARATOR. Without it, siblings
	 * would not be kept sorted by index.
	 */
	private MultiValueMap initialChildDataInstanceNodes(Map<MultiKey, TreeSet<DataInstance>> childDataInstanceNodesData) {
		return MultiValueMap.multiValueMap(childDataInstanceNodesData, new Factory<TreeSet<DataInstance>>() {

			@Override
			public TreeSet<DataInstance> create() {
				return new TreeSet<>(BaseDataInstance.COMPARATOR);
			}
		});
	}

	@Override
	public DataInstance getRoot() {
		// Follows parent links upward until it reaches the node that has none.
		return parent == null ? this : parent.getRoot();
	}

	@Override
	public DataInstance getParent() {
		return parent;
	}

	@Override
	public void setParent(DataInstance newParent) {
		// A ReferenceDataInstance parent is replaced by the instance it refers to, so the stored
		// parent and parentIndex belong to the real instance. A null parent sets parentIndex to
		// -1.
		DataInstance realNewParent;
		if (newParent != null) {
			if (!(newParent instanceof ReferenceDataInstance)) {
				realNewParent = newParent;
			} else {
				realNewParent = ((ReferenceDataInstance) newParent).getReferencedDataInstance();
			}
		} else {
			realNewParent = null;
		}
		if (realNewParent != null) {
			parentIndex = realNewParent.getIndex();
		} else {
			parentIndex = -1;
		}
		this.parent = realNewParent;
	}

	@Override
	public Collection<DataInstance> getChildren() {
		// Flattens the sets under all keys into one read-only view. Order within a key follows the
		// comparator, while order across keys follows the hash map.
		return childDataInstanceNodes == null ? Collections.<DataInstance>emptyList()
				: Collections.unmodifiableCollection(childDataInstanceNodes.values());
	}

	@Override
	public void addChild(DataInstance child) {
		// The key is built from the child's own mnemonic and complex-type id. removeChild and the
		// three-argument findChildren build the same key, so all three must stay in step. If the
		// TreeSet rejects the child as a duplicate, this method still sets the parent and still
		// fires the event.
		NamespaceManager namespaceManager = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
		long complexTypeId = namespaceManager.getComplexTypeId(child.getComplexTypeName(), child.getComplexTypeNamespace());
		MultiKey key = new MultiKey(child.getMnemonic(), complexTypeId);

		childDataInstanceNodes.put(key, child);

		child.setParent(this);
		fireChildNodeAdded(child);
	}

	@Override
	public boolean removeChild(DataInstance child) {
		// Returns true only when the mapping was actually removed, and only then fires the event.
		// The TreeSet matches the child by comparator, not by equals. The removed child keeps its
		// parent link.
		ObjectHolder<Boolean> isRemoved = new ObjectHolder<>(Boolean.FALSE);

		NamespaceManager namespaceManager = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
		long complexTypeId = namespaceManager.getComplexTypeId(child.getComplexTypeName(), child.getComplexTypeNamespace());
		MultiKey key = new MultiKey(child.getMnemonic(), complexTypeId);
		if (childDataInstanceNodes.removeMapping(key, child)) {
			fireChildNodeRemoved(child);
			isRemoved.setObject(Boolean.TRUE);
		}

		return isRemoved.getObject();
	}

	@Override
	public ViewNode getTemplateNode() {
		return viewNode;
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
		return value;
	}

	@Override
	public void setDataValue(DataValue value) {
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

	public int getMaxInstances() {
		return viewNode.getMaxInstances();
	}

	public int getMinInstances() {
		return viewNode.getMinInstances();
	}

	@Override
	public long getNodeID() {
		return viewNode.getNodeID();
	}

	@Override
	public int getNodeType() {
		return viewNode.getNodeType();
	}

	public boolean isNodeType(int type) {
		return isNodeType(MasterOrderTemplateNode.Type.valueOfInt(type));
	}

	@Override
	public boolean isNodeType(MasterOrderTemplateNode.Type type) {
		return viewNode.isNodeType(type);
	}

	@Override
	public String getNodeTypeCode() {
		return viewNode.getNodeTypeCode();
	}

	@Override
	public MnemonicPath getMnemonicPath() {
		return viewNode.getMnemonicPath();
	}

	@Override
	public MnemonicPath getMnemonicPathWithIndexes() {
		// Appends an index predicate to the plain mnemonic path. For example, index 3 adds
		// [@index='3'] to the end of the path.
		return MnemonicPath.buildFromString(getMnemonicPath().toString() + "[@index='" + getIndex() + "']");
	}

	@Override
	public String getMnemonic() {
		return viewNode.getMnemonic();
	}

	@Override
	public String getComplexTypeName() {
		return viewNode.getComplexTypeName();
	}

	@Override
	public String getComplexTypeNamespace() {
		return viewNode.getComplexTypeNamespace();
	}

	@Override
	public int getType() {
		return viewNode.getType();
	}

	@Override
	public boolean isType(int type) {
		return viewNode.isType(type);
	}

	@Override
	public String getTypeCode() {
		return viewNode.getTypeCode();
	}

	@Override
	public String getBusinessName() {
		return viewNode.getBusinessName();
	}

	@Override
	public int getLength() {
		return viewNode.getLength();
	}

	@Override
	public String getMask() {
		return viewNode.getMask();
	}

	@Override
	public boolean hasLookups() {
		// When a cursor is set, this returns true without running the query. Otherwise it reports
		// whether the view node has any fixed lookups.
		if (getLookupResultCursor() == null) {
			return !(viewNode.getLookups().isEmpty());
		} else {
			return true;
		}
	}

	@Override
	public Set<Lookup> getLookups() {
		// Without a cursor, the view node's fixed lookups are returned as they are. With a cursor,
		// every result row must be an Object[], and rows of any other type throw. Retrieval
		// failures are rethrown as RuntimeException carrying only the message.
		if (getLookupResultCursor() == null) {
			return viewNode.getLookups();
		}
		Set<Lookup> lookups = new HashSet<>();
		List<?> result = null;
		try {
			result = getLookupResultCursor().retrieveAllLookupResults();
		} catch (Exception x) {
			throw new RuntimeException(x.getMessage());
		}
		LookupRuleDef lookupDef = getLookupResultCursor().getLookupRuleDef();
		for (Object object : result) {
			if (object instanceof Object[]) {
				Object[] values = (Object[]) object;
				// A one-column row uses its value as both code and label, with null becoming an
				// empty string.
				if (values.length == 1) {
					String code;
					if (values[0] == null) {
						code = "";
					} else {
						code = values[0].toString();
					}
					lookups.add(new Lookup(code, code));
				} else {
					// Wider rows take the code from the rule's result column and the label from
					// its first visible column. For example, the row {"A1","Alpha"} with result
					// column 0 and visible column 1 gives Lookup("A1","Alpha").
					String code = "";
					String label = "";
					if (values[lookupDef.getResultColumnNum()] != null) {
						code = values[lookupDef.getResultColumnNum()].toString();
					}
					if (values[lookupDef.getFirstVisibleColumnNum()] != null) {
						label = values[lookupDef.getFirstVisibleColumnNum()].toString();
					}

					if (code == null)
						code = "";
					if (label == null)
						label = "";
					lookups.add(new Lookup(code, label));
				}

			} else {
				throw new RuntimeException(
						"Unsupported result type[" + object.getClass().getName() + "] contained in Map returned from lookup rule method " + this.getClass().getName());
			}
		}

		return lookups;
	}

	@Override
	public Lookup findLookupByCode(String code) {
		return viewNode.findLookupByCode(code);
	}

	@Override
	public boolean isNumericStorage() {
		return viewNode.isNumericStorage();
	}

	@Override
	public boolean isTextStorage() {
		return viewNode.isTextStorage();
	}

	@Override
	public boolean isClobStorage() {
		return viewNode.isClobStorage();
	}

	@Override
	public List<String> getSchema() {
		return viewNode.getSchema();
	}

	@Override
	public List<URI> getSchemaURI() {
		return viewNode.getSchemaURI();
	}

	@Override
	public DataInstance findChild(FieldPathDef path) {
		// Position 0 of the path stands for the root, so a one-element path returns the root
		// whatever it names. Longer paths are searched from position 1 at the root. Only a single
		// match is returned; no match or several matches give null.
		if (path.size() == 0) {
			return null;
		}
		if (path.size() == 1) {
			return getRoot();
		}
		Set<DataInstance> matches = getRoot().findByFieldPath(path, 1);
		if (matches != null && matches.size() == 1) {
			Object[] value = matches.toArray();
			return (DataInstance) value[0];
		}
		return null;
	}

	@Override
	public Collection<DataInstance> findChildren(String mnemonic) {
		Collection<DataInstance> foundChildren = new ArrayList<>();

		// Node type 1 always gets an empty list.
		if (isNodeType(1)) {
			return foundChildren;
		}

		if (childDataInstanceNodes != null) {
			Set<MultiKey> keys = childDataInstanceNodes.keySet();

			// Every key is scanned, so children of every complex type that share the mnemonic are
			// gathered into one new list.
			for (MultiKey key : keys) {
				if (key.getKey(0) != null && key.getKey(0).equals(mnemonic)) {
					Collection<DataInstance> childrenForMnemonic = (Collection<DataInstance>) childDataInstanceNodes.getCollection(key);
					if (CollectionUtils.isNotEmpty(childrenForMnemonic))
						foundChildren.addAll(childrenForMnemonic);
				}
			}
		}
		return foundChildren;
	}

	@Override
	public Collection<DataInstance> findChildren(final String mnemonic, final String typeName, final String typeNs) {
		// Does an exact lookup on mnemonic plus complex-type id. An empty list is returned for
		// node type 1, for a node without a child map, or when the key is absent.
		Collection<DataInstance> emptyCollection = Collections.emptyList();
		ObjectHolder<Collection<DataInstance>> foundChildren = new ObjectHolder<>(emptyCollection);

		NamespaceManager namespaceManager = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
		long complexTypeId = namespaceManager.getComplexTypeId(typeName, typeNs);
		MultiKey key = new MultiKey(mnemonic, complexTypeId);

		if (this.isNodeType(1)) {
			return foundChildren.getObject();
		}

		if (childDataInstanceNodes != null) {
			Collection<DataInstance> childrenForMnemonic = (Collection<DataInstance>) childDataInstanceNodes.getCollection(key);
			if (childrenForMnemonic != null) {
				foundChildren.setObject(childrenForMnemonic);
			}
		}

		return foundChildren.getObject();
	}

	/**
	 * Only the omsAny type in this one fixed namespace counts as non-complex. Every other pair,
	 * including nulls, counts as complex.
	 */
	private boolean isComplexType(final String typeName, final String typeNs) {
		ObjectHolder<Boolean> complexType = new ObjectHolder<>(Boolean.TRUE);
		if ("urn:com:metasolv:oms:xmlapi:1".equals(typeNs) && "omsAny".equals(typeName))
			complexType.setObject(Boolean.FALSE);

		return complexType.getObject();
	}

	/**
	 * A linear scan that returns the first child whose index matches, or null for a null or empty
	 * collection.
	 */
	private DataInstance findChildWithIndex(Collection<DataInstance> children, long index) {
		DataInstance dataInstance = null;
		if (children != null && children.size() > 0) {
			Iterator iterator = children.iterator();
			DataInstance current;
			do {
				if (!iterator.hasNext())
					break;
				current = (DataInstance) iterator.next();
				if (current.getIndex() == index) {
					dataInstance = current;
					break;
				}
			} while (true);
		}
		return dataInstance;
	}

	@Override
	public DataInstance findChild(final String mnemonic, final String typeName, final String typeNs, long index) {

		ObjectHolder<DataInstance> dataInstance = new ObjectHolder<>(null);
		Collection<DataInstance> children = findChildren(mnemonic, typeName, typeNs);
		dataInstance.replaceIfNotNull(findChildWithIndex(children, index));

		boolean isComplexType = isComplexType(typeName, typeNs);
		if (!isComplexType && dataInstance.getObject() == null) {
			dataInstance.replaceIfNotNull(findChildWithIndex(getChildren(), index));
		}
		return dataInstance.getObject();
	}

	@Override
	public Set<DataInstance> findByFieldPath(FieldPathDef path, int index) {
		if (index >= path.size()) {
			// not found
			return null;
		}
		String mnemonicAndClause = path.getMnemonicAt(index);

		NamespaceHelper mamesHelper = new NamespaceHelper(mnemonicAndClause);

		Set<DataInstance> matches = null;
		// An indexed step yields at most one child, and only the first index given at this
		// position is used.
		if (path.isIndexSpecified(index)) {
			DataInstance match = findChild(mamesHelper.getMnemonic(), mamesHelper.getComplexTypeName(), mamesHelper.getComplexTypeNamespace(),
					path.getIndexAsLongAt(index).iterator().next().longValue());

			if (match != null) {
				matches = new HashSet<>();
				matches.add(match);
			}
		} else {
			ObjectHolder<Collection<DataInstance>> childHolder = new ObjectHolder<>(null);
			childHolder.setObject(findChildren(mamesHelper.getMnemonic(), mamesHelper.getComplexTypeName(), mamesHelper.getComplexTypeNamespace()));

			// For omsAny steps with no exact-key match, the first key in key-set order that has
			// this mnemonic and a non-empty set supplies the children.
			if (childHolder.getObject() == null || childHolder.getObject().size() == 0) {
				childHolder.setObject(null);
				boolean isComplexType = isComplexType(mamesHelper.getComplexTypeName(), mamesHelper.getComplexTypeNamespace());
				if (!isComplexType) {
					Set<MultiKey> keys = childDataInstanceNodes.keySet();
					for (MultiKey key : keys) {

						if (key.getKey(0).equals(mamesHelper.getMnemonic())) {
							Collection<DataInstance> childrenForMnemonic = (Collection<DataInstance>) childDataInstanceNodes.getCollection(key);

							if (childrenForMnemonic == null || childrenForMnemonic.size() == 0)
								continue;

							childHolder.setObject(childrenForMnemonic);
							break;
						}
					}
				}
			}

			if (childHolder.getObject() != null && childHolder.getObject().size() != 0) {
				matches = new HashSet<>(childHolder.getObject());
			}
		}

		if (matches == null) {
			return null;
		}

		// Each match descends one position and the results are joined. For example, root/A/B
		// called at position 1 on the root finds the A children, and each A then returns its B
		// children at position 2.
		if (index + 1 >= path.size()) {
			// these are the nodes we want
			return matches;
		}

		// descend into the matching DIs
		Set<DataInstance> childMatches = new HashSet<>();
		for (DataInstance current : matches) {
			Set<DataInstance> currentMatches = current.findByFieldPath(path, index + 1);
			if (currentMatches != null) {
				childMatches.addAll(currentMatches);
			}
		}
		return childMatches;
	}

	/**
	 * The parent's count is lowered before removal is attempted, whether or not the removal
	 * succeeds.
	 */
	public void delete() {
		if (parent == null) {
			throw new IllegalStateException("Cannot delete the root node");
		}

		getParent().setTotalInstanceCount(getParent().getTotalInstanceCount() - 1);

		getParent().removeChild(this);

	}

	@Override
	public void addDataInstanceListener(DataInstanceListener l) {
		// A listener is not added twice. The duplicate check uses the list's contains, which
		// compares by equals.
		if (listeners == null) {
			listeners = new LinkedList<>();
		}
		if (!listeners.contains(l)) {
			listeners.add(l);
		}

	}

	@Override
	public void removeDataInstanceListener(DataInstanceListener l) {
		if (listeners == null) {
			return;
		}
		listeners.remove(l);
	}

	private DataInstanceEvent getDataInstanceEvent() {
		if (evt == null) {
			evt = new DataInstanceEvent(this);
		}
		return evt;
	}

	protected void fireDataValueChanged(DataValue oldValue, DataValue newValue) {
		if (CollectionUtils.isEmpty(listeners)) {
			return;
		}
		// Compares references, so a new value that equals the old one but is a different object
		// still notifies listeners. Passing the same object does not.
		if (oldValue == newValue) {
			return;
		}

		DataInstanceEvent evt = getDataInstanceEvent();

		for (DataInstanceListener l : listeners) {
			l.dataValueChanged(evt, oldValue, newValue);
		}
	}

	protected void fireChildNodeAdded(DataInstance child) {
		if (CollectionUtils.isEmpty(listeners)) {
			return;
		}

		DataInstanceEvent evt = getDataInstanceEvent();

		for (DataInstanceListener l : listeners) {
			l.childNodeAdded(evt, child);
		}
	}

	protected void fireChildNodeRemoved(DataInstance child) {
		if (CollectionUtils.isEmpty(listeners)) {
			return;
		}

		DataInstanceEvent evt = getDataInstanceEvent();

		for (DataInstanceListener l : listeners) {
			l.childNodeRemoved(evt, child);
		}
	}

	@Override
	public void setTempDisplayValue(String value) {
		tempDisplayValue = value;
	}

	@Override
	public String getTempDisplayValue() {
		return tempDisplayValue;
	}

	@Override
	public long getCartridgeID() {
		return viewNode.getCartridgeID();
	}

	@Override
	public boolean isReadOnly() {
		return readonly;
	}

	public void setReadOnlyBehavior(boolean readOnlyBehavior) {
		this.readOnlyBehavior = readOnlyBehavior;
	}

	public boolean hasReadOnlyBehavior() {
		return readOnlyBehavior;
	}

	/**
	 * The checks run in order: readonly always blocks editing, the root is always editable, and
	 * readOnlyBehavior then forces true. Only after those does the view node decide. For example,
	 * a non-root node with readOnlyBehavior set is editable even when its view node is not.
	 */
	public boolean isEditable() {
		if (readonly) {
			return false;
		}

		if (viewNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
			return true;
		}
		if (hasReadOnlyBehavior()) {
			return true;
		}
		return viewNode.isEditable();
	}

	/**
	 * A child cannot be made writable under a read-only parent. Any other setting spreads to all
	 * descendants. The root, which has no parent, takes any setting.
	 */
	@Override
	public void setReadOnly(boolean readonly) {
		// When a writable request is refused, only this node is set to true, and its children are
		// left as they were.
		if (!readonly && getParent() != null && getParent().isReadOnly()) {
			this.readonly = true;
		} else {
			this.readonly = readonly;
			for (DataInstance child : getChildren()) {
				child.setReadOnly(readonly);
			}

		}
	}

	@Override
	public boolean isRelevant() {
		return relevant;
	}

	/**
	 * Like setReadOnly, relevance cannot be turned on under an irrelevant parent; unlike it, the
	 * root throws for want of a parent.
	 */
	@Override
	public void setRelevant(boolean relevant) {
		// When the request is refused, only this node is turned off, and its children keep their
		// current values.
		if (relevant && !getParent().isRelevant()) {
			this.relevant = false;
		} else {
			this.relevant = relevant;
			for (DataInstance child : getChildren()) {
				child.setRelevant(relevant);
			}
		}
	}

	/**
	 * addChild already links the parent, so setParent here sets the same parent again. The new
	 * instance has index -1 and so sorts after its indexed siblings.
	 */
	public static DataInstance createDataInstance(ViewNode viewNode, DataInstance parent) {
		DataInstance data = createDataInstance(viewNode);
		if (parent != null) {
			parent.addChild(data);
			data.setParent(parent);
		}
		return data;
	}

	/**
	 * Create data instance.
	 *
	 * @param viewNode
	 *            the view node
	 * @return the data instance
	 */
	public static DataInstance createDataInstance(ViewNode viewNode) {
		// A blank default leaves the instance empty. If the default is invalid, or its type has no
		// case in createDataValue, the raw text is kept as the temporary display value instead. No
		// listener exists yet, so setting the value here fires nothing.
		DataInstance data = new BaseDataInstance(viewNode, -1, -1, false);
		DataValue value = null;
		String def = viewNode.getDefaultValue();
		if (StringUtils.isNotBlank(def)) {
			try {
				value = createDataValue(viewNode, def);
			} catch (InvalidDataValue ex) {
				log.warn("Invalid default[" + def + "] on node[" + viewNode.getMnemonicPath().toString() + "]", ex);
			}
		}
		if (value != null) {
			data.setDataValue(value);
		} else if (StringUtils.isNotBlank(def)) {
			data.setTempDisplayValue(def);
		}
		return data;
	}

	protected static DataValue createDataValue(ViewNode viewNode, String def) throws InvalidDataValue {
		DataValue dataValue = null;
		// Picks the DataValue class from the node's type code, for example 10 builds a DVBoolean
		// and 12 a DVXml. A type code not listed gives null, and the caller then treats the
		// default as display text.
		switch (viewNode.getType()) {
		case 10:
			dataValue = new DVBoolean(viewNode, def);
			break;
		case 2:
			dataValue = new DVCurrency(viewNode, def);
			break;
		case 3:
			dataValue = new DVDate(viewNode, def);
			break;
		case 11:
			dataValue = new DVDateTime(viewNode, def);
			break;
		case 5:
			dataValue = new DVLookup(viewNode, def);
			break;
		case 6:
			dataValue = new DVNumeric(viewNode, def);
			break;
		case 7:
			dataValue = new DVPhone(viewNode, def);
			break;
		case 9:
			dataValue = new DVText(viewNode, def);
			break;
		case 12:
			dataValue = new DVXml(viewNode, def);
			break;
		}
		return dataValue;
	}

	/**
	 * @return the cache key.
	 */
	@Override
	public Object getCacheKey() {
		return cacheKey;
	}

	/**
	 * Set the cache key.
	 *
	 * @param key
	 *            the key
	 */
	@Override
	public void setCacheKey(Object key) {
		this.cacheKey = key;
	}

	public void setLookupResultCursor(LookupResultCursor lookupResultCursor) {
		this.lookupResultCursor = lookupResultCursor;
	}

	public LookupResultCursor getLookupResultCursor() {
		return lookupResultCursor;
	}

	@Override
	public boolean isSignificant() {
		return viewNode.isSignificant();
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
		return viewNode.getInsignificantSelectors();
	}

	public boolean hasReferenceDataInstances() {
		return !getDataInstanceReferences().isEmpty();
	}

	public Set<DataInstance> getReferenceDataInstances() {
		return Collections.unmodifiableSet(getDataInstanceReferences());
	}

	@Override
	public void addReferenceDataInstance(DataInstance dataInstance) {
		getDataInstanceReferences().add(dataInstance);
	}

	public void removeReferenceDataInstance(DataInstance dataInstance) {
		// Removes the instance only when the set contains it; otherwise nothing changes.
		if (getDataInstanceReferences().contains(dataInstance)) {
			getDataInstanceReferences().remove(dataInstance);
		}
	}

	@Override
	public String toString() {
		return viewNode.toString() + "[" + index + "]";
	}

	private Set<DataInstance> getDataInstanceReferences() {
		if (dataInstanceReferences == null) {
			dataInstanceReferences = new HashSet<>();
		}
		return dataInstanceReferences;
	}

	@Override
	public DataInstance findSelfOrDescendent(long nodeIndex) {
		// Searches depth first and returns the first match in child iteration order. A node
		// without a child map can only match itself.
		if (index == nodeIndex) {
			return this;
		}

		if (childDataInstanceNodes == null) {
			return null;
		}

		DataInstance match = null;

		for (Object childObj : childDataInstanceNodes.values()) {
			DataInstance child = (DataInstance) childObj;
			match = child.findSelfOrDescendent(nodeIndex);
			if (match != null) {
				return match;
			}
		}

		return null;
	}

	@Override
	public Set<DataInstance> getDescendents() {
		// Collects children at every level into one set. Duplicates are merged by equals.
		if (childDataInstanceNodes == null) {
			return Collections.emptySet();
		}

		Set<DataInstance> descendents = new HashSet<>();

		for (Object childObj : childDataInstanceNodes.values()) {
			DataInstance child = (DataInstance) childObj;
			descendents.add(child);
			descendents.addAll(child.getDescendents());
		}

		return descendents;
	}

	/**
	 * The header order of template id, order type id, order source id and mnemonic path must match
	 * the order readObject reads it in. Transient fields such as the view node, listeners and
	 * child-map wrapper are not written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		OrderViewTemplate orderViewTemplate = getOrderViewTemplate();
		String mnemonicPath = viewNode.getMnemonicPath().toString();

		out.writeLong(viewNode.getViewTemplate().getID());
		out.writeLong(orderViewTemplate.getOrderType().getID());
		out.writeLong(orderViewTemplate.getOrderSource().getID());
		out.writeUTF(mnemonicPath);

		out.defaultWriteObject();
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {

		long orderViewSeqId;
		long orderTypeId;
		long orderSourceId;
		String mnemonicPath;

		orderViewSeqId = in.readLong();
		orderTypeId = in.readLong();
		orderSourceId = in.readLong();
		mnemonicPath = in.readUTF();

		// Default fields are read only after the header, in the order they were written. The
		// cached hash, a transient field, starts again at 0, so it is recomputed.
		in.defaultReadObject();

		// The view node must be restored before the type check below, which reads it.
		viewNode = getViewNode(orderViewSeqId, orderTypeId, orderSourceId, mnemonicPath);

		if (!getTemplateNode().isNodeType(MasterOrderTemplateNode.Type.VALUE) && childDataInstanceNodesData != null) {
			childDataInstanceNodes = initialChildDataInstanceNodes(childDataInstanceNodesData);
		}

	}

	/**
	 * Needs metadata loaded for these ids. The node is found by walking down from the template's
	 * root view node along the mnemonic path.
	 */
	public static ViewNode getViewNode(long orderViewSeqId, long orderTypeId, long orderSourceId, String mnemonicPath) {
		final MetaData metaData = MetaDataManager.getMetaData();
		OrderViewTemplate viewTemplate = metaData.getOrderViewTemplate(orderViewSeqId, orderTypeId, orderSourceId);
		ViewNode root = viewTemplate.getRootViewNode();
		return root.findDescendant(MnemonicPath.buildFromString(mnemonicPath));
	}

	@Override
	public long getDataDictionaryID() {
		return viewNode.getDataDictionaryID();
	}

	@Override
	public long getTotalInstanceCount() {
		return totalInstanceCount;
	}

	@Override
	public void setTotalInstanceCount(long count) {
		totalInstanceCount = count;

	}

	@Override
	public String getFieldPath() {
		// Returns null when there is no view node or it has no order template node.
		ViewNode viewNode = getTemplateNode();
		OrderTemplateNode orderTemplateNode = viewNode != null ? viewNode.getOrderTemplateNode() : null;

		return orderTemplateNode != null ? orderTemplateNode.getMnemonicPath().toString() : null;
	}

	@Override
	public boolean equals(Object obj) {

		// The cast comes after the type check, so an argument of another class returns false.
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (obj.getClass() != this.getClass())
			return false;
		BaseDataInstance rhs = (BaseDataInstance) obj;

		// Instances are equal when they have the same class, index and data dictionary id and the
		// superclass also agrees. Value, parent and children are not compared.
		return new EqualsBuilder().appendSuper(super.equals(obj)).append(this.getIndex(), rhs.getIndex()).append(rhs.getDataDictionaryID(), this.getDataDictionaryID())
				.append(rhs.getClass(), this.getClass()).isEquals();

	}

	@Override
	public int hashCode() {
		// Do a little caching
		if (hashCode == 0) {
			// The hash is cached on first use, so it reflects the index at that moment. A later
			// setIndex does not change it.
			hashCode = new HashCodeBuilder().appendSuper(super.hashCode()).append(getIndex()).append(getDataDictionaryID()).toHashCode();
		}
		return hashCode;
	}

	/**
	 * Orders siblings by index, but any instance with index -1 sorts after every indexed one. Two
	 * -1 instances are told apart by web ID when both are BaseVisualDataInstance, otherwise by
	 * identity; only the same -1 instance compares equal.
	 */
	static class DataInstanceComparator implements Comparator<DataInstance>, Serializable {

		private static final long serialVersionUID = 4747439256517907685L;

		@Override
		public int compare(DataInstance o1, DataInstance o2) {
			// Unindexed instances, with index -1, go last. For example, indexes 2 and -1 give 1
			// when o1 is -1, so the -1 instance sorts after 2. Indexes 1 and 3 give -1.
			if (o1.getIndex() < o2.getIndex()) {
				if (o1.getIndex() == -1) {
					return 1;
				} else {
					return -1;
				}
			} else if (o1.getIndex() > o2.getIndex()) {
				if (o2.getIndex() == -1) {
					return -1;
				} else {
					return 1;
				}

			} else if (o1.getIndex() == -1 && o1 instanceof BaseVisualDataInstance && o2 instanceof BaseVisualDataInstance) {
				BaseVisualDataInstance b1 = (BaseVisualDataInstance) o1;
				BaseVisualDataInstance b2 = (BaseVisualDataInstance) o2;
				return b1.getWebID().compareTo(b2.getWebID());
			} else if (o1.getIndex() == -1 && o1 != o2) {
				// Without this branch, distinct unindexed instances would compare 0, and the
				// TreeSet would keep only one of them.
				return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
			} else {
				return 0;
			}
		}
	}

	@Override
	public boolean isComplexTypeChildElement() {
		return viewNode.isComplexTypeChildElement();

	}

	@Override
	public String getElementContext() {
		return viewNode.getElementContext();
	}

	@Override
	public boolean instanceOf(MnemonicPath mnemonicPath) {
		// Delegates to the mnemonic path, matching this node's path or one it is a subset of,
		// within this node's cartridge.
		return getMnemonicPath().equalOrSubsetOf(mnemonicPath, getCartridgeID());

	}

}
