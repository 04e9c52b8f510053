package oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PurgeStrategyType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A validator for validating the purge strategy used by the entity partitioning realm
 * 
 * 
 */
public class EntityRealmPurgeStrategyValidator extends AbstractPartitioningRealmValidator
{

	private static final Log LOG = LogFactory.getLog(EntityRealmPurgeStrategyValidator.class);

	
	/**
	 * Only row-based purging is accepted for entity realms; any other strategy, including a
	 * missing one, fails validation.
	 */
	private static final List<PurgeStrategyType.Enum> VALID_PURGE_STRATEGIES = new ArrayList<PurgeStrategyType.Enum>();
	
	static
	{
		VALID_PURGE_STRATEGIES.add(PurgeStrategyType.ROW_BASED);
	}
	
	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation.AbstractPartitioningRealmValidator#doValidateRealm(java.lang.String, com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmType)
	 */
	@Override
	protected boolean doValidateRealm(String url, PartitioningRealmType realm)
	{
		boolean isValid = true;		
		
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Checking entity partitioning realm purge strategy for entity realm " +  realm.getName());
		}
		// check the purge strategy type
		PurgeStrategyType.Enum purgeStrategyType = realm.getPurgeStrategy();
		
		// A realm with no purge strategy yields null here, which is not in the list, so it is
		// reported as invalid.
		if (!VALID_PURGE_STRATEGIES.contains(purgeStrategyType))
		{
			isValid = false;
			// The error is recorded against the realm and its source URL, and false is returned
			// instead of throwing so other checks can still run.
			addErrorMessage("Invalid purge strategy type " + String.valueOf(purgeStrategyType), realm, url);
		}
		
		return isValid;
	}

}
