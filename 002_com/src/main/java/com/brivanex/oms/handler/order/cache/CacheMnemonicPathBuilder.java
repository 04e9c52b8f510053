package com.brivanex.oms.handler.order.cache;

import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.util.ArrayList;
import java.util.List;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;

/**
 * Helper class for building out MnemonicPath objects from a cached item.
 * 
 *
 */
public final class CacheMnemonicPathBuilder
{
	private final transient TreeCache cache;
	private final transient Fqn nodeFqn;
	private final transient List<String> paths = new ArrayList<String>();

	/**
	 * Private constructor; use buildMnemonicPathFromCache.
	 * 
	 * @param cache TreeCache instance
	 * @param nodeFqn Fqn of the node.
	 */
	private CacheMnemonicPathBuilder(final TreeCache cache, final Fqn nodeFqn)
	{
		this.cache = cache;
		this.nodeFqn = nodeFqn;
	}
	
	/**
	 * Returns the MnemonicPath object.
	 * 
	 * @return {@link MnemonicPath}
	 * @throws CacheException if a cache-related error occurred.
	 */
	protected MnemonicPath getMnemonicPath()
		throws CacheException
	{
		// The walk recurses up the tree before adding this node's path, so paths end up ordered
		// from the topmost non-root index node down to nodeFqn.
		visitIndexNode(nodeFqn);
		return new MnemonicPath(paths);
	}

	/**
	 * Retrieves an index node from the cache. The root index node
	 * is not visited.
	 * 
	 * @param fqn Fqn of the given node.
	 * @throws CacheException if a cache-related error occurred.
	 */
	private void visitIndexNode(final Fqn fqn) 
		throws CacheException 
	{
		Node cacheNode = null;
		if (fqn != null)
		{
			// Index and type nodes alternate in the Fqn: an index node's parent is a type node,
			// whose parent is again an index node.
			final Node node = cache.get(fqn);
			/*
			 * ignore root index node.
			 */
			if (node != null && !node.getName().toString().equals("0"))
			{
				cacheNode = node;
			}  
		}
		if (cacheNode != null)
		{
			/*
			 * Get type clause of current index node (if any);
			 */
			final String typeClause = getIndexNodeType(cacheNode);
			/*
			 * Visit parent type (if any)
			 */
			final String mnemonic = visitTypeNode(fqn.getParent());	
			/*
			 * Add to the path.
			 */
			final StringBuilder pathBuilder = new StringBuilder();
			if (mnemonic != null) {
				pathBuilder.append(mnemonic);
			}
			if (typeClause != null) {
				pathBuilder.append(typeClause);
			}
		    final String path = pathBuilder.toString();
		    // An index node with no parent type and no complex type adds nothing, so the list
		    // never holds empty strings.
		    if (path.length() > 0) {
		    	this.paths.add(path);
		    }
		}
	}

	/**
	 * Retrieves the type node from the cache and visits the index
	 * node associated with the type node.
	 * 
	 * @param fqn
	 * @return String mnemonic
	 * @throws CacheException if a cache-related error occurred.
	 */
	private String visitTypeNode(final Fqn fqn)
		throws CacheException
	{
		String mnemonic = null;
		if (fqn != null)
		{
			final Node node = cache.get(fqn);
			if (node != null)
			{
				// The type node's own name is used as the mnemonic for the path step below it.
				mnemonic = node.getName().toString();
				/*
				 * Visit the parent index node.
				 */
				visitIndexNode(fqn.getParent());
			}
		}
		return mnemonic;
	}
	
	/**
	 * Returns the complex type (if any) associated with the index
	 * node.
	 * 
	 * @param node {@link Node}
	 * @return String type clause.
	 * @throws CacheException if a cache-related error occurred.
	 */
	private String getIndexNodeType(final Node node) 
		throws CacheException
	{
		String typeClause = null;
		if (node != null)
		{
			/*
			 * Check to see if cached index node is referenced.
			 */
			final Fqn referencedNodeFqn = (Fqn) node.
				get("referencedFqn");

			Long complexTypeId = null;
			
			// When the index node references another node, only the referenced node's
			// complexRootId is read and the node's own value is ignored.
			if (referencedNodeFqn != null)
			{
				/*
				 * Use the complex type of the referenced node.
				 */
				final Node referencedCacheNode = cache.get(referencedNodeFqn);
				// The referenced node is assumed to be present; a missing node here throws
				// NullPointerException.
				complexTypeId = (Long) referencedCacheNode.
					get("complexRootId");
			}
			else
			{
				/*
				 * Node is not referenced.
				 */
				complexTypeId = (Long) node.
					get("complexRootId");
			}
		
			 if (complexTypeId != null)
			 {
				 final NamespaceManager namespaceMgr = 
				 	ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
				 final String complexTypeName = 
					 namespaceMgr.getComplexTypeNameById(complexTypeId);
				 final String complexTypeNs = 
					 namespaceMgr.getComplexTypeNamespaceById(complexTypeId);	
				 
				 // Builds a type predicate, for example namespace urn:x and name Foo give
				 // [@type='{urn:x}Foo'].
				 final StringBuilder pathBuilder = new StringBuilder();
				 pathBuilder.append("[@").append("type").
					append("='{");
				 pathBuilder.append(complexTypeNs).append("}").
					append(complexTypeName).append("']");
				 typeClause = pathBuilder.toString();
			}
		}
		
		return typeClause;
	}    
	
	/**
	 * Builds a MnemonicPath object from a cached item.
	 * 
	 * @param cache TreeCache instance
	 * @param nodeFqn Fqn of the cached item.
	 * @return {@link MnemonicPath}
	 * @throws CacheException if a cache-related error occurred.
	 */
	public static MnemonicPath buildMnemonicPathFromCache(
		final TreeCache cache, final Fqn nodeFqn)
		throws CacheException
	{
		final CacheMnemonicPathBuilder builder = 
			new CacheMnemonicPathBuilder(cache, nodeFqn);
		return builder.getMnemonicPath();
	}
}
