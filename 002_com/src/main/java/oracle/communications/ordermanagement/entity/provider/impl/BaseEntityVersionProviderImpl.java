/*
 * Supplies a fixed initial entity version of 1, the same for every caller.
 */
package oracle.communications.ordermanagement.entity.provider.impl;

import oracle.communications.ordermanagement.entity.provider.EntityVersionProvider;

public class BaseEntityVersionProviderImpl implements EntityVersionProvider {

    @Override
    public int getInitialVersion() {
        return 1;
    }

}
