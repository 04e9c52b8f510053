/*
 * Loads every order state policy from the om_ospolicy tables when it is constructed, together with
 * its states, transactions, transaction conditions and workgroup permissions, then answers lookups
 * by policy ID, state type and transaction type. A lookup goes from the policy map to the policy's
 * state map and then to the state's transaction map. Each lookup method returns null, false or an
 * empty collection when a level is missing. A policy gains only the states named in its
 * transaction rows. A separate map holds one OrderStateImpl per state type, with no transactions,
 * and is served by the single-argument getOrderState and by getOrderStates.
 */
package com.brivanex.oms.model.order.statePolicy;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.util.jdbc.support.LOBUtil;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An order state policy manager. This is used by the provisioning package to access information on order state
 * policies, order states and order state transactions.
 *
 *
 */
public class OrderStatePolicyMgr {
    private static final Log log = LogFactory.getLog(OrderStatePolicyMgr.class);

    /**
     * Stays null until the first policy row is added, so an empty policy table leaves it null; the
     * getters check for that.
     */
    private Map<Long, OrderStatePolicy> orderStatePolicies;
    /**
     * Holds the type-wide states built at the start of loading. These are separate from the state
     * objects each policy holds and never receive transactions.
     */
    private Map<OrderState.Type, OrderState> orderStates;

    public OrderStatePolicyMgr(MetaData metadata) {
        // Any load failure leaves the constructor as an IllegalStateException, so no manager
        // object is produced.
        loadData(metadata);
    }

    public Collection<OrderStatePolicy> getOrderStatePolicies() {
        if (orderStatePolicies != null) {
            // Read-only view of the loaded policies.
            return Collections.unmodifiableCollection(orderStatePolicies.values());
        } else {
            List<OrderStatePolicy> emptyList = Collections.emptyList();
            return emptyList;
        }
    }

    public Collection<OrderState> getOrderStates(long orderStatePolicyID) {
        OrderStatePolicy orderStatePolicy = getOrderStatePolicy(orderStatePolicyID);
        if (orderStatePolicy != null) {
            return orderStatePolicy.getOrderStates();
        } else {
            List<OrderState> emptyList = Collections.emptyList();
            return emptyList;
        }
    }

    /**
     * Takes the state as its raw short id and converts it with OrderState.Type.valueOf before the
     * lookup. A missing policy or state yields an empty list.
     */
    public Collection<OrderStateTransaction> getOrderStateTransactions(long orderStatePolicyID, short orderStateID) {
        OrderStatePolicy orderStatePolicy = getOrderStatePolicy(orderStatePolicyID);
        if (orderStatePolicy != null) {
            OrderState orderState = orderStatePolicy.getOrderState(OrderState.Type.valueOf(orderStateID));
            if (orderState != null) {
                return orderState.getOrderStateTransactions();
            }
        }
        List<OrderStateTransaction> emptyList = Collections.emptyList();
        return emptyList;
    }

    private void addOrderStatePolicy(OrderStatePolicy statePolicy) {
        if (orderStatePolicies == null) {
            orderStatePolicies = new HashMap<Long, OrderStatePolicy>();
        }
        // Keys by the boxed ID, so a later row with the same ID replaces the earlier policy.
        orderStatePolicies.put(new Long(statePolicy.getID()), statePolicy);
    }

    public OrderStatePolicy getOrderStatePolicy(long id) {
        if (orderStatePolicies != null) {
            return orderStatePolicies.get(new Long(id));
        } else {
            return null;
        }
    }

    /**
     * Returns null both when the ID is unknown and when the stored policy is not an
     * AbstractOrderStatePolicy, since only that class exposes addOrderState to this package.
     */
    private AbstractOrderStatePolicy getAbstractOrderStatePolicy(long id) {
        if (orderStatePolicies != null) {
            final OrderStatePolicy orderStatePolicy = orderStatePolicies.get(new Long(id));
            if (orderStatePolicy instanceof AbstractOrderStatePolicy) {
                return (AbstractOrderStatePolicy) orderStatePolicy;
            }
        }
        return null;
    }

    public boolean existsOrderStatePolicy(long orderStatePolicyID) {
        if (getOrderStatePolicy(orderStatePolicyID) != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean existsOrderState(long orderStatePolicyID, OrderState.Type orderState) {
        if (getOrderState(orderStatePolicyID, orderState) != null) {
            return true;
        } else {
            return false;
        }
    }

    public OrderState getOrderState(long orderStatePolicyID, OrderState.Type orderState) {
        OrderStatePolicy orderStatePolicy = getOrderStatePolicy(orderStatePolicyID);
        if (orderStatePolicy != null) {
            return orderStatePolicy.getOrderState(orderState);
        } else {
            return null;
        }
    }

    /**
     * Like the other exists methods, this is true only when every level of the policy, state and
     * transaction chain resolves.
     */
    public boolean existsOrderStateTransaction(long orderStatePolicyID, OrderState.Type orderState, OrderStateTransaction.Type transaction) {
        if (getOrderStateTransaction(orderStatePolicyID, orderState, transaction) != null) {
            return true;
        } else {
            return false;
        }
    }

    public OrderStateTransaction getOrderStateTransaction(long orderStatePolicyID, OrderState.Type orderState, OrderStateTransaction.Type transaction) {
        OrderState orderStateValue = getOrderState(orderStatePolicyID, orderState);
        if (orderStateValue != null) {
            return orderStateValue.getOrderStateTransaction(transaction);
        } else {
            return null;
        }
    }

    /**
     * Reads the type-wide map filled at the start of loading, not any policy's states; a type
     * absent from that map gives null.
     */
    public OrderState getOrderState(OrderState.Type orderStateType) {
        return orderStates.get(orderStateType);
    }

    public Collection<OrderState> getOrderStates() {
        // Returns the map's live values view without an unmodifiable wrapper.
        return orderStates.values();
    }

    /**
     * Loads in a fixed order: policies, then state transactions, then conditions, then
     * permissions, then workgroups. Each step looks up objects created by an earlier one, so a row
     * naming a missing policy, state or transaction throws NullPointerException. That exception is
     * caught below, logged and rethrown, so no manager holding only what was read so far is
     * returned.
     */
    @SuppressWarnings("unchecked")
    private void loadData(MetaData metadata) {
        // One proxy serves all five queries and is closed once in the finally block.
        DataProxy dataProxy = new DataProxy();
        try {
            // Creates one state per listed type, each with an empty transaction map.
            orderStates = new HashMap<OrderState.Type, OrderState>();
            orderStates.put(OrderState.Type.NO_STATE, new OrderStateImpl(OrderState.Type.NO_STATE.value()));
            orderStates.put(OrderState.Type.CANCELLED, new OrderStateImpl(OrderState.Type.CANCELLED.value()));
            orderStates.put(OrderState.Type.AMENDING, new OrderStateImpl(OrderState.Type.AMENDING.value()));
            orderStates.put(OrderState.Type.CANCELLING, new OrderStateImpl(OrderState.Type.CANCELLING.value()));
            orderStates.put(OrderState.Type.COMPLETED, new OrderStateImpl(OrderState.Type.COMPLETED.value()));
            orderStates.put(OrderState.Type.IN_PROGRESS, new OrderStateImpl(OrderState.Type.IN_PROGRESS.value()));
            orderStates.put(OrderState.Type.NOT_STARTED, new OrderStateImpl(OrderState.Type.NOT_STARTED.value()));
            orderStates.put(OrderState.Type.SUSPENDED, new OrderStateImpl(OrderState.Type.SUSPENDED.value()));
            orderStates.put(OrderState.Type.WAITING_FOR_REVISION, new OrderStateImpl(OrderState.Type.WAITING_FOR_REVISION.value()));
            orderStates.put(OrderState.Type.ABORTED, new OrderStateImpl(OrderState.Type.ABORTED.value()));
            orderStates.put(OrderState.Type.FAILED, new OrderStateImpl(OrderState.Type.FAILED.value()));
            orderStates.put(OrderState.Type.WAITING, new OrderStateImpl(OrderState.Type.WAITING.value()));
            dataProxy.setSQLString("select id,mnemonic,description,cartridge_id from om_ospolicy");
            ResultSet rs = dataProxy.execute();
            while (rs.next()) {
                long id = rs.getLong("id");
                String mnemonic = rs.getString("mnemonic");
                String desc = rs.getString("description");
                long cartridgeID = rs.getLong("cartridge_id");
                CartridgeDef cart = metadata.getCartridge(cartridgeID);
                // Each row becomes a ProvisioningOrderLifeCyclePolicy bound to the metadata
                // accessor for its cartridge, and the cartridge itself is set on the next line.
                AbstractOrderStatePolicy policy = new ProvisioningOrderLifeCyclePolicy(id, mnemonic, desc, metadata.getMetaDataAccessorForID(cartridgeID, CartridgeDef.class));
                policy.setCartridge(cart);
                addOrderStatePolicy(policy);
            }
            rs.close();

            // Second step: each row describes one transaction allowed from one state of one
            // policy.
            dataProxy.setSQLString("select STATE_POLICY_ID,STATE_ID,TXN_ID,TXN_MIN_GRACE_PERIOD,TXN_MAX_GRACE_PERIOD,TXN_EVENT_INTERVAL from om_ospolicy_state_txn");
            rs = dataProxy.execute();
            while (rs.next()) {
                long statePolicyID = rs.getLong("STATE_POLICY_ID");
                short stateID = rs.getShort("STATE_ID");
                short tranID = rs.getShort("TXN_ID");
                long minGracePeriod = rs.getLong("TXN_MIN_GRACE_PERIOD");
                long maxGracePeriod = rs.getLong("TXN_MAX_GRACE_PERIOD");
                long interval = rs.getLong("TXN_EVENT_INTERVAL");
                // Grace periods and the event interval are copied as read; a SQL NULL arrives as 0
                // through getLong.
                OrderStateTransaction orderStateTransaction = new OrderStateTransactionImpl(tranID, statePolicyID, stateID, minGracePeriod, maxGracePeriod, interval);

                // Uses the AbstractOrderStatePolicy view because the state may have to be added to
                // the policy here.
                AbstractOrderStatePolicy orderStatePolicy = getAbstractOrderStatePolicy(statePolicyID);
                OrderState orderState = orderStatePolicy.getOrderState(OrderState.Type.valueOf(stateID));
                // A policy gains a state only the first time a transaction row names it, and later
                // rows reuse that state. For example, rows for policy 5 and state X with
                // transactions A and B create one state that holds both transactions.
                if (orderState == null) {
                    OrderStateImpl orderStateImpl = new OrderStateImpl(stateID);
                    orderStatePolicy.addOrderState(orderStateImpl);
                    orderState = orderStateImpl;
                }
                // The transaction attaches only when the state is an OrderStateImpl; otherwise the
                // row is dropped without notice.
                if (orderState instanceof OrderStateImpl) {
                    ((OrderStateImpl) orderState).addOrderStateTransaction(orderStateTransaction);
                }
            }
            rs.close();

            // Third step: each condition row is joined to its rule, which supplies the XPath
            // source, name, message and severity.
            dataProxy.setSQLString("select c.state_policy_id,c.state_id,c.txn_id,r.source, r.condition_name, r.error_message, r.severity_level from om_ospolicy_condition c, om_ospolicy_rule r where r.ID=c.CONDITION_RULE_ID");
            rs = dataProxy.execute();
            while (rs.next()) {
                long statePolicyID = rs.getLong("state_policy_id");
                short stateID = rs.getShort("state_id");
                short tranID = rs.getShort("txn_id");
                // The rule source is stored as a CLOB and is read in full into a string.
                String conditionExpr = LOBUtil.readClobAsString(rs.getClob("source"));
                String conditionName = rs.getString("condition_name");
                String violationMessage = rs.getString("error_message");
                String severityLevel = rs.getString("severity_level");
                // A null severity column defaults to ERROR; any other text goes through
                // getValueAsSeverityLevel.
                OrderStateCondition condition = new OrderStateConditionImpl(conditionName, conditionExpr, violationMessage, (severityLevel == null) ? OrderStateCondition.SeverityLevel.ERROR : OrderStateCondition.SeverityLevel.getValueAsSeverityLevel(severityLevel));
                // conditions that always hold are not registered
                if (!"true()".equals(conditionExpr)) {
                    OrderStatePolicy orderStatePolicy = getOrderStatePolicy(statePolicyID);
                    OrderState orderState = orderStatePolicy.getOrderState(OrderState.Type.valueOf(stateID));
                    // Converts the short transaction id through OrderStateTransaction.Type.valueOf
                    // before the lookup.
                    OrderStateTransaction orderStateTransaction = orderState.getOrderStateTransaction(OrderStateTransaction.Type.valueOf(tranID));

                    try {
                        // addCondition may throw XPathException. The catch drops only this
                        // condition, logs a warning and moves on to the next row, so one bad
                        // expression does not stop loading.
                        if (orderStateTransaction instanceof OrderStateTransactionImpl) {
                            ((OrderStateTransactionImpl) orderStateTransaction).addCondition(condition);
                        }
                    } catch (XPathException x) {
                        log.warn("Could not add condition for order state policy[" + orderStatePolicy.getMnemonic() + "], state[" + orderState.getID() + "], transaction[" + orderStateTransaction.getID() + "] xpath[" + conditionExpr + "]", x);
                        log.warn("Condition will be ignored");
                    }
                }
            }
            rs.close();

            // Keys each permission by policy, state, transaction and workgroup set, so each
            // combination gets exactly one permission object however many rule rows name it;
            // LinkedMap keeps insertion order.
            MultiKeyMap permHolder = MultiKeyMap.multiKeyMap(new LinkedMap());

            dataProxy.setSQLString("select p.state_policy_id,p.state_id,p.txn_id,p.workgroup_set_id,r.source from om_ospolicy_permission p,om_ospolicy_rule r where r.ID=p.PRIVILEGE_RULE_ID");
            rs = dataProxy.execute();
            while (rs.next()) {
                long statePolicyID = rs.getLong("state_policy_id");
                short stateID = rs.getShort("state_id");
                short tranID = rs.getShort("txn_id");
                long wgSetID = rs.getLong("workgroup_set_id");
                String condition = LOBUtil.readClobAsString(rs.getClob("source"));
                OrderStatePolicy orderStatePolicy = getOrderStatePolicy(statePolicyID);
                OrderState orderState = orderStatePolicy.getOrderState(OrderState.Type.valueOf(stateID));
                OrderStateTransaction orderStateTransaction = orderState.getOrderStateTransaction(OrderStateTransaction.Type.valueOf(tranID));
                // Later rows with the same four keys reuse the permission made by the first row
                // and add their conditions to it.
                OrderStateTransactionPermission perm = (OrderStateTransactionPermission) permHolder.get(new Long(statePolicyID), new Short(stateID), new Short(tranID), new Long(wgSetID));
                if (perm == null) {
                    OrderStateTransactionPermissionImpl permImpl = new OrderStateTransactionPermissionImpl(wgSetID);
                    perm = permImpl;
                    // The permission is stored and linked to its transaction before the true()
                    // check below, so a set whose only rule is true() still gets a permission,
                    // with no conditions.
                    permHolder.put(new Long(statePolicyID), new Short(stateID), new Short(tranID), new Long(wgSetID), perm);
                    ((OrderStateTransactionPermissionImpl) perm).setWorkgroupSetID(wgSetID);
                    if (orderStateTransaction instanceof OrderStateTransactionImpl) {
                        ((OrderStateTransactionImpl) orderStateTransaction).addPermission(permImpl);
                    }
                }
                if ("true()".equals(condition))
                    continue;
                // As with transaction conditions, an XPathException discards just this condition
                // with a warning.
                try {
                    if (perm instanceof OrderStateTransactionPermissionImpl) {
                        ((OrderStateTransactionPermissionImpl) perm).addCondition(condition);
                    }
                } catch (XPathException x) {
                    log.warn("Could not add permission condition for order state policy[" + orderStatePolicy.getMnemonic() + "], state[" + orderState.getID() + "], transaction[" + orderStateTransaction.getID() + "] xpath[" + condition + "]", x);
                    log.warn("Condition will be ignored");
                }
            }
            rs.close();

            // Last step: joins permissions to their workgroup sets directly, without the rule
            // table, to fill in the workgroups of the permissions made in the previous step.
            dataProxy.setSQLString("select p.STATE_POLICY_ID,p.STATE_ID,p.TXN_ID,w.WORKGROUP_SET_ID,w.WORKGROUP_ID from om_ospolicy_permission p,om_wgset_workgroups w where p.WORKGROUP_SET_ID=w.WORKGROUP_SET_ID");
            rs = dataProxy.execute();
            while (rs.next()) {
                long statePolicyID = rs.getLong("STATE_POLICY_ID");
                short stateID = rs.getShort("STATE_ID");
                short tranID = rs.getShort("TXN_ID");
                long wgID = rs.getLong("WORKGROUP_ID");
                long wgSetID = rs.getLong("WORKGROUP_SET_ID");

                OrderStatePolicy orderStatePolicy = getOrderStatePolicy(statePolicyID);
                OrderState orderState = orderStatePolicy.getOrderState(OrderState.Type.valueOf(stateID));
                OrderStateTransaction orderStateTransaction = orderState.getOrderStateTransaction(OrderStateTransaction.Type.valueOf(tranID));

                // Finds the permission on the transaction by workgroup set ID; if the result is
                // not an OrderStateTransactionPermissionImpl, the row adds nothing.
                OrderStateTransactionPermission perm = orderStateTransaction.getPermission(wgSetID);

                // Each workgroup is resolved by ID through the metadata's workgroup manager. A set
                // with three workgroups gives three rows and three addWorkgroup calls on the same
                // permission.
                if (perm instanceof OrderStateTransactionPermissionImpl) {
                    ((OrderStateTransactionPermissionImpl) perm).addWorkgroup(metadata.getWorkgroupManager().getWorkgroup(wgID));
                }
            }
            rs.close();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // Wraps any failure after logging it, including SQL errors and the
            // NullPointerException from a missing lookup.
            throw new IllegalStateException("Unable to load order state policies", ex);
        } finally {
            try {
                // Runs whether or not loading succeeded.
                dataProxy.close();
            } catch (ProxyException pe) {
                // close failures are ignored
            }
        }
    }
}
