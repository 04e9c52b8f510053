/*
 * Holds one order's identifiers, status, dates and order data in several forms (XML buffer, SOAP
 * elements, DOM, transform source, data-instance tree), and records web edits to that tree so they
 * can be sent back as an update request. prepareForWebEdit attaches the inner EditManager as
 * listener to every data instance; the manager sorts added, changed and removed nodes into temp,
 * new, changed and deleted sets through a small state chart. getUpdateOrderRequest then folds
 * those sets into update, add and delete node operations addressed by mnemonic paths. Transient
 * metadata (view root, state, status, view template) is reloaded by stored ids after
 * deserialization. Calling setRootTemplateNode or setRootDataInstance drops the edit manager and
 * id generator, so prepareForWebEdit must run again before edits are tracked.
 */
package oracle.communications.ordermanagement.model.order.impl;

import com.brivanex.oms.handler.order.visitor.base.SAXOrderVisitor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataInstanceEvent;
import com.brivanex.oms.model.order.DataInstanceListener;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.TaskExecutionItem;
import com.brivanex.oms.model.order.VisualDataInstance;
import com.brivanex.oms.model.order.base.BaseOrderViewTemplate;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.NodeChangeData;
import com.brivanex.oms.request.OrderNodeAdd;
import com.brivanex.oms.request.OrderNodeDelete;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.OrderNodeUpdate;
import com.brivanex.oms.request.UpdateOrderRequest;
import com.brivanex.oms.util.IDGenerator;
import com.brivanex.oms.view.visitor.ViewVisitor;
import com.brivanex.oms.view.visitor.base.DefaultViewVisitor;
import com.brivanex.oms.view.visitor.base.DefaultViewWalker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPElement;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import oracle.communications.ordermanagement.helper.OrderHelper;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;

import oracle.communications.ordermanagement.request.Request;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.w3c.dom.Document;
import org.xml.sax.XMLReader;

/**
 * Order object
 * @see com.brivanex.oms.model.order.Order
 */
public class OrderImpl implements Order, Serializable {
		
	private static final long serialVersionUID = 3257282539352635698L;
	private static final transient Log log = LogFactory.getLog(OrderImpl.class);
	public static final String V_NO_DATE = " "; 
	
	/**
	 * Transient; getRootTemplateNode rebuilds it from viewId, orderTypeId, orderSourceId and
	 * mnemonicPath when it is null.
	 */
	private transient ViewNode viewRoot;
	
	/**
	 * Root of the order data tree that prepareForWebEdit walks and the EditManager listens to.
	 */
	private DataInstance dataRoot;
	
	/**
	 * Created lazily by prepareForWebEdit and shared by the data root, the historical perspective
	 * tree and referenced instances, so their web ids come from one counter.
	 */
	private transient WebIDGenerator idGenerator;
	
	/**
	 * Transient, so it is null after deserialization until prepareForWebEdit creates a new one;
	 * getUpdateOrderRequest and prepareForUpdateOrderRequest rely on it being set.
	 */
	private transient EditManager editManager;
    
	private long orderId;
	private String reference;
	private long orderHistId;
	private String processStatus;
	/**
	 * Only stateId survives serialization; getState reloads this object by that id.
	 */
	private transient State state;
	/**
	 * Survives serialization so getStatus can reload the transient status object.
	 */
	private long statusID;
	private transient Status status;
	/**
	 * Transient; setTask also stores taskId, but getTask returns this field as it stands.
	 */
	private transient Task task;
	private long remarkCount;
	private short priority;
	private StringBuffer orderDataXML;
	private Collection<SOAPElement> orderDataAsElements;
	private Document dom;
	private Source orderDataAsSource;
	private CompensatedTask compensatedTask;
	
	/**
	 * Transient; getViewTemplate and getOrderViewTemplate reload it from viewId, orderTypeId and
	 * orderSourceId.
	 */
	private transient  OrderViewTemplate orderViewTemplate;	
	
	long viewId; // kept for deserialization
	long orderTypeId; // kept for deserialization
	long orderSourceId; // kept for deserialization
	/**
	 * Set only by readObject; getViewNode uses it to find the root view node below the template's
	 * root.
	 */
	String mnemonicPath; // kept for deserialization
	
	/**
	 * Tracks one editing transaction on the data tree. It is registered as listener on every node,
	 * turns each add, value change and removal into a state transition, and keeps per-node
	 * original values and parents so getUpdateList can build change, add and delete operations
	 * from the current tree and these records.
	 */
	private class EditManager implements DataInstanceListener, java.io.Serializable{
		
		private static final long serialVersionUID = -7905687220064638496L;
		
		private static final int ST_TEMP_NODE = 0; //new node in an internal expansion action
		private static final int ST_NEW_NODE = 1; //new node as a result of external value change request
		private static final int ST_CHANGE_NODE = 2; // existing node  value changed
		private static final int ST_INITIAL_NODE = 3; // existing node and value unchanged
		private static final int ST_DISCARD_NODE = -1; // special state - the node will be removed from the internal collections
		private static final int ST_DELETE_NODE = -2; // special state - it is impossible to change the current state of the node 
		
		
		private static final int TR_VALUE_CHANGE = 0; // an exising node should change its value (and be moved to one of the change partition) 
		private static final int TR_NODE_DELETE = 1; // an existing node should be deleted (and then moved to the deleting partition)
		/**
		 * Negative so it can never index stateChart; changeState handles it before any chart
		 * lookup.
		 */
		private static final int TR_NODE_ADD = -1; // a new node is added

		/**
		 * Rows are the four non-negative states, columns the triggers TR_VALUE_CHANGE (0) and
		 * TR_NODE_DELETE (1). For example, deleting an unchanged node looks up stateChart[3][1]
		 * and gets ST_DELETE_NODE, while deleting a new node looks up stateChart[1][1] and gets
		 * ST_DISCARD_NODE, so it never produces a delete operation.
		 */
		private final int[][] stateChart = { //stateChart[current state][trigger] = new state
				{ST_NEW_NODE,ST_DISCARD_NODE}, //ST_TEMP_NODE: 
				{ST_NEW_NODE,ST_DISCARD_NODE}, //ST_NEW_NODE:
				{ST_CHANGE_NODE,ST_DELETE_NODE}, //ST_CHANGE_NODE: 
				{ST_CHANGE_NODE, ST_DELETE_NODE} //ST_INITIAL_NODE:
		};

		/**
		 * True while the outer createDefaultDataInstances call in childNodeAdded runs, so the
		 * nested childNodeAdded events it fires do not start another expansion.
		 */
		private boolean processingExpansion = false;
		/**
		 * Cleared by editingDone; while it is true, childNodeRemoved re-creates default instances
		 * under the parent of a removed node.
		 */
		private boolean editingNotDone = true;
		
		private final Map<DataInstance, DataValue> originalDataValues = new HashMap<>(); // a map from all the DataInstances belonging to the current txn to their original values (if they had any) before the current txn 
		private final Map<DataInstance, DataInstance> originalParents = new HashMap<>(); // for all deleted DataInstances it maps the parent DataInstance
		/**
		 * Nodes added without a value; they are left out of all generated operations until a value
		 * change promotes them to new.
		 */
		private final List<DataInstance> tempNodes = new ArrayList<>();
		/**
		 * Insertion-ordered sets, so the builders in getUpdateList take nodes in the order they
		 * entered each state.
		 */
		private final Set<DataInstance> newNodes = new LinkedHashSet<>();
		private final Set<DataInstance> changedNodes = new LinkedHashSet<>();
		private final Set<DataInstance> deletedNodes = new LinkedHashSet<>();

		/**
		 * The sets are checked in this order, and the move methods keep a node in at most one of
		 * them; a node found in none, including one never seen before, counts as ST_INITIAL_NODE.
		 */
		private int getCurrentState(DataInstance dataInstance) {
			if (tempNodes.contains(dataInstance))
				return ST_TEMP_NODE;
			if (newNodes.contains(dataInstance))
				return ST_NEW_NODE;
			if (changedNodes.contains(dataInstance))
				return ST_CHANGE_NODE;
			if (deletedNodes.contains(dataInstance))
				return ST_DELETE_NODE;
			return ST_INITIAL_NODE;
		}
		
		/**
		 * Negative states (discard, delete) are rejected here, so only the four chart rows can be
		 * looked up.
		 */
		private int getNextState(int currentState, int trigger) {
			if ((currentState < 0) || (currentState >= stateChart.length))
				throw new IllegalArgumentException("Unknown state: " + currentState);
			if ((trigger < 0) || (trigger >= stateChart[currentState].length))
				throw new IllegalArgumentException("Unknown trigger: " + trigger);
			
			return stateChart[currentState][trigger];
		}
		
		/**
		 * An add only registers the node as temp; if it already carries a value it is promoted at
		 * once through a value change, since stateChart[0][0] is ST_NEW_NODE. Any trigger on a
		 * node already deleted throws IllegalStateException. Other cases read the chart and
		 * dispatch to the move method for the resulting state.
		 */
		private void changeState(int trigger, DataInstance dataInstance, DataValue oldValue, DataValue newValue) {
			if (trigger == TR_NODE_ADD){
				tempNodes.add(dataInstance);
				if (newValue != null)  // for the new visual node (with value) we move from temp state to the new state
					changeState(TR_VALUE_CHANGE, dataInstance, oldValue, newValue);
				return;
			}
			
			int currentState = getCurrentState(dataInstance);
			
			if (currentState == ST_DELETE_NODE)
				throw new IllegalStateException("No state change possible for deleted nodes");
			
			int nextState = getNextState(currentState, trigger);
			
			switch(nextState){
			case ST_NEW_NODE: {
				moveToNewNode(currentState, dataInstance, newValue);
				break;
			}
			case ST_DISCARD_NODE: {
				moveToDiscardNode(currentState, dataInstance);
				break;
			}
			case ST_CHANGE_NODE: {
				moveToChangeNode(currentState, dataInstance, oldValue);
				break;
			}
			case ST_DELETE_NODE: {
				moveToDeleteNode(dataInstance);
				break;
			}
			default: {
				throw new IllegalStateException("Unknown state: " + nextState);
			}
			}
		}
		
		/**
		 * Value changes on nodes that are already new keep the value recorded at promotion. The
		 * parent receives a value change with null values: a temp parent becomes new in turn, so
		 * promotion climbs through temp ancestors, while an unchanged value parent becomes changed
		 * with a null original value.
		 */
		private void moveToNewNode(int currentState, DataInstance dataInstance, DataValue newValue) {
			if (currentState == ST_TEMP_NODE){	//we accept only temp new nodes (since inside the txn for each new node we can specify only the new value but not the old value)
				tempNodes.remove(dataInstance);
				newNodes.add(dataInstance);
				originalDataValues.put(dataInstance, newValue); //for the new nodes we record the new values, but they are useless and serve only for tracking deleting of such nodes
				DataInstance parent = dataInstance.getParent(); //note that originalParents.put(dataInstance, parent) is done elsewhere in case the current node was deleted and then moved into the new state
				if (parent != null)
					changeState(TR_VALUE_CHANGE, parent, null, null);
			}
		}
		
		/**
		 * Walks the whole subtree depth-first; it clears new and changed membership only, leaving
		 * temp and deleted entries and original values in place.
		 */
		private void moveToDiscardChildrenNode(DataInstance dataInstance){
			Collection<DataInstance> children = dataInstance.getChildren();
			for (DataInstance child: children){
				moveToDiscardChildrenNode(child);
			}
			newNodes.remove(dataInstance); // when a new parent node has been deleted (that is, not of a complex type) and we currently iterate its descendants, we should moved them from the new nodes list
			changedNodes.remove(dataInstance); // when a changed parent node has been deleted (that is, not of a complex type) and we currently iterate its descendants, we should moved them from the changed nodes list
		}
				
		/**
		 * Only temp and new nodes reach here, per the chart. A new node loses its subtree's new
		 * and changed entries and its recorded value, so a node added and removed in the same
		 * transaction leaves no operation behind.
		 */
		private void moveToDiscardNode(int currentState, DataInstance dataInstance) {
			if (currentState == ST_TEMP_NODE){
				tempNodes.remove(dataInstance);
			}
			else {
				//For an existing node with its children we process its new children and ST_INITIAL_NODE and ST_CHANGE_NODE descendants 
				moveToDiscardChildrenNode(dataInstance);
				originalDataValues.remove(dataInstance);
			}
		}
		
		/**
		 * Only an unchanged VALUE node moves to changed; group nodes stay initial. A node already
		 * changed keeps the first recorded old value, so the update carries the value from before
		 * the transaction, not an intermediate one.
		 */
		private void moveToChangeNode(int currentState, DataInstance dataInstance, DataValue oldValue) {
			if ((currentState == ST_INITIAL_NODE) && (dataInstance.isNodeType(MasterOrderTemplateNode.Type.VALUE))){
				//const repeating aggregates (complex type repeating node) cannot be changed
				changedNodes.add(dataInstance);
				originalDataValues.put(dataInstance, oldValue);
			}
		}
		
		private void moveToDeleteNode(DataInstance dataInstance) {
			// Dropping the node from changed and its descendants from new and changed keeps them
			// out of the update and add lists; createDeleteOperations later walks the children to
			// emit their deletes.
			deletedNodes.add(dataInstance);
			changedNodes.remove(dataInstance);
			moveToDiscardChildrenNode(dataInstance); // skip the descendants of the deleted node (since we accumulate the immediate parent of deleted nodes for deletion)
		}
		
		public void dataValueChanged(DataInstanceEvent evt, DataValue oldValue, DataValue newValue) {
			// The event source is the node whose value changed.
			DataInstance source = (DataInstance)(evt.getSource());
			changeState(TR_VALUE_CHANGE, source, oldValue, newValue);
		}

		public void childNodeAdded(DataInstanceEvent evt, DataInstance child) {
			// The listener is added to the child alone; descendants created by the expansion below
			// fire their own childNodeAdded calls, which register it on them.
			changeState(TR_NODE_ADD, child, null, child.getDataValue());
			child.addDataInstanceListener(this);
			//It is not necessary though not a problem to call createDefaultDataInstances(child) since it iterates over all its decendants
			//which would have been processed anyway on the nested called of this method
			if(!processingExpansion){
				processingExpansion = true;
				OrderHelper.createDefaultDataInstances(child); //here 'this' instance (EditManager) is added a DataInstanceListener to all DataInstance descendants
				processingExpansion = false;
			}
		}

		public void childNodeRemoved(DataInstanceEvent evt, DataInstance child) {
			DataInstance parent = (DataInstance)(evt.getSource());
			// Run before recording the parent, so a removal of an already deleted node throws
			// before originalParents is touched.
			changeState(TR_NODE_DELETE, child, null, null);
			// The child is detached by now, so delete paths are later built from this recorded
			// parent.
			originalParents.put(child, parent);
			String nodePath = toNodePath(parent);
			if (!nodePath.equals("/")) nodePath = "/";
			nodePath = nodePath + toNodePath(child);
			//it is not necessary though not a problem to deregister this as a DataInstanceListener
			deregisterDataInstanceListener(this, child);
			//we re-add the default data instances just to be sure that minOccurs requirements are satisfied (though this should be done automatically 
			//on the deserializing of Order which should have called prepareForWebEdit()
			if (editingNotDone)
				OrderHelper.createDefaultDataInstances(parent);
		}
		
		/**
		 * Order in the request is all updates, then all adds, then all deletes. The change and new
		 * sets are read from copies and left intact, while building the deletes removes entries
		 * from originalParents and originalDataValues.
		 */
		private Collection<OrderNodeModification> getUpdateList(){
			ArrayList<OrderNodeModification> updateList = new ArrayList<>();
			updateList.addAll(getChangeUpdates());
			updateList.addAll(getAddUpdates());
			updateList.addAll(getDeleteUpdates());
			return updateList;
		}
		
		/**
		 * Each pass takes the first remaining changed node, climbs to its topmost ancestor also
		 * still in the working list, and builds one nested change tree from there;
		 * createNodeChanges removes every node it includes from the working copy, so each pass
		 * shrinks the list and the loop ends.
		 */
		private List<OrderNodeUpdate> getChangeUpdates(){
			List<OrderNodeUpdate> changeUpdates = new LinkedList<>();
			
			List<DataInstance> changedNodes = new ArrayList<>(this.changedNodes);
			List<DataInstance> changes = new ArrayList<>(changedNodes);
			
			if (log.isTraceEnabled())
				log.trace("Processing changed nodes for orderId["+getOrderId()+"] size["+changes.size()+"]");
			
			while(changes.size() > 0){
				DataInstance current = changes.get(0);
				if (log.isTraceEnabled())
					log.trace("Processing change for mnemonic["+current.getMnemonicPath().toString()+"] index["+current.getIndex()+"]");
				VisualDataInstance rootChange = (VisualDataInstance)findContainedAncestor(changes, current);
				NodeChangeData nodeChange = createNodeChanges(rootChange, null, changedNodes);
				// The secret flag is taken from the node picked first, overriding the flag
				// createNodeChanges set from the root.
				nodeChange.setIsSecret(((VisualDataInstance)current).isSecretField());
				List<NodeChangeData> updates = new ArrayList<>();
				updates.add(nodeChange);
				// The operation is addressed to the root's parent path, so the change tree hangs
				// beneath that existing node.
				OrderNodeUpdate operation = new OrderNodeUpdate(toNodePath(rootChange.getParent()), updates);
				changeUpdates.add(operation);
				
				//update the nodes list
				changes = new ArrayList<>(changedNodes);
			}
			
			return changeUpdates;
		}
		
		/**
		 * Works like getChangeUpdates over new nodes. For example, if leaf L became new first and
		 * the cascade then promoted its temp parent G, the first pass picks L, climbs to G, builds
		 * G with L as child, removes both, and emits one OrderNodeAdd at G's parent path.
		 */
		private List<OrderNodeAdd> getAddUpdates(){
			List<OrderNodeAdd> addUpdates = new LinkedList<>();
			
			List<DataInstance> newNodes = new ArrayList<>(this.newNodes);
			List<DataInstance> adds = new ArrayList<>(newNodes);
			while(adds.size() > 0){
				DataInstance current = adds.get(0);
				VisualDataInstance rootAdd = (VisualDataInstance)findContainedAncestor(adds, current);
				NodeChangeData nodeChange = createNodeChanges(rootAdd, null, newNodes);
				List<NodeChangeData> changes = new ArrayList<>();
				changes.add(nodeChange);
				OrderNodeAdd operation = new OrderNodeAdd(toNodePath(rootAdd.getParent()), changes);
				addUpdates.add(operation);
				
				//update the nodes list
				adds = new ArrayList<>(newNodes);
			}
			
			return addUpdates;
		}
		
		/**
		 * Groups deleted nodes under their topmost ancestor still in the working list; the parent
		 * path comes from originalParents because the removed node no longer hangs under it.
		 */
		private List<OrderNodeDelete> getDeleteUpdates(){
			List<OrderNodeDelete> deleteUpdates = new LinkedList<>();
			
			List<DataInstance> deletedNodes = new ArrayList<>(this.deletedNodes);
			List<DataInstance> deletes = new ArrayList<>(deletedNodes);
			while(deletes.size() > 0){
				DataInstance current = deletes.get(0);
				DataInstance rootDelete = findContainedAncestor(deletes, current);
				DataInstance rootDeleteParent = originalParents.get(rootDelete);
				String parentNodePath = toNodePath(rootDeleteParent);
				List<OrderNodeDelete> deleteOperations = createDeleteOperations(rootDelete, ((VisualDataInstance)current).isSecretField(), parentNodePath, deletedNodes);
				deleteUpdates.addAll(deleteOperations);
				
				//update the nodes list
				deletes = new ArrayList<>(deletedNodes);
			}
			
			return deleteUpdates;
		}
		
		/**
		 * @param node
		 * @param toRemoveFrom - list of nodes that need to be removed from the provided array after adding them to the WSAPI tree
		 * @return the delete operations for the node and its non-temporary descendants, descendants first.
		 */
		private List<OrderNodeDelete> createDeleteOperations(DataInstance node, boolean isSecret, String parentNodePath, List<DataInstance> toRemoveFrom) {
			// Paths are joined with a slash except under the root path "/". For example, parent
			// "/" and node A with index 2 give "/A[@index='2']", and its child B with index 0
			// gives "/A[@index='2']/B[@index='0']".
			String nodePath = node.getMnemonic() + "[@index='" + node.getIndex() + "']";
			if (!parentNodePath.equals("/"))
				nodePath = "/" + nodePath;
			nodePath = parentNodePath + nodePath;
			
			List<OrderNodeDelete> deleteOperations = new LinkedList<>();
			Collection<DataInstance> children = node.getChildren();
			// Children are handled before the node itself, so the returned list has descendants
			// ahead of their ancestors.
			for (DataInstance child: children){
				int state = getCurrentState(child);
				if (state != EditManager.ST_TEMP_NODE){ //do not include temp nodes into the WSAPI tree
					deleteOperations.addAll(createDeleteOperations(child, ((VisualDataInstance)child).isSecretField(), nodePath, toRemoveFrom));
				}
			}
			toRemoveFrom.remove(node);
			OrderNodeDelete operation = new OrderNodeDelete(nodePath,node);
			operation.setIsSecret(isSecret);
			originalParents.remove(node);
			// The recorded original value wins; without one, the node's current value is reported
			// as the old value, and with neither no old value is set.
			DataValue data = originalDataValues.remove(node);
			if (data == null)
				data = node.getDataValue();
			if (data != null)
				operation.setDeleteOldValue(data.toString());
			deleteOperations.add(operation);
			return deleteOperations;
		}
		
		/**
		 * @param node
		 * @param parent - the parent has to be added as a child to the current {@link NodeChangeData} being created
		 * @param toRemoveFrom - list of nodes that need to be removed from the provided array after adding them to the WSAPI tree (the parent is not included!!)
		 * @return {@link NodeChangeData} with the children being the nodes that were added to this one and the {@link NodeChangeData#value} being the updated value for this node.
		 */
		private NodeChangeData createNodeChanges(VisualDataInstance node, NodeChangeData parent, Collection<DataInstance> toRemoveFrom) {
			// The node is removed from the working set first, so the caller's loop cannot pick it
			// again.
			toRemoveFrom.remove(node);
			NodeChangeData nodeChange = new NodeChangeData(node.getMnemonic(), node.getComplexTypeName(), node.getComplexTypeNamespace());
			
			long index = node.getIndex();
			if (index == -1L)
				nodeChange.setIndex(-1L);
			else
				nodeChange.setIndex(index);
			
			DataValue value = node.getDataValue();
			if (value != null)
				nodeChange.setValue(value.toString());
			if (parent != null)
				nodeChange.setParent(parent);
			// For a new node this is the value recorded when it was promoted, not a value from
			// before the transaction.
			DataValue oldValue = originalDataValues.get(node);
			if (oldValue != null)
				nodeChange.setOldValue(oldValue.toString());
			nodeChange.setIsSecret(node.isSecretField());
			//add the children nodes to this NodeChangeData 
			Collection<DataInstance> children = node.getChildren();
			Iterator<DataInstance> iter = children.iterator();
			while (iter.hasNext()){
				VisualDataInstance child = (VisualDataInstance)iter.next();
				int state = getCurrentState(child);
				// Only changed and new children are nested; temp, deleted and unchanged children
				// are left out.
				if ((state == EditManager.ST_CHANGE_NODE) || (state == EditManager.ST_NEW_NODE)){
					NodeChangeData childChange = createNodeChanges(child, nodeChange, toRemoveFrom);
					nodeChange.addChild(childChange);
				}
			}
			
			return nodeChange;
		}
		
		// builds the path of mnemonic[@index='n'] steps from the root down to the given node
		private String toNodePath(DataInstance node){
			StringBuffer path = new StringBuffer();
			while (node != null){
				if (node.isNodeType(MasterOrderTemplateNode.Type.ROOT)){
					path.insert(0, "/");
					break;
				}
				else{
					String mnemonic = node.getMnemonic();
					long index = node.getIndex();
					String myPath = mnemonic + "[@index='" + index + "']";
					if (path.length() != 0)
						path.insert(0, "/");
					path.insert(0, myPath);
				}
				node = node.getParent();
			}
			
			if (path.length() == 0)
				return path.toString();
			
			// A chain that ends without reaching a ROOT node still gets a leading slash here.
			if (!path.substring(0, 1).equals("/"))
				path.insert(0, "/");
				
			return path.toString();
		}
		
		/**
		 * Recurses upward while the parent is in the list and returns the highest such node; a
		 * null parent is never in the list, which ends the climb at the tree top.
		 */
		private DataInstance findContainedAncestor(List<DataInstance> list, DataInstance node){
			DataInstance parent = node.getParent();
			if (list.contains(parent))
				return findContainedAncestor(list, parent);
			return node; 
		}
		
		private void editingDone() {
			// From here on, removals no longer re-create default instances under the parent.
			editingNotDone = false;
		}
	}
	
	
	/**
	 * Yields "i" followed by a counter that starts at the base value; a base of 100 gives "i100",
	 * then "i101".
	 */
	private final class WebIDGenerator implements IDGenerator, java.io.Serializable{
		
	    private static final long serialVersionUID = -7595242510416047893L;
		private long nextID;
		
		private WebIDGenerator(long baseWedId){
			nextID = baseWedId;
		}
		
		public String nextID() {
			return "i"+ (nextID++);
		}
		
	}
	
	private boolean isEditable = false;
	
	/**
	 * Both stay NO_STATE until setOrderState is called.
	 */
	private OrderState.Type currentOrderState = OrderState.Type.NO_STATE;
	private OrderState.Type targetOrderTargetState = OrderState.Type.NO_STATE;
	
	private TaskExecutionMode.Type executionMode;
	private String fallout;
	private long compensatedHistId;
	private Map<Long, TaskExecutionItem> taskExceutionHistories;
	
	
	private long orderChangeId;
	/**
	 * Tree for the historical order perspective; prepareForWebEdit gives it the same id generator
	 * as the data root.
	 */
	private DataInstance hopDI;
		
	private OrderTypeNSource typeAndSource;

	private Date expectedOrderCompletionDate;

	private String transitionReason;
	
	private String acceptedUserName;
	
	private long domainId;
	
	long stateId; // kept for deserialization
	long taskId;
	private Date creationDate;
	private Date requestedDeliveryDate;
	private Date expectedStartDate;
	private GDuration expectedDuration;
	
	public void setEditable(boolean isEditable){
		this.isEditable = isEditable;
	}
	
	public boolean isEditable(){
		return isEditable;
	}
	
	public void setOrderId(long val){
		orderId = val;
	}
	
	public long getOrderId(){
		return orderId;
	}
	
	public ViewNode getRootTemplateNode() {
		// Rebuilds the root by looking up the stored mnemonic path below the template root through
		// getViewNode.
		if (viewRoot == null) // after deserialization
			viewRoot = getViewNode(viewId, orderTypeId, orderSourceId, mnemonicPath);
		return viewRoot;
	}

	public DataInstance getRootDataInstance() {
		return dataRoot;
	}

	public ViewTemplate getViewTemplate(){
		if (orderViewTemplate == null) // after deserialization
			orderViewTemplate = MetaDataManager.getMetaData().getOrderViewTemplate(viewId, orderTypeId, orderSourceId);
		return orderViewTemplate;
	}
	
	public void setRootTemplateNode(ViewNode orderView) {
		// Clearing both makes the next prepareForWebEdit start a fresh edit manager, so edits
		// tracked so far are dropped.
		this.viewRoot = orderView;
		idGenerator = null;
		editManager = null;
	}

	public void setRootDataInstance(DataInstance dataRoot) {
		this.dataRoot = dataRoot;
		idGenerator = null;
		editManager = null;
	}

	public void prepareForWebEdit(long baseWebId){
		// Does nothing unless both a view root and a data root are present.
		if ((getRootTemplateNode() == null) || (getRootDataInstance() == null))
			return;
		
		// A view root without rules is replaced by the root view node of the order's view
		// template.
		if((viewRoot.getAllRules()==null)||( viewRoot.getAllRules().size()==0)){
			viewRoot=((BaseOrderViewTemplate)getViewTemplate()).getRootViewNode();
		}
        
		if (editManager == null)
			editManager = new EditManager();
		// Registering before createDefaultDataInstances below means the default nodes created
		// there fire childNodeAdded and enter the temp or new set.
		registerDataInstanceListener(editManager, dataRoot);
		if (dataRoot instanceof VisualDataInstance){
			if (idGenerator == null)
				idGenerator = new WebIDGenerator(baseWebId);
			((VisualDataInstance)dataRoot).setIDGenerator(idGenerator);
			// Uses a generator starting at baseWebId, then walks the view so every visual node
			// fetches its web id up front.
			DefaultViewWalker.getInstance().visitView(dataRoot, new WebIdPreGenerator());
		}
		//re_add default data instances since we have removed the data instances and their parents became inconsistent with the view rules 
		OrderHelper.createDefaultDataInstances(dataRoot);
		
		//add IDGenerator to hopDI
		if((hopDI!=null)&&(hopDI instanceof VisualDataInstance)){
			// Reuses the generator if one exists, so ids of both trees come from one sequence.
			if (idGenerator == null)
				idGenerator = new WebIDGenerator(baseWebId);
			((VisualDataInstance)hopDI).setIDGenerator(idGenerator);
			DefaultViewWalker.getInstance().visitView(hopDI, new WebIdPreGenerator());
		}
		
	}
	
	public void prepareForUpdateOrderRequest(){
		// Needs prepareForWebEdit to have created the edit manager first; afterwards removals
		// leave default instances alone.
		editManager.editingDone();
	}

	public UpdateOrderRequest getUpdateOrderRequest(String userID) {
		// The request is marked as coming from the web client for the given user; its node updates
		// come from the edit manager's current records.
		UpdateOrderRequest orderRequest = new UpdateOrderRequest(Request.WEB_CLIENT, userID);
		Collection<OrderNodeModification> updateList = editManager.getUpdateList();
		orderRequest.setNodeUpdates(updateList);
		return orderRequest;
	}

	private void registerDataInstanceListener(
			DataInstanceListener listener, DataInstance dataInstance){
		 
		// Depth-first over the whole subtree, so every existing node reports to the listener.
		dataInstance.addDataInstanceListener(listener);
		Collection<DataInstance> children = dataInstance.getChildren();
		for(DataInstance child: children)
			registerDataInstanceListener(listener, child);
	}

	private void deregisterDataInstanceListener(
			DataInstanceListener listener, DataInstance dataInstance){
		dataInstance.removeDataInstanceListener(listener);
		Collection<DataInstance> children = dataInstance.getChildren();
		for(DataInstance child: children)
			deregisterDataInstanceListener(listener, child);
	}
	
	public void setReference(String val){
		reference = val;
	}
	
	public String getReference(){
		return reference;
	}
	
	public void setOrderHistId(long val){
		orderHistId = val;
	}
	
	public long getOrderHistId(){
		return orderHistId;
	}
	
	public void setAcceptedUserName(String acceptedUserName) {
		this.acceptedUserName = acceptedUserName;
	}

	public String getAcceptedUserName() {
		return this.acceptedUserName;
	}
	
	public String getProcessStatus(){
		return processStatus;
	}
	
	public void setProcessStatus(String val){
		processStatus = val;
	}
		
	public void setState(State val){
		this.state = val;
		// Needs a non-null value; the stored id lets getState reload the object after
		// deserialization.
		this.stateId = val.getID();
	}
	
	public State getState(){
		// Reloads by stateId when the transient field is null, as after deserialization.
		if (state == null)
			state = MetaDataManager.getMetaData().getState(stateId);
		return state;
	}
	
	public void setStatus(Status val){
		this.status = val;
		this.statusID = val.getID();
	}
	
	public Status getStatus(){
		// Same lazy reload as getState, keyed by statusID.
		if (status == null)
			status = MetaDataManager.getMetaData().getStatus(statusID);
		return status;
	}
	
	public void setTask(Task val){
		this.task = val;
		// Needs a non-null task, since its id is read here.
		this.taskId = val.getID();
	}

	public Task getTask(){
		return task;
	}

	public void setRemarkCount(long val){
		remarkCount = val;
	}
	
	public long getRemarkCount(){
		return remarkCount;
	}
	
	public void setOrderDataXML(StringBuffer val){
		this.orderDataXML = val;
	}
	
	public StringBuffer getOrderDataXML(){
		return orderDataXML;
	}
	
	public void setOrderViewTemplate(OrderViewTemplate val){
		this.orderViewTemplate = val;
		// These three ids are what the lazy getters and writeObject use to find the template
		// again.
		this.viewId = val.getID();
		this.orderTypeId = val.getOrderType().getID();
		this.orderSourceId = val.getOrderSource().getID();
	}
	
	public OrderViewTemplate getOrderViewTemplate(){
		if (orderViewTemplate == null) // after deserialization
			orderViewTemplate = MetaDataManager.getMetaData().getOrderViewTemplate(viewId, orderTypeId, orderSourceId);
		return orderViewTemplate;
	}
	
	public void setPriority(short val){
		this.priority = val;
	}
	
	public short getPriority(){
		return this.priority;
	}
	
	public boolean canOrderPriorityChange(){
		// True only when the order type's minimum and maximum priorities differ; minimum 5 and
		// maximum 5 give false.
		return getOrderViewTemplate().getOrderTypeNSource().getMinPriority() != getOrderViewTemplate().getOrderTypeNSource().getMaxPriority();                                   
	}
	
	
	public void setOrderState(OrderState.Type currentOrderState,OrderState.Type targetOrderState){
		this.currentOrderState = currentOrderState;
		this.targetOrderTargetState = targetOrderState;
	}
	
	public OrderState.Type getCurrentOrderState(){
		return this.currentOrderState;
	}
	
	public OrderState.Type getTargetOrderState(){
		return this.targetOrderTargetState;
	}
	
	public void setExecutionMode(TaskExecutionMode.Type mode) {
		executionMode = mode;
	}

	public TaskExecutionMode.Type getExecutionMode() {
		return executionMode;
	}
	
	public void setFallout(String val){
		fallout = val;
	}
	
	public String getFallout(){
		return fallout;
	}	
	
	public void setCompensatedHistId(long val){
		compensatedHistId = val;
	}
	
	public long getCompensatedHistId(){
		return compensatedHistId;
	}	
	
	public DataInstance getHistoricalOrderPerspectiveAsDataInstance() {
		return hopDI;
	}
	
	public void setHistoricalOrderPerspectiveDataInstance(DataInstance di) {
		hopDI = di;
	}
	
	public boolean hasHistoricalOrderPerspective(){
		if (hopDI != null)
			return true;
		else
			return false;
	}
	
	public boolean showOrderPerspective(){
		// In DO and FAILED_DO modes the perspective is hidden; any other mode, including null,
		// falls through to whether a perspective tree exists.
		if((TaskExecutionMode.Type.DO.equals(executionMode)) || (TaskExecutionMode.Type.FAILED_DO.equals(executionMode)))
			return false;
		
		return hasHistoricalOrderPerspective();
		
	}
	
	public void setOrderDatAsElements(Collection<SOAPElement> orderData) {
		orderDataAsElements = orderData;
	}
	
	public Collection<SOAPElement> getOrderDataAsElements() {
		return orderDataAsElements;
	}
	
	public void setOrderDefinition(OrderTypeNSource typeAndSource) {
		this.typeAndSource = typeAndSource;
	}

	public OrderTypeNSource getOrderDefinition() {
		return typeAndSource;
	}
	
	@Override
	public String toString() {
		// Formats as order id and history id, such as "42/7".
		return getOrderId()+"/"+getOrderHistId(); 
	}

	/**
	 * Visitor run by prepareForWebEdit over the data tree: for visual value nodes, and for the
	 * targets of reference nodes, it calls getWebID during the walk, first giving reference
	 * targets the order's generator when they have none; the returned ids are discarded.
	 */
	private class WebIdPreGenerator extends DefaultViewVisitor implements ViewVisitor{

		public void visitGroupNode(DataInstance dataInstance) {
			// Group nodes get no web id call; only a reference group's target receives the
			// generator.
			if (dataInstance instanceof ReferenceDataInstance)
				setIdGeneratorIfNecessary(((ReferenceDataInstance)dataInstance).getReferencedDataInstance());						
		}

		public void visitValueNode(DataInstance dataInstance) {
			if (dataInstance instanceof VisualDataInstance){
				DataInstance referencedDataInstance = null;
				if (dataInstance instanceof ReferenceDataInstance){
					referencedDataInstance = ((ReferenceDataInstance)dataInstance).getReferencedDataInstance();
					if (referencedDataInstance instanceof VisualDataInstance){
						setIdGeneratorIfNecessary(referencedDataInstance);
						((VisualDataInstance)referencedDataInstance).getWebID();					
					}
				}
				((VisualDataInstance)dataInstance).getWebID();
			}
		}

		private void setIdGeneratorIfNecessary(DataInstance dataInstance){
			// An existing generator on the instance is kept; only a missing one is replaced by the
			// order's shared generator.
			if (dataInstance instanceof VisualDataInstance){
				IDGenerator idGenerator = ((VisualDataInstance)dataInstance).getIDGenerator();
				if (idGenerator == null)
					((VisualDataInstance)dataInstance).setIDGenerator(OrderImpl.this.idGenerator);
			}
		}

	}
	
	public Document getOrderDataAsDom() {
		return dom;
	}
	
	public void setOrderDataAsDom(Document doc) {
		this.dom = doc;
	}
	
	
	@Override
	public Map<Long, TaskExecutionItem> getTaskExecutionHistories() {
		return this.taskExceutionHistories;
	}

	@Override
	public void setTaskExecutionHistories(Map<Long, TaskExecutionItem> taskExecutionHistories) {
		this.taskExceutionHistories = taskExecutionHistories;
	}
	
	
	 public Long getOrderChangeId() {
			// Zero or negative counts as unset; an id of 0 returns null.
			if(orderChangeId >0) 
				return orderChangeId; 
			else
				return null;
	 }
	 

     public void setOrderChangeId(long orderChangeId) {
			this.orderChangeId = Long.valueOf(orderChangeId);		
	}
     
 	public void setCreationDate(Date val) {
 		this.creationDate = val;
 	}
 	
 	public Date getCreationDate() {
 		return this.creationDate;
 	}
 	
 	public void setExpectedOrderCompletionDate(Date expectedOrderCompletionDate) {
 		this.expectedOrderCompletionDate = expectedOrderCompletionDate;
 	}
 	
 	public Date getExpectedOrderCompletionDate() {
		return expectedOrderCompletionDate;
	}
 	
	public boolean hasExpectedOrderCompletionDate() {
		return expectedOrderCompletionDate != null;
	}

	public boolean hasRequestedDeliveryDate() {
 		return requestedDeliveryDate != null;
 	}

 	public void setRequestedDeliveryDate(Date val) {
 		this.requestedDeliveryDate = val;
 	}
 	
 	public Date getRequestedDeliveryDate() {
 		return this.requestedDeliveryDate;
 	}
	
	public boolean hasExpectedStartDate() {
		return expectedStartDate != null;
	}

	public Date getProjectedOrderCompletionDate() {
		// Same value as the expected completion date.
		return getExpectedOrderCompletionDate();
	}

	public boolean hasProjectedOrderCompletionDate() {
		return hasExpectedOrderCompletionDate();
	}
	
	public boolean isOrchestrationOrder(long orderId) {
		// Uses the order id passed in, not this order's field.
		try{
		 OrchestrationManager orchManager = AppServerOrchestrationPlanManagerFactory.getInstance(orderId); 
		 return orchManager.getOrchestrationPlan(false).hasOrchestrationProcess();
		}catch (OrchestrationExecutionException oEx){
			if (log.isDebugEnabled())
				log.debug("Orchestration Execution Error for Order ID "+orderId);
			return false;
		}
	}
	public void setExpectedStartDate(Date expectedStartDate) {
		this.expectedStartDate = expectedStartDate;
	}

	public Date getExpectedStartDate() {
		return this.expectedStartDate;
	}

	public boolean hasExpectedDuration() {
		return expectedDuration != null;
	}

	public void setExpectedDuration(GDuration expectedDuration) {
		this.expectedDuration = expectedDuration;
	}
	
	public GDuration getExpectedDuration() {
		return this.expectedDuration;
	}
	
	public void setOrderDataAsSource(Source source) {
		this.orderDataAsSource = source;
	}
	
	public Source getOrderDataAsSource() {
		return orderDataAsSource;
	}

	public void setCompensatedTask(CompensatedTask compensatedTask) {
		this.compensatedTask = compensatedTask;
		// Also hands the task to the SAX reader of the stored source when that reader is a
		// SAXOrderVisitor, so the source should be set before this call; passing null only clears
		// the field.
		if (compensatedTask != null) {
			Source orderSource = getOrderDataAsSource();
			if (orderSource != null && orderSource instanceof SAXSource) {
				XMLReader reader = ((SAXSource) orderSource).getXMLReader();
				if (reader instanceof SAXOrderVisitor) {
					((SAXOrderVisitor) reader).setCompensatedTask(compensatedTask);
				}
			}
		}
	}
	
	public CompensatedTask getCompensatedTask() {
		return this.compensatedTask;
	}

	public void setTransitionReason(String transitionReason) {
		this.transitionReason = transitionReason;		
	}

	public String getTransitionReason() {
		return this.transitionReason;
	}
	
	public long getDomainId() {
		return this.domainId;
	}

	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}
	
	// Custom serialization & deserialization: the view template ids and root mnemonic path precede the default fields
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Fetched through the getters so lazily loaded values are resolved; both calls need a
		// resolvable root template node and view template.
		OrderViewTemplate orderViewTemplate = getOrderViewTemplate();
		String mnemonicPath = getRootTemplateNode().getOrderTemplateNode().getMasterOrderTemplateNode().getMnemonicPath().toString();

		// Writes view id, type id, source id and root path in this order, before the default
		// fields; readObject reads them back in the same order.
		out.writeLong(getRootTemplateNode().getViewTemplate().getID());
		out.writeLong(orderViewTemplate.getOrderType().getID());
		out.writeLong(orderViewTemplate.getOrderSource().getID());
		out.writeUTF(mnemonicPath);

		out.defaultWriteObject();
	}
	
	/**
	 * Reads the four leading values into locals before defaultReadObject, matching the order
	 * writeObject wrote them.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		long restoredViewId = in.readLong();
		long restoredOrderTypeId = in.readLong();
		long restoredOrderSourceId = in.readLong();
		String restoredMnemonicPath = in.readUTF();

		in.defaultReadObject();

		// Assigned after defaultReadObject, which also restores these non-transient fields, so the
		// explicitly written values win.
		viewId = restoredViewId;
		orderTypeId = restoredOrderTypeId;
		orderSourceId = restoredOrderSourceId;
		mnemonicPath = restoredMnemonicPath;
	}

	private ViewNode getViewNode(long orderViewSeqId, long orderTypeId, long orderSourceId, String mnemonicPath) {
		// Loads the view template by its three ids and returns the node found at the mnemonic path
		// below its root view node.
		MetaData metaData = MetaDataManager.getMetaData();
		OrderViewTemplate viewTemplate = metaData.getOrderViewTemplate(orderViewSeqId, orderTypeId, orderSourceId);
		ViewNode root = viewTemplate.getRootViewNode();
		return root.findDescendant(MnemonicPath.buildFromString(mnemonicPath));
	}
}
