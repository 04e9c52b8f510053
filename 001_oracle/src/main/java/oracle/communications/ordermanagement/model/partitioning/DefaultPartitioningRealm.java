/*
 * Holds the two built-in realms: the order realm (id 0, mnemonic "default_order") and the entity
 * realm (id -1, "default_entity"). Static helpers map between realm type, id and mnemonic, and the
 * mnemonic checks ignore case.
 */
package oracle.communications.ordermanagement.model.partitioning;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;

public class DefaultPartitioningRealm extends PartitioningRealm {
    private static final long serialVersionUID = -4948215206606508337L;

    public static final String DEFAULT_ORDER_REALM_MNEMONIC = "default_order";
    public static final String DEFAULT_ENTITY_REALM_MNEMONIC = "default_entity";
    public static final long DEFAULT_ORDER_REALM_ID = 0;
    public static final long DEFAULT_ENTITY_REALM_ID = -1;

    /**
     * The id and mnemonic both come from the realm type, so a default realm can never carry a
     * mismatched id or name.
     */
    protected DefaultPartitioningRealm(RealmType.Enum realmType) {
        super(getDefaultRealmId(realmType),
              getDefaultRealmMnemonic(realmType),
              realmType);
    }

    // ---------------------------
    // don't allow setting
    // ---------------------------
    public PartitioningRealm setMnemonic(String name) { throw new UnsupportedOperationException(); }
    /**
     * These overrides throw even before seal() is called, so a default realm keeps its mnemonic
     * and stays enabled.
     */
    public PartitioningRealm setEnabled(boolean isEnabled) { throw new UnsupportedOperationException(); }

  public static boolean isDefaultMnemonic(String mnemonic) {
    return DEFAULT_ORDER_REALM_MNEMONIC.equalsIgnoreCase(mnemonic)
        || DEFAULT_ENTITY_REALM_MNEMONIC.equalsIgnoreCase(mnemonic);
  }

  public static boolean isDefaultRealmId(long realmId) {
    return (DEFAULT_ORDER_REALM_ID == realmId
        || DEFAULT_ENTITY_REALM_ID == realmId);
  }

  /**
   * Returns null for null or any mnemonic that is not one of the two defaults; "DEFAULT_ORDER"
   * gives ORDER.
   */
  public static RealmType.Enum getDefaultRealmType(String mnemonic) {
    RealmType.Enum realmType = null;
    if (DEFAULT_ORDER_REALM_MNEMONIC.equalsIgnoreCase(mnemonic)) { realmType = RealmType.ORDER; }
    else if (DEFAULT_ENTITY_REALM_MNEMONIC.equalsIgnoreCase(mnemonic)) { realmType = RealmType.ENTITY; }
    return realmType;
  }

  public static long getDefaultRealmId(RealmType.Enum realmType) {
    // Any type other than ORDER, null included, yields -1.
    return (RealmType.ORDER == realmType ? 0 : -1);
  }

  public static String getDefaultRealmMnemonic(RealmType.Enum realmType) {
    return (RealmType.ORDER == realmType ? DEFAULT_ORDER_REALM_MNEMONIC : DEFAULT_ENTITY_REALM_MNEMONIC);
  }
  }
