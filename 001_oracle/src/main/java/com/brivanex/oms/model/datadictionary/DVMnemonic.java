/*
 * Text value whose toString gives the mnemonic, while the stored text is the description.
 */
package com.brivanex.oms.model.datadictionary;

public class DVMnemonic extends DVText {

	private final String mnemonic;

	public DVMnemonic(DataType dataType, String mnemonic, String description) {
		super(dataType, description);
		this.mnemonic = mnemonic;
	}

	public String getMnemonic() {
		return mnemonic;
	}

	public String getDescription() {
		return getValue();
	}

	public String toString() {
		return mnemonic == null ? "" : mnemonic;
	}
}
