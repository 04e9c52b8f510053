package oracle.communications.ordermanagement.context;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Services that SolutionContext and the resource sorters use to resolve cartridges. Cartridge ids
 * here are group ids or contentMDRRevisionIds.
 */
public interface SolutionContextServicesProvider {
	
	/**
	 * Returns solution model classloader. 
	 * @param cartridgeId group id or contentMDRRevisionId.
	 * @return classloader.
	 */
	public ClassLoader getSolutionClassLoader(final Long cartridgeId);
	
	
	/**
	 * Returns true if solution.
	 * @param cartridgeId group id or contentMDRRevisionId.
	 * @return true if solution.
	 */
	public boolean isSolutionCartridge(final Long cartridgeId);
	
	/**
	 * Return solution (content) id.
	 * @param solutionId solution id.
	 * @param solutionVersion solution version (also used to identify cartridge: used by XMLBeans resources).
	 * @return cartridge id.
	 */
	public Long getCartridgeId(final String solutionId, final String solutionVersion);
	
	/**
	 * @param cartridgeSolutionId cartridge id.
	 * @return list of referenced solution Ids (cartridge Ids)
	 */
	public List<Long> getReferencedCartridges(final Long cartridgeSolutionId);
	
	/**
	 * Returns cartridge namespace.
	 * @param cartridgeSolutionId
	 * @return cartridge namespace.
	 */
	public String getCartridgeNamespace(final Long cartridgeSolutionId);
	
	/**
	 * Returns cartridge version.
	 * @param cartridgeSolutionId
	 * @return cartridge version.
	 */
	public String getCartridgeVersion(final Long cartridgeSolutionId);
	
	/**
	 * Return list of solution Ids that reference this one.
	 * @param cartridgeSolutionId
	 * @return referencing cartridge ids.
	 */
	public List<Long> getReferencedByCartridges(final Long cartridgeSolutionId);
	
	/**
	 * Returns true if invalid call sequences should be traced.
	 * @param log
	 * @return true if tracing is enabled.
	 */
	public boolean isInvalidCallSequenceTraceEnable(final Log log);
	
	/**
	 * Safely resolve external URI to active cartridge. Return URI as is if not an external URI or not qualified to active cartridge.
	 * @param uri
	 * @return resolved URI.
	 * @throws IOException 
	 */
	public String safeResolveUri(String uri) throws IOException;
	
	/**
	 * Returns true if cartridge (solution resources) has order.
	 * @param cartridgeId solution cartridge Id.
	 */
	public boolean isCartridgeHasOrder(final Long cartridgeId);
	
	/**
	 * Returns true if resources in this cartridge can access resources in DEFAULT scope (SYSTEM_MODEL_ID)
	 * @param cartridgeId cartridge Id.
	 */
	public boolean isAllowAccessToSystemScope(final Long cartridgeId);
	
	/**
	 * isInstanceOf
	 * @param aType
	 * @param baseType
	 * @return true if aType is an instance of baseType.
	 */
	public boolean isInstanceOf(final String aType, final String baseType);
	
	/**
	 * isExpectedExternalFulfillmentState
	 * @param baseType
	 * @param bpName
	 * @param taskName
	 * @param stateName
	 * @param genericStateName
	 * @return true if the state is expected.
	 */
	public boolean isExpectedExternalFulfillmentState(final String baseType, final String bpName, final String taskName, final String stateName, final String genericStateName);
	
	/**
	 * hasExpectedExternalFulfillmentStateFilter
	 * @param baseType
	 * @param bpName
	 * @param taskName
	 * @param genericStateName
	 * @return true if a filter exists.
	 */
	public boolean hasExpectedExternalFulfillmentStateFilter(final String baseType, final String bpName, final String taskName, final String genericStateName);

	/**
	 * Returns next value for Entity Id.
	 * @return next entity id.
	 */
	public long getNextEntityId();
	
	public boolean hasTransformedOrderItem(long orderItemId) throws Exception;
}
