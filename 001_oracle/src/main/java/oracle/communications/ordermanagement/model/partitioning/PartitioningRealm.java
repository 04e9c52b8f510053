/*
 * Models a partitioning realm: its core attributes, plus include and exclude mappings that decide
 * which cartridge and order type combinations fall into it. Setters return this for chaining and
 * throw once seal() has been called. matches() first checks the realm type implied by a logical
 * domain id, then the exclude patterns, then the include patterns. isEqualTo compares the @Compare
 * fields by reflection and logs each difference, while equals, hashCode and compareTo key on the
 * mnemonic (case-insensitive) and the realm id.
 */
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

public class PartitioningRealm implements Comparable<PartitioningRealm>, Serializable {
    private static final long serialVersionUID = -7722926146662788656L;

    private static final Log LOG = LogFactory.getLog(PartitioningRealm.class);

    /**mnemonic for "no realm assigned" */
    public static final String NO_REALM_MNEMONIC = "no_realm";
    /**id for "no realm assigned" */
    public static final long NO_REALM_ID = -999;

    // partitioning realm core attributes
    @Compare @NotNull
    private String mnemonic;
    @Compare
    private String description;
    private String oldName; // old name
    @Compare
    private boolean enabled = true;

    @Compare @NotNull
    private RealmType.Enum realmType;

    @Compare @NotNull
    private PurgeStrategyType.Enum purgeStrategy;

    @Compare
    private Map<String, String> parameters = new HashMap<String, String>();

    /**
     * Stays at NO_REALM_ID (-999) until assigned; equals skips the id comparison while either side
     * still holds that value.
     */
    @Id
    private long realmId = NO_REALM_ID; // "no realm assigned" default

    // realm mappings
    private boolean sealed;
    /**
     * Rebuilt only through setMappings; matches() treats an empty include list as "matches
     * nothing".
     */
    private final List<MatchCriteriaTypePattern> includeMappings = new ArrayList<MatchCriteriaTypePattern>();
    private final List<MatchCriteriaTypePattern> excludeMappings = new ArrayList<MatchCriteriaTypePattern>();

    /**
     * Compiled form of one match criterion; each null pattern acts as a wildcard for its
     * attribute.
     */
    private static class MatchCriteriaTypePattern implements Serializable {
        private final Pattern cartridgeNamespacePattern;
        private final Pattern cartridgeVersionPattern;
        private final Pattern orderNamePattern;
        private final Pattern entityTypePattern;

        /**
         * A criterion that is unset, blank, or not a valid regex ends up with a null pattern and
         * so accepts any value.
         */
        MatchCriteriaTypePattern(MatchCriteriaType matchCriteria) {
            cartridgeNamespacePattern = matchCriteria.isSetCartridgeNamespace() ? compilePattern(matchCriteria.getCartridgeNamespace()) : null;
            cartridgeVersionPattern = matchCriteria.isSetCartridgeVersion() ? compilePattern(matchCriteria.getCartridgeVersion()) : null;
            orderNamePattern = matchCriteria.isSetOrderName() ? compilePattern(matchCriteria.getOrderName()) : null;
            entityTypePattern = matchCriteria.isSetEntityType() ? compilePattern(matchCriteria.getEntityType()) : null;

            if (LOG.isDebugEnabled()) { LOG.debug("new MatchCriteriaPattern "+this.toString()); }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('[')
                .append("cartridgeNamespacePattern:").append(cartridgeNamespacePattern == null ? "not set" : cartridgeNamespacePattern.toString());
            sb.append(';').append("cartridgeVersionPattern:").append(cartridgeVersionPattern == null ? "not set" : cartridgeVersionPattern.toString());
            sb.append(';').append("orderNamePattern:").append(orderNamePattern == null ? "not set" : orderNamePattern.toString());
            sb.append(';').append("entityTypePattern:").append(entityTypePattern == null ? "not set" : entityTypePattern.toString()).append(']');

            return sb.toString();
        }

        /**
         * Trims the text first, so "  ORD.* " compiles as "ORD.*"; a syntax error is logged as a
         * warning and yields null rather than failing realm setup.
         */
        private Pattern compilePattern(String matchPattern) {
            Pattern pattern = null;
            try {
                String candidatePattern = StringUtils.trimToNull(matchPattern);
                if (candidatePattern != null) { pattern = Pattern.compile(candidatePattern); }
            }
            catch (PatternSyntaxException ex) {
                LOG.warn("Invalid match criteria in partitioning realm mappings", ex);
            }
            return pattern;
        }

        /**
         * All four patterns must accept, checked in order and stopping at the first failure; a
         * criterion with every pattern null matches any cartridge and order type.
         */
        boolean matches(CartridgeDef cartridgeDef, OrderType orderType) {
            boolean retval = doMatch(this.cartridgeNamespacePattern, cartridgeDef.getMnemonic());
            if (retval) { retval = doMatch(this.cartridgeVersionPattern, cartridgeDef.getVersion()); }
            if (retval) { retval = doMatch(this.orderNamePattern, orderType.getMnemonic()); }
            if (retval) { retval = doMatch(this.entityTypePattern, orderType.getMnemonic()); }

            return retval;
        }

        private boolean doMatch(Pattern pattern, String candidate) {
            // Uses Matcher.matches, so the pattern must cover the whole value: "ORD" does not
            // match "ORDER", but "ORD.*" does.
            return (pattern == null ? true : pattern.matcher(candidate).matches());
        }
    }

    protected PartitioningRealm() {}

    protected PartitioningRealm(long realmId, String mnemonic, RealmType.Enum realmType) {
        this.realmId = realmId;
        this.mnemonic = mnemonic;
        this.realmType = realmType;
    }

    protected PartitioningRealm(String mnemonic, RealmType.Enum realmType) {
        this.mnemonic = mnemonic;
        this.realmType = realmType;
    }

    public PartitioningRealm setMnemonic(String mnemonic) {
        if (sealed) { throw new UnsupportedOperationException(); }
        this.mnemonic = mnemonic;
        return this;
    }

    public String getMnemonic() { return mnemonic; }

    public String getOldName() { return oldName; }
    public PartitioningRealm setOldName(String oldName) {
        if (sealed) { throw new UnsupportedOperationException(); }
        this.oldName = oldName;
        return this;
    }

    public long getRealmId() { return realmId; }
    public PartitioningRealm setRealmId(long realmId) {
        if (sealed) { throw new UnsupportedOperationException(); }
        this.realmId = realmId;
        return this;
    }

    public RealmType.Enum getRealmType() { return realmType; }
    public PartitioningRealm setRealmType(RealmType.Enum realmType) {
        if (sealed) { throw new UnsupportedOperationException(); }
        this.realmType = realmType;
        return this;
    }

    public boolean isEnabled() { return enabled; }
    public PartitioningRealm setEnabled(boolean enabled) {
      if (sealed) { throw new UnsupportedOperationException(); }
      this.enabled = enabled;
      return this;
    }

    public String getDescription() { return description; }
      public PartitioningRealm setDescription(String description) {
      if (sealed) { throw new UnsupportedOperationException(); }
      this.description = description;
      return this;
    }

    public PurgeStrategyType.Enum getPurgeStrategy() { return purgeStrategy; }
    public PartitioningRealm setPurgeStrategy(PurgeStrategyType.Enum purgeStrategy) {
        if (sealed) { throw new UnsupportedOperationException(); }
        this.purgeStrategy = purgeStrategy;
        return this; }

    /**
     * Clears both lists before adding, so each call replaces the mappings as a whole rather than
     * appending to them.
     */
    public PartitioningRealm setMappings(PartitioningRealmMappingType mappings) {
        if (sealed) { throw new UnsupportedOperationException(); }
        includeMappings.clear();
        excludeMappings.clear();

        if (mappings.getIncludesArray().length > 0) { addMappingMatchCriteria(includeMappings, mappings.getIncludesArray()); }
        if (mappings.getExcludesArray().length > 0) { addMappingMatchCriteria(excludeMappings, mappings.getExcludesArray()); }

        return this;
    }


    /**
     * Copies the entries into this realm's own map, so later changes to the caller's map are not
     * seen here.
     */
    public PartitioningRealm setParameters(Map<String, String> parameters)
    {
      if (sealed) { throw new UnsupportedOperationException(); }
      this.parameters.clear();
      this.parameters.putAll(parameters);
      return this;
    }

    public Map<String, String> getParameters()
    {
      // Returns the internal map itself, the same instance isEqualTo compares.
      return this.parameters;
    }

    private void addMappingMatchCriteria(List<MatchCriteriaTypePattern> criteriaMappings, MatchCriteriaType[] criteria) {
        for (MatchCriteriaType criterion : criteria) {
            criteriaMappings.add(new MatchCriteriaTypePattern(criterion));
        }
    }

    //------------
    // comparison methods
    //------------
    public int compareTo(PartitioningRealm otherRealm) {
        // Equal realms give 0, agreeing with equals even when one realm id is still NO_REALM_ID.
        int retval = (this.equals(otherRealm) ? 0 : -1);

        if (retval != 0) {
            // Realms with different ids are ordered by id: ids 3 and 7 give -4.
            retval = (int)(this.realmId - otherRealm.realmId);
            if (retval == 0) {
                // Reached only when the ids match; the mnemonics are compared upper-cased, so
                // "abc" sorts before "ABD".
                retval = this.mnemonic.toUpperCase().compareTo(otherRealm.getMnemonic().toUpperCase());
            }
        }
        return retval;
    }

    @Override
    public String toString() {
        String realmTypeName = (realmType == null ? "null" : realmType.toString());
        String purgeStrategyName = (purgeStrategy == null ? "null" : purgeStrategy.toString());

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

    public boolean isEqualTo(PartitioningRealm otherRealm) {
        if(LOG.isDebugEnabled()) { LOG.debug("Comparing realms.  this: "+this.toString()+"with that: "+otherRealm.toString()); }
        boolean retval = true;

        // prepare change list
        StringBuilder differences = new StringBuilder("Changes detected for partitioning realm ").append(this.getMnemonic()).append(':').append(SystemUtils.LINE_SEPARATOR);
        try {
            // getDeclaredFields of PartitioningRealm itself, so fields added by a subclass are
            // never compared.
            for (Field field : PartitioningRealm.class.getDeclaredFields()) {
                if (field.isAnnotationPresent(Compare.class)) {
                    Object thisValue = field.get(this);
                    Object thatValue = field.get(otherRealm);
                    // Two nulls count as equal through the == branch; one null against a non-null
                    // value counts as a change.
                    boolean isFieldEqual = (thisValue != null && thatValue != null) && (thisValue.equals(thatValue)) ||
                            thisValue == thatValue;

                    retval = retval && isFieldEqual;
                    // add changes to change list
                    if (!isFieldEqual) {
                        differences.append(StringUtils.capitalize(field.getName()))
                            .append(" changed from [").append(thisValue).append("] to [").append(thatValue).append(']')
                            .append(SystemUtils.LINE_SEPARATOR);
                    }
                }
            }
        }
        catch (IllegalAccessException iae) { throw new RuntimeException(iae); }

        // if we have differences, record in log file
        if (!retval) { LOG.info(differences.toString()); }
        return retval;
    }

    /**
     * logicalDomainId 0 selects ORDER realms and any positive id selects ENTITY realms; a negative
     * id throws IllegalArgumentException. The type must match, the include list must be non-empty,
     * no exclude criterion may match, and at least one include criterion must match.
     */
    public boolean matches(CartridgeDef cartridgeDef, OrderType orderType, long logicalDomainId) {
        boolean retval = matchRealmType(logicalDomainId);

        // With no include mappings the realm never matches, whatever the exclude list holds.
        if (retval) { retval = !this.includeMappings.isEmpty(); }

        // Excludes are checked first: if any one matches, the result is false and the include list
        // is not consulted.
        if (retval && !this.excludeMappings.isEmpty()) {
            LOG.debug("Checking exclude mappings");
            retval = matches(false, this.excludeMappings, cartridgeDef, orderType);
        }

        if (retval) {
            LOG.debug("Checking include mappings");
            retval = matches(true, this.includeMappings, cartridgeDef, orderType);
        }

        return retval;
    }

    /**
     * Scans in list order and stops at the first criterion that matches.
     */
    private boolean matches(boolean expectedMatchResult, List<MatchCriteriaTypePattern> mappings, CartridgeDef cartridgeDef, OrderType orderType) {
        boolean matched = false;
        for (int whichMapping = 0; whichMapping < mappings.size() && ! matched; ++whichMapping) {
            matched = mappings.get(whichMapping).matches(cartridgeDef, orderType);
            if (LOG.isDebugEnabled()) { LOG.debug("matched "+mappings.get(whichMapping)+": "+matched); }
        }

        // For includes (expected true), any match gives true and none gives false. For excludes
        // (expected false), any match gives false and none gives true.
        return (matched ? expectedMatchResult : ! expectedMatchResult);
    }

    private boolean matchRealmType(long logicalDomainId) {
        return (this.realmType == getRealmType(logicalDomainId));
    }

    private static RealmType.Enum getRealmType(long logicalDomainId) {
        if (logicalDomainId < 0) { throw new IllegalArgumentException("Illegal logical domain Id: "+logicalDomainId); }
        // Only 0, the default order realm id, maps to ORDER; for example, 5 maps to ENTITY.
        return (logicalDomainId == DefaultPartitioningRealm.DEFAULT_ORDER_REALM_ID ? RealmType.ORDER : RealmType.ENTITY);
    }

    /**
     * Mnemonics compare ignoring case, and the realm ids only when both are assigned. "Foo"/5
     * equals "foo"/-999 but not "foo"/6.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = (this == o);

        if (! isEqual && o instanceof PartitioningRealm) {
            PartitioningRealm otherRealm = (PartitioningRealm)o;

            // compare mnemonics first
            if (this.mnemonic != null) { isEqual = this.mnemonic.equalsIgnoreCase(otherRealm.mnemonic); }
            else { isEqual = otherRealm.mnemonic == null; }

            // then realm ids (if not default value)
            if (isEqual && this.realmId != PartitioningRealm.NO_REALM_ID && otherRealm.realmId != PartitioningRealm.NO_REALM_ID) {
                // Reached only when the mnemonics already agree and both ids are assigned.
                isEqual = this.realmId == otherRealm.realmId;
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
        // The id is left out because equals skips it when either side is unassigned, and a null
        // mnemonic hashes to 0.
        int hash = 0;
        if (mnemonic != null) {
            for (int i = 0; i < mnemonic.length(); i++) {
                // Folds each char to upper then lower case, so "AB" and "ab" both hash to 31*97+98
                // = 3105.
                hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(mnemonic.charAt(i)));
            }
        }
        return hash;
    }

    /**
     * One-way: nothing in the class clears the flag, so after this every setter throws
     * UnsupportedOperationException.
     */
    public void seal() { sealed = true; }
    public boolean isSealed() { return sealed; }
}
