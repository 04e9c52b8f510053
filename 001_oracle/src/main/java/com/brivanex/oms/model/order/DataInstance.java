/*
 * Declares a node in an order's data tree. Each instance links to its root, its parent and its
 * children, knows the view node and the order view template it belongs to, and holds one data
 * value. The contract also covers occurrence limits, searches by mnemonic, qualifier and field
 * path, change listeners, display, read-only and relevance flags, lookup cursors, fallout marking
 * and links to referenced instances. It extends both DataType and ExternalInstanceCache, so every
 * implementation must also meet those two contracts.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.handler.util.FieldPath;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.view.rule.base.LookupResultCursor;

import java.util.Collection;
import java.util.Set;

import oracle.communications.ordermanagement.rule.def.ExternalInstanceCache;

/**
 * Has compile ties to Rules Engine via <code>oracle.communications.ordermanagement.rule.def.ExternalInstanceCache</code>
 */
public interface DataInstance extends DataType, ExternalInstanceCache {
    
    /**
     * Constant -1 for callers and implementations to use with the index accessors. As an interface
     * field it is implicitly public, static and final.
     */
    long NO_INDEX = -1;

    boolean hasLookups();

    DataInstance getRoot();

    DataInstance getParent();

    void setParent(DataInstance parent);

    Collection<DataInstance> getChildren();

    void addChild(DataInstance child);

    boolean removeChild(DataInstance child);

    ViewNode getTemplateNode();

    OrderViewTemplate getOrderViewTemplate();

    long getIndex();

    long getParentIndex();

    DataValue getDataValue();

    void setDataValue(DataValue value);

    boolean isInstanceLocked();

    int getMaxInstances();

    int getMinInstances();

    long getNodeID();

    /**
     * The int-coded node type is deprecated. Prefer the overload below that takes
     * MasterOrderTemplateNode.Type.
     */
    @Deprecated
    int getNodeType();

    @Deprecated
    boolean isNodeType(int nodeType);

    boolean isNodeType(MasterOrderTemplateNode.Type nodeType);

    String getNodeTypeCode();

    MnemonicPath getMnemonicPath();

    MnemonicPath getMnemonicPathWithIndexes();

    /**
     * The key is typed Object, so the signature places no limit on what kind of key a caller
     * stores.
     */
    Object getCacheKey();

    void setCacheKey(Object key);
    
    /**
     * Two lookups share this name: one resolves a FieldPath, and the other matches a mnemonic, a
     * qualifier name and value pair, and an index.
     */
    DataInstance findChild(FieldPath fieldPath);

    Collection<DataInstance> findChildren(final String mnemonic);

    Collection<DataInstance> findChildren(String mnemonic, String qualifierName, String qualifierValue);

    DataInstance findChild(String mnemonic, String qualifierName, String qualifierValue, long index);

    /**
     * Returns a Set, so a single field path may resolve to several instances.
     */
    Set<DataInstance> findByFieldPath(FieldPath fieldPath, int pathIndex);

    void delete();

    void addDataInstanceListener(DataInstanceListener listener);

    void removeDataInstanceListener(DataInstanceListener listener);

    void setTempDisplayValue(String tempDisplayValue);

    String getTempDisplayValue();

    boolean isReadOnly();

    /**
     * Read-only and editable are separate queries, but only the read-only flag has a setter here.
     */
    boolean isEditable();

    void setReadOnly(boolean isReadOnly);

    boolean isRelevant();

    void setRelevant(boolean isRelevant);

    void setLookupResultCursor(LookupResultCursor cursor);

    LookupResultCursor getLookupResultCursor();

    /**
     * The fallout is a boxed Long, so unlike the primitive-valued accessors the signature lets
     * callers pass null.
     */
    void setFallout(Long exceptionIDObj);

    Long getFallout();

    boolean hasReferenceDataInstances();

    Set<DataInstance> getReferenceDataInstances();

    void addReferenceDataInstance(DataInstance instance);

    void removeReferenceDataInstance(DataInstance instance);

    DataInstance findSelfOrDescendent(long instId);

    /**
     * Get a Set of DataInstances below this in the Order.
     */
    Set<DataInstance> getDescendents();

    /**
     * The total count is a long with its own setter, kept apart from getChildren.
     */
    long getTotalInstanceCount();

    void setTotalInstanceCount(long totalInstanceCount);

    String getFieldPath();

    boolean instanceOf(MnemonicPath mnemonicPath);
}
