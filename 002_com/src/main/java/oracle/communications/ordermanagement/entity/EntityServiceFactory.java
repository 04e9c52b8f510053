/*
 * Maps each EntityType constant to a newly constructed service implementation, passing along the
 * caller's EntityManager and CommercialEntityModelFactory. Every call builds a new instance, so
 * this factory never hands the same service object to two callers.
 */
package oracle.communications.ordermanagement.entity;

import oracle.communications.ordermanagement.entity.account.impl.AccountServiceImpl;
import oracle.communications.ordermanagement.entity.account.impl.AddressServiceImpl;
import oracle.communications.ordermanagement.entity.account.impl.BillingProfileServiceImpl;
import oracle.communications.ordermanagement.entity.account.impl.ContactServiceImpl;
import oracle.communications.ordermanagement.entity.account.impl.PaymentMethodServiceImpl;
import oracle.communications.ordermanagement.entity.asset.impl.AssetServiceImpl;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.entity.provider.impl.BaseEntityVersionProviderImpl;

/**
 * A factory used to create entity service
 */
public class EntityServiceFactory {
    /**
     * get a desired entity service.
     *
     * @param entityType      entity type
     * @param entityManager   entity manager
     * @param entityModelFactory entity meta model factory
     * @return entity service for that type, null if it is not implemented
     */
    public static EntityService getEntityService(EntityType entityType, EntityManager entityManager,
                                                 CommercialEntityModelFactory entityModelFactory) {
        // A null entityType throws NullPointerException here because the switch dereferences the
        // enum; every current EntityType constant has a case, so the default returning null is
        // reached only if a constant is added without one.
        switch (entityType) {
            case ASSET:
                // Only the asset service receives a BaseEntityVersionProviderImpl and no type
                // name; the five account-family services instead take entityType.toString(), which
                // for this enum is the constant name, such as BILLINGPROFILE.
                return new AssetServiceImpl(entityManager, entityModelFactory, new BaseEntityVersionProviderImpl());
            case ACCOUNT: {
                return new AccountServiceImpl(entityType.toString(), entityManager, entityModelFactory);
            }
            case CONTACT: {
                return new ContactServiceImpl(entityType.toString(), entityManager, entityModelFactory);
            }
            case ADDRESS: {
                return new AddressServiceImpl(entityType.toString(), entityManager, entityModelFactory);
            }
            case BILLINGPROFILE: {
                return new BillingProfileServiceImpl(entityType.toString(), entityManager, entityModelFactory);
            }
            case PAYMENTMETHOD:
                return new PaymentMethodServiceImpl(entityType.toString(), entityManager, entityModelFactory);
            default:
                return null;
        }
    }
}
