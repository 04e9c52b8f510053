/*
 * Holds a view's id, mnemonic, description, data namespace and stylesheet names, all fixed at
 * construction. createViewRule treats the stylesheet value as a rule class name and creates an
 * instance of it.
 */
package com.brivanex.oms.model.order.base;

import java.io.Serializable;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.MnemonicEntity;
import oracle.communications.ordermanagement.model.MnemonicEntitySupport;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.rule.XMLRule;

public class BaseViewTemplate extends MnemonicEntitySupport implements MnemonicEntity, Serializable, ViewTemplate
{
    private static final long serialVersionUID = -228526520490233192L;

    private final String dataNamespace;
    private final String stylesheet;
    private final String printStylesheet;

    /**
     * The mnemonic comes last here but is passed to the superclass right after the id.
     */
    public BaseViewTemplate(
            long viewId, 
            String description,
            String dataNamespace,
            String styleSheet,
            String printStyleSheet,
            IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor,
            String mnemonic) {

        super(viewId, mnemonic, description, cartridgeMetaDataAccessor);
        this.dataNamespace = dataNamespace;
        this.stylesheet = styleSheet;
        this.printStylesheet = printStyleSheet;
    }

    public String getDataNamespace() {
        return dataNamespace;
    }

    public String getStylesheet() {
        return stylesheet;
    }

    public String getPrintStylesheet() {
        return printStylesheet;
    }

    // The stylesheet names a rule class unless it is empty or a JSP page
    public XMLRule createViewRule() {
        // Returns null without loading anything when the stylesheet is null or empty, or when it
        // ends in ".jsp"; for example "page.jsp" gives null.
        XMLRule viewRule = null;

        try {
            String ruleName = getStylesheet();
            if (ruleName != null && ( !ruleName.equals(""))
                    && !ruleName.endsWith(".jsp")) {

                // The class is loaded through the calling thread's context class loader; it needs
                // a no-argument constructor and must implement XMLRule. Each call creates a new
                // instance.
                Class<?> ruleClass = 
                    Thread.currentThread().getContextClassLoader().loadClass(ruleName);

                viewRule = (XMLRule) ruleClass.newInstance();
            }
        }
        catch (Exception x) {
            System.err.println("Error loading view rule class[" + getStylesheet() + "]");
            x.printStackTrace();
        }
        return viewRule;
    }

}
