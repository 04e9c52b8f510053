package oracle.communications.ordermanagement.model.partitioning;

import com.brivanex.oms.model.order.OrderType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.MatchCriteriaType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmMappingType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PurgeStrategyType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.partitioning.annotation.Compare;
import oracle.communications.ordermanagement.model.partitioning.annotation.Id;
import oracle.communications.ordermanagement.model.partitioning.annotation.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class representation of a partitioning realm.
 * 
 * A partitioning realm has a {@link RealmType}, a purge strategy, parameters and include/exclude
 * mappings of match criteria that decide which cartridges and order types belong to it.
 * 
 */
public class PartitioningRealm implements Comparable<PartitioningRealm>, Serializable {

    private static final long serialVersionUID = -7722926146662788656L;

    private static final Log LOG = LogFactory.getLog(PartitioningRealm.class);

    /**
     * Every setter except the ones overridden by a subclass checks the sealed flag first and
     * throws with this message.
     */
    private static final String UNSUPPORTED_OP_ON_SEALED_REALM =
            "Modification not permitted on sealed partitioning realm";

    /** Mnemonic used when there is no partitioning realm. */
    public static final String NO_REALM_MNEMONIC = "no_realm";

    /**
     * Realm Id used when the realm Id is not known.
     */
    public static final long NO_REALM_ID = -999L;

    /**
     * The name of the partitioning realm.
     */
    @Compare
    @NotNull
    private String mnemonic;

    /**
     * Fields marked with Compare are the ones that isEqualTo compares by reflection. Adding or
     * removing the annotation changes which edits count as differences.
     */
    @Compare
    private String description;

    /** The old name of the partitioning realm. */
    private String oldName;

    /** Enabled state of realm **/
    @Compare
    private boolean enabled = true;

    /** The {@link RealmType} of the partitioning realm. */
    @Compare
    @NotNull
    private RealmType.Enum realmType;

    /**
     * A {@link PurgeStrategyType} of the partitioning realm.
     */
    @Compare
    @NotNull
    private PurgeStrategyType.Enum purgeStrategy;

    /**
     * Realms parameters.
     */
    @Compare
    private Map<String, String> parameters = new HashMap<String, String>();

    /** The realmId of the partitioning realm. */
    @Id
    private long realmId = NO_REALM_ID;

    /** A flag to indicate whether this partitioning realm is modifiable. */
    private boolean sealed;

    /**
     * A list of include mappings of match criteria.
     */
    private final List<MatchCriteriaTypePattern> includeMappings = new ArrayList<MatchCriteriaTypePattern>();

    /**
     * A list of exclude mappings of match criteria.
     */
    private final List<MatchCriteriaTypePattern> excludeMappings = new ArrayList<MatchCriteriaTypePattern>();

    /**
     * Constructor.
     */
    protected PartitioningRealm() {
        // Empty.
    }

    /**
     * Constructor.
     * 
     * @param realmId
     *            Realm Id (ID) of realm being created.
     * @param mnemonic
     *            Name of realm being created.
     * @param realmType
     *            {@link RealmType} of realm being created.
     */
    protected PartitioningRealm(long realmId, String mnemonic, RealmType.Enum realmType) {
        // This constructor does not set a purge strategy or mappings. Until setMappings is called,
        // the include list is empty and matches always returns false.
        this.realmId = realmId;
        this.mnemonic = mnemonic;
        this.realmType = realmType;
    }

    /**
     * Constructor.
     * 
     * @param mnemonic
     *            Name of realm being created.
     * @param realmType
     *            {@link RealmType} of realm being created.
     */
    protected PartitioningRealm(String mnemonic, RealmType.Enum realmType) {
        this.mnemonic = mnemonic;
        this.realmType = realmType;
    }

    /**
     * Sets the name of the partitioning realm.
     * 
     * @param mnemonic
     *            The name of the partitioning realm.
     * @return This object.
     * @throws UnsupportedOperationException
     *             If an attempt is made to modify this object when it is sealed.
     */
    public PartitioningRealm setMnemonic(String mnemonic) {
        if (sealed) {
            throw new UnsupportedOperationException(UNSUPPORTED_OP_ON_SEALED_REALM);
        }

        this.mnemonic = mnemonic;
        return this;
    }

    /**
     * Gets the name of the partitioning realm.
     * 
     * @return The the name of the partitioning realm.
     */
    public String getMnemonic() {
        return mnemonic;
    }

    /**
     * Gets the old name of the partitioning realm.
     * 
     * @return The old name of the partitioning realm.
     */
    public String getOldName() {
        return oldName;
    }

    /**
     * Sets the old name of the partitioning realm.
     * 
     * @param oldName
     *            The old name of the partitioning realm.
     * @return This object.
     * @throws UnsupportedOperationException
     *             If an attempt is made to modify this object when it is sealed.
     */
    public PartitioningRealm setOldName(String oldName) {
        if (sealed) {
            throw new UnsupportedOperationException(UNSUPPORTED_OP_ON_SEALED_REALM);
        }

        this.oldName = oldName;
        return this;

    }

    /**
     * Gets the realm ID of the partitioning realm.
     * 
     * @return The realm ID of the partitioning realm.
     */
    public long getRealmId() {
        return realmId;
    }

    /**
     * Sets the realm ID of the partitioning realm.
     * 
     * @param realmId
     *            the realm ID of the partitioning realm.
     * @return This object.
     * @throws UnsupportedOperationException
     *             If an attempt is made to modify this object when it is sealed.
     */
    public PartitioningRealm setRealmId(long realmId) {
        if (sealed) {
            throw new UnsupportedOperationException(UNSUPPORTED_OP_ON_SEALED_REALM);
        }

        this.realmId = realmId;
        return this;
    }

    /**
     * Gets the type of the partitioning realm.
     * 
     * @return The type of the partitioning realm.
     */
    public RealmType.Enum getRealmType() {
        return realmType;
    }

    /**
     * Sets the realm type of the partitioning realm.
     * 
     * @param realmType
     *            the type of the partitioning realm.
     * @return This object.
     * @throws UnsupportedOperationException
     *             If an attempt is made to modify this object when it is sealed.
     */
    public PartitioningRealm setRealmType(RealmType.Enum realmType) {
        if (sealed) {
            throw new UnsupportedOperationException(UNSUPPORTED_OP_ON_SEALED_REALM);
        }

        this.realmType = realmType;
        return this;
    }

    /**
     * Gets enabled state of the partitioning realm.
     * 
     * @return enabled state of the partitioning realm.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the enabled state of the partitioning realm.
     * 
     * @param enabled
     *            The enabled state of the partitioning realm.
     * @return This object.
     * @throws UnsupportedOperationException
     *             If an attempt is made to modify this object when it is sealed.
     */
    public PartitioningRealm setEnabled(boolean enabled) {
        if (sealed) {
            throw new UnsupportedOperationException(UNSUPPORTED_OP_ON_SEALED_REALM);
        }

        this.enabled = enabled;
        return this;
    }

    /**
     * Gets the description of the partitioning realm.
     * 
     * @return description of the partitioning realm.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of the partitioning realm.
     * 
     * @param description
     *            The description of the partitioning realm.
     * @return This object.
     * @throws UnsupportedOperationException
     *             If an attempt is made to modify this object when it is sealed.
     */
    public PartitioningRealm setDescription(String description) {
        if (sealed) {
            throw new UnsupportedOperationException(UNSUPPORTED_OP_ON_SEALED_REALM);
        }

        this.description = description;
        return this;
    }

    /**
     * Gets the purge strategy of the partitioning realm.
     * 
     * @return purge strategy of the partitioning realm.
     */
    public PurgeStrategyType.Enum getPurgeStrategy() {
        return purgeStrategy;
    }

    /**
     * Sets the Purge strategy of the partitioning realm.
     * 
     * @param purgeStrategy
     *            Purge strategy name of the partitioning realm.
     * @return This object.
     * @throws UnsupportedOperationException
     *             If an attempt is made to modify this object when it is sealed.
     */
    public PartitioningRealm setPurgeStrategy(PurgeStrategyType.Enum purgeStrategy) {
        if (sealed) {
            throw new UnsupportedOperationException(UNSUPPORTED_OP_ON_SEALED_REALM);
        }

        this.purgeStrategy = purgeStrategy;
        return this;
    }

    /**
     * Sets the mappings related to a partitioning realm.
     * 
     * @param mappings
     *            The {@link PartitioningRealmMappingType}
     * @return This object.
     * @throws UnsupportedOperationException
     *             If an attempt is made to modify this object when it is sealed.
     */
    public PartitioningRealm setMappings(final PartitioningRealmMappingType mappings) {
        if (sealed) {
            throw new UnsupportedOperationException(UNSUPPORTED_OP_ON_SEALED_REALM);
        }

        // Both lists are cleared before they are rebuilt, so a call replaces all earlier mappings
        // instead of adding to them. The argument must not be null.
        includeMappings.clear();
        excludeMappings.clear();

        if (mappings.getIncludesArray().length > 0) {

            addMappingMatchCriteria(includeMappings, mappings.getIncludesArray());
        }

        if (mappings.getExcludesArray().length > 0) {

            addMappingMatchCriteria(excludeMappings, mappings.getExcludesArray());
        }

        return this;
    }

    /**
     * Replaces the parameters of the partitioning realm.
     * 
     * @param parameters
     *            The new parameters of the partitioning realm.
     * @return This object.
     * @throws UnsupportedOperationException
     *             If an attempt is made to modify this object when it is sealed.
     */
    public PartitioningRealm setParameters(final Map<String, String> parameters) {
        if (sealed) {
            throw new UnsupportedOperationException(UNSUPPORTED_OP_ON_SEALED_REALM);
        }

        // The realm keeps its own map and copies the entries into it, so later changes to the
        // caller's map do not reach the realm. The map returned by getParameters is still the live
        // internal map, and seal does not stop changes made through it.
        this.parameters.clear();
        this.parameters.putAll(parameters);

        return this;
    }

    /**
     * Gets the partitioning realms parameters.
     * 
     * @return The partitioning realms parameters.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Sets the data related to mappings.
     * 
     * @param criteriaMappings
     *            The list of match criteria mappings.
     * @param criteria
     *            The mapping criteria element
     */
    private void addMappingMatchCriteria(final List<MatchCriteriaTypePattern> criteriaMappings,
            final MatchCriteriaType[] criteria) {
        for (MatchCriteriaType criterion : criteria) {
            criteriaMappings.add(new MatchCriteriaTypePattern(criterion));
        }
    }

    /**
     * Compares this partition realm with another PartitioningRealm object.
     * 
     * @param otherRealm
     *            The partitioning realm being compared against
     * 
     * @return 0 if the realms are equal, otherwise the difference of the realm IDs or, if those are
     *         the same, the case-insensitive comparison of the mnemonics.
     */
    @Override
    public int compareTo(final PartitioningRealm otherRealm) {
        // Equal realms return 0 first. This keeps the ordering consistent with equals, which
        // ignores the realm id when either side is NO_REALM_ID.
        int retval = this.equals(otherRealm) ? 0 : -1;

        if (0 != retval) {
            // The difference of the ids is narrowed to int. For example, ids 5 and 3 give 2, and
            // ids 0 and -1 give 1.
            retval = (int) (this.realmId - otherRealm.realmId);
            if (0 == retval) {
                // Ids are equal here but mnemonics differ. Uppercasing both sides gives a
                // case-insensitive order, and it requires both mnemonics to be non-null.
                retval = this.mnemonic.toUpperCase().compareTo(otherRealm.getMnemonic().toUpperCase());
            }
        }

        return retval;
    }

    /**
     * Prepares printable string for instance of this class.
     */
    @Override
    public String toString() {

        String realmTypeName = realmType == null ? "null" : realmType.toString();
        String purgeStrategyName = purgeStrategy == null ? "null" : purgeStrategy.toString();

        StringBuilder prettyPrint = new StringBuilder("Partitioning realm:").append(SystemUtils.LINE_SEPARATOR);
        prettyPrint.append("Mnemonic: ").append(mnemonic).append(SystemUtils.LINE_SEPARATOR);
        prettyPrint.append("Old name: ").append(oldName).append(SystemUtils.LINE_SEPARATOR);
        prettyPrint.append("Realm Id: ").append(realmId).append(SystemUtils.LINE_SEPARATOR);
        prettyPrint.append("Realm type: ").append(realmTypeName).append(SystemUtils.LINE_SEPARATOR);
        prettyPrint.append("Purge Strategy: ").append(purgeStrategyName).append(SystemUtils.LINE_SEPARATOR);
        prettyPrint.append("Enabled: ").append(enabled).append(SystemUtils.LINE_SEPARATOR);
        prettyPrint.append("Parameters: ").append(parameters.toString()).append(SystemUtils.LINE_SEPARATOR);
        prettyPrint.append("Include mappings: ").append(includeMappings.toString()).append(SystemUtils.LINE_SEPARATOR);
        prettyPrint.append("Exclude mappings: ").append(excludeMappings.toString()).append(SystemUtils.LINE_SEPARATOR);

        return prettyPrint.toString();
    }

    /**
     * Compares all fields annotated with {@link Compare} of this partitioning realm with those of
     * another partitioning realm, and logs the differences found.
     * 
     * @param otherRealm
     *            PartitioningRealm object
     * @return
     *         <code>true</code> if the {@link PartitioningRealm} objects compared are equal,
     *         <code>false</code> otherwise.
     */
    public boolean isEqualTo(final PartitioningRealm otherRealm) {
        boolean retval = true;

        if (LOG.isDebugEnabled()) {
            // The whole of both realms is printed only when debug is on, because toString builds a
            // string over many lines.
            LOG.debug("Comparing realms.  this: " + this.toString() + "with that: " + otherRealm.toString());
        }

        final StringBuilder differences =
                new StringBuilder("Changes detected for partitioning realm ").append(this.getMnemonic()).append(':')
                        .append(SystemUtils.LINE_SEPARATOR);
        try {
            // Compare all fields of the PartitioningRealm class annotated with @Compare
            for (Field field : PartitioningRealm.class.getDeclaredFields()) {
                if (field.isAnnotationPresent(Compare.class)) {
                    // Reading private fields through Field.get needs no setAccessible here,
                    // because the code runs inside the class that declares them.
                    final Object thisValue = field.get(this);
                    final Object thatValue = field.get(otherRealm);
                    final boolean isFieldEqual =
                            ((thisValue != null && thatValue != null && thisValue.equals(thatValue)) || thisValue == thatValue);
                    // The loop keeps going after the first difference so that every changed field
                    // is recorded in the log message.
                    retval = retval && isFieldEqual;

                    if (!isFieldEqual) {
                        differences.append(StringUtils.capitalize(field.getName())).append(" changed from [")
                                .append(thisValue).append("] to [").append(thatValue).append(']')
                                .append(SystemUtils.LINE_SEPARATOR);
                    }
                }
            }
        } catch (final IllegalAccessException iae) {
            throw new RuntimeException(iae);
        }

        if (!retval) {
            LOG.info(differences.toString());
        }

        return retval;
    }

    /**
     * Determines if the parameters of a particular cartridge model and order match this partitioning realm.
     * 
     * @param cartridgeDef
     *            {@link CartridgeDef} to evaluate whether or not it matches these parameters
     * @param orderType
     *            {@link OrderType} to evaluate whether or not it matches these parameters
     * @param logicalDomainId
     *            Logical domain ID being matched.
     * 
     * @return
     *         <code>true</code> if the {@link CartridgeDef} and {@link OrderType} (and logicalDomainId) match
     *         these parameters, <code>false</code> otherwise.
     */
    public boolean matches(final CartridgeDef cartridgeDef, final OrderType orderType, long logicalDomainId) {
        // For a match to succeed, it's logical domain ID must match the realm type, there must be at
        // least one include mapping for the match and none of the excludes may match.

        boolean retval = matchRealmType(logicalDomainId);

        // A realm with no include mappings never matches, even if it has no excludes.
        if (retval) {
            retval = !includeMappings.isEmpty();
        }

        if (retval && !excludeMappings.isEmpty()) {
            LOG.debug("Checking exclude mappings");
            // This runs the exclusions before the inclusions. Any matching exclude mapping makes
            // the result false, and the include mappings are then skipped.
            retval = matches(false, excludeMappings, cartridgeDef, orderType);
        }

        if (retval) {
            LOG.debug("Checking include mappings");
            retval = matches(true, includeMappings, cartridgeDef, orderType);
        }

        return retval;
    }

    /**
     * Private method to evaluate mappings for a match.
     * 
     * @param expectedMappingResult
     *            <code>true</code> if we're evaluating include mappings, <code>false</code> if we're evaluating
     *            exclude mappings.
     * @param mappings
     *            The mappings to evaluate
     * @param cartridgeDef
     *            {@link CartridgeDef} to try to match
     * @param orderType
     *            {@link OrderType} to try to match
     * 
     * @return <code>true</code> if we match based on the mappings being evaluated, <code>false</code>
     *         otherwise
     * 
     */
    private boolean matches(final boolean expectedMappingResult, final List<MatchCriteriaTypePattern> mappings,
            final CartridgeDef cartridgeDef, final OrderType orderType) {
        boolean matched = false;
        int whichMapping = 0;
        // The loop stops at the first mapping that matches, so the order of the list only affects
        // what is logged.
        while ((whichMapping < mappings.size()) && !matched) {
            matched = mappings.get(whichMapping).matches(cartridgeDef, orderType);

            if (LOG.isDebugEnabled()) {
                LOG.debug("matched " + mappings.get(whichMapping) + ": " + matched);
            }

            whichMapping++;
        }

        // If we matched, return the inverse for excludes or the result for includes.
        return matched ? expectedMappingResult : !expectedMappingResult;
    }

    private boolean matchRealmType(final long logicalDomainId) {
        return realmType == getRealmType(logicalDomainId);
    }

    private static RealmType.Enum getRealmType(final long logicalDomainId) {
        // A negative logical domain id throws instead of returning false, so a caller must pass 0
        // or more.
        if (logicalDomainId < 0) {
            throw new IllegalArgumentException("Illegal logical domain Id: " + logicalDomainId);
        }

        // Id 0 means an ORDER realm and any positive id means an ENTITY realm. For example, 0
        // gives ORDER, and 7 gives ENTITY.
        return (0 == logicalDomainId) ? RealmType.ORDER : RealmType.ENTITY;
    }

    /**
     * Inner class to represent a {@link MatchCriteriaType} in regular expression form for
     * matching/evaluation.
     */
    private static class MatchCriteriaTypePattern implements Serializable {
        private final Pattern cartridgeNamespacePattern;
        private final Pattern cartridgeVersionPattern;
        private final Pattern orderNamePattern;
        private final Pattern entityTypePattern;

        /**
         * Constructor.
         * 
         * @param matchCriteria
         *            {@link MatchCriteriaType} to it represent in regular expression form.
         */
        MatchCriteriaTypePattern(final MatchCriteriaType matchCriteria) {
            // A criterion that is not set leaves its pattern null, and a null pattern accepts
            // every value. A mapping with no criteria set therefore matches everything.
            cartridgeNamespacePattern =
                    matchCriteria.isSetCartridgeNamespace() ? compilePattern(matchCriteria.getCartridgeNamespace())
                            : null;
            cartridgeVersionPattern =
                    matchCriteria.isSetCartridgeVersion() ? compilePattern(matchCriteria.getCartridgeVersion()) : null;
            orderNamePattern = matchCriteria.isSetOrderName() ? compilePattern(matchCriteria.getOrderName()) : null;
            entityTypePattern = matchCriteria.isSetEntityType() ? compilePattern(matchCriteria.getEntityType()) : null;

            if (LOG.isDebugEnabled()) {
                LOG.debug("new MatchCriteriaPattern " + this.toString());
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();

            sb.append('[').append("cartridgeNamespacePattern:");
            sb.append(cartridgeNamespacePattern == null ? "not set" : cartridgeNamespacePattern.toString());

            sb.append(';').append("cartridgeVersionPattern:");
            sb.append(cartridgeVersionPattern == null ? "not set" : cartridgeVersionPattern.toString());

            sb.append(';').append("orderNamePattern:");
            sb.append(orderNamePattern == null ? "not set" : orderNamePattern.toString());

            sb.append(';').append("entityTypePattern:");
            sb.append(entityTypePattern == null ? "not set" : entityTypePattern.toString()).append(']');

            return sb.toString();
        }

        /**
         * Compiles a configured match pattern into a regular expression.
         * 
         * @param matchPattern
         *            Pattern configured to be matched against
         * 
         * @return The compiled {@link Pattern}, <code>null</code> if the pattern is blank, or a pattern
         *         that matches no value if it is invalid.
         */
        private Pattern compilePattern(final String matchPattern) {

            Pattern pattern = null;
            try {
                // Values that are blank or only whitespace are trimmed to null and treated the
                // same as a criterion that is not set.
                final String candidatePattern = StringUtils.trimToNull(matchPattern);

                if (null != candidatePattern) {
                    pattern = Pattern.compile(candidatePattern);
                }
            } catch (final PatternSyntaxException ex) {
                LOG.warn("Invalid match criteria in partitioning realm mappings", ex);
                pattern = Pattern.compile("(?!)");
            }

            return pattern;
        }

        /**
         * Returns if this match criteria matches the given CartridgeDef and OrderType.
         * 
         * @param cartridgeDef
         *            The {@link CartridgeDef} to qualify.
         * @param orderType
         *            The {@link OrderType} to qualify.
         * 
         * @return <code>true</code> if this pattern matches the given {@link CartridgeDef} and
         *         {@link OrderType}, <code>false</code> if not.
         */
        boolean matches(final CartridgeDef cartridgeDef, final OrderType orderType) {
            // All set criteria must match, and checking stops at the first one that fails.
            boolean retval = doMatch(cartridgeNamespacePattern, cartridgeDef.getMnemonic());

            if (retval) {
                retval = doMatch(cartridgeVersionPattern, cartridgeDef.getVersion());
            }

            if (retval) {
                retval = doMatch(orderNamePattern, orderType.getMnemonic());
            }

            if (retval) {
                retval = doMatch(entityTypePattern, orderType.getMnemonic());
            }

            return retval;
        }

        private boolean doMatch(final Pattern pattern, final String candidate) {
            // Matcher.matches needs the whole value to match, not just part of it. For example,
            // the pattern "abc" does not match "abcd".
            return pattern == null ? true : pattern.matcher(candidate).matches();

        }

    }

    /**
     * Returns true if the mnemonics are equal ignoring case and the realm Ids are equal, or at
     * least one of the realm Ids is undefined.
     * 
     * @param anotherObject Object to check for equality.
     * @return <code>true</code> if the realm represented by this object and the realm represented by
     * <code>anotherObject</code> are the same realm.
     * 
     */
    @Override
    public boolean equals(final Object anotherObject) {
        // Same object reference.
        boolean isEqual = this == anotherObject;

        // Mnemonics are compared without regard to case, and realm ids are checked only when both
        // are known. A realm with id NO_REALM_ID therefore equals any realm whose mnemonic is the
        // same.
        if (!isEqual && anotherObject instanceof PartitioningRealm) {
            PartitioningRealm otherRealm = (PartitioningRealm) anotherObject;

            // Mnemonics represent the same object.
            if (mnemonic != null) {
                isEqual = mnemonic.equalsIgnoreCase(otherRealm.mnemonic);
            } else {
                isEqual = otherRealm.mnemonic == null;
            }

            if (isEqual) {
                // Realm Ids are only compared when both are defined.
                if (realmId != NO_REALM_ID && otherRealm.realmId != NO_REALM_ID) {
                    isEqual = realmId == otherRealm.realmId;
                }
            }
        }

        return isEqual;
    }

    /**
     * Based on the mnemonic only, folded the same way equalsIgnoreCase folds it, since realm ids
     * are not always compared by equals().
     */
    @Override
    public int hashCode() {
        int hash = 0;
        if (mnemonic != null) {
            for (int i = 0; i < mnemonic.length(); i++) {
                hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(mnemonic.charAt(i)));
            }
        }
        return hash;
    }

    /**
     * Seal this object to prevent further modifications and mutations.
     */
    public void seal() {
        // Sealing cannot be undone; there is no setter that clears the flag.
        sealed = true;
    }

    public boolean isSealed() {
        return sealed;
    }

}
