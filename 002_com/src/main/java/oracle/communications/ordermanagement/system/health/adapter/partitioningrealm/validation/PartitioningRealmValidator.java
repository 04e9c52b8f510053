/*
 * Applies four independent checks to each realm. No realm may be named no_realm, and an old name
 * may not refer to a reserved default name. Realm names must be unique ignoring case, and every
 * non-blank mapping pattern must compile as a Java regular expression. Uniqueness is tracked in a
 * set passed in by the caller, so its contents persist across realms and across repeated validate
 * calls on the same instance.
 */
package oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.MatchCriteriaType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmMappingType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmType;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PartitioningRealmValidator extends AbstractPartitioningRealmValidator {
	
	private static final Log LOG = LogFactory.getLog(PartitioningRealmValidator.class);
	
	/**
	 * Stored upper-cased so checkOldName can compare without regard to case by upper-casing the
	 * candidate name.
	 */
	private static final Set<String> ILLEGAL_OLDNAME_VALUES = new TreeSet<String>();
	
	static {
		ILLEGAL_OLDNAME_VALUES.add("default_entity".toUpperCase());
		ILLEGAL_OLDNAME_VALUES.add("default_order".toUpperCase());
		ILLEGAL_OLDNAME_VALUES.add("no_realm".toUpperCase());
	}
	
	/**
	 * A caller-owned set that this validator adds to; any name already in it before validation
	 * counts as a duplicate.
	 */
	private final TreeSet<String> partitioningRealmNameSet;
	
	public PartitioningRealmValidator(TreeSet<String> partitioningRealmNameSet) {
		this.partitioningRealmNameSet = partitioningRealmNameSet;
	}

	@Override
	protected boolean doValidateRealm(String url, PartitioningRealmType realm) {
		boolean isValid = true;
		// Each check runs before && so all four report their errors even when an earlier check
		// failed.
		isValid = checkNoRealm(url, realm) && isValid;
		isValid = checkOldName(url, realm) && isValid;
		isValid = checkDuplicateName(url, realm) && isValid;
	    isValid = checkValidMappings(url, realm) && isValid;
		return isValid;
	}
	
	private boolean checkNoRealm(String url, PartitioningRealmType realm) {
		boolean isValid = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking 'no_realm' partitioning realm definition");
		}
		// The comparison ignores case, so NO_REALM and No_Realm are rejected as well.
		if (realm.getName().equalsIgnoreCase("no_realm")) {
			isValid = false;
			addErrorMessage("Unsupported partitioning realm definition found", realm, url);
		}	
		return isValid;
	}
	
	private boolean checkOldName(String url, PartitioningRealmType realm) {
		boolean isValid = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking realm old name for realm " + realm.getName());
		}
		if (realm.isSetOldName()) {
			String oldName = realm.getOldName();
			// The old name is upper-cased to match the stored values, so default_Order is rejected
			// just as DEFAULT_ORDER is.
			if (ILLEGAL_OLDNAME_VALUES.contains(oldName.toUpperCase())) {
				isValid = false;
				addErrorMessage("Illegal old name value '" + oldName + "'. Default realms cannot be renamed", realm, url);
			}
		}	
		return isValid;
	}
	
	private boolean checkDuplicateName(String url, PartitioningRealmType realm) {
		boolean isValid = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking duplicate name for partitioning realm " + realm.getName());
		}
		// Set.add returns false when the upper-cased name is already present. For realms named
		// Orders and then ORDERS, the first is added and the second is reported.
		isValid = partitioningRealmNameSet.add(realm.getName().toUpperCase());
		if (!isValid) {
			addErrorMessage("Duplicate name found for partitioning realm ", realm, url); 
		}	
		return isValid;
	}
	

	/**
	 * Validate matching criteria in the realm's include and exclude mappings.
	 * @param url URL of partitioning realm file
	 * @param realm the partitioning realm whose mappings are checked
	 */
	private boolean checkValidMappings(String url, PartitioningRealmType realm) {
		boolean isValid = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking include and exclude mapping expressions for partitioning realm " + realm.getName());
		}
		if (realm.isSetMappings()) {
			PartitioningRealmMappingType mappings = realm.getMappings();
			// Includes are checked first. For excludes the call comes before && so both lists are
			// scanned and both report their errors.
			isValid = validateMappings(url, realm, mappings.getIncludesArray(), "include");
			isValid = validateMappings(url, realm, mappings.getExcludesArray(), "exclude") && isValid;
		}
		return isValid;
	}

	/**
	 * Validate a list of mappings (which may be include or exclude)
	 * @param criteria array of MatchCriteriaType to be tested.
	 * @param mappingType "include" or "exclude", used in error messages
	 */
	private boolean validateMappings(String url, PartitioningRealmType realm, MatchCriteriaType[] criteria, String mappingType) {
		boolean isValid = true;
		for (MatchCriteriaType criterion : criteria) {
			// Only attributes that are set are collected; unset ones stay null and are skipped
			// below.
			final String[] patterns = {
					criterion.isSetCartridgeNamespace() ? criterion.getCartridgeNamespace() : null,
					criterion.isSetCartridgeVersion() ? criterion.getCartridgeVersion() : null,
					criterion.isSetOrderName() ? criterion.getOrderName() : null,
					criterion.isSetEntityType() ? criterion.getEntityType() : null};
			for (String pattern : patterns) {
				// Null, empty and whitespace-only values are skipped, so they are never compiled.
				if ((pattern != null) && (pattern.trim().length() > 0)) {
					try {
						// The pattern is compiled only to test its syntax, and the result is
						// discarded. Each bad pattern adds its own message; for example, [abc
						// fails as an unclosed character class.
						Pattern.compile(pattern);
					} catch (PatternSyntaxException pse) {
						isValid = false;
						addErrorMessage("Invalid " + mappingType + " mapping expression '" + pattern + "'", realm, url);
					}
				}
			}
		}
		return isValid;
	}
	
    
}
