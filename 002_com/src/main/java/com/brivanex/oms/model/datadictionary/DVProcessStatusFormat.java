package com.brivanex.oms.model.datadictionary;

public class DVProcessStatusFormat extends DVTextFormat {

    private static final long serialVersionUID = -3327033413292264940L;
    private static final String N_A_MNEMONIC = "n/a";

    /**
     * Package-private, so outside this package instances come from DataFormatFactory, which uses
     * this format for fixed type 6.
     */
    DVProcessStatusFormat() {
    }

    /**
     * Returns the description of a mnemonic value, or an empty string for a null
     * value or the "n/a" mnemonic. Other values are converted with String.valueOf.
     */

    public String format(DataValue dataValue) {
        // A non-mnemonic value goes through String.valueOf, so it is shown as its toString() and
        // not as a description.
        if (dataValue != null) {
            if (!(dataValue instanceof DVMnemonic)) {
                return (String.valueOf(dataValue));
            } else {
                DVMnemonic mnemonicValue = (DVMnemonic)dataValue;
                // The "n/a" check ignores case, so "N/A" also shows as empty.
                if ((!mnemonicValue.isNull()) && !N_A_MNEMONIC.equalsIgnoreCase(mnemonicValue.getMnemonic()))
                    return (mnemonicValue.getDescription());
            }
        }
        return "";
    }
}
