/*
 * Turns a parsed field path into a MnemonicPath by dropping its first mnemonic; construction and
 * parsing are left to FieldPathImpl.
 */
package com.brivanex.oms.handler.util;

import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.util.List;

import oracle.communications.ordermanagement.metadata.impl.FieldPathImpl;

/**
 * This class is deprecated, please use oracle.communications.ordermanagement.metadata.impl.FieldPathImpl instead.
 * 
 */
@Deprecated
public class FieldPath extends FieldPathImpl{

    public FieldPath(String param) throws ParameterException {
        super(param);        
    }

    public FieldPath() {
        super();
    }

    /**
     * Keeps every mnemonic after the first, so [a, b, c] becomes [b, c]; an empty list makes
     * subList throw.
     */
    public MnemonicPath toMnemonicPath() {    	
        List<String> mnemonics = this.getMnemonics();
        
        return new MnemonicPath(getMnemonics().subList(1, mnemonics.size()));    	
    }
}
