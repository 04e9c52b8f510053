package oracle.communications.ordermanagement.model.partitioning;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;

/**
 * Class representing a default {@link PartitioningRealm}.
 * 
 */
public class DefaultPartitioningRealm extends PartitioningRealm {
    private static final long serialVersionUID = -4948215206606508337L;

    /** Mnemonic for default order partitioning realm */
    public static final String DEFAULT_ORDER_REALM_MNEMONIC = "default_order";

    /** Mnemonic for default entity partitioning realm */
    public static final String DEFAULT_ENTITY_REALM_MNEMONIC = "default_entity";

    /** Id of default {@link RealmType#ORDER} partitioning realm */
    public static final long DEFAULT_ORDER_REALM_ID = 0L;

    /** Id of the default {@link RealmType#ENTITY} partitioning realm */
    public static final long DEFAULT_ENTITY_REALM_ID = -1L;

    /**
     * Constructor.
     * 
     * @param realmType
     *            {@link RealmType} of the default realm.
     */
    protected DefaultPartitioningRealm(RealmType.Enum realmType) {
        // Both the id and the mnemonic come from the realm type, so ORDER gives id 0 and
        // "default_order", and any other type gives id -1 and "default_entity".
        super(getDefaultRealmId(realmType), getDefaultRealmMnemonic(realmType), realmType);
    }

    /**
     * The mnemonic of a default realm is fixed by its type and cannot be changed, even before the
     * realm is sealed.
     */
    @Override
    public PartitioningRealm setMnemonic(String name) {
        throw new UnsupportedOperationException("Modification of mnemonic not permitted for default partitioning realm");
    }

    /**
     * A default realm cannot be disabled or re-enabled; it keeps the enabled value it starts with.
     */
    @Override
    public PartitioningRealm setEnabled(boolean isEnabled) {
        throw new UnsupportedOperationException("Not permitted to set enabled status of default partitioning realm");
    }

    /**
     * Checks if a given mnemonic is a reserved mnemonic for a default {@link PartitioningRealm}.
     * 
     * @param mnemonic
     *            Mnemonic being checked
     * 
     * @return <code>true</code> if the mnemonic is reserved for a default partitioning realm,
     *         <code>false</code> otherwise.
     */
    public static boolean isDefaultMnemonic(String mnemonic) {
        // The comparison ignores case, so "DEFAULT_ORDER" is also reserved. A null mnemonic
        // returns false.
        return DEFAULT_ORDER_REALM_MNEMONIC.equalsIgnoreCase(mnemonic)
            || DEFAULT_ENTITY_REALM_MNEMONIC.equalsIgnoreCase(mnemonic);
    }

    /**
     * Checks if a given realm id is a reserved id for a default {@link PartitioningRealm}.
     * 
     * @param realmId
     *            Realm id being checked
     * 
     * @return <code>true</code> if the realmId is reserved for a default partitioning realm,
     *         <code>false</code> otherwise.
     */
    public static boolean isDefaultRealmId(long realmId) {
        return (DEFAULT_ORDER_REALM_ID == realmId) || (DEFAULT_ENTITY_REALM_ID == realmId);
    }

    /**
     * Returns the {@link RealmType} associated with a given mnemonic for a default realm.
     * 
     * @param mnemonic
     *            Mnemonic being queried.
     * 
     * @return The associated {@link RealmType} if mnemonic is for a default partitioning realm,
     *         <code>null</code> otherwise
     */
    public static RealmType.Enum getDefaultRealmType(String mnemonic) {
        RealmType.Enum realmType = null;

        if (DEFAULT_ORDER_REALM_MNEMONIC.equalsIgnoreCase(mnemonic)) {
            realmType = RealmType.ORDER;
        } else if (DEFAULT_ENTITY_REALM_MNEMONIC.equalsIgnoreCase(mnemonic)) {
            realmType = RealmType.ENTITY;
        }

        return realmType;
    }

    /**
     * Returns the default realm Id for a given {@link RealmType}
     * 
     * @param realmType
     *            {@link RealmType} being queried.
     * 
     * @return the default realm Id for the given {@link RealmType}.
     */
    public static long getDefaultRealmId(RealmType.Enum realmType) {
        // Every type other than ORDER, including null, maps to the entity id -1.
        return RealmType.ORDER == realmType ? DEFAULT_ORDER_REALM_ID : DEFAULT_ENTITY_REALM_ID;
    }

    /**
     * Returns the default realm mnemonic for a given {@link RealmType}
     * 
     * @param realmType
     *            {@link RealmType} being queried.
     * 
     * @return the default realm mnemonic for the given {@link RealmType}.
     */
    public static String getDefaultRealmMnemonic(RealmType.Enum realmType) {
        // As with the id, every type other than ORDER, including null, maps to the entity
        // mnemonic.
        return RealmType.ORDER == realmType ? DEFAULT_ORDER_REALM_MNEMONIC : DEFAULT_ENTITY_REALM_MNEMONIC;
    }
}
