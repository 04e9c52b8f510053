/*
 * Checks an order tree for child nodes that are below their minimum instance count or above their
 * maximum. A stack of VisitedGroup records mirrors the nesting: enterGroupNode pushes one, and
 * visitValueNode counts an editable value into the record on top. Editable groups are counted into
 * their parent's record. When a group is left, its record is popped and its counts are compared
 * with each child definition's min and max instances. Failures are stored under the group's path.
 * checkNeeded chooses which comparisons run (both by default), and the getters report the results
 * once the walk is done.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Order Visitor which collects mandatory and max instances check errors</p>
 *
 */
public class InstanceCheckOrderVisitor 
extends EditableNodeWriteLockOrderVisitor 
implements OrderVisitor {

	private static final Log log = LogFactory.getLog(InstanceCheckOrderVisitor.class);
	
	/**
	 * Read by leaveGroupNode to decide whether the minimum check, the maximum check, or both are
	 * applied.
	 */
	public enum InstanceCheckType
	{
		CHECK_MANDATORY_NODES,
		CHECK_MAX_INSTANCES_EXCEEDED,
		CHECK_MANDATORY_AND_MAX_INSTANCES
	}
	
	/**
	 * One entry per group on the traversal stack, holding the group's path and the editable-child
	 * counts keyed by mnemonic. Equality and hash code depend on the path alone.
	 */
	static final class VisitedGroup
	{
	    private final String path;
	    private Map<String, Long> childInstanceCounts;
	    /**
	     * Cached hash, where 0 means not yet computed, so a path whose hash is 0 is recomputed on
	     * each call.
	     */
	    private transient volatile int hashCode;
	
	    public VisitedGroup(String path)
	    {
	        this.path = path;
	    }
	
	    public String getPath()
	    {
	        return path;
	    }
	
	    public void incrementChildCount(String mnemonic)
	    {
	        if (childInstanceCounts != null)
	        {
	            long currentCount = getChildCount(mnemonic);
	            childInstanceCounts.put(mnemonic, currentCount + 1);
	        }
	        else
	        {
	            // Map is made on the first increment. A TreeMap keeps mnemonics sorted in toString
	            // output.
	            childInstanceCounts = new TreeMap<String, Long> ();
	            childInstanceCounts.put(mnemonic, 1L);
	        }
	    }
	
	    /**
	     * Yields 0 both when no child was counted yet and when this mnemonic was never counted.
	     */
	    public long getChildCount(String mnemonic)
	    {
		    long count;
	        if (childInstanceCounts != null)
	        {
	            Long childCount = childInstanceCounts.get(mnemonic);
	            if (childCount != null)
	            {
	                count = childCount;
	            }
	            else
	            {
	                count = 0;
	            }
	        }
	        else
	        {
	            count = 0;
	        }
	        return count;
	    }
	
	    @Override
	    public boolean equals(Object o)
	    {
	        if (this == o)
	        {
	            return true;
	        }
	        if (!(o instanceof VisitedGroup))
	        {
	            return false;
	        }
	
	        VisitedGroup other = (VisitedGroup) o;
	
	        return new EqualsBuilder()
	               .append(path, other.path)
	               .isEquals();
	    }
	
	    @Override
	    public int hashCode()
	    {
	        if (hashCode == 0)
	        {
	            hashCode = new HashCodeBuilder()
	                         .append(path)
	                         .toHashCode();
	        }
	        return hashCode;
	    }
	
	    @Override
	    public String toString()
	    {
	        return new ToStringBuilder(this)
	          .append("path", path)
	          .append("childInstanceCounts", childInstanceCounts)
	          .toString();
	    }
	}
	
	private final Stack<VisitedGroup> groupNodeStack = new Stack<VisitedGroup> ();
	/**
	 * LinkedHashMap keeps failing group paths in the order the groups were left. Each list holds
	 * the child definitions that failed under that path.
	 */
	private final Map<String, Collection<ViewNode>> minInstancesCheckErrors = new LinkedHashMap<String, Collection<ViewNode>>();
	/**
	 * Counts individual failures, so it can exceed the number of map keys when one group fails for
	 * several children.
	 */
	private int minInstancesCheckErrorCount = 0;
	private final Map<String, Collection<ViewNode>> maxInstancesCheckErrors = new LinkedHashMap<String, Collection<ViewNode>>();
	private int maxInstancesCheckCount = 0;
	/**
	 * Child definition of the first maximum-instance failure seen. It is kept for the rest of the
	 * walk.
	 */
	private ViewNode firstMaxInstancesErrorViewNode;
	private InstanceCheckType checkNeeded = InstanceCheckType.CHECK_MANDATORY_AND_MAX_INSTANCES;
	
	public InstanceCheckOrderVisitor(
	        DataFormatFactory formatFactory,
	        Map<Long, Collection<Long>> filteredNodes,
			Map<Long, Collection<Long>> pivotNodes) {
		
	    super(formatFactory, filteredNodes, pivotNodes);
	}


	 @Override
	 public Action enterGroupNode(ViewNode viewNode, VisitorGroupNode groupNode)	
	 {
		// The superclass result is ignored; this method always returns NEXT, so every group is
		// entered and later left.
		super.enterGroupNode(viewNode, groupNode);
   	 	
        // Set after the superclass call, so this class gets the last word on the write-lock flag
        // and counting never asks for a write lock.
        groupNode.setAcquireWriteLock(false);

        if (!groupNodeStack.isEmpty() )
        {
        	VisitedGroup parentGroup = groupNodeStack.peek();
            StringBuilder newPathBuilder;
        	// The root record's path is "/", so its direct children start a fresh builder to avoid
        	// a double slash. For example, root then child a at index 5 gives "/a[@index='5']",
        	// and its child b at index 7 gives "/a[@index='5']/b[@index='7']".
        	if (groupNodeStack.size() > 1)
            {
                newPathBuilder = new StringBuilder(parentGroup.getPath());
            }
            else
            {
                newPathBuilder = new StringBuilder();
            }
            newPathBuilder.append("/");
            newPathBuilder.append(viewNode.getMnemonic());
            newPathBuilder.append("[@index='").append(groupNode.getNodeIndex()).append("']");

            VisitedGroup newGroup = new VisitedGroup(newPathBuilder.toString());
            groupNodeStack.push(newGroup);

            // Non-editable groups are still pushed, so the pop in leaveGroupNode matches, but they
            // do not count toward the parent's totals.
            if (viewNode.isEditable())
            {
                parentGroup.incrementChildCount(viewNode.getMnemonic());
            }
        }
        else
        {
            groupNodeStack.push(new VisitedGroup("/"));
        }

        return Action.NEXT;
    }

    @Override
    public Action leaveGroupNode(ViewNode viewNode, Long nodeIndex)
    {
    	
        // Pops the record pushed when this group was entered; the stack stays balanced because
        // every entered group is left.
        VisitedGroup currentGroup = groupNodeStack.pop();
        // Iterates the child definitions of the template node, not the instances, so a child with
        // no instances is checked with a count of 0.
        for (Object element : viewNode.getChildren())
        {
        	ViewNode childViewNode = (ViewNode) element;
            
            long minInstances = childViewNode.getMinInstances();
            
            // Only editable children with a positive minimum are checked. For example,
            // minInstances 1 and no instances gives count 0 < 1, so the child is recorded under
            // this group's path.
            if ((checkNeeded == InstanceCheckType.CHECK_MANDATORY_AND_MAX_INSTANCES 
            		|| checkNeeded == InstanceCheckType.CHECK_MANDATORY_NODES)
                && childViewNode.isEditable() 
                && minInstances > 0) 
            {
                long childCount = currentGroup.getChildCount(childViewNode.getMnemonic());
                
                if (childCount < minInstances)
                {
                	try {
                		String fieldPath = currentGroup.getPath();                        	
                    	if (log.isTraceEnabled()) {
                    		log.trace("Mandatory check failed for fieldPath[" + fieldPath + "] mnemonic[" + childViewNode.getMnemonicPath() + "] minInstances[" + minInstances + "] count[" + childCount + "]");
                    	}
                    	Collection<ViewNode> viewNodes = minInstancesCheckErrors.get(fieldPath);
                    	if (viewNodes == null) {
                    		viewNodes = new ArrayList<ViewNode>();
                    		minInstancesCheckErrors.put(fieldPath, viewNodes);
                    	}
                    	viewNodes.add(childViewNode);

                    	minInstancesCheckErrorCount++;
                	
                    }
                    catch (Exception x)
                    {
                        log.error(x.getLocalizedMessage(), x);
                        // A failure while recording stops the remaining checks for this group and
                        // halts the walk.
                        return Action.HALT_ERROR;
                    }
                }
            }
        	
            // The maximum check runs only when at least one editable instance was counted. For
            // example, maxInstances 2 with 3 instances is recorded.
            long childCount = currentGroup.getChildCount(childViewNode.getMnemonic());
            if (childCount > 0)
            {
            	long maxInstances = childViewNode.getMaxInstances();            	
            	
                if ((checkNeeded == InstanceCheckType.CHECK_MANDATORY_AND_MAX_INSTANCES 
                        || checkNeeded == InstanceCheckType.CHECK_MAX_INSTANCES_EXCEEDED)
                       && childCount > maxInstances) 
                {
                    if (firstMaxInstancesErrorViewNode == null)
                    {
                        firstMaxInstancesErrorViewNode = childViewNode;
                    }

                    try
                    {
                    	String fieldPath = currentGroup.getPath();
                    	if (log.isTraceEnabled()) {
                    		log.trace("Too many instances check failed for fieldPath[" + fieldPath + "] mnemonic[" + childViewNode.getMnemonicPath() + "] maxInstances[" + maxInstances + "] count[" + childCount + "]");
                    	}
                    	Collection<ViewNode> viewNodes = maxInstancesCheckErrors.get(fieldPath);
                    	if (viewNodes == null) {
                    		viewNodes = new ArrayList<ViewNode>();
                    		maxInstancesCheckErrors.put(fieldPath, viewNodes);
                    	}
                    	viewNodes.add(childViewNode);
                    	maxInstancesCheckCount++;
                   	
                 }
                 catch (Exception x) {
                	 log.error(x.getLocalizedMessage(), x);
                	 return Action.HALT_ERROR;
                 }
                 
                }
            }
        }
        
        return Action.NEXT;
    }

    @Override
    public Action visitValueNode(ViewNode viewNode, VisitorValueNode valueNode)
    {
    	super.visitValueNode(viewNode, valueNode);
    	// Value nodes also skip the write lock. An editable value is counted into the group on top
    	// of the stack, so a value node must sit inside a visited group.
    	valueNode.setAcquireWriteLock(false);
        
    	if (viewNode.isEditable()) {
            VisitedGroup currentGroup = groupNodeStack.peek();
            currentGroup.incrementChildCount(viewNode.getMnemonic());
        }
    	
        return Action.NEXT;
    }        
      

	/**
	* @return the maxInstancesCheckErrors
	*/
	public Map<String, Collection<ViewNode>> getMaxInstancesCheckErrors() {
		// Read-only view of the live map, so it reflects later traversals of this same visitor.
		return Collections.unmodifiableMap(maxInstancesCheckErrors);
	}
	
	public boolean hasMaxInstancesCheckErrors() {
		return maxInstancesCheckCount != 0;
	}
	
	public int getMaxInstancesCheckErrorCount() {
		return maxInstancesCheckCount;
	}
	
	public ViewNode getFirstMaxInstancesErrorViewNode() {
		return firstMaxInstancesErrorViewNode;
	}
		
	
	/**
	 * @return the minInstancesCheckErrors
	 */
	public Map<String, Collection<ViewNode>> getMinInstancesCheckErrors() {
		return Collections.unmodifiableMap(minInstancesCheckErrors);
	}
	
	public boolean hasMinInstancesCheckErrors() {
		return minInstancesCheckErrorCount != 0;
	}

	public int getMinInstancesCheckErrorCount() {
		return minInstancesCheckErrorCount;
	}


	/**
	 * Package-private access to the live stack, which is empty again once a walk has left every
	 * group it entered.
	 */
	Stack<VisitedGroup> getVisitedGroupNodeStack() {
		return groupNodeStack;
	}


	/**
	 * @return the checkNeeded
	 */
	public InstanceCheckType getCheckNeeded() {
		return checkNeeded;
	}


	/**
	 * @param checkNeeded the checkNeeded to set
	 */
	public void setCheckNeeded(InstanceCheckType checkNeeded) {
		// leaveGroupNode reads this on every group, so a change made during a walk affects only
		// groups left afterwards.
		this.checkNeeded = checkNeeded;
	}

}
