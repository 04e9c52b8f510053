/*
 * Names three update payload kinds: whole entity, updated node, deleted node.
 */
package oracle.communications.ordermanagement.entity.provider.impl;

public enum UpdatePayloadType {
	 UPDATED_ENTITY,
	 UPDATED_NODE,
	 DELETED_NODE
}
