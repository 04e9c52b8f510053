/*
 * Rejects any realm whose purge strategy is set to a value outside a fixed allow-list, and that
 * list holds only ROW_BASED. Each realm is checked on its own and adds at most one message.
 */
package oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PurgeStrategyType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validator to check the validity of purge strategy setting for a entity realm.
 */
public class EntityRealmPurgeStrategyValidator extends AbstractPartitioningRealmValidator {

	private static final Log LOG = LogFactory.getLog(EntityRealmPurgeStrategyValidator.class);
	
	/**
	 * The allow-list is filled once in the static block; adding a value there makes that strategy
	 * pass.
	 */
	private static final List<PurgeStrategyType.Enum> VALID_PURGE_STRATEGIES = new ArrayList<PurgeStrategyType.Enum>();
	
	static {
		VALID_PURGE_STRATEGIES.add(PurgeStrategyType.ROW_BASED);
	}
	
	/**
	 * Constructor
	 */
	public EntityRealmPurgeStrategyValidator() {
	}
	
	
	@Override
	protected boolean doValidateRealm(String url, PartitioningRealmType realm) {
		boolean isValid = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking entity partitioning realm purge strategy for entity realm " + realm.getName());
		}
		PurgeStrategyType.Enum purgeStrategyType = realm.getPurgeStrategy();
		// A realm with no purge strategy (null) passes. For example, PARTITION_BASED fails because
		// it is not in the list.
		if ((purgeStrategyType != null) && !VALID_PURGE_STRATEGIES.contains(purgeStrategyType)) {
			isValid = false;
			addErrorMessage("Invalid purge strategy type " + purgeStrategyType.toString(), realm, url);
		}
		return isValid;
	}
}
