/*
 * Converts ten-digit phone values between stored digit strings and a "(123)456-7890" display form.
 * parse keeps the digits, drops parentheses, hyphens and spaces, rejects any other character, and
 * builds a DVPhone only when exactly ten digits remain. format masks the value's string form
 * through maskPhone and returns an empty string for null values. Position-based parsing is
 * unsupported.
 */
package com.brivanex.oms.model.datadictionary;

import java.text.ParsePosition;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DVPhoneFormat extends DataFormat
{
    private final int PHONE_LENGTH = 10;

    private Locale locale = null;

    
    public DVPhoneFormat( Locale locale ) 
    {
        this.locale = locale;
    }


    public String maskPhone(String sValue) 
	{
	    // Whitespace-only input gives an empty string.
	    if (sValue.trim().equals("")) 
	    {
	        return "";
	        
	    } 
	    else 
	    {
    		try {
    			Long.parseLong(sValue);
    			// Anything that is not a number of exactly ten characters is returned unchanged.
    			if (sValue.length() != PHONE_LENGTH)
    			    return sValue;
    		} catch (NumberFormatException ex) {
    			return sValue;
    		} 
		
    		// Example: "5551234567" becomes "(555)123-4567".
    		String sNewPhone = "(" + sValue.substring(0,3) + ")" + sValue.substring(3,6) + "-" + sValue.substring(6,10);
    		return sNewPhone;
	    }
	}

    @Override
    public String format(DataValue dataValue)
    {
        return !dataValue.isNull() ? maskPhone(dataValue.toString()) : "";
    }

    @Override
    public DataValue parse(String text, ParsePosition parsePosition)
    {
        throw new UnsupportedOperationException("This method should not be called.");
    }

    @Override
    public DataValue parse(String text, DataType dataType)
    {
        // Null or empty text yields a DVPhone holding that text as-is.
        if (StringUtils.isEmpty(text))
            return new DVPhone(dataType, text);

        StringBuffer strHolder = new StringBuffer();
        int len = text.length();
        for (int i=0; i<len; i++ )
        {
            char ch = text.charAt(i);
            if (Character.isDigit(ch))
                strHolder = strHolder.append(ch);
            else
                if (ch!=')' && ch!='(' && ch!='-' && ch!=' ')
                    throw new InvalidDataValue("Invalid Phone Value: " + text);
        }
        
        // Example: "(555) 123-4567" collects "5551234567" and is accepted, while nine digits are
        // rejected.
        if (strHolder.length() == PHONE_LENGTH)
            return new DVPhone(dataType, strHolder.toString());
        
        throw new InvalidDataValue("Invalid Phone Value: " + text);
    }
}
