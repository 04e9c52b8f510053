/*
 * Walks a data instance tree depth first, following the template node's child view nodes and
 * reporting each node to a visitor. A group node gets visitGroupNode; each child view node is then
 * resolved to matching child data instances, which are walked in turn, and leaveGroupNode comes
 * last. A value node gets visitValueNode and, for a ValueNodeViewVisitor, a typed callback chosen
 * by data type. A failure in one child is swallowed so the walk goes on, while
 * ViewVisitAbortedException passes through and ends the whole walk.
 */
package com.brivanex.oms.view.visitor.base;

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
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;
import com.brivanex.oms.view.visitor.ValueNodeViewVisitor;
import com.brivanex.oms.view.visitor.ViewVisitAbortedException;
import com.brivanex.oms.view.visitor.ViewVisitor;
import com.brivanex.oms.view.visitor.ViewWalker;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultViewWalker implements ViewWalker
{
	private static Log log = LogFactory.getLog(DefaultViewWalker.class);
	static final ViewWalker singleton = new DefaultViewWalker();
	
	public static ViewWalker getInstance()
	{
		return singleton;
	}
	
	private void visitView(DataInstance parent, ViewNode viewNode, ViewVisitor viewVisitor)
	{
		// Finds the children of this view node by mnemonic, complex type name and namespace; a
		// null result skips the node.
		Collection<DataInstance> childDataInstances = parent.findChildren(viewNode.getMnemonic(), viewNode.getComplexTypeName(), viewNode.getComplexTypeNamespace());
		if(childDataInstances != null)
		{
			for(DataInstance childDataInstance : childDataInstances)
			{
				final DataInstance parentCheck;
				// For a reference instance, children are checked against the instance it refers to
				// rather than against the reference itself.
				if(!(parent instanceof ReferenceDataInstance)) parentCheck = parent;
				else parentCheck = ((ReferenceDataInstance)parent).getReferencedDataInstance();

				// A child is skipped only when its parent is not the checked instance and the
				// indexes don't match. With a checked index of 2, a child with parent index 2 is
				// kept and one with 3 is skipped; with index -1 only a real parent match keeps it.
				// A null checked instance keeps every child.
				if(parentCheck != null && (!parentCheck.equals(childDataInstance.getParent()) && (parentCheck.getIndex() == -1L || parentCheck.getIndex() != childDataInstance.getParentIndex()))) continue;
				visitView(childDataInstance, viewVisitor);
			}
		}
	}
	
	public void visitView(DataInstance data, ViewVisitor viewVisitor)
	{
		// node type 1 is a value node; every other node is walked as a group
		if(data.getNodeType() != MasterOrderTemplateNode.VALUE_NODE_TYPE)
		{
			try
			{
				viewVisitor.visitGroupNode(data);
				List list = data.getTemplateNode().getChildren();		
				for(Iterator it = list.iterator(); it.hasNext();)
				{
					ViewNode child = (ViewNode)it.next();
					try
					{
						// Complex type containers are not walked themselves; each of their anchor
						// nodes is resolved against the same data instance instead.
						if (child.isComplexTypeContainer())
						{
							List<ViewNode> anchorNodes = child.getAnchorNodes();
							for(ViewNode anchorNode : anchorNodes)
								visitView(data, anchorNode, viewVisitor);
						} 
						else
							visitView(data, child, viewVisitor);
					}
					catch(ViewVisitAbortedException x)
					{
						// An abort is rethrown so the outer handler and finally block can close
						// this group and pass the abort up; any other error drops only this child.
						throw x;
					}
					catch(Exception x)
					{}
				}
			}
			catch(ViewVisitAbortedException x)
			{
				throw x;
			}
			catch(Exception x) {}
			finally
			{
				// Runs even on abort or error, so every visitGroupNode gets its leaveGroupNode and
				// visitors that track depth stay balanced.
				viewVisitor.leaveGroupNode(data);
			}
		}
		else
		{
			try
			{
				viewVisitor.visitValueNode(data);
				if(viewVisitor instanceof ValueNodeViewVisitor)
				{
					ValueNodeViewVisitor valueViewVisitor = (ValueNodeViewVisitor)viewVisitor;
					// Each case casts the node's value to the class for its data type; a mismatch
					// throws ClassCastException, which the catch below swallows.
					switch(data.getType())
					{
						case DataType.CURRENCY:
						{
							valueViewVisitor.visitCurrencyValue((DVCurrency)data.getDataValue());
							break;
						}
						case DataType.DATE:
						{
							valueViewVisitor.visitDateValue((DVDate)data.getDataValue());
							break;
						}
						case DataType.LOOKUP:
						{
							valueViewVisitor.visitLookupValue((DVLookup)data.getDataValue());
							break;
						}
						case DataType.NUMERIC:
						{
							valueViewVisitor.visitNumericValue((DVNumeric)data.getDataValue());
							break;
						}
						case DataType.PHONE:
						{
							valueViewVisitor.visitPhoneValue((DVPhone)data.getDataValue());
							break;
						}
						case DataType.REFERENCE:
						{
							valueViewVisitor.visitReferenceValue(data.getDataValue());
							break;
						}
						case DataType.TEXT:
						{
							valueViewVisitor.visitTextValue((DVText)data.getDataValue());
							break;
						}
						case DataType.BOOLEAN:
						{
							valueViewVisitor.visitBooleanValue((DVBoolean)data.getDataValue());
							break;
						}
						case DataType.DATETIME:
						{
							valueViewVisitor.visitDateTimeValue((DVDateTime)data.getDataValue());
							break;
						}
						case DataType.XML:
						{
							valueViewVisitor.visitXmlValue((DVXml)data.getDataValue());
							break;
						}
						default:
						{
							if(log.isWarnEnabled()) log.warn("Unknown data type[" + data.getType() + "] encountered by ViewWalker for node[" + data.getMnemonicPath() + "]");
						}
					}
				}
			}
			catch(ViewVisitAbortedException x)
			{
				throw x;
			}
			catch(Exception x)
			{}
		}
	}
}
