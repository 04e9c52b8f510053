package oracle.communications.ordermanagement.util.date;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import oracle.communications.ordermanagement.util.locale.I18NResources;
import oracle.communications.ordermanagement.util.validation.exception.InvalidDataValueException;

import org.apache.xmlbeans.GDate;

/**
 * DateFormat for a date only value (no time of day) according the XML Schema date built-in
 * type.
 */
public class XMLDateFormat {

  // DateTimeFormat strings
  protected static final String DATE_FORMAT = "yyyy'-'MM'-'dd";

  // XML Schema's TZ representation: a signed hh:mm offset, or Z for
  // universal (UTC/GMT) time.
  protected static final String TZ_FORMAT = "(('+' | '-') hh ':' mm) | 'Z'";

  // Date XML Schema Representation
  private static final String SCHEMA_DATE_FORMAT = DATE_FORMAT + TZ_FORMAT;

  /**
   * Quotes around '-' keep the separators literal. Subclasses override this to change the pattern
   * that is tried first.
   */
  protected DateFormat getXmlDateFormat() {
    return I18NResources.getDateFormat(DATE_FORMAT,true);
  }

  /**
   * Parse the given value to a {@link Date}.
   * 
   * @param value
   *        Schema DateTime String.
   * @return Parsed value. Null if value is null.
   */
  public Date parseDate(String value) {
    return parseDate(value, getXmlDateFormat());
  }

  private Date parseDate(String value, DateFormat theDateFormat) {
    Date result = null;

    // A null or blank value yields null rather than an error.
    if (value != null && !value.trim().equals("")) {
      try {
        result = theDateFormat.parse(value);
      } catch (ParseException ex) {
        // Try parsing Schema type dateTime value before throwing an
        // exception
        try {
          // When the pattern does not match, XMLBeans GDate parsing is tried next. Any failure
          // there is wrapped with the original value.
          result = parseSchemaDate(value);
        } catch (Exception x) {
          throw new InvalidDataValueException("Invalid date or date/time value[" + value + "].", x);
        }
      }
    }

    return result;
  }

  protected Date parseSchemaDate(String value) {
    GDate gDate = new GDate(value);

    // A value that carries a time of day is rejected, even if it is a valid GDate, because this
    // format is date only.
    if (!gDate.isValid() || gDate.hasTime()) { // invalid or a time value
      // found
      throw new InvalidDataValueException("Invalid value[" + value + "]. " + "Expected value in the format "
          + SCHEMA_DATE_FORMAT);
    } else {
      return gDate.getDate();
    }
  }

  /**
   * Returns a simplified format pattern that can be passed to an instance of the
   * {@link java.text.SimpleDateFormat} class to convert a date String to a Date value. The current
   * default implementation returns the pattern <code>yyyy-MM-dd</code>.
   * 
   * @return {@link java.text.SimpleDateFormat} compatible pattern.
   * @see getXmlDateFormat
   */
  public String toPattern() {
    // Stripping the quotes turns "yyyy'-'MM'-'dd" into "yyyy-MM-dd".
    return DATE_FORMAT.replace("'", "");
  }
}
