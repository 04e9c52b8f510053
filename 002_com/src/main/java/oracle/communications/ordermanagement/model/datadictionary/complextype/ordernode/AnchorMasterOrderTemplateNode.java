package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.util.Collection;

/**
 * Master order template instance representing a node which anchors a ComplexType within an OrderitemType or another ComplexType.
 * This node is the parent node for all nodes below it which in the ComplexType, however it is linked to the parent of its ComplexType node.
 * 
 */
public class AnchorMasterOrderTemplateNode extends AbstractAnchorMasterOrderTemplateNode {

    private static final long serialVersionUID = -5376850249913596178L;

    /** The node ORderTemplateNode which acts as the parent of all ComplexType nodes */
    final ComplexRootMasterOrderTemplateNode complexRootNode;
    /** The XPath representation of this nodes mnemonic */
    private String xPathMnemonic = null;
    /** The MnemonicPath of this node and its parent. */
    private MnemonicPath mnemonicPath = null;

    /**
     * Creates a new AnchorMasterOrderTemplateNode instance.
     * 
     * @param otNode The OrderTemplateNode instance which defines the attribute.
     * @param complexRootNode The parent node of all other nodes within the ComplexType.
     */
    public AnchorMasterOrderTemplateNode(MasterOrderTemplateNode otNode, ComplexRootMasterOrderTemplateNode complexRootNode) {

        // Placed between the parent attribute and the complex type's children, which are
        // re-parented below.
        super(otNode, true, false);
        this.complexRootNode = complexRootNode;
        // The root node and all its children point up to this anchor, so mnemonic paths built
        // upward skip the intermediate complex type node.
        this.complexRootNode.setMotParent(this);
        // Re-parent the children of the ComplexType node so they reference this node and not the intermediate ComplexType node
        for (MasterOrderTemplateNode otChildNode : this.complexRootNode.getMotChildrenDef()) {
            // Only children present at construction are re-parented; later additions keep their
            // old parent.
            otChildNode.setMotParent(this);
        }
    }

    
    
    @Override
    public Collection<MasterOrderTemplateNode> getMotChildrenDef() {

        // Child lookups go to the complex root, so the anchor exposes the complex type's children
        // as its own.
        return this.complexRootNode.getMotChildrenDef();
    }

    
    @Override
    public MasterOrderTemplateNode findMotDescendant(MnemonicPath path, long cartridgeID) {

        return this.complexRootNode.findMotDescendant(path, cartridgeID);
    }

    
    
    @Override
    public MasterOrderTemplateNode findMotChild(String mnemonic, String typeName, String typeNs, long cartridgeID) {

        return this.complexRootNode.findMotChild(mnemonic, typeName, typeNs, cartridgeID);
    }

    
    @Override
    public MasterOrderTemplateNode findMotChildDef(String mnemonic, long cartridgeID) {

        return this.complexRootNode.findMotChildDef(mnemonic, cartridgeID);
    }

    @Override
    public String getRelativePath() {

        // Built once and cached, so later changes to the type name or namespace are not reflected.
        if (this.xPathMnemonic == null) {
            StringBuilder mnemonicBuilder = new StringBuilder(getMnemonic());
            // The mnemonic is qualified with a type predicate so that anchors of different types
            // under one attribute get distinct paths.
            mnemonicBuilder.append("[@").append("type").append("='{");
            mnemonicBuilder.append(getComplexTypeNamespace()).append("}").append(getComplexTypeName()).append("']");
            this.xPathMnemonic = mnemonicBuilder.toString();

        }

        return this.xPathMnemonic;
    }

    @Override
    public String getComplexTypeName() {

        return this.complexRootNode.getComplexTypeName();
    }

    @Override
    public String getComplexTypeNamespace() {

        return this.complexRootNode.getComplexTypeNamespace();
    }
    
    @Override
    public MnemonicPath getMnemonicPath() {

        // Cached on first use; setting the parent afterward does not update the path.
        if (this.mnemonicPath == null) {
            String mnemonic = getRelativePath();
            this.mnemonicPath = new MnemonicPath(mnemonic);

            MasterOrderTemplateNode parent = getMotParent();
            // Without a parent the path holds only this node's relative path.
            if (parent != null) {

                this.mnemonicPath = this.mnemonicPath.prepend(parent.getMnemonicPath());
            }
        }

        return this.mnemonicPath;


    }
}
