/*
 * Checks only a realm whose name DefaultPartitioningRealm recognises as a default mnemonic, and
 * lets other realms pass untouched. A default realm must not be disabled and must not carry
 * mappings. Both checks run, so one realm can add two messages.
 */
package oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmType;

import oracle.communications.ordermanagement.model.partitioning.DefaultPartitioningRealm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default partitioning realm validator
 */
public class DefaultPartitioningRealmValidator extends AbstractPartitioningRealmValidator {
	
	private static final Log LOG = LogFactory.getLog(DefaultPartitioningRealmValidator.class);

	@Override
	protected boolean doValidateRealm(String url, PartitioningRealmType realm) {
		boolean isValid = true;
		if (DefaultPartitioningRealm.isDefaultMnemonic(realm.getName())) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Checking default realm enabled/disabled status");
			}
			if (!isEnabled(realm)) {
				isValid = false;
				addErrorMessage("Default realm is disabled", realm, url);
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("Checking default realm mappings");
			}
			if (realm.isSetMappings()) {
				isValid = false;
				addErrorMessage("Mappings set for default realm", realm, url);
			}
		}
		return isValid;
	}
	
	private boolean isEnabled(PartitioningRealmType realm) {
		// An absent enabled attribute counts as enabled, so only an explicit false value makes the
		// default realm fail.
		return realm.isSetEnabled() ? realm.getEnabled() : true;
	}
}
