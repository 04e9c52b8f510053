/*
 * Resolves a cache node, given by its Fqn, to the matching view node. It turns the node's position
 * in the cache into a mnemonic path and looks that path up under a root view node, all while the
 * solution context for the root's cartridge is entered.
 */
package oracle.communications.ordermanagement.helper;

import com.brivanex.oms.handler.order.cache.CacheMnemonicPathBuilder;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.order.OrderViewTemplate;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

public final class ViewNodeFinder {
	 
	private ViewNodeFinder() {
		
	}
	
	public static ViewNode findViewNode(TreeCache cache, Fqn nodeFqn, ViewNode root) throws CacheException {
		ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
		try {
			sctx.setObject(SolutionContext.enterSolutionContext(root.getCartridgeID()));
			MnemonicPath mnemonicPath = CacheMnemonicPathBuilder.buildMnemonicPathFromCache(cache, nodeFqn);
			ObjectHolder<ViewNode> refViewNode = new ObjectHolder<ViewNode>(null); 
			refViewNode.setObject(root.findDescendant(mnemonicPath));
			// If the root does not contain the path, the search repeats from the root of the
			// metadata's order view template for the root's order type and order source; the
			// result is null when neither search finds it.
			if (refViewNode.getObject() == null ) {
				MetaData metaData = MetaDataManager.getMetaData();
				OrderViewTemplate ordViewTemplate = metaData.getOrderViewTemplate(0L, root.getOrderTypeId(), root.getOrderSourceId());
				refViewNode.setObject(ordViewTemplate.getRootViewNode().findDescendant(mnemonicPath));
			}
			return refViewNode.getObject();
		} finally {
			// The finally block exits the entered context even when path building or the lookup
			// throws.
			SolutionContext.exitSolutionContext(sctx.getObject());
		}
	}
}
