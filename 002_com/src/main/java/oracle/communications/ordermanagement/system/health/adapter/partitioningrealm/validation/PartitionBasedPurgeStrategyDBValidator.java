/*
 * Flags a realm that asks for the partition-based purge strategy when the database is not
 * partitioned, as reported to the constructor. The flag is fixed for each instance, so one
 * instance judges every realm against the same database state.
 */
package oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PurgeStrategyType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validator to check the validity of 'partition-based' purge strategy versus database partitioning.
 */
public class PartitionBasedPurgeStrategyDBValidator extends AbstractPartitioningRealmValidator {
	
	private static final Log LOG = LogFactory.getLog(PartitionBasedPurgeStrategyDBValidator.class);

	/**
	 * Supplied by the caller; this class does not inspect the database itself.
	 */
	private final boolean isDatabasePartitioned;
	

	/**
	 * Constructor
	 * @param isDatabasePartitioned
	 */
	public PartitionBasedPurgeStrategyDBValidator(boolean isDatabasePartitioned) {
		this.isDatabasePartitioned = isDatabasePartitioned;
	}

	@Override
	protected boolean doValidateRealm(String url, PartitioningRealmType realm) {
		boolean isValid = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking database partitioning for purge strategy = " + PurgeStrategyType.PARTITION_BASED.toString() + " for realm " + realm.getName());
		}
		PurgeStrategyType.Enum purgeStrategyType = realm.getPurgeStrategy();
		// Only a non-partitioned database paired with PARTITION_BASED fails. A partitioned
		// database accepts any strategy, and a null strategy always passes.
		if (!isDatabasePartitioned && (PurgeStrategyType.PARTITION_BASED == purgeStrategyType)) {
			isValid = false;
			addErrorMessage(PurgeStrategyType.PARTITION_BASED.toString() + " purge strategy set for non-partitioned database", realm, url);
		}
		return isValid;
	}
}
