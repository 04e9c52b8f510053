/*
 * Provisioning-order state policy that takes its ID, mnemonic, description and cartridge from
 * AbstractOrderStatePolicy, compares policies by ID alone, and adds no transaction checks of its
 * own.
 */
package com.brivanex.oms.model.order.statePolicy;

import com.brivanex.oms.handler.OrderTransactionNotAllowedException;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;

/**
 * Description: state machine for a provisioning order. Its transaction
 * validation allows every transaction.
 */
@SuppressWarnings("unused")
public class ProvisioningOrderLifeCyclePolicy extends AbstractOrderStatePolicy {
    
    public ProvisioningOrderLifeCyclePolicy(long policyID, String mnemonic, String description, IDEntityMetaDataAccessor<CartridgeDef> metaDataAccessor) {
        super(policyID, mnemonic, description, metaDataAccessor);
    }

    /**
     * Equal only to another ProvisioningOrderLifeCyclePolicy with the same ID; mnemonic,
     * description and cartridge are ignored, and null or any other class gives false.
     */
    @Override
    public boolean equals(Object anObject) {
        if (anObject instanceof ProvisioningOrderLifeCyclePolicy) {
            if (((ProvisioningOrderLifeCyclePolicy) anObject).getID() == getID())
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Produces, for example, "ProvisioningOrderLifeCyclePolicy [7:PROV:Provisioning:3]" for ID 7,
     * mnemonic PROV, description Provisioning and cartridge 3.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append("ProvisioningOrderLifeCyclePolicy [");
        sb.append(getID()).append(":").append(getMnemonic()).append(":");
        sb.append(getDescription()).append(":").append(getCartridgeID()).append("]");
        return sb.toString();
    }

    /**
     * Reads none of its arguments and never throws OrderTransactionNotAllowedException.
     */
    @Override
    public void validate(OrderStateTransaction.Type theTransactionType, OrderState.Type sourceState, OrderState.Type targetState,String theClientIdentity, boolean isClientInternal) throws OrderTransactionNotAllowedException {

    }
}
