/*
 * Collects the state-history values of each orchestration entity for one order id, grouping them
 * by entity key in the order they were added. Callers append entries through
 * addComponentStateHistory, which creates a key's list the first time that key is seen. They read
 * entries back through read-only views of the whole map or of one key's list.
 */
package oracle.communications.ordermanagement.orchestration.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.valueobject.OrderComponentStateHistoryValue;

/**
 * This class is a container for the order component state histories of an Order's Orchestration Plan, keyed by
 * orchestration entity.
 */
public class OrchestrationPlanHistory implements Serializable {

  /**
   * Serial version UID
   */
  private static final long serialVersionUID = 1051212666885784506L;

  private long orderId;
  /**
   * A HashMap, so keys come back in no set order, while each list keeps its entries in the order
   * they were added.
   */
  private Map<OrderOrchestrationEntityKey, List<OrderComponentStateHistoryValue>> componentStateHistories;

  public OrchestrationPlanHistory(final long orderId) {
    this.orderId = orderId;
    this.componentStateHistories = new HashMap<OrderOrchestrationEntityKey, List<OrderComponentStateHistoryValue>>();
  }

  public long getOrderId() {
    return orderId;
  }

  public void addComponentStateHistory(final OrderOrchestrationEntityKey entityKey,
      final OrderComponentStateHistoryValue componentStateHistory) {
    List<OrderComponentStateHistoryValue> stateHistories = this.componentStateHistories.get(entityKey);

    // The first entry for a key creates and stores the list; later entries, duplicates included,
    // are appended to it and never merged.
    if (null == stateHistories) {
      stateHistories = new ArrayList<OrderComponentStateHistoryValue>();
      this.componentStateHistories.put(entityKey, stateHistories);
    }

    stateHistories.add(componentStateHistory);
  }

  public Map<OrderOrchestrationEntityKey, List<OrderComponentStateHistoryValue>> getAllComponentStateHistories() {
    // This is a live read-only view, so entries added later show through it. Only the map itself
    // is wrapped, and the lists it returns are the stored ones.
    return Collections.unmodifiableMap(this.componentStateHistories);
  }

  public List<OrderComponentStateHistoryValue> getComponentStateHistories(final OrderOrchestrationEntityKey entityKey) {
    if (this.componentStateHistories.containsKey(entityKey)) {
      return Collections.unmodifiableList(this.componentStateHistories.get(entityKey));
    }

    // An unknown key gives an immutable empty list rather than null, so callers can iterate the
    // result without a check.
    return Collections.emptyList();
  }
}
