/*
 * Writes each visited node of an order as one line of indented text through the abstract write,
 * writeln and flushBuffer sinks. Group nodes print as "+ mnemonic index[n]" and raise the indent.
 * Value nodes print as "- mnemonic index[n] type[..] value[..]" at the current depth. Leaving the
 * outermost group flushes the output.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.ViewNode;

/**
 * This visitor writes the GetOrder response out as indented text.
 */
public abstract class AbstractLoggingOrderVisitor implements OrderVisitor {

	/**
	 * Current nesting depth. Each level prints three spaces, so a group two levels below the root
	 * gets a prefix of six spaces.
	 */
	private long indent = 0;
		
	protected abstract void write(String value);
	protected abstract void writeln(String value);
	protected abstract void flushBuffer();

	@Override
	public Action enterGroupNode(final ViewNode viewNode, final VisitorGroupNode groupNode) {
		final Long nodeIndex = groupNode.getNodeIndex();
		
		// Depth 0 means a new top-level group, so a blank line separates it from any earlier
		// output.
		if (indent == 0) {
			writeln("");
		}
		
		for(int counter = 0; counter < indent; counter++) {
			write("   ");
		}
		write("+ " + viewNode.getMnemonic() + " index[" + nodeIndex + "]");
		if(groupNode.isFallout()) {
			writeln(" isFallout[true]");
		}else {
			writeln("");
		}
		indent++;
		return Action.NEXT;
	}

	@Override
	public Action leaveGroupNode(final ViewNode viewNode, final Long nodeIndex) {
		indent--;
		// The depth returns to 0 only after the outermost group closes, and that is the one point
		// where buffered output is flushed.
		if (indent == 0) {
			flushBuffer();
		}
		return Action.NEXT;
	}

	@Override
	public Action visitValueNode(final ViewNode viewNode, VisitorValueNode valueNode) {
		
		final Long nodeIndex = valueNode.getNodeIndex();		
		final Object value = valueNode.getValue();
		
		try {
			for (int counter = 0; counter < indent; counter++) {
				write("   ");
			}

			write("- " + viewNode.getMnemonic() + " index[" + nodeIndex + "]");
			if (valueNode.isFallout()) {
				write(" isFallout[true]");
			}
			writeln(" type[" + viewNode.getTypeCode() + "] value[" + value + "]");
		} catch (Exception x) {
			x.printStackTrace();
		}

		return Action.NEXT;
	}
		
	@Override
	public Set<String> getCurrentLevelMnemonicFilters() {
		return null;
	}

	@Override
	public Set<Long> getCurrentLevelIndexFilters() {
		return null;
	}

	@Override
	public boolean visitNodesInIndexOrder() {
		return true;
	}
	
	@Override
	public Map<Long, Collection<Long>> getFilteredNodes() {
		return Collections.<Long, Collection<Long>>emptyMap();
	}

}
