/*
 * Master order template node for the root of a complex type. It is wrapped in a
 * VirtualRootDataType whose mnemonic is the complex type's name. It adds no segment of its own to
 * the mnemonic path and reuses its master parent's path. Keys are looked up through the complex
 * type manager while a solution context for this node's cartridge is entered, then cached.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.metasolv.oms.orderModel.x2002.x06.x25.KeyDefType;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.jaxen.XPath;

public class ComplexRootMasterOrderTemplateNode extends AbstractComplexMasterOrderTemplateNode {
	
	private static final long serialVersionUID = -2798508544347672238L;
	private final ComplexType type;
	private Collection<XPath> keys;
	
	/**
	 * Constructor
	 * 
	 * @param motNode
	 * @param type
	 * @param cartridgeId
	 */
	public ComplexRootMasterOrderTemplateNode(final MasterOrderTemplateNode motNode, final ComplexType type, final long cartridgeId) {
		// we need a new data type object here such that it has the correct mnemonic
		
		super(motNode, new VirtualRootDataType(motNode.getDataType(), type, cartridgeId), cartridgeId);
		this.type = type;
	}

	@Override
	public MnemonicPath getMnemonicPath() {
		// Requires a master parent; with none, this call throws NullPointerException. The root and
		// its parent therefore share the same mnemonic path.
		return this.getMotParent().getMnemonicPath();
	}
	
	/**
	 * Returns the list of XPaths to the elements that, collectively, identify this object
	 * 
	 * @return
	 */
	@Override
	public Collection<XPath> getKeys() {
		
		// Null means not yet computed; the lookup, and the context entry and exit around it,
		// happen only on the first call.
		if (this.keys == null) {
			
			// The holder starts at null, so if entering the context throws, the finally block
			// passes null to exitSolutionContext.
			final ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
			
			try {
				
				sctx.setObject(SolutionContext.enterSolutionContext(getCartridgeID()));
			
				final ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
		
				// The key definition is resolved by the complex type manager from the type, not
				// read from the type object directly.
				final KeyDefType keyDef = complexTypeMgr.getComplexTypeKeyDef(type);
				
				if (keyDef == null) {
		
					keys = Collections.emptyList();
		
				} else {
		
					keys = createKeys(keyDef);
				}
			
			} finally {
				
				// Runs even when the key lookup throws, so the context entered above is always
				// left.
				SolutionContext.exitSolutionContext(sctx.getObject());
			}
		}
		
		return this.keys;
	}

}
