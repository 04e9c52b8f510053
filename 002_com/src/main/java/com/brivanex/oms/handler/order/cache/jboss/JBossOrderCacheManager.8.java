package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.visitor.CacheVisitorNodeInfo;
import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.handler.order.visitor.VisitorNodeInfo;
import com.brivanex.oms.handler.order.visitor.base.FieldPathOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.SAXOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.XMLOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.dom.JBossDOMOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.xpath.OrderDocumentXPath;
import com.brivanex.oms.handler.order.visitor.base.xpath.OrderElementXPath;
import com.brivanex.oms.handler.util.FieldPath;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.handler.InvalidOrderDataFilterException;
import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.metadata.impl.FieldPathImpl;
import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jaxen.JaxenException;
import org.jaxen.XPathSyntaxException;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;

public class JBossOrderCacheManager extends AbstractOrderCacheManager {
	public static final Long ROOT_INDEX = new Long(0);

	@Override
	@SuppressWarnings("unchecked")
	public Map<Long, List<String>> getValuesForPath(MetaData metaData, long orderId, FieldPathDef path) throws OMSException, SQLException {
		TreeCache cache = getCache(DataPerspective.current(), OrderCacheManager.AccessType.READ);
		Node orderNode = getOrderNode(orderId, cache);
		// On a cache miss the order is loaded first, then the node is looked up again, so the
		// visit always runs on cached data.
		if (orderNode == null) {
			loadOrderInCache(metaData, orderId);
			orderNode = getOrderNode(orderId);
		}
		OrderTypeNSource typeNSource = getOrderTypeAndSource(orderId);

		OrderViewTemplate view = metaData.getOrderViewTemplate(typeNSource.getViewTemplate(), typeNSource.getOrderType(), typeNSource.getOrderSource());

		//determine longest path ending with an indexed node
		int lastIndexPosition = 0; //0 means, no node is indexed
		// Scan from the end so the first hit is the last indexed element. lastIndexPosition is
		// that element's position plus one, i.e. the length of the prefix ending with it.
		for (int counter = path.size() - 1; counter >= 0; counter--) {
			if (path.isIndexSpecified(counter)) {
				lastIndexPosition = counter + 1;
				break;
			}
		}
		// When the last element is itself indexed, the first visitor resolves the whole path and
		// no second pass per match is needed.
		boolean childSearchNotRequired = lastIndexPosition == path.size();

		FieldPathDef pathToLastIndex = new FieldPathImpl(path.getMnemonics().subList(0, lastIndexPosition), path.getIndices().subList(0, lastIndexPosition));

		//path beyond last index will be evaluated relative to nodes matching pathToLastIndex
		FieldPathDef pathBeyondLastIndex;
		if (childSearchNotRequired) {
			pathBeyondLastIndex = null;
		} else {
			// The remainder starts at the last indexed element itself, not after it, because it is
			// evaluated relative to each node that element matched. With size 4 and an index on
			// element 1, the prefix is elements 0..1 and the remainder is elements 1..3.
			pathBeyondLastIndex = new FieldPathImpl(path.getMnemonics().subList(lastIndexPosition - 1, path.size()), path.getIndices().subList(lastIndexPosition - 1, path.size()));
		}

		FieldPathOrderVisitor fieldPathVisitor = new FieldPathOrderVisitor(DataBaseFormatFactory.instance(), NO_PIVOT_NODES, NO_PIVOT_NODES, pathToLastIndex);
		visitOrder(cache, orderNode, view.getRootViewNode(), fieldPathVisitor, DataPerspective.current(), OrderCacheManager.AccessType.READ);

		Collection<VisitorNode> valueResults = fieldPathVisitor.getValueResults();
		if (CollectionUtils.isNotEmpty(valueResults)) {
			Map<Long, List<String>> results = new HashMap<Long, List<String>>();
			for (Iterator<VisitorNode> it = valueResults.iterator(); it.hasNext();) {
				VisitorNode visitorNode = it.next();
				if (childSearchNotRequired) {
					Object value = fieldPathVisitor.getValue(visitorNode);
					if (value != null) {
						List<String> values = results.get(visitorNode.getNodeIndex());
						if (values == null) {
							values = new ArrayList<String>();
							results.put(visitorNode.getNodeIndex(), values);
						}
						values.add(value.toString());
					}
				} else {
					FieldPathOrderVisitor pathBeyondLastIndexVisitor = new FieldPathOrderVisitor(DataBaseFormatFactory.instance(), NO_PIVOT_NODES, NO_PIVOT_NODES, pathBeyondLastIndex);
					try {
						visitNode(visitorNode, visitorNode.getViewNode(), pathBeyondLastIndexVisitor);
					} catch (CacheException e) {
						throw new OMSException(e.getMessage(), e);
					}
					Collection<VisitorNode> beyondLastIndexResults = pathBeyondLastIndexVisitor.getValueResults();
					if (CollectionUtils.isNotEmpty(beyondLastIndexResults)) {
						for (VisitorNode beyondLastIndexVisitorNode : beyondLastIndexResults) {
							Object value = pathBeyondLastIndexVisitor.getValue(beyondLastIndexVisitorNode);
							if (value != null) {
								// Values found below a match are grouped under the index of the
								// matched prefix node, not under their own index.
								List<String> values = results.get(visitorNode.getNodeIndex());
								if (values == null) {
									values = new ArrayList<String>();
									results.put(visitorNode.getNodeIndex(), values);
								}
								values.add(value.toString());
							}
						}
					}
				}
			}
			return results;
		}
		// An immutable empty map is returned when nothing matched.
		return Collections.emptyMap();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<FieldPathDef, String> getNodeValues(MetaData metaData, long orderId, Collection<FieldPathDef> paths, String defaultIfNull) throws OMSException, SQLException {
		// Empty or null paths return an immutable empty map before the cache is touched.
		if (CollectionUtils.isEmpty(paths)) {
			return Collections.emptyMap();
		}
		TreeCache cache = getCache(DataPerspective.current(), OrderCacheManager.AccessType.READ);
		Node orderNode = getOrderNode(orderId, cache);
		if (orderNode == null) {
			loadOrderInCache(metaData, orderId);
			orderNode = getOrderNode(orderId);
		}
		OrderTypeNSource typeNSource = getOrderTypeAndSource(orderId);

		OrderViewTemplate view = metaData.getOrderViewTemplate(typeNSource.getViewTemplate(), typeNSource.getOrderType(), typeNSource.getOrderSource());

		DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
		Map<FieldPathDef, String> results = new HashMap<FieldPathDef, String>();
		for (FieldPathDef path : paths) {
			FieldPathOrderVisitor fieldPathVisitor = new FieldPathOrderVisitor(formatFactory, NO_PIVOT_NODES, NO_PIVOT_NODES, path);
			visitOrder(cache, orderNode, view.getRootViewNode(), fieldPathVisitor, DataPerspective.current(), OrderCacheManager.AccessType.READ);

			Collection<VisitorNode> valueResults = fieldPathVisitor.getValueResults();
			if (CollectionUtils.isNotEmpty(valueResults)) {
				for (Iterator<VisitorNode> it = valueResults.iterator(); it.hasNext();) {
					VisitorNode visitorNode = it.next();
					// With several matches, the last non-null value wins. A later null replaces it
					// only when defaultIfNull is given.
					Object value = fieldPathVisitor.getValue(visitorNode);
					if (value != null) {
						results.put(path, value.toString());
					} else if (defaultIfNull != null) {
						results.put(path, defaultIfNull);
					}
				}
			} else if (defaultIfNull != null) {
				results.put(path, defaultIfNull);
			}
		}
		return results;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Source getNodeValue(MetaData metaData, long orderId, FieldPathDef path, String[] orderDataFilters, String responseSourceClass) throws OMSException,
					SQLException {
		TreeCache cache = getCache(DataPerspective.current(), OrderCacheManager.AccessType.READ);
		Node orderNode = getOrderNode(orderId, cache);
		if (orderNode == null) {
			loadOrderInCache(metaData, orderId);
			orderNode = getOrderNode(orderId);
		}
		OrderTypeNSource typeNSource = getOrderTypeAndSource(orderId);
		OrderViewTemplate view = metaData.getOrderViewTemplate(typeNSource.getViewTemplate(), typeNSource.getOrderType(), typeNSource.getOrderSource());

		Collection<VisitorNode> visitorNodes = getVisitorNodes(metaData, orderId, cache, orderNode, view, orderDataFilters);

		Map<Long, Collection<Long>> pivotNodes = toPivotNodes(visitorNodes);
		// responseSourceClass must be the fully qualified name of SAXSource, DOMSource or
		// StreamSource. Anything else throws.
		if (SAXSource.class.getName().equals(responseSourceClass)) {
			SAXOrderVisitor saxVisitor = new SAXOrderVisitor(DataBaseFormatFactory.instance(), pivotNodes, NO_PIVOT_NODES);
			visitOrder(cache, orderNode, view.getRootViewNode(), saxVisitor, DataPerspective.current(), OrderCacheManager.AccessType.READ);
			return saxVisitor.getSAXSource();
		} else if (DOMSource.class.getName().equals(responseSourceClass)) {
			JBossDOMOrderVisitor jbossVisitor = new JBossDOMOrderVisitor(DataBaseFormatFactory.instance(), pivotNodes, NO_PIVOT_NODES);
			visitOrder(cache, orderNode, view.getRootViewNode(), jbossVisitor, DataPerspective.current(), OrderCacheManager.AccessType.READ);
			if (jbossVisitor.getDocument() != null) {
				return new DOMSource(jbossVisitor.getDocument());
			}
			// Null when the visit produced no document.
			return null;
		} else if (StreamSource.class.getName().equals(responseSourceClass)) {
			XMLOrderVisitor saxVisitor = new XMLOrderVisitor(DataBaseFormatFactory.instance(), pivotNodes, NO_PIVOT_NODES, false);
			visitOrder(cache, orderNode, view.getRootViewNode(), saxVisitor, DataPerspective.current(), OrderCacheManager.AccessType.READ);
			if (saxVisitor.getOrderDataXML().length() > 0) {
				StreamSource streamSource = new StreamSource(IOUtils.toInputStream(saxVisitor.getOrderDataXML().toString()));
				return streamSource;
			}
			// Null when the visit produced no XML.
			return null;
		} else {
			throw new OMSException("Unknown or unsupported source class[" + responseSourceClass + "]");
		}
	}

	/**
	 * Groups matched nodes by view node ID. A set collapses duplicate indexes: view IDs 7, 7, 9
	 * with indexes 1, 2, 1 give {7=[1, 2], 9=[1]}.
	 */
	private Map<Long, Collection<Long>> toPivotNodes(Collection<VisitorNode> visitorNodes) {
		if (CollectionUtils.isNotEmpty(visitorNodes)) {
			Map<Long, Collection<Long>> results = new HashMap<Long, Collection<Long>>();
			for (VisitorNode visitorNode : visitorNodes) {
				Collection<Long> indexes = results.get(visitorNode.getViewNode().getNodeID());
				if (indexes == null) {
					indexes = new HashSet<Long>();
					results.put(visitorNode.getViewNode().getNodeID(), indexes);
				}
				indexes.add(visitorNode.getNodeIndex());
			}
			return results;
		}
		return Collections.emptyMap();
	}

	private Collection<VisitorNode> getVisitorNodes(MetaData metaData, long orderId, TreeCache cache, Node orderNode, OrderViewTemplate view, String[] orderDataXPathSelectors) throws OMSException,
					SQLException {
		if (ArrayUtils.isNotEmpty(orderDataXPathSelectors)) {
			Collection<VisitorNode> results = new ArrayList<VisitorNode>();
			for (String orderDataFilter : orderDataXPathSelectors) {
				String mnemonicFilter = fixupOrderFilter(orderDataFilter);

				try {
					OrderDocumentXPath xpath = new OrderDocumentXPath(mnemonicFilter);
					// Filters are evaluated from the root group instance at index 0, which is why
					// the info is tagged with ROOT_INDEX.
					Node rootNode = findGroupNodeByIndex(orderNode, 0L);
					CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo(orderId, view.getRootViewNode(), orderNode.getFqn(), cache, DataPerspective.current(), OrderCacheManager.AccessType.READ, rootNode.getFqn(),
									rootNode);
					visitorNodeInfo.setNodeIndex(ROOT_INDEX);

					List<Object> result = xpath.selectNodes(visitorNodeInfo);
					if (CollectionUtils.isNotEmpty(result)) {
						for (Object obj : result) {
							// Only element results become visitor nodes; any other XPath result is
							// ignored.
							if (obj instanceof OrderElementXPath) {
								results.add(((OrderElementXPath) obj).getVisitorNode());
							}
						}
					} else {
						String relativePath = StringUtils.stripStart(mnemonicFilter, "/");
						if (relativePath != null) {
							String fpFilter = "/" + relativePath;
							FieldPath fp = new FieldPath(fpFilter);
							ViewNode viewNode = view.getRootViewNode().findDescendant(fp.toMnemonicPath());
							if (viewNode != null) {
								VisitorNodeInfo missingVisitorNodeInfo = new VisitorNodeInfo(orderId, viewNode);
								missingVisitorNodeInfo.setNodeIndex(-1L);
								results.add(missingVisitorNodeInfo);
							}
						}

					}
				} catch (XPathSyntaxException e) {
					// Reports a 1-based column in the caller's filter by adding the offset of the
					// fixed-up text. For "/GetOrder.Response/a[" that offset is 18, so an error at
					// position 2 is column 21. If "_root" was cut from the middle, indexOf gives
					// -1 and the column is the raw position.
					int indexOfFixedUpFilter = StringUtils.indexOf(orderDataFilter, mnemonicFilter);
					int columnWithSyntaxError = 1 + indexOfFixedUpFilter + e.getPosition();
					throw new InvalidOrderDataFilterException("Error processing order data filter due to syntax error at character " + columnWithSyntaxError + " of condition \"" + orderDataFilter
									+ "\". " + e.getMessage() + SystemUtils.LINE_SEPARATOR + e.getMultilineMessage() + SystemUtils.LINE_SEPARATOR, orderDataFilter, e);
				} catch (JaxenException e) {
					throw new InvalidOrderDataFilterException("Error processing order data filter condition \"" + orderDataFilter + "\". " + e.getMessage(), orderDataFilter, e);
				}
			}
			return results;
		}
		return Collections.emptyList();
	}

	/**
	 * Order matters: the slash-prefixed forms go first so no stray "/" is left.
	 * "/GetOrder.Response/_root/a" becomes "/a". Every "_root" is removed, including inside longer
	 * names.
	 */
	private String fixupOrderFilter(String orderDataFilter) {
		String mnemonicFilter = StringUtils.removeStart(orderDataFilter, "/GetOrder.Response");
		mnemonicFilter = StringUtils.removeStart(mnemonicFilter, "GetOrder.Response");
		mnemonicFilter = StringUtils.remove(mnemonicFilter, "/_root");
		mnemonicFilter = StringUtils.remove(mnemonicFilter, "_root");
		return mnemonicFilter;
	}

	private static Node findGroupNodeByIndex(Node parentNode, long index, List<String> path, int pathIndex) {
		// Walks every element of path, so maxIndex is the last position.
		return findGroupNodeByIndex(parentNode, index, path, pathIndex, path.size() - 1);
	}

	private static Node findGroupNodeByIndex(Node parentNode, long index, List<String> path, int pathIndex, int maxIndex) {
		Map<?, ?> children = parentNode.getChildren(true);
		if (children != null) {
			// All path names are consumed, so the child keyed by the group index is the result.
			if (pathIndex > maxIndex) {
				Node result = (Node) children.get(Long.valueOf(index));
				// Nodes marked for removal count as missing throughout this search.
				if (result != null && result.isMarkedForRemoval()) {
					return null;
				}
				return result;
			} else {
				Node childNode = (Node) children.get(path.get(pathIndex));
				if (childNode != null) {
					if (childNode.isMarkedForRemoval()) {
						return null;
					}
					Node result = findGroupNodeByIndex(childNode, index, path, pathIndex + 1, maxIndex);
					return result;
				} else {
					// The named child is absent, so search the instance children (keyed by Long)
					// at the same path position. The first match in iteration order wins.
					for (Object name : children.values()) {
						Node childNodeInstance = (Node) name;
						if (!childNodeInstance.isMarkedForRemoval()) {
							if (childNodeInstance.getFqn().getLast() instanceof Long) {
								Node grandchildNode = findGroupNodeByIndex(childNodeInstance, index, path, pathIndex, maxIndex);
								if (grandchildNode != null) {
									return grandchildNode;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * True only if every bit of flagValue is set: isSet(6, 2) is true, isSet(6, 3) is false, and a
	 * flag of 0 is always true.
	 */
	private static boolean isSet(int testValue, int flagValue) {
		return (testValue & flagValue) == flagValue;
	}

	private static DataValue createAndCacheNodeValue(DataType dataType, Object value, DataFormatFactory formatFactory, boolean createValue, TreeCache cache, Fqn fqn, Long nodeId, Long nodeIndex)
					throws CacheException, OMSException {
		Object normalizedValue = value;

		// For the type tested by isType(12), a null value is stored and formatted as an empty
		// string.
		if ((normalizedValue == null) && (dataType.isType(12))) {
			normalizedValue = "";
		}
		// With no cache the value is only formatted. With createValue false the method returns
		// null.
		if (cache != null) {
			addValueNodeToCache(cache, fqn, nodeId, nodeIndex, normalizedValue, false);
		}
		if (createValue) {
			return formatDataNodeValue(dataType, normalizedValue, formatFactory);
		}
		return null;
	}

	private static void addValueNodeToCache(TreeCache cache, Fqn parentFqn, Long nodeId, Long nodeIndex, Object value, boolean updateHistory) throws CacheException, OMSException {
		addValueNodeToCache(cache, parentFqn, nodeId, nodeIndex, value, false, null, updateHistory);
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, Object> addValueToValuesMap(TreeCache cache, Fqn parentFqn, Node node, Long nodeId, Long nodeIndex, Object value, boolean writeLockAcquired, boolean checkMaxInstances,
					ViewNode viewNode) throws CacheException, OrderUpdateFailedException {
		// Without the write lock the cached map is never changed in place. A copy is returned for
		// the caller to store. With the lock, the same instance is updated and returned.
		boolean returnNewMap = !writeLockAcquired;

		Map<Long, Object> oldNodeValues = (Map<Long, Object>) node.get(nodeId);
		Map<Long, Object> newValues;

		if (oldNodeValues == null) {
			newValues = new ListOrderedMap();
		} else {
			if (returnNewMap) {
				newValues = new ListOrderedMap();
				newValues.putAll(oldNodeValues);
			} else {
				newValues = oldNodeValues;
			}
		}
		// The new entry is always counted. With a maximum of 3 and 3 stored instances, 3 + 1 > 3
		// throws before anything is written.
		if ((checkMaxInstances) && (newValues.size() + 1 > viewNode.getMaxInstances())) {
			throw new OrderUpdateFailedException("Too many instances for node[" + viewNode.getMnemonicPath().toString() + "]. Max instances allowed[" + viewNode.getMaxInstances()
							+ "]. Current number of instances[" + newValues.size() + "]");
		}

		// A null nodeIndex adds nothing, but the map, or its copy, is still returned and the
		// instance check still applies.
		if (nodeIndex != null) {
			newValues.put(nodeIndex, value);
		}
		return newValues;
	}

	private static Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>> newHistoryValuesMap(Long contextID, Long baseHistID, Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>> oldNodeValues,
					Long nodeIndex, Object value) {
		Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>> newValues = new ListOrderedMap();
		if (oldNodeValues != null) {
			// The copy is shallow, so each per-index history map is shared with oldNodeValues. The
			// remove and add below also change that shared map.
			newValues.putAll(oldNodeValues);
		}
		Map<Long, Map<Long, HistoricalOrderItemInfo>> valuesHistory = (Map<Long, Map<Long, HistoricalOrderItemInfo>>) newValues.get(nodeIndex);
		if (valuesHistory == null) {
			valuesHistory = new ListOrderedMap();
			newValues.put(nodeIndex, valuesHistory);
		} else {
			// Unless baseHistID is Long.MAX_VALUE, any history held under the context key
			// Long.MAX_VALUE is dropped before the new value is added.
			if (baseHistID.longValue() != Long.MAX_VALUE) {
				valuesHistory.remove(Long.valueOf(Long.MAX_VALUE));
			}
		}

		addValueToInstanceHistory(valuesHistory, contextID, baseHistID, value);

		return newValues;
	}

	@SuppressWarnings("unchecked")
	private static void addValueToInstanceHistory(Map<Long, Map<Long, HistoricalOrderItemInfo>> instanceHistory, Long contextID, Long baseHistID, Object value) {
		Map<Long, HistoricalOrderItemInfo> contextValuesHistory = (Map<Long, HistoricalOrderItemInfo>) instanceHistory.get(contextID);
		if (contextValuesHistory == null) {
			contextValuesHistory = new ListOrderedMap();
			instanceHistory.put(contextID, contextValuesHistory);
		}
		// A repeated baseHistID in the same context replaces the earlier entry.
		contextValuesHistory.put(baseHistID, new HistoricalOrderItemInfo(baseHistID, value));
	}

}
