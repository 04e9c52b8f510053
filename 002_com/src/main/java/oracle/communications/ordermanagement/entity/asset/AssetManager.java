/*
 * Contract for an entity manager that builds an AssetHierarchy from a DOM node, reporting failures
 * as EntityManagerException.
 */
package oracle.communications.ordermanagement.entity.asset;

import oracle.communications.ordermanagement.entity.EntityManager;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;

import org.w3c.dom.Node;

public interface AssetManager extends EntityManager {
	AssetHierarchy getAssetHierarchy(Node root) throws EntityManagerException;
}
