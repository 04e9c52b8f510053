package com.brivanex.oms.model;

/**
 * Parent entity for all entities that require an ID.
 */
public interface IDEntity extends oracle.communications.ordermanagement.model.order.IDEntity {
	// Entities that have IDs that are not mnemonic based implement this.
}
