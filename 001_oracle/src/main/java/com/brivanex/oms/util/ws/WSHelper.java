/*
 * Static web-service helpers: they format dates with the formatter DataBaseFormatFactory gives for
 * fixed header 20, read streams into strings, find SOAP attachments by a cid reference, look up
 * users and share one XmlBeans option set. Class initialisation builds the shared XmlOptions and
 * fixed lower and upper Calendar and Date bounds. The Calendar constants are mutable objects
 * shared by every caller.
 */
package com.brivanex.oms.util.ws;

import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.userinfo.UserInfo;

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

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlOptions;

public class WSHelper {
  private static final XmlOptions xmlOptions;
  public static final Calendar MIN_CAL;
  public static final Date MIN_DATE;
  public static final Calendar FAR_FUTURE_CAL;
  public static final Date FAR_FUTURE_DATE;
  
  static {
    // On load, comments and whitespace-only text are dropped and text buffers trimmed;
    // setUnsynchronized makes XmlBeans skip its internal locking during loads.
    xmlOptions = new XmlOptions().setLoadStripComments().setLoadTrimTextBuffer()
        .setLoadStripWhitespace().setUnsynchronized();

    Calendar minCal = Calendar.getInstance();
    // Millisecond 0 is the Unix epoch, so MIN_DATE is midnight UTC on 1 January 1970, whatever the
    // default time zone.
    minCal.setTimeInMillis(0);
    MIN_CAL = minCal;
    MIN_DATE = minCal.getTime();
    
    Calendar farFutureCal = Calendar.getInstance();
    // Calendar months are zero-based, so this gives 1 February of the current year plus 2000;
    // hour, minute and second stay at the time of class loading.
    farFutureCal.set(farFutureCal.get(Calendar.YEAR) + 2000, 1, 1);
    FAR_FUTURE_CAL = farFutureCal;
    FAR_FUTURE_DATE = farFutureCal.getTime();
  }

  public static final String calendarToRequestDate(final java.util.Date inputDate) {
    // fixed header 20 is the date/time data type
    DataType dateDataType =  FixedHeader.getFixedHeader(20);
    DataValue dataValue = new DVDateTime( dateDataType, inputDate);
    // Wrapping the date in a DataValue of the date/time type lets the factory pick the matching
    // formatter and render it.
    return DataBaseFormatFactory.instance().createDataFormat(dateDataType).format(dataValue);
  }

  public static final String calendarToRequestDate(final java.util.Calendar inputDate) {
    // Only the instant from getTime is passed on, so the Calendar's own time zone does not reach
    // the formatter.
    return calendarToRequestDate( inputDate.getTime());
  }

  public static final String calendarToRequestDate(final java.util.Date inputDate, final String fixedHeaderName) {
      // Produces the same string as the single-argument Date overload.
      return calendarToRequestDate( inputDate);
  }

  /**
   * Reads the specified InputStream as a String,
   * using the platform default encoding.
   * 
   * Note you should NOT close the InputStream that's passed in to this method.
   */
  public static String getInputStreamAsString(final InputStream is) throws IOException {
    final InputStream inputStream = new BufferedInputStream(is);
    // The reader is never closed, so the caller's stream stays open, though bytes read ahead into
    // the buffer are consumed; an empty stream yields "".
    final InputStreamReader reader = new InputStreamReader(inputStream);
    final StringBuffer result = new StringBuffer();
      
    char[] buf = new char[4096];
    
    int n;
      
    while ((n = reader.read(buf)) != -1) {
      // The reader decodes across chunk boundaries, so a multi-byte character split across
      // reads stays intact.
      result.append(buf, 0, n);
    }
      
    return result.toString();
  }
  
  /**
   * Retrieves the appropriate SOAP AttachmentPart
   * using the specified "cid:" reference.
   */
  public static AttachmentPart getSwaRefAttachmentContentId(String swaRefValue, Collection<AttachmentPart> attachments) throws Exception {
    // For "cid:abc" the prefix is "<abc", which matches a content id of exactly "<abc>" or one
    // starting with "<abc="; without "cid:" the prefix is just "<".
    String swaRef = "<" + StringUtils.substringAfter(swaRefValue, "cid:");
    String swaRefEquals = swaRef + ">";
    String startsWithValue = swaRef + "=";
    
    // The first match in the collection's iteration order wins; parts with a null content id are
    // skipped.
    for (AttachmentPart attachment : attachments) {
      if (attachment.getContentId() != null &&
          (attachment.getContentId().equals(swaRefEquals) || attachment.getContentId().startsWith(startsWithValue))) {
        
        return attachment;
      }
    }
    
    // Null means no attachment matched the reference.
    return null;
  }
  
  public static UserInfo getUserInfo(final String name) {
    return MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(name);
  }

  public static SOAPFactory createSoapFactory() throws SOAPException {
    // A new factory is requested on each call; nothing is cached.
    return SOAPFactory.newInstance();
  }

  public static XmlOptions getXmlOptions() {
    // The same instance goes to every caller, so changing it alters loading everywhere.
    return xmlOptions;
  }
  
  
}
