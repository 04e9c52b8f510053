package com.brivanex.oms.model.base;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.base.proxy.LogDataDictExprExProxy;
import com.brivanex.oms.model.base.proxy.LogMOTExprExProxy;
import com.brivanex.oms.model.base.proxy.LogOTExprExProxy;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import java.sql.ResultSet;
import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;
import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;

/**
 * Loads enabled view rule definitions from four table pairs into multi-valued maps. The maps are
 * keyed by data dictionary id, by master order template node, by order template node with order
 * type and source, and by view node with view sequence.
 */
public class BaseMetaData implements MetaData {

	private MultiValuedMap<Long, XMLRuleDef> viewRuleDefsForDataTypes = null;
	private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForMasterOrderTemplate = null;
	private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForOrderTemplate = null;
	private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForViewNodes = null;
	private static final Log LOG;

	/**
	 * Checked exception for an expression that cannot be parsed. It keeps the underlying cause.
	 */
	public static class XPathParseException extends Exception {
		private static final long serialVersionUID = -5941456808276373955L;

		public XPathParseException(String msg, Throwable e) {
			super(msg, e);
		}
	}

	private void loadViewRulesForDataDictionary() {

		DataProxy dataProxy = null;

		try {
			dataProxy = new DataProxy();

			dataProxy.setSQLString("SELECT * from OM_ORDER_VIEW_RULE_DEF_DD where status='ENABLED'");

			ResultSet rs = dataProxy.execute();

			while (rs.next()) {
				// JDBC getLong returns 0 for SQL NULL, so a null id becomes the key 0L here.
				Long viewRuleId = new Long(rs.getLong("VIEW_RULE_ID"));
				Long dataDictionaryId = new Long(rs.getLong("DATA_DICTIONARY_ID"));

				// Rows whose rule type gives no definition are logged and skipped. They add
				// nothing to the map.
				XMLRuleDef ruleDef = createViewRuleDef(viewRuleId, rs);
				if (ruleDef != null) {
					// The map keeps several rules per key. Another rule for the same data
					// dictionary id is added beside the existing ones and does not replace them.
					viewRuleDefsForDataTypes.put(dataDictionaryId, ruleDef);
				} else {
					LOG.warn("Unknown type for view Rule Id [" + viewRuleId
							+ "] table[OM_ORDER_VIEW_RULE_DEF_DD] - ignoring.");
				}
			}

			// The same proxy is reused for the second query. It joins only enabled rules, and the
			// ORDER BY keeps each rule's expressions together and in expression id order.
			dataProxy
					.setSQLString("SELECT r.view_rule_id, r.view_rule_type, r.data_dictionary_id, r.status, r.rule_description, r.rule_comment, r.rule_is_final, r.rule_overrides, e.expression_id, e.expression_type, e.expression_text, e.property1, e.property2, e.property3, e.property4, e.property5, e.property6, D.data_dictionary_mnemonic \"mnemonic\", C.*  from OM_ORDER_VIEW_RULE_EXPR_DEF_DD E, OM_ORDER_VIEW_RULE_DEF_DD R, OM_ORDER_DATA_DICTIONARY D, OM_CARTRIDGE C where D.data_dictionary_id = R.data_dictionary_id and D.cartridge_id = C.cartridge_id and E.VIEW_RULE_ID = R.VIEW_RULE_ID AND R.STATUS = 'ENABLED' ORDER BY E.VIEW_RULE_ID, E.EXPRESSION_ID");
			rs = dataProxy.execute();

			// If one expression fails to parse, the handler reads EXPRESSION_TEXT and
			// DATA_DICTIONARY_ID from the current row of rs. It must therefore get the same result
			// set, still open and on the failing row.
			try {
				addAllExpressionsForViewRuleDef(rs);
			} catch (XPathParseException e) {
				logDataDictExprException(rs, e);
			}
		} catch (Exception ex) {
			LOG.error("Error reading data dictionary view rules", ex);
		} finally {
			// The proxy is closed even when reading failed partway.
			try {
				dataProxy.close();
			} catch (ProxyException ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}
	}

	/**
	 * Logs a parse failure with its cartridge and data dictionary context, looked up by the row's
	 * data dictionary id. If the lookup finds no row, nothing is logged.
	 */
	private void logDataDictExprException(ResultSet rs, Throwable e) {

		LogDataDictExprExProxy proxy = null;
		ResultSet result = null;
		try {
			String expressionText = rs.getString("EXPRESSION_TEXT");
			long ddID = rs.getLong("DATA_DICTIONARY_ID");

			proxy = new LogDataDictExprExProxy(ddID);
			result = proxy.execute();

			if (result.next()) {
				String cartName = result.getString("namespace_description");
				String cartMnem = result.getString("namespace_mnemonic");
				String version = result.getString("version");
				String fieldName = result.getString("business_name");
				String fieldMnem = result.getString("data_dictionary_mnemonic");
				String msg = "Exception loading view rule expression ["
						+ expressionText + "] in cartridge [" + cartName + "("
						+ cartMnem + ")], version [" + version
						+ "], data dictionary element [" + fieldName + "("
						+ fieldMnem + ")]";
				LOG.error(msg, e);
			}
		} catch (Exception ex) {
			// If building the context fails, only the original parse exception is logged, not ex.
			LOG.error(e.getMessage(), e);
		} finally {
			try {
				// The lookup result is closed before its proxy, and each close runs only if that
				// object was created.
				if (result != null)
					result.close();
				if (proxy != null)
					proxy.close();
			} catch (Exception ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}

	}

	private void loadViewRulesForMasterOrderTemplate() {

		DataProxy dataProxy = null;

		try {
			dataProxy = new DataProxy();

			dataProxy
					.setSQLString("SELECT * from OM_ORDER_VIEW_RULE_DEF_OH where status='ENABLED'");

			ResultSet rs = dataProxy.execute();

			while (rs.next()) {
				Long viewRuleId = new Long(rs.getLong("VIEW_RULE_ID"));
				Long orderNodeId = new Long(rs.getLong("ORDER_NODE_ID"));
				String orderNodeType = rs.getString("ORDER_NODE_TYPE");

				XMLRuleDef ruleDef = createViewRuleDef(viewRuleId, rs);
				if (ruleDef != null) {
					// The key is the pair (node id, node type) in that order. Lookups must build a
					// MultiKey with equal values in the same order, or they will not match.
					MultiKey<?> motKey = new MultiKey<Object>(orderNodeId, orderNodeType);
					viewRuleDefsForMasterOrderTemplate.put(motKey, ruleDef);

				} else {
					LOG.error("WARNING! Unknown type for view Rule Id ["
							+ viewRuleId + "] table[OM_ORDER_VIEW_RULE_DEF_OH] - ignoring.");
				}
			}
			dataProxy
					.setSQLString("SELECT e.expression_id, e.view_rule_id, e.expression_type, e.expression_text, e.property1, e.property2, e.property3, e.property4, e.property5, e.property6, r.view_rule_type, r.order_node_id, r.order_node_type, r.status, r.rule_description, r.rule_comment, r.rule_is_final, r.rule_overrides from OM_ORDER_VIEW_RULE_EXPR_DEF_OH E, OM_ORDER_VIEW_RULE_DEF_OH R where E.VIEW_RULE_ID = R.VIEW_RULE_ID AND R.STATUS = 'ENABLED'");
			rs = dataProxy.execute();

			try {
				addAllExpressionsForViewRuleDef(rs);
			} catch (XPathParseException e) {
				logMOTExprException(rs, e);
			}

		} catch (Exception ex) {
			LOG.error("Error reading master order template view rules", ex);
		} finally {
			try {
				dataProxy.close();
			} catch (ProxyException ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}
	}

	private void logMOTExprException(ResultSet rs, Throwable e) {

		LogMOTExprExProxy proxy = null;
		ResultSet result = null;
		try {
			String expressionText = rs.getString("EXPRESSION_TEXT");
			long orderNodeID = rs.getLong("ORDER_NODE_ID");
			String orderNodeType = rs.getString("ORDER_NODE_TYPE");

			proxy = new LogMOTExprExProxy(orderNodeID, orderNodeType);
			result = proxy.execute();

			// Any failure while building the message, including in the template node lookup or its
			// getters, falls to the catch. The catch logs only the original exception.
			if (result.next()) {
				String cartName = result.getString("namespace_description");
				String cartMnem = result.getString("namespace_mnemonic");
				String version = result.getString("version");
				MasterOrderTemplateNode motNode = MasterOrderTemplate
						.getInstance().findMasterOrderTemplateNode(orderNodeID,
								orderNodeType);
				String msg = "Exception loading view rule expression ["
						+ expressionText + "] in cartridge [" + cartName + "("
						+ cartMnem + ")], version [" + version
						+ "], MOT element [" + motNode.getBusinessName() + "("
						+ motNode.getMnemonicPath() + ")]";
				LOG.error(msg, e);
			}
		} catch (Exception ex) {
			LOG.error(e.getMessage(), e);
		} finally {
			try {
				if (result != null)
					result.close();
				if (proxy != null)
					proxy.close();
			} catch (Exception ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}

	}

	private void loadViewRulesForOrderTemplate() {

		DataProxy dataProxy = null;

		try {
			dataProxy = new DataProxy();

			dataProxy.setSQLString(
					"SELECT * from OM_ORDER_VIEW_RULE_DEF_OT where status='ENABLED'");

			ResultSet rs = dataProxy.execute();

			while (rs.next()) {
				Long viewRuleId = new Long(
						rs.getLong("VIEW_RULE_ID"));
				Long orderNodeId = new Long(
						rs.getLong("ORDER_NODE_ID"));
				String orderNodeType = rs
						.getString("ORDER_NODE_TYPE");
				Long orderTypeId = new Long(
						rs.getLong("ORDER_TYPE_ID"));
				Long orderSourceId = new Long(
						rs.getLong("ORDER_SOURCE_ID"));

				XMLRuleDef ruleDef = createViewRuleDef(viewRuleId, rs);
				if (ruleDef != null) {
					// The four-part key order is node id, node type, order type id, order source
					// id. A lookup with a different order or arity will not match.
					MultiKey<?> orderTemplateKey = new MultiKey<Object>(orderNodeId,
							orderNodeType, orderTypeId, orderSourceId);
					viewRuleDefsForOrderTemplate.put(orderTemplateKey, ruleDef);
				} else {
					LOG.warn("Unknown type for view Rule Id [" + viewRuleId
							+ "] table[OM_ORDER_VIEW_RULE_DEF_OT] - ignoring.");
				}
			}
			dataProxy.setSQLString(
					"SELECT e.expression_id, e.view_rule_id, e.expression_type, e.expression_text, e.property1, e.property2, e.property3, e.property4, e.property5, e.property6, r.view_rule_type, r.order_node_id, r.order_node_type, r.order_type_id, r.order_source_id, r.status, r.rule_description, r.rule_comment, r.rule_is_final, r.rule_overrides from OM_ORDER_VIEW_RULE_EXPR_DEF_OT E, OM_ORDER_VIEW_RULE_DEF_OT R where E.VIEW_RULE_ID = R.VIEW_RULE_ID AND R.STATUS = 'ENABLED'");
			rs = dataProxy.execute();

			try {
				addAllExpressionsForViewRuleDef(rs);
			} catch (XPathParseException e) {
				logOTExprException(rs, e);
			}

		} catch (Exception ex) {
			LOG.error("Error reading order template view rules", ex);
		} finally {
			try {
				dataProxy.close();
			} catch (ProxyException ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}
	}

	private void logOTExprException(ResultSet rs, Throwable e) {

		LogOTExprExProxy proxy = null;
		ResultSet result = null;
		try {
			String expressionText = rs.getString("EXPRESSION_TEXT");
			long orderNodeID = rs.getLong("ORDER_NODE_ID");
			String orderNodeType = rs.getString("ORDER_NODE_TYPE");

			proxy = new LogOTExprExProxy(orderNodeID, orderNodeType);
			result = proxy.execute();

			if (result.next()) {
				String cartName = result.getString("namespace_description");
				String cartMnem = result.getString("namespace_mnemonic");
				String version = result.getString("version");
				// Order template failures also report order type and order source, so the message
				// names the exact template.
				String typeName = result.getString("order_type_description");
				String typeMnem = result.getString("order_type_mnemonic");
				String sourceName = result.getString("order_source_description");
				String sourceMnem = result.getString("order_source_mnemonic");
				MasterOrderTemplateNode motNode = MasterOrderTemplate
						.getInstance().findMasterOrderTemplateNode(orderNodeID,
								orderNodeType);
				String msg = "Exception loading view rule expression ["
						+ expressionText + "] in cartridge [" + cartName + "("
						+ cartMnem + ")], version [" + version
						+ "], order type [" + typeName + "(" + typeMnem
						+ ")], source [" + sourceName + "(" + sourceMnem
						+ ")], order template element ["
						+ motNode.getBusinessName() + "("
						+ motNode.getMnemonicPath() + ")]";
				LOG.error(msg, e);
			}
		} catch (Exception ex) {
			LOG.error(e.getMessage(), e);
		} finally {
			try {
				if (result != null)
					result.close();
				if (proxy != null)
					proxy.close();
			} catch (Exception ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}

	}

	private void loadViewRulesForViewNodes() {

		DataProxy dataProxy = null;

		try {
			dataProxy = new DataProxy();

			dataProxy
					.setSQLString("SELECT * from OM_ORDER_VIEW_RULE_DEF_VN where status='ENABLED'");

			ResultSet rs = dataProxy.execute();

			while (rs.next()) {
				Long viewRuleId = new Long(
						rs.getLong("VIEW_RULE_ID"));
				Long orderNodeId = new Long(
						rs.getLong("ORDER_NODE_ID"));
				String orderNodeType = rs
						.getString("ORDER_NODE_TYPE");
				Long orderViewSeqId = new Long(
						rs.getLong("ORDER_VIEW_SEQ_ID"));

				XMLRuleDef ruleDef = createViewRuleDef(viewRuleId, rs);
				if (ruleDef != null) {
					// The three-part key order is node id, node type, view sequence id. The
					// sequence id separates rules on the same node in different views.
					MultiKey<?> viewKey = new MultiKey<Object>(orderNodeId,
							orderNodeType, orderViewSeqId);
					viewRuleDefsForViewNodes.put(viewKey, ruleDef);
				} else {
					LOG.warn("Unknown type for view Rule Id [" + viewRuleId
							+ "] table[OM_ORDER_VIEW_RULE_DEF_VN] - ignoring.");
				}
			}
			dataProxy
					.setSQLString("SELECT e.expression_id, e.view_rule_id, e.expression_type, e.expression_text, e.property1, e.property2, e.property3, e.property4, e.property5, e.property6, r.view_rule_type, r.order_node_id, r.order_node_type, r.order_view_seq_id, r.status, r.rule_description, r.rule_comment, r.rule_is_final, r.rule_overrides from OM_ORDER_VIEW_RULE_EXPR_DEF_VN E, OM_ORDER_VIEW_RULE_DEF_VN R where E.VIEW_RULE_ID = R.VIEW_RULE_ID AND R.STATUS = 'ENABLED'");
			rs = dataProxy.execute();

			try {
				addAllExpressionsForViewRuleDef(rs);
			} catch (XPathParseException e) {
				logViewExprException(rs, e);
			}
		} catch (Exception ex) {
			LOG.error("Error reading view level view rules", ex);
		} finally {
			try {
				dataProxy.close();
			} catch (ProxyException ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}
	}

}
