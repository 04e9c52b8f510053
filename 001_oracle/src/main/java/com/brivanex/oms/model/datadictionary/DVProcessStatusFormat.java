/*
 * Displays process-status values. A DVMnemonic shows its description unless it is null or its
 * mnemonic is "n/a" in any letter case, and either of those shows as empty; any other value is
 * shown through String.valueOf.
 */
package com.brivanex.oms.model.datadictionary;

import java.util.Locale;

public class DVProcessStatusFormat extends DVTextFormat
{
    private static final String N_A_MNEMONIC = "n/a";

    DVProcessStatusFormat(Locale locale)
    {
        super(locale);
    }
    
    @Override
    public String format(DataValue dataValue)
    {
        if (dataValue != null)
        {
        
            if (!(dataValue instanceof DVMnemonic))
               return String.valueOf(dataValue);
            
            DVMnemonic mnemonicValue = (DVMnemonic) dataValue;
            if (!mnemonicValue.isNull() && !N_A_MNEMONIC.equalsIgnoreCase(mnemonicValue.getMnemonic()))
                return ((DVMnemonic) dataValue).getDescription();
        }
        return "";
    }
}
