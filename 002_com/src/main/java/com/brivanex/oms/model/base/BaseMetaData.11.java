package com.brivanex.oms.model.base;

import com.metasolv.oms.orderModel.x2002.x06.x25.AbstractActionType;
import com.metasolv.oms.orderModel.x2002.x06.x25.JavascriptActionType;
import com.metasolv.oms.orderModel.x2002.x06.x25.JavascriptImplementationType;
import com.metasolv.oms.orderModel.x2002.x06.x25.MenuActionModelDocument;
import com.metasolv.oms.orderModel.x2002.x06.x25.MenuItemType;
import com.metasolv.oms.orderModel.x2002.x06.x25.OrderContextActionType;
import com.metasolv.oms.orderModel.x2002.x06.x25.UriActionType;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.base.proxy.LogViewExprExProxy;
import com.brivanex.oms.model.custommenuaction.Action;
import com.brivanex.oms.model.custommenuaction.CustomMenuActionModel;
import com.brivanex.oms.model.custommenuaction.Implementation;
import com.brivanex.oms.model.custommenuaction.Menu;
import com.brivanex.oms.model.custommenuaction.MenuItem;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import javax.xml.transform.stream.StreamSource;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;
import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public class BaseMetaData implements MetaData {

  /**
   * Cache the view rule definitions that have been resolved for all data types/
   */
  private MultiValuedMap<Long, XMLRuleDef> viewRuleDefsForDataTypes = null;

  /**
   * Cache the view rule definitions that have been resolved for all master order templates.
   */
  private MultiValuedMap<org.apache.commons.collections4.keyvalue.MultiKey<?>, XMLRuleDef> viewRuleDefsForMasterOrderTemplate = null;

  /**
   * Cache the view rule definitions that have been resolved for all order templates.
   */
  private MultiValuedMap<org.apache.commons.collections4.keyvalue.MultiKey<?>, XMLRuleDef> viewRuleDefsForOrderTemplate = null;

  /**
   * Cache the view rule definitions that have been resolved for all view nodes.
   */
  private MultiValuedMap<org.apache.commons.collections4.keyvalue.MultiKey<?>, XMLRuleDef> viewRuleDefsForViewNodes = null;

  /**
   * Cache the view rule definitions that have been resolved for all view nodes. The key in this
   * map should be a six length multi-key that contains the following records:<br>
   * data dictionary id, order node id, order node type, order type id, order source id,
   * order view seq id
   */
  private Map<org.apache.commons.collections4.keyvalue.MultiKey<?>, Collection<XMLRuleDef>> cachedViewRuleDefsResolvedForViewNode = null;

  /**
   * This stays null when no location is configured or when loading failed, so callers of the
   * getter must handle null.
   */
  private CustomMenuActionModel customMenuActionModel;

  /**
   * Class logger.
   */
  private static final Log LOG;


  /**
   * Each location is parsed in turn into one shared model. An exception from any location sets the
   * model to null and is logged.
   */
  private void loadCustomMenuActions() {
    String locationParam = getParameter("custommenuaction_model_location", "");
    if (StringUtils.isBlank(locationParam)) {
      customMenuActionModel = null;
      return;
    }
    // StringUtils.split drops empty tokens, so "a;;b;" gives two locations.
    String[] locations = StringUtils.split(locationParam, ";");
    customMenuActionModel = new CustomMenuActionModel();
    for (String location : locations) {
      try {

        StreamSource menuActionSource =
            getModuleUriResolver().resolveAsStreamSource(location);

        InputStream menuActionSourceStream = menuActionSource.getInputStream();
        MenuActionModelDocument menuDoc = null;
        try {
          menuDoc = MenuActionModelDocument.Factory.parse(menuActionSourceStream);
        } finally {
          // The stream is closed even when parsing throws.
          IOUtils.closeQuietly(menuActionSourceStream);
        }
        MenuActionModelDocument.MenuActionModel menuActionModel = menuDoc.getMenuActionModel();

        // Actions are added before menus because each menu item looks up its action by name.
        for (AbstractActionType currentAction : menuActionModel.getActionArray()) {
          CustomMenuActionModel.ActionType actionType;
          JavascriptImplementationType jsImpl;
          if (currentAction instanceof OrderContextActionType) {
            actionType = CustomMenuActionModel.ActionType.ORDERCONTEXT;
            jsImpl = ((OrderContextActionType) currentAction).getImplementation();
          } else if (currentAction instanceof JavascriptActionType) {
            actionType = CustomMenuActionModel.ActionType.JAVASCRIPT;
            jsImpl = ((JavascriptActionType) currentAction).getImplementation();
          } else {
            actionType = CustomMenuActionModel.ActionType.URI;
            jsImpl = null;
          }
          Implementation impl = null;
          if (jsImpl != null) {
            impl = new Implementation(jsImpl.getHref(), jsImpl.getStringValue());
          }
          Action action = new Action(currentAction.getName(), actionType, impl);
          action.setDescriptionArray(currentAction.getDescriptionArray());
          action.setHintArray(currentAction.getHintArray());
          action.setIcon(currentAction.getIcon());
          try {
            if (actionType == CustomMenuActionModel.ActionType.URI) {
              action.setActionUri(new URI(((UriActionType) currentAction).getUri()));
            }
          } catch (URISyntaxException e) {
            action.setActionUri(null);
          }
          customMenuActionModel.addAction(action);
        }
        for (MenuActionModelDocument.MenuActionModel.Menu current : menuActionModel.getMenuArray()) {
          Menu menu =
              new Menu(current.getName(),
                  current.getDescriptionArray());

          for (MenuItemType currentMenuItem : current.getMenuItemArray()) {

            MenuItem menuItem = new MenuItem(currentMenuItem.getName(),
                currentMenuItem.getDescriptionArray());

            menuItem.setAction(
                customMenuActionModel.getAction(currentMenuItem.getAction().getName()));

            // A style containing both ICON and TEXT becomes ICONTEXT. A style containing neither
            // leaves the item's style unset.
            if (currentMenuItem.getDisplayStyle().contains("ICON")) {
              if (currentMenuItem.getDisplayStyle().contains("TEXT")) {
                menuItem.setDisplayStyle(MenuItem.DisplayStyle.ICONTEXT);
              } else {
                menuItem.setDisplayStyle(MenuItem.DisplayStyle.ICON);
              }
            } else if (currentMenuItem.getDisplayStyle().contains("TEXT")) {
              menuItem.setDisplayStyle(MenuItem.DisplayStyle.TEXT);
            }

            // The item is only changed when the attribute is present. Only "true()", "true", "yes"
            // or "y", in any case, enable it, and any other value disables it.
            if (currentMenuItem.isSetEnabled()) {
              String enableValue = currentMenuItem.getEnabled();
              if ("true()".equalsIgnoreCase(enableValue) || "true".equalsIgnoreCase(enableValue)
                  || "yes".equalsIgnoreCase(enableValue) || "y".equalsIgnoreCase(enableValue)) {
                menuItem.setEnabled(true);
              } else {
                menuItem.setEnabled(false);
              }
            }
            menuItem.setHintsArray(currentMenuItem.getHintArray());
            // The same accepted values and defaulting apply to visibility.
            if (currentMenuItem.isSetVisible()) {
              String visibleValue = currentMenuItem.getVisible();
              if ("true()".equalsIgnoreCase(visibleValue) || "true".equalsIgnoreCase(visibleValue)
                  || "yes".equalsIgnoreCase(visibleValue) || "y".equalsIgnoreCase(visibleValue)) {
                menuItem.setVisible(true);
              } else {
                menuItem.setVisible(false);
              }
            }
            menu.addMenuItem(menuItem);

          }

          customMenuActionModel.addMenu(menu);
        }
      } catch (Exception e) {
        customMenuActionModel = null;
        LOG.error(e.getMessage(), e);
      }
    }

  }

  @Override
  public CustomMenuActionModel getCustomMenuActionModel() {
    return customMenuActionModel;
  }
  
  /**
   * This looks up the cartridge, view and field names for the row whose expression failed, so the
   * log says where the expression lives. Only the first lookup row is used, and if there is none
   * nothing is logged.
   */
  private void logViewExprException(final ResultSet rs, final Throwable e) {
    LogViewExprExProxy proxy = null;
    ResultSet result = null;
    try {
      String expressionText = rs.getString("EXPRESSION_TEXT");
      long orderNodeID = rs.getLong("ORDER_NODE_ID");
      String orderNodeType = rs.getString("ORDER_NODE_TYPE");
      long orderViewSeqID = rs.getLong("ORDER_VIEW_SEQ_ID");
      proxy = new LogViewExprExProxy(orderNodeID, orderNodeType, orderViewSeqID);
      result = proxy.execute();
      if (result.next()) {
        String cartName = result.getString("namespace_description");
        String cartMnem = result.getString("namespace_mnemonic");
        String version = result.getString("version");
        String viewName = result.getString("order_view_description");
        String viewMnem = result.getString("order_view_mnemonic");

        String fieldName = result.getString("business_name");
        String fieldMnem = result.getString("data_dictionary_mnemonic");
        String msg =
            "Exception loading view rule expression [" + expressionText + "] in cartridge ["
                + cartName + "(" + cartMnem + ")], version [" + version + "], view [" + viewName
                + "(" + viewMnem + ")], view element [" + fieldName + "(" + fieldMnem + ")]";
        LOG.error(msg, e);
      }
    } catch (Exception ex) {
      // If the lookup itself fails, the original expression exception is logged instead of the
      // lookup error.
      LOG.error(e.getMessage(), e);
    } finally {
      // The result set is closed before the proxy that produced it.
      try {
        if (result != null) {
          result.close();
        }
        if (proxy != null) {
          proxy.close();
        }
      } catch (Exception ex) {
        LOG.error("Error closing dataProxy", ex);
      }
    }
  }

  /**
   * 
   * Returns the rules that apply to the passed view node parameters.
   * 
   * @param dataDictionaryId The data dictionary id for the view node.
   * @param orderNodeId The order node id for the view node.
   * @param orderNodeType The order node type for the view node.
   * @param orderTypeId The order type id for the view node.
   * @param orderSourceId The order source id for the view node.
   * @param orderViewSeqId The order view id for the view node.
   * @return The rules that apply to the passed view node parameters.
   */
  @Override
  public Collection<XMLRuleDef> findRulesDefsForViewNode(long dataDictionaryId, long orderNodeId,
      String orderNodeType, long orderTypeId, long orderSourceId, long orderViewSeqId) {

    // The six parts must stay in this order and stay boxed as Long, because MultiKey equality
    // compares element by element. A key built with an Integer, or with two parts swapped, never
    // hits the cache.
    MultiKey<?> key = new MultiKey(new Object[] {new Long(dataDictionaryId),
        new Long(orderNodeId), orderNodeType, new Long(orderTypeId), new Long(orderSourceId),
        new Long(orderViewSeqId)});
    Collection<XMLRuleDef> result = cachedViewRuleDefsResolvedForViewNode.get(key);
    if (result != null) {
      return result;
    }

    // Add rules for the data type
    Collection<XMLRuleDef> ruleDefs = viewRuleDefsForDataTypes.get(new Long(dataDictionaryId));
    if (ruleDefs != null) {
      // The first non-null set is copied because a MultiValuedMap get returns a view backed by the
      // map, and the addAll calls below would otherwise write into the cached per-type rules.
      result = new ArrayList<XMLRuleDef>(ruleDefs);
    }

    // Add rules for the master order template
    MultiKey<?> motKey = new MultiKey(new Long(orderNodeId), orderNodeType);
    ruleDefs = viewRuleDefsForMasterOrderTemplate.get(motKey);
    if (ruleDefs != null) {
      if (result == null) {
        result = new ArrayList<XMLRuleDef>(ruleDefs);
      } else {
        result.addAll(ruleDefs);
      }
    }

    // Add rules for the order template
    MultiKey<?> orderTemplateKey = new MultiKey(new Long(orderNodeId), orderNodeType,
        new Long(orderTypeId), new Long(orderSourceId));
    ruleDefs = viewRuleDefsForOrderTemplate.get(orderTemplateKey);
    if (ruleDefs != null) {
      if (result == null) {
        result = new ArrayList<XMLRuleDef>(ruleDefs);
      } else {
        result.addAll(ruleDefs);
      }
    }

    // Add rules for the view node
    MultiKey<?> viewKey = new MultiKey(new Long(orderNodeId), orderNodeType, new Long(orderViewSeqId));
    ruleDefs = viewRuleDefsForViewNodes.get(viewKey);
    if (ruleDefs != null) {
      if (result == null) {
        result = new ArrayList<XMLRuleDef>(ruleDefs);
      } else {
        result.addAll(ruleDefs);
      }
    }

    // An empty result is cached too, so a node with no rules is not resolved again on the next
    // call.
    if (result == null) {
      result = Collections.emptyList();
    }

    // The cached collection is handed to every caller, so it is made read-only.
    result = Collections.unmodifiableCollection(result);

    // Cache the result
    cachedViewRuleDefsResolvedForViewNode.put(key, result);

    return result;
  }
}
