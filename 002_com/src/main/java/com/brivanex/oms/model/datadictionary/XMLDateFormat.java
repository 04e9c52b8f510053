package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.DateUtil;
import com.brivanex.oms.util.I18NResources;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDate;

/**
 * Parses and formats date-only values as yyyy-MM-dd, falling back to XML Schema date notation.
 */
public class XMLDateFormat extends XMLDataFormat {
    private final static long serialVersionUID = -7322417313160928620L;
    private static final Log LOG = LogFactory.getLog(XMLDateFormat.class);
    protected static final String DATE_FORMAT = "yyyy'-'MM'-'dd";
    protected static final String TZ_FORMAT = "(('+' | '-') hh ':' mm) | 'Z'";
    private static final String SCHEMA_DATE_FORMAT = DATE_FORMAT + TZ_FORMAT;
    private static final String OMS_DB_DATE_FORMAT = "yyyy.MM.dd.HH:mm:ss"; 

    protected DateFormat getXmlDateFormat()
    {
        return I18NResources.getDateFormat(DATE_FORMAT, true); //just date
    }

    protected DataValue createDataValue(DataType dataType, Date date) {
        return new DVDate(dataType, date);
    }

    protected DataValue createDataValue(DataType dataType, String date) {
        return new DVDate(dataType, date);
    }

    @Override
    public DataValue parse(String text, DataType dataType) {
        
        // Null, empty and whitespace-only text give a DataValue holding a null string instead of
        // failing.
        if (text == null || text.trim().equals("")) {
            return createDataValue(dataType, (String) null);
        }

        //Account for the fact that the column could be marked as a date even if it contains sysdate, we should
        //put up with that fact.
        if(text.indexOf("sysdate") >= 0){
            // Any text containing "sysdate" is kept as raw text without validating the date.
            return createDataValue(dataType, text);
        }

        Date date = parseDate(text);
        return createDataValue(dataType, date);
    }

    /**
    * This method will have fall back strategy. It will parse the value based on the default format
    * mentioned, if it fails, will parse assuming the format is in schema notation with TZ
    * @param text
    * @return
    */
    public Date parseDate(String text) 
    {
        return parseDate(text, getXmlDateFormat());
    }
   
  
        
    /**
    * This method will have fall back strategy. It will parse the value based on the default format
    * mentioned, if it fails, will parse assuming the format is in schema notation with TZ
    * @param text
    * @param theDateFormat
    * @return
    */
    private Date parseDate(String text , DateFormat theDateFormat)
    {
        if (text == null || text.trim().equals("")) {
            return null;
        }

        Date date;
 
        try
        {
            // A lenient DateFormat may accept more than the exact pattern; only a ParseException
            // triggers the schema fallback.
            date = theDateFormat.parse(text);
        } 
        catch (ParseException ex)
        {
           //Try to parse the Date assuming it as It could be in Schema format
            try
            {
                // parseSchemaDate wraps its failures in RuntimeException, which the catch below
                // turns into InvalidDataValue.
                date = parseSchemaDate(text);
            } catch (RuntimeException x) {
                throw new InvalidDataValue("Invalid date or date/time value["
                                + text + "].", x);
            }
        }
        return date;
    }
    
    /**
     * Dates are reformatted from the stored form rather than copied verbatim.
     */
    public boolean formatsWithoutEscapes() {
        return false;
    }

    /**
     * Reads value text in yyyy.MM.dd.HH:mm:ss form and re-emits it in the XML pattern; null yields
     * "" because parseDate returns null for empty text.
     */
    public String formatAndEscape(Object value) {
        Date date = null; 
        if(value == null) {
           date = parseDate("",  I18NResources.getDateFormat(OMS_DB_DATE_FORMAT, true));
        }else {
           date = parseDate(value.toString(), I18NResources.getDateFormat(OMS_DB_DATE_FORMAT, true));
        }
        return formatDate(date);
    }

    public void formatAndEscape(Object value, Appendable toAppendTo) {
        try {
            toAppendTo.append(formatAndEscape(value));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public DataValue parse(String text, ParsePosition parsePosition) {
        throw new UnsupportedOperationException("This method should not be called.");
    }

    public String format(DataValue dataValue) {
        if (dataValue == null || dataValue.isNull()) {
            return "";
        }
        return formatDate(((DVDate) dataValue).getValue());
    }
    /**
     * Writes nothing when DateUtil rejects the date, mirroring the "" result of formatDate.
     */
    public void formatDate(Date date, Appendable toAppendTo) {
        if (DateUtil.isValidOMSDate(date)) {
            try {
                toAppendTo.append(getXmlDateFormat().format(date));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    public String formatDate(Date date) {
        if (DateUtil.isValidOMSDate(date)) {
            return getXmlDateFormat().format(date);
        }
        return "";
    }

    /**
     * A value with a time part is rejected because xs:date allows no time. Every failure,
     * including that rejection, is logged and rethrown as RuntimeException.
     */
    protected Date parseSchemaDate(String dateText) {
        try {
            GDate date = new GDate(dateText);
            /*
             * xs:date values cannot include a time indicator
             */
            if (!date.isValid() || date.hasTime()) {
                throw new InvalidDataValue("Invalid value[" + dateText
                        + "]. Expected value in the format " + SCHEMA_DATE_FORMAT);
            }
            return date.getDate();
        } catch (Exception x) {
            LOG.error("Failed to parse schema date", x);
            throw new RuntimeException(x);
        }
    }

}
