package com.brivanex.oms.model.base;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.model.Cartridge;
import com.brivanex.oms.model.CompositeCartridge;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.RelationshipDef;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.notification.UserNotify;
import com.brivanex.oms.model.notification.WorkgroupNotify;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.WorkgroupOrderView;
import com.brivanex.oms.util.HintProvider;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.workgroup.Workgroup;
import oracle.communications.platform.cartridgemanagement.common.ManifestAttributeType;
import oracle.communications.platform.cartridgemanagement.common.ManifestHelper;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public class BaseMetaData implements MetaData {
    
    private HintProvider hintProvider = null;
    // mnemonic : FixedHeader
    private Map<String, FixedHeader> fixedHeaderHashtable = null;

    //Notifications
    private Map<Long, NotificationDefinition> notificationsMap = null;
    private Map<Long, DataChangeNotificationDef> dataChangeNotificationsMap = null;
    private Map<MultiKey<?>, WorkgroupOrderView> workgroupOrderViews = null;
    private Set<WorkgroupNotify> workgroupNotifies = null;
    private Set<UserNotify> userNotifies = null;

    //Parameters
    private Map<String, String> configParameters = null;

    private Map<Long, CartridgeDef> cartridgesMap = null;
    private Set<CartridgeDef> cartridges = null;
    private Map<String, Set<CartridgeDef>> cartridgesByNamespace = null;
    private Map<String, CartridgeDef> cartridgesByNamespaceAndVersion = null;
    private final Map<String, RelationshipDef> relationshipDefs = null;

    private static final Log LOG;
    
    private Set <Long> cartridgesHasOrderDef = null;
    private Set <Long> cartridgesHasFullAccess = null;

    /**
     * Returns the ID of the default view template assigned to one of the user's workgroups
     * for the given order type and source.
     * @param userName
     * @param typeNSource
     * @throws OrderViewNotFoundException if no such view exists
     */
    @Override
    public long getWorkgroupView(String userName, OrderTypeNSource typeNSource) throws OrderViewNotFoundException {
        Set<Workgroup> wgs = getWorkgroupManager().getWorkgroupSet(userName);
        Iterator<Workgroup> iterWG = wgs.iterator();
        while (iterWG.hasNext()) {
            Workgroup wg = iterWG.next();
            long wkgpID = wg.getID();
            Iterator<WorkgroupOrderView> iterWov = workgroupOrderViews.values().iterator();
            while (iterWov.hasNext()) {
                WorkgroupOrderView wkgpView = iterWov.next();
                // The first match ends the search, so if several of the user's workgroups hold a
                // default view for this type and source, the one returned depends on the iteration
                // order of the workgroup set and of the view map.
                if(wkgpView.getWorkgroupID() == wkgpID && wkgpView != null) 
                {
                    ViewTemplate viewTemplate = wkgpView.getViewTemplate();
                    OrderSource source = wkgpView.getOrderSource();
                    OrderType type = wkgpView.getOrderType();
                    // Only views flagged as default count here; views that match on type and
                    // source but are not default are passed over.
                    if (wkgpView != null && viewTemplate != null && type != null && source != null && 
                            source.equals(typeNSource.getOrderSource()) && type.equals(typeNSource.getOrderType()) && wkgpView.isDefault()) 
                    {
                        return viewTemplate.getID();
                    }
                }
            }        
        }
        // This is reached when the user has no workgroups, or none of them holds a default view
        // for this type and source.
        throw new OrderViewNotFoundException("No workgroup view found for the user[" + userName + "] in the order[" + typeNSource.getOrderType().getDescription() + "/" + typeNSource.getOrderSource().getDescription());        
    }
    
    @Override
    public Map<Workgroup, Collection<ViewTemplate>> getWorkgroupViewMap(String userName, OrderTypeNSource typeNSource) {
        Map<Workgroup, Collection<ViewTemplate>> result = new HashMap<Workgroup, Collection<ViewTemplate>>();
        
        Set<Workgroup> wgs = getWorkgroupManager().getWorkgroupSet(userName);
        Iterator<Workgroup> iterWG = wgs.iterator();
        while (iterWG.hasNext()) {
            
            // A HashSet, so the same template assigned twice to one workgroup shows up once.
            Collection<ViewTemplate> workgroupViews = new HashSet<ViewTemplate>();
            Workgroup wg = iterWG.next();
            result.put(wg, workgroupViews);
            
            long wkgpID = wg.getID();
            Iterator<WorkgroupOrderView> iterWov = workgroupOrderViews.values().iterator();
            while (iterWov.hasNext()) {
                WorkgroupOrderView wkgpView = iterWov.next();
                if(wkgpView.getWorkgroupID() == wkgpID) 
                {
                    ViewTemplate viewTemplate = wkgpView.getViewTemplate();
                    OrderSource source = wkgpView.getOrderSource();
                    OrderType type = wkgpView.getOrderType();
                    // Unlike getWorkgroupView, the default flag is not checked, so all matching
                    // views are collected.
                    if (wkgpView != null && viewTemplate != null && type != null && source != null && 
                            source.equals(typeNSource.getOrderSource()) && type.equals(typeNSource.getOrderType())) 
                    {
                    	workgroupViews.add(viewTemplate);
                    }
                }
            }        
        }
        return result ;        
    }
    
    /**
     * Returns the view template with the given ID that is assigned to one of the user's workgroups
     * for the given order type and source, or null if there is none.
     * @param userName
     * @param orderTypeId
     * @param orderSourceId
     * @param orderViewSeqID
     */
    @Override
    public ViewTemplate getWorkgroupViewTemplate(String userName, long orderTypeId, long orderSourceId, long orderViewSeqID) {
        // The IDs are turned into objects first because views are matched with equals on OrderType
        // and OrderSource, not by ID.
        OrderType orderType = this.getOrderType (orderTypeId);
        OrderSource orderSource = this.getOrderSource (orderSourceId);
        
        Set<Workgroup> wgs = getWorkgroupManager().getWorkgroupSet(userName);
        Iterator<Workgroup> iterWG = wgs.iterator();
        while (iterWG.hasNext()) {
            Workgroup wg = iterWG.next();
            long wkgpID = wg.getID();
            Iterator<WorkgroupOrderView> iterWov = workgroupOrderViews.values().iterator();
            while (iterWov.hasNext()) {
                WorkgroupOrderView wkgpView = iterWov.next();
                if(wkgpView.getWorkgroupID() == wkgpID) 
                {
                    OrderSource source = wkgpView.getOrderSource();
                    OrderType type = wkgpView.getOrderType();
                    ViewTemplate viewTemplate = wkgpView.getViewTemplate();
                    if (viewTemplate != null && type != null && source != null && 
                            source.equals(orderSource) && type.equals(orderType) && viewTemplate.getID() == orderViewSeqID) 
                    {                        
                        return viewTemplate;
                    }
                }
            }        
        }
        // Null rather than an exception when the template is not assigned to any of the user's
        // workgroups for this type and source.
        return null;
    }
    
    @Override
    public ViewTemplate getOrderView(long wkgpID, String mnemonic, long cartridgeID) {        
        Iterator<WorkgroupOrderView> iter = workgroupOrderViews.values().iterator();
        while (iter.hasNext()) {
            WorkgroupOrderView wOV = iter.next();
            // Mnemonics match case-insensitively, and order type and source are not considered;
            // only workgroup, mnemonic and cartridge must agree.
            if(wOV != null && wOV.getWorkgroupID() == wkgpID&& wOV.getViewTemplate() != null && wOV.getViewTemplate().getMnemonic().equalsIgnoreCase(mnemonic) && wOV.getViewTemplate().getCartridge().getID() == cartridgeID)
                return wOV.getViewTemplate();
        }
        return null;
    }
    
       
    /**
     * Returns the ID of the view template with the given mnemonic that is assigned to one of the
     * user's workgroups for the order type, source and cartridge of typeNSource.
     * @param userinfo
     * @param mnemonic
     * @param typeNSource
     * @throws OrderViewNotFoundException if no such view exists
     */
    @Override
    public long getWorkgroupView(UserInfo userinfo, String mnemonic, OrderTypeNSource typeNSource ) throws OMSException {
        long cartridgeID = typeNSource.getCartridgeId();
        OrderSource oSource = typeNSource.getOrderSource();
        OrderType oType = typeNSource.getOrderType();
        Set<Workgroup> wgs = userinfo.getWorkgroups();
        Iterator<Workgroup> iterWG = wgs.iterator();
        while (iterWG.hasNext()) {
            Workgroup wg = iterWG.next();
            long wkgpID = wg.getID();
            Iterator<WorkgroupOrderView> iterWov = workgroupOrderViews.values().iterator();
            while (iterWov.hasNext()) {
                WorkgroupOrderView wkgpView = iterWov.next();
                if(wkgpView != null){
                    ViewTemplate viewTemplate = wkgpView.getViewTemplate();
                    OrderSource source = wkgpView.getOrderSource();
                    OrderType type = wkgpView.getOrderType();
                    if (wkgpView != null && viewTemplate != null && type != null && source != null && 
                        viewTemplate.getMnemonic().equalsIgnoreCase(mnemonic) && wkgpView.getWorkgroupID() == wkgpID
                        && wkgpView.getCartridgeID() == cartridgeID && source.equals(oSource) && type.equals(oType)
                        ) 
                    {
                        return viewTemplate.getID();
                    }
                }
            }        
        }
        throw new OrderViewNotFoundException("Specific view is not assigned to a workgroup");        
    }

    
    @Override
    public Set<NotificationDefinition> getNotifications(long cartridgeID) {
        Set<NotificationDefinition> notifs = new HashSet<NotificationDefinition>();
        Iterator<NotificationDefinition> iter = notificationsMap.values().iterator();
        while (iter.hasNext()) {
            NotificationDefinition def = iter.next();
            if (def.getCartridgeID() == cartridgeID) {
                notifs.add(def);   
            }
        }
        // A filtered snapshot: later changes to notificationsMap do not show up in the returned
        // set.
        return Collections.unmodifiableSet(notifs);
    }

    @Override
    public NotificationDefinition getNotification(String mnemonic, long cartridgeID) {
        Set<NotificationDefinition> notifs = getNotifications(cartridgeID);
        
        Iterator<NotificationDefinition> iter = notifs.iterator();
        while (iter.hasNext()) {
            NotificationDefinition def = iter.next();
            // A null mnemonic matches nothing and gives null. The mnemonic comparison ignores
            // case.
            if ((mnemonic != null) && mnemonic.equalsIgnoreCase(def.getMnemonic()))
                return def;
        }
        return null;
    }
    
    @Override
    public NotificationDefinition getNotificationDefinition(long notifID) {
        return getNotificationDefinition(new Long(notifID));
    }
    
    public NotificationDefinition getNotificationDefinition(Long notifID) {
        return notificationsMap.get(notifID);
    }

    @Override
    public Set<DataChangeNotificationDef> getDataChangeNotifications() {
        // A missing map is reported as an empty set rather than null.
        if(dataChangeNotificationsMap == null) {
            Set<DataChangeNotificationDef> s = Collections.emptySet();
            return s;
        } else {
            return Collections.unmodifiableSet(new HashSet<DataChangeNotificationDef>(dataChangeNotificationsMap.values()));
        }
    }
    
    @Override
    public DataChangeNotificationDef getDataChangeNotification(long notifID) {
        return getDataChangeNotification(new Long(notifID));
    }
    
    public DataChangeNotificationDef getDataChangeNotification(Long notifID) {
        return dataChangeNotificationsMap.get(notifID);
    }

    @Override
    public Set<WorkgroupNotify> getNotificationWorkgroups(long notificationID) {
        Set<WorkgroupNotify> subset = new HashSet<WorkgroupNotify>();
        Iterator<WorkgroupNotify> iter = workgroupNotifies.iterator();
        while (iter.hasNext()) {
            WorkgroupNotify wkgpN = iter.next();
            if (wkgpN.getNotificationId() == notificationID) {
                subset.add(wkgpN);
            }
        }
        // The set is new on each call and modifiable, unlike the two-argument overload, which
        // wraps its result.
        return subset;
    }  
    
    @Override
    public Set<WorkgroupNotify> getNotificationWorkgroups(long notificationID, long cartridgeID) {
        Set<WorkgroupNotify> subset = new HashSet<WorkgroupNotify>();
        Set<WorkgroupNotify> allWorkgroups = getNotificationWorkgroups(notificationID) ;
        Iterator<WorkgroupNotify> iter = allWorkgroups.iterator();
        while (iter.hasNext()) {
            WorkgroupNotify wkgpN = iter.next();
            if (wkgpN.getCartridgeId() == cartridgeID) {
                subset.add(wkgpN);
            }
        }
        return Collections.unmodifiableSet(subset);
    }  
    
    @Override
    public Set<UserNotify> getNotificationUsers(long notificationID) {
        Set<UserNotify> subset = new HashSet<UserNotify>();
        Iterator<UserNotify> iter = userNotifies.iterator();
        while (iter.hasNext()) {
            UserNotify userN = iter.next();
            if (userN.getNotificationId() == notificationID) {
                subset.add(userN);
            }
        }
        return subset;
    }

    @Override
    public Set<UserNotify> getNotificationUsers(long notificationID, long cartridgeID) {
        Set<UserNotify> subset = new HashSet<UserNotify>();
        Set<UserNotify> allUsers = getNotificationUsers(notificationID);
        Iterator<UserNotify> iter = allUsers.iterator();
        while (iter.hasNext()) {
            UserNotify userN = iter.next();
            if (userN.getCartridgeId() == cartridgeID) {
                subset.add(userN);
            }
        }
        return Collections.unmodifiableSet(subset);
    }
    
    @Override
    public FixedHeader findFixedHeader(String mnemonic) {
        // Mnemonics missing from the table, including the headers at indices 1 and 18 that
        // createFixedHeader leaves out, are resolved by FixedHeader instead.
        FixedHeader returnHeader = fixedHeaderHashtable.get(mnemonic);
        if(returnHeader == null) {
                returnHeader = FixedHeader.getFixedHeader(mnemonic);
        }
        return returnHeader;
    }

    @Override
    public String getParameter(String key) {
        return configParameters.get(key);
    }
    
    @Override
    public String getParameter(String key, String defaultValue) {
        String value = configParameters.get(key);
        // Null, empty and whitespace-only values all give the default; the one-argument
        // getParameter returns them as stored.
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        return value;
    }
    
    @Override
    public Collection <String> getParameterAsCollection(String key, String seperators) {
        String value = getParameter(key, "");
        if (StringUtils.isNotEmpty(value)) {
            // Each character of seperators is a separator in its own right, runs of separators
            // collapse and tokens are not trimmed. For example, "a:1,,b:2" with "," gives ["a:1",
            // "b:2"], but "a:1, b:2" gives ["a:1", " b:2"].
            String entries[] = StringUtils.split(value, seperators);
            if (entries.length > 0) {
                // Arrays.asList returns a fixed-size list, and the empty result is immutable, so
                // callers must not add to either.
                Collection <String> result = Arrays.asList(entries);
                return result;
            }
        }
        return Collections.emptyList();
    }
    
    @Override
    public int getParameterAsInt(String key, int defaultValue) {
        String value = getParameter(key);
        try {
            // A missing value reaches parseInt as null and ends in NumberFormatException, so it
            // also yields the default. parseInt does not trim, so " 42" gives the default and "42"
            // gives 42.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
    
    @Override
    public double getParameterAsDouble(String key, double defaultValue) {
        String value = getParameter(key);
        // The null check is needed because Double.parseDouble throws NullPointerException, not
        // NumberFormatException, on null. Unlike parseInt, it trims surrounding whitespace.
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
    
    @Override
    @Deprecated
    public int getParameterAsInt(String key) {
        return getParameterAsInt(key, -500);
    }
    
    @Override
    public boolean getParameterAsBoolean(String key, boolean defaultValue) {
        String value = getParameter(key);
        // Only a missing key gives the default. An empty or any other non-"true" value, such as
        // "Y" or "1", gives false, because Boolean.valueOf accepts only "true" in any case.
        if (value == null) {
            return defaultValue;
        }
        return Boolean.valueOf(value);
    }
    
    @Override
    public boolean getParameterAsBoolean(String key) {
        return Boolean.valueOf(getParameter(key));
    }

    /**
     * The loop runs over the count of fixedHeadermnemonic entries. A later header with the same
     * mnemonic replaces an earlier one in the table.
     */
    private void createFixedHeader() {
        // Initialize common and OSM fixed header hash table; headers 1 and 18 are left out
        fixedHeaderHashtable = new HashMap<>();
        int size = FixedHeaderDataType.fixedHeadermnemonic.length;
        for(int i=0;i<size;i++) {
            FixedHeader header = FixedHeader.getFixedHeader(i);
            if ((i != 1) && (i != 18)) {
                String key = header.getMnemonic();
                fixedHeaderHashtable.put(key, header);
            }
            
        }
    }
    

  @Override
  public Set<CartridgeDef> getCartridges() {
      return cartridges;
  }
  
  @Override
  public Set<CartridgeDef> getNonEntityCartridges() {
      Set<CartridgeDef> allCarts = getCartridges();
      Set<CartridgeDef> nonEntityCarts = new HashSet<CartridgeDef>();
      // The result is a new modifiable set holding every loaded cartridge whose ID is not among
      // the deployed entity cartridge IDs.
      for(CartridgeDef cart:allCarts)
      {
          if(!this.getDeployedEntityCartridgeIds().contains(cart.getID()))
          {
              nonEntityCarts.add(cart);
          }
      }
      return nonEntityCarts;
  }

  @Override
  public CartridgeDef getCartridge(long cartridgeID) {
    return cartridgesMap.get(new Long(cartridgeID));
  }
  
  private boolean isCartridgeLoaded(long cartridgeID) {
    return cartridgesMap.containsKey(new Long(cartridgeID));
  }

  @Override
  public RelationshipDef getRelationshipDefbyName(String name) {    
      return relationshipDefs.get(name);
  }

  @Override
  public RelationshipDef getRelationshipDefbyID(long relationshipId) {
      Iterator<String> it = relationshipDefs.keySet().iterator();
      while(it.hasNext())
      {
          String key = it.next();
          RelationshipDef def = relationshipDefs.get(key);
          if(def.getID() == relationshipId)
              return def;
      }
      return null;
  }

    @Override
    public Set<CartridgeDef> getCartridge(String namespaceMnemonic) {
        // This returns a read-only view of the live set, and an empty set for an unknown
        // namespace, never null.
        Set<CartridgeDef> set = cartridgesByNamespace.get(namespaceMnemonic);
        if (set != null) {
            return Collections.unmodifiableSet(set);
        } else {
            return Collections.emptySet();
        }
    }
    
    @Override
    public CartridgeDef getDefaultCartridge(String namespaceMnemonic) {
        // The namespace set is a HashSet, so if more than one version is flagged as default, which
        // one is returned is not fixed.
        for(Object item:this.getCartridge(namespaceMnemonic))
        {
            if(((CartridgeDef)item).isDefaultVersion())
                return (CartridgeDef)item;
        }
        
    return null;
    }    

    @Override
    public CartridgeDef getCartridge(String namespaceMnemonic, String version) {
        // The key must be built exactly as in addCartridge, e.g. namespace "abc" and version "1.0"
        // give "abc:1.0". The match is case-sensitive.
        return cartridgesByNamespaceAndVersion.get(namespaceMnemonic + ":" + version);
    }
    
    @Override
    public CartridgeDef getCartridgeWithDefaultVersion(String namespaceMnemonic) {
        Set<CartridgeDef> cartSet = getCartridge(namespaceMnemonic);
        Iterator<CartridgeDef> iter = cartSet.iterator();
        while (iter.hasNext()) {
            CartridgeDef cartridge = iter.next();
            if (cartridge.getMnemonic().equalsIgnoreCase(namespaceMnemonic)) {
                if (cartridge.isDefaultVersion()) {
                    return cartridge;
                }
            }
        }
        return null;
    }

    /**
     * This keeps four indexes in step: by ID, the full set, by namespace and by
     * "mnemonic:version". A second cartridge with the same ID or the same mnemonic and version
     * replaces the first in the maps but stays in the sets.
     */
    private void addCartridge(CartridgeDef cartridge) {        
        cartridgesMap.put(new Long(cartridge.getID()), cartridge);
        cartridges.add(cartridge);
        
        Set<CartridgeDef> cartSet = cartridgesByNamespace.get(cartridge.getMnemonic());
        if (cartSet == null) {
            cartSet = new HashSet<CartridgeDef>();
            cartridgesByNamespace.put(cartridge.getMnemonic(), cartSet);
        }
        cartSet.add(cartridge);
        
        cartridgesByNamespaceAndVersion.put(cartridge.getMnemonic() + ":" + cartridge.getVersion(), cartridge);
    }

    private void loadCartridges() 
    {
        StringBuilder query = new StringBuilder();
        // HAS_ORDER_DEF is 1 when the cartridge owns at least one order type with a matching
        // category, and 0 otherwise. The left outer join keeps cartridges with no order type at
        // all.
        query.append("SELECT CASE WHEN CTO.CARTRIDGE_ID IS NULL THEN 0 ELSE 1 END HAS_ORDER_DEF, CT.*");
        query.append("   FROM OM_CARTRIDGE CT");
        query.append("   LEFT OUTER JOIN (SELECT DISTINCT OT.CARTRIDGE_ID FROM OM_ORDER_TYPE OT, OM_ORDER_TYPE_CATEGORY OTC WHERE OT.ORDER_TYPE_CATEGORY_ID = OTC.ORDER_TYPE_CATEGORY_ID) CTO");
        query.append("   ON CT.CARTRIDGE_ID = CTO.CARTRIDGE_ID");
        query.append("   WHERE CT.STATUS = 'VALID' order by CT.NAMESPACE_MNEMONIC, CT.VERSION");
        ObjectHolder <Boolean> fullAccess ;
        /// oracle.communications.ordermanagement.resource.FullScopeAccess = * or a list of Cartridge:Version that requires full access
        String allCartFullScopeAccess = getParameter("oracle.communications.ordermanagement.resource.FullScopeAccess", "");
        // Full access is granted to all cartridges only when the whole value is exactly "*". Any
        // other value is read as a comma list of "mnemonic:version" entries, e.g.
        // "abc:1.0,def:2.0".
        Collection<String> systemScopeCartParams = getParameterAsCollection("oracle.communications.ordermanagement.resource.FullScopeAccess", ",");
        fullAccess = new ObjectHolder <Boolean>(Boolean.FALSE);
        Set <String> systemScopeCarts = new HashSet <> ();
        if (!systemScopeCartParams.isEmpty()) {
            if (allCartFullScopeAccess.equals("*")) {
                fullAccess.setObject(Boolean.TRUE);
            } else {
                systemScopeCarts.addAll(systemScopeCartParams);
            }
        }
        
        DataProxy dataProxy = new DataProxy();
        try {
            // The system cartridge is registered before any database row, so ID 0 and the key
            // "-1:version" are always present even if the query fails.
            CartridgeDef systemCartridge = new Cartridge("-1", "description", 0L, "version",new Timestamp(new Date().getTime()), true);
            addCartridge(systemCartridge);
            
            dataProxy.setSQLString(query.toString());
            // Rows arrive ordered by namespace and version. Only cartridges with status VALID are
            // loaded.
            ResultSet rs = dataProxy.execute();

            while (rs.next()) {
                CartridgeDef cartridge ;
                int hasOrderDef = rs.getInt("HAS_ORDER_DEF");
                long cartridgeID = rs.getInt("CARTRIDGE_ID");
                String mnemonic = rs.getString("NAMESPACE_MNEMONIC");
                String description = rs.getString("NAMESPACE_DESCRIPTION");
                String version = rs.getString("VERSION");
                Timestamp timeStamp = rs.getTimestamp("TIMESTAMP");
                String isDefaultStr = rs.getString("DEFAULT_VERSION");
                String cartridgeType = rs.getString("CARTRIDGE_TYPE");
                String checksum = rs.getString("CHECKSUM");
                String buildId = rs.getString("BUILD_ID");
                Timestamp lastUpdate = rs.getTimestamp("LAST_UPDATE");
                String copyright = AbstractProxy.readClob(rs.getClob("COPYRIGHT"));
                String license = AbstractProxy.readClob(rs.getClob("LICENSE"));
                String vendor = rs.getString("VENDOR");
                String manifest = AbstractProxy.readClob(rs.getClob("MANIFEST"));
                String targetApplication = null;
                
                // targetApplication stays null when there is no manifest or the manifest lacks the
                // required-target-version attribute.
                if (StringUtils.isNotEmpty(manifest)) {
                    Map <String, String> localMap = ManifestHelper.getManifestMap(manifest);
                    targetApplication = localMap.get(ManifestAttributeType.BUNDLE_REQUIRED_TARGET_VERSION.getAttributeType());
                }

                if(LOG.isDebugEnabled()) {
                    LOG.debug("Refreshing MetaData cartridge[" + mnemonic + "] version[" + version +"] - Running");
                }
                
                // Only SOLUTION builds a CompositeCartridge. Every other type is stored as
                // COMPONENT. The default flag is true only for "Y" in any case.
                if (cartridgeType.equalsIgnoreCase(CartridgeDef.CartridgeType.SOLUTION.toString())) {
                    cartridge = new CompositeCartridge(mnemonic, description , cartridgeID, version, timeStamp, "Y".equalsIgnoreCase(isDefaultStr), checksum, buildId, lastUpdate,CartridgeDef.CartridgeType.SOLUTION, copyright, license, vendor, targetApplication);
                } else {
                    cartridge = new Cartridge(mnemonic, description, cartridgeID, version, timeStamp, "Y".equalsIgnoreCase(isDefaultStr), checksum, buildId, lastUpdate,CartridgeDef.CartridgeType.COMPONENT, copyright, license, vendor, targetApplication);
                }
                addCartridge(cartridge);
                if (fullAccess.getObject()) {
                    this.cartridgesHasFullAccess.add(cartridgeID);
                }
                else {
                    // The key has the same "mnemonic:version" form as the FullScopeAccess entries.
                    // An entry with spaces around it will not match, because the list is not
                    // trimmed.
                    StringBuilder key = new StringBuilder (mnemonic);
                    key.append(":").append(version);
                    if (systemScopeCarts.contains(key.toString())) {
                        this.cartridgesHasFullAccess.add(cartridgeID);
                    }
                }
                if(hasOrderDef > 0) 
                {
                    this.cartridgesHasOrderDef.add(cartridgeID);
                }
            }
                    
            // This is wrapped only after the loop because addCartridge adds to this set. Adding a
            // cartridge after this point throws UnsupportedOperationException.
            cartridges = Collections.unmodifiableSet(cartridges);
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so cartridges read before the failure stay
            // loaded.
            LOG.error("Error loading cartridges", ex);
        } finally {
            try {
                dataProxy.close();
            } catch (ProxyException ex) {
                LOG.error("Error closing dataProxy", ex);
            }
        }
    }

    @Override
    public HintProvider getHintProvider() {
        return hintProvider;
    }

}
