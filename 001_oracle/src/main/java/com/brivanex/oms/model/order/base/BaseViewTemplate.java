/*
 * Holds a view template's data namespace, screen stylesheet and print stylesheet, passing the
 * identifier, mnemonic, description and cartridge id to the superclass. createViewRule treats a
 * stylesheet value that is not empty and does not end in ".jsp" as a class name. It loads that
 * class through the current thread's context class loader and instantiates it with its no-argument
 * constructor.
 */
package com.brivanex.oms.model.order.base;

import com.brivanex.oms.model.MnemonicEntity;
import com.brivanex.oms.model.MnemonicEntitySupport;
import com.brivanex.oms.model.order.ViewTemplate;

import java.io.Serializable;

import oracle.communications.ordermanagement.rule.XMLRule;

public class BaseViewTemplate extends MnemonicEntitySupport implements MnemonicEntity, Serializable, ViewTemplate {
    private static final long serialVersionUID = -228526520490233192L;
    
    private final String dataNamespace;
    private final String stylesheet;
    private final String printStylesheet;
    
    public BaseViewTemplate(long viewId, String description, String dataNamespace, String styleSheet, String printStyleSheet, long cartridgeID, String mnemonic) {
    	super(viewId, mnemonic, description, cartridgeID);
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

    /*
     * Instantiates the stylesheet as an XMLRule class, unless it is empty or a JSP page.
     */
    public XMLRule createViewRule() {
    	XMLRule viewRule = null;
    	try{
    		  String ruleName = getStylesheet();
    		  // A null, empty or ".jsp" value skips loading entirely, so the method returns null
    		  // without logging anything.
    		  if (ruleName!=null && !ruleName.equals("") && !ruleName.endsWith(".jsp")) {
    			  Class ruleClass = Thread.currentThread().getContextClassLoader().loadClass(ruleName);
    			  viewRule = (XMLRule) ruleClass.newInstance();
    		  }
    	}catch(Exception x){
    	   // Any failure ends here and null is returned, so callers must handle a null rule.
    	   // Failures include a class that is not found, one with no accessible no-argument
    	   // constructor, or one that does not implement XMLRule (a ClassCastException).
    	   System.err.println("Error loading view rule class["+getStylesheet()+"]");
    	   x.printStackTrace();
    	}
    	return viewRule;
    }
   
}
