/*
 * Master order template node for a named element inside a complex type. It wraps the given master
 * node in a VirtualDataType built from the element definition, so the mnemonic and other data type
 * settings come from that element. The mnemonic path and the key XPaths are each computed on first
 * call and cached in fields.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.metasolv.oms.orderModel.x2002.x06.x25.KeyDefType;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.oracle.xmlns.communications.ordermanagement.model.NamedElementType;

import java.util.Collection;
import java.util.Collections;

import org.jaxen.XPath;

public class ComplexMasterOrderTemplateNode extends AbstractComplexMasterOrderTemplateNode {

    private static final long serialVersionUID = 3828475268338400863L;
    private final NamedElementType type;
    private MnemonicPath mnemonicPath = null;
    /**
     * Null means not yet computed. After the first getKeys call it holds either an empty list,
     * when the element has no key definition, or the XPaths built from that definition.
     */
    protected Collection<XPath> keys = null;

    public ComplexMasterOrderTemplateNode(final MasterOrderTemplateNode motNode, final NamedElementType type, final long cartridgeId) {
        // we need a new data type object here such that it has the correct mnemonic
        super(motNode, new VirtualDataType(motNode.getDataType(), type, cartridgeId), cartridgeId);
        this.type = type;
    }

    @Override
    public MnemonicPath getMnemonicPath() {

        if (this.mnemonicPath == null) {

            String mnemonic = this.getMnemonic();

            MnemonicPath tmpMnemPath = new MnemonicPath(mnemonic);

            MasterOrderTemplateNode parent = this.getMotParent();

            // A node with no master parent has a one-segment path made of its own mnemonic.
            // Otherwise the parent's full path is prepended, e.g. parent path a/b with mnemonic c
            // gives a path ending in c.
            if (parent == null) {

                this.mnemonicPath = tmpMnemPath;

            } else {

                this.mnemonicPath = tmpMnemPath.prepend(parent.getMnemonicPath());
            }
        }

        return this.mnemonicPath;
    }

    @Override
    public Collection<XPath> getKeys() {

        if (this.keys == null) {

            // Keys are read directly from the element's own key definition, with no solution
            // context needed, unlike the complex root node.
            KeyDefType keyDef = type.getKeyDef();

            if (keyDef == null) {

                keys = Collections.emptyList();

            } else {

                keys = createKeys(keyDef);
            }
        }

        return this.keys;
    }
}
