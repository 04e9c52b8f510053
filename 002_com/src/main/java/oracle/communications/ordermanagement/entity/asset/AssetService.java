/*
 * Marker contract for asset services, adding nothing to EntityService.
 */
package oracle.communications.ordermanagement.entity.asset;

import oracle.communications.ordermanagement.entity.EntityService;

public interface AssetService extends EntityService {
}
