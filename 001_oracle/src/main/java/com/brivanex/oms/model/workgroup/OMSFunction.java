/*
 * Immutable, serializable pair of a function mnemonic and a startup flag; Workgroup stores these
 * in a map keyed by the mnemonic, so mnemonics must differ to coexist.
 */
package com.brivanex.oms.model.workgroup;

import java.io.Serializable;

/**
 * Encapsulates the definition of an OMS function
 */
public class OMSFunction implements Serializable {
  private final String mnemonic;
  private final boolean startup;

    public OMSFunction(String mnemonic, boolean startup) {
        this.mnemonic = mnemonic;
        this.startup = startup;
    }
    
    public String getMnemonic() {
        return this.mnemonic;
    }
    
    public boolean isStartup() {
        return this.startup;
    }
}
