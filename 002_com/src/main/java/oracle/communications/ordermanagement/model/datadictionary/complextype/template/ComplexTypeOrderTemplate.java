/*
 * Builds the order-specific tree for a complex type. It finds the complex root master node for the
 * given node and type, and wraps it in a root node that carries the given node's order type, order
 * source and cartridge id. That root is placed under a new anchor node, and the root is then
 * linked back to the anchor.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.template;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import java.io.Serializable;

import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AnchorOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.ComplexRootMasterOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.ComplexRootOrderTemplateNode;

public final class ComplexTypeOrderTemplate implements Serializable
{
    private static final long serialVersionUID = -6132718284374703288L;

    private AnchorOrderTemplateNode anchorNode;

    private ComplexRootOrderTemplateNode complexRootNode;

    /**
     * Constructor for building the order tree for the specified type
     * 
     * @param otNode
     * @param typeName
     * @param typeNs
     */
    public ComplexTypeOrderTemplate(OrderTemplateNode otNode, String typeName, String typeNs)
    {
        MasterOrderTemplate mot = MasterOrderTemplate.getInstance();
        ComplexRootMasterOrderTemplateNode cmpxMotRoot = mot.findComplexRootOrderTemplateNode(otNode, typeName, typeNs);
        // The root must be built first because the anchor constructor takes it.
        this.complexRootNode = new ComplexRootOrderTemplateNode(cmpxMotRoot, otNode.getOrderType(), otNode.getOrderSource(), otNode.getCartridgeID());
        this.anchorNode = new AnchorOrderTemplateNode(otNode, this.complexRootNode);
        // The parent link is set only after the anchor exists, which completes the two-way link
        // between root and anchor.
        this.complexRootNode.setParent(this.anchorNode);
    }



    /**
     * Return the root node for the tree.
     * 
     * @return the rootNode
     */
    public ComplexRootOrderTemplateNode getComplexRootNode()
    {
        return this.complexRootNode;
    }

    /**
     * Return the anchor node.
     * 
     * @return the anchorNode
     */
    public AnchorOrderTemplateNode getAnchorNode()
    {
        return this.anchorNode;
    }

}
