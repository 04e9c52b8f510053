/*
 * DOM-building order visitor that adds no behaviour of its own. Its constructor passes every
 * argument to its parent and propagates the ParserConfigurationException the parent constructor
 * declares.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;

import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

public class ProcessingDOMOrderVisitor extends DOMOrderVisitor implements OrderVisitor {

	public ProcessingDOMOrderVisitor(DataFormatFactory formatFactory,
			Map<Long, Collection<Long>> filteredNodes,
			Map<Long, Collection<Long>> pivotNodes,
			String namespaceUri) throws ParserConfigurationException {

		super(formatFactory, filteredNodes, pivotNodes, namespaceUri);
	}
}
