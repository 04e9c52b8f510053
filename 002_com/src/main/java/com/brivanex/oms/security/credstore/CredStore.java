package com.brivanex.oms.security.credstore;

import java.util.concurrent.atomic.AtomicReference;

import oracle.security.jps.JpsException;
import oracle.security.jps.service.JpsServiceLocator;
import oracle.security.jps.service.ServiceLocator;
import oracle.security.jps.service.credstore.CredentialStore;

/**
 * Holds one JPS credential store for the whole process, looked up on first use and reused after
 * that.
 */
public final class CredStore
{
	
	private static AtomicReference<CredentialStore> store = new AtomicReference<CredentialStore>();
	
	private static CredentialStore setCredentialStore(CredentialStore credentialStore)
	{
		// Only the first store to arrive is kept; a thread that loses the race gets the stored
		// instance and its own lookup is dropped.
		return store.compareAndSet(null, credentialStore) ? credentialStore : store.get();
	}
	
	private static CredentialStore createCredentialStore() throws JpsException
	{
		ServiceLocator locator = JpsServiceLocator.getServiceLocator();
		return (CredentialStore)locator.lookup(CredentialStore.class);
	}
	

	/**
	 * Returns the shared JPS credential store, looking it up on first use.
	 * 
	 * @return the JPS credential store
	 * @throws JpsException if the credential store cannot be looked up
	 */
	public static CredentialStore getJPSCredentialStore() throws JpsException
	{
		CredentialStore storeImpl = store.get();
		// Two threads may both look up a store at first use, but both end up returning the same
		// instance.
		return storeImpl != null ? storeImpl : setCredentialStore(createCredentialStore());		
	}
	
}
