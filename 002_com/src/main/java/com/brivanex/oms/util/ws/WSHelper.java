/*
 * Static helpers for web-service handling: formatting dates the way the order-completion-date
 * header formats them, reading a stream into a string, finding a SOAP attachment from a swaRef
 * value, looking up user info, creating a SOAPFactory, and handing out shared XMLBeans load
 * options. All three calendarToRequestDate overloads end up in the Date version. Two boundary
 * moments are fixed when the class loads: the epoch, and a date in the current year plus 2000.
 */
package com.brivanex.oms.util.ws;

import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.FixedHeader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlOptions;

public class WSHelper
{

    /**
     * One instance is shared by every caller through getXmlOptions; setUnsynchronized turns off
     * XMLBeans synchronization for objects loaded with these options.
     */
    private static final XmlOptions xmlOptions = new XmlOptions().setLoadStripComments()
            .setLoadTrimTextBuffer()
            .setLoadStripWhitespace()
            .setUnsynchronized();

    public static final Calendar MIN_CAL;
    public static final Date MIN_DATE;
    public static final Calendar FAR_FUTURE_CAL;
    public static final Date FAR_FUTURE_DATE;

    static
    {
        Calendar cal = Calendar.getInstance();
        // Millisecond 0 is the Unix epoch, so MIN_DATE is the same instant whatever the default
        // time zone, while MIN_CAL carries that zone.
        cal.setTimeInMillis(0L);

        MIN_CAL = cal;
        MIN_DATE = cal.getTime();

        // A fresh instance is needed here, because changing cal again would also shift MIN_CAL,
        // which refers to the same mutable object.
        cal = Calendar.getInstance();
        // Only the year, month and day are set, so the hour, minute, second and millisecond of
        // class-load time remain in FAR_FUTURE_CAL.
        cal.set(cal.get(Calendar.YEAR) + 2000, Calendar.FEBRUARY, 1);

        FAR_FUTURE_CAL = cal;
        FAR_FUTURE_DATE = cal.getTime();
    }

    public static final String calendarToRequestDate( Date inputDate )
    {
        // The data type of the ORDER_COMPLETION_DATE fixed header selects the format, so every
        // overload produces that header's date text.
        DataType dateDataType = FixedHeader.getFixedHeader(FixedHeader.ORDER_COMPLETION_DATE);
        DataValue dataValue = new DVDateTime( dateDataType, inputDate );
        return DataBaseFormatFactory.instance().createDataFormat(dateDataType).format(dataValue);
    }

    /**
     * Converts a Calendar to the request date format.
     * 
     * @param inputDate the java.util.Calendar to convert
     * @return the formatted date
     */
    public static final String calendarToRequestDate( Calendar inputDate )
    {
       // A null Calendar fails here with a NullPointerException before any formatting happens.
       return calendarToRequestDate( inputDate.getTime() );
    }

    /**
     * Converts a Date to the request date format; the fixed header name is ignored.
     * 
     * @param inputDate the java.util.Date to convert
     * @return the formatted date
     */
    public static final String calendarToRequestDate( Date inputDate, String fixedHeaderName )
    {
       return calendarToRequestDate( inputDate );
    }
    
    /**
     * The stream is read to its end but is not closed here; the caller still owns it.
     */
    public static String getInputStreamAsString( InputStream is ) throws IOException
    {
        InputStream lInputStream = new BufferedInputStream( is );
        InputStreamReader lReader = new InputStreamReader( lInputStream );

        StringBuffer result = new StringBuffer();
        char[] buf = new char[4096];

        int n;
        // The reader decodes with the platform default charset across chunk boundaries, so a
        // multi-byte character split across reads stays intact.
        while( ( n = lReader.read( buf ) ) != -1 )
            result.append( buf, 0, n );

        return result.toString();
    } 
    
    public static AttachmentPart getSwaRefAttachmentContentId( String swaRefValue, Collection<AttachmentPart> attachments )  throws Exception 
    {
        // For "cid:part1" this builds "<part1", which matches a content ID of exactly "<part1>" or
        // one that begins with "<part1=".
        String swaRef         = '<' + StringUtils.substringAfter( swaRefValue, "cid:");
        String swaRefEquals   = swaRef + '>';
        String startsWithValue= swaRef + '=';
        
        for (AttachmentPart attachment: attachments)
        {
            // Attachments without a content ID are skipped, and the first match in iteration order
            // is returned.
            if( attachment.getContentId() != null && 
                ( attachment.getContentId().equals( swaRefEquals ) || attachment.getContentId().startsWith( startsWithValue ) )) 
            {
                return attachment;
            }
        }
        // When no attachment matches, the result is null rather than an exception.
        return null;           
    }      
    
    public static UserInfo getUserInfo( String name )
    {
        return MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(name);
    }  
    

    public static SOAPFactory createSoapFactory() throws SOAPException
    {
        // Each call obtains a new factory from SOAPFactory.newInstance; nothing is cached here.
        return SOAPFactory.newInstance();
    }

    /*
     * Shared load options that strip comments and whitespace and are set unsynchronized.
     */
    public static XmlOptions getXmlOptions()
    {
        // The same object is returned every time, so any option a caller sets on it changes the
        // options for every other caller.
        return xmlOptions;
    }    
}
