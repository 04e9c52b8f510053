package com.brivanex.oms.model;

/**
 * Definition of a relationship in the meta data, found by its name (mnemonic) or by its ID.
 */
public interface RelationshipDef extends IDEntity {
}
