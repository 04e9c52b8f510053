/*
 * Describes an instance fetched through an adapter class, with its parameters, cache scope,
 * timeout, size limit and a key for caching.
 */
package oracle.communications.ordermanagement.rule.def;

import com.brivanex.oms.view.rule.ExternalInstanceAdapter;

import java.util.Map;

public interface ExternalInstanceDef extends InstanceDef {

	public static final int NO_CACHE = 0;
	public static final int NODE_CACHE_SCOPE = 300;
	public static final int SYSTEM_CACHE_SCOPE = 500;

	Class<ExternalInstanceAdapter> getAdapterClass();

	Map getParameters();

	int getCacheScope();

	long getCacheTimeout();

	int getCacheMaxSize();

	Object makeKey();
}
