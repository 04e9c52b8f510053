package oracle.communications.ordermanagement.util.date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DateFormatParser {

  private static final Log LOG = LogFactory.getLog(DateFormatParser.class);

  private DateFormatParser() {
  }

  // The implementation in this class parses a SimpleDateFormat style
  // DateTimeFormat string.
  
  // The implementaiton is somewhat agnostic to Date/Time String Format.  It does however incorporate certain well documented assumptions.
  // - Concrete values for a formatting Literal are embedded between Single
  // Quotes "'". Date/Time Frame Markers are not embedded between Single Quotes
  // "'"
  // - Date/Time Format string is valid.

  public static void visitDateFormat(String dateFormat, DateFormatVisitor dateFormatVisitor) {
    boolean endOfSection = false;
    boolean inLiteralSection = false;
    char lastChar;
    char curChar;
    StringBuilder section = new StringBuilder(); // captures the section of
    // format string in sync with parse.
    dateFormatVisitor.beginFormat(dateFormat);

    // Seeding lastChar with the first character keeps the first pass from closing an empty
    // section, so the first section starts with that character. An empty format string throws
    // StringIndexOutOfBoundsException here.
    lastChar = dateFormat.charAt(0);
    for (int counter = 0; counter < dateFormat.length(); ++counter) {
      curChar = dateFormat.charAt(counter);

      if (inLiteralSection) {
        if (curChar == DateFormatVisitor.LiteralMarker) {
          // end of literal section or escaped embedded quote
          if (counter + 1 < dateFormat.length() && DateFormatVisitor.LiteralMarker == dateFormat.charAt(counter + 1)) {
            // two consecutive single quotes are kept as a quote in the
            // literal section
            section.append(curChar);
            ++counter;
            endOfSection = false;
          } else {
            // a single quote ends the literal section; an empty literal stands for a quote
            if (section.length() == 0) {
              section.append(curChar);
            }
            endOfSection = true;
          }
        } else {
          section.append(curChar);
          endOfSection = false;
        }
      } else {
        // Outside a literal, a run of the same character is one section, so "yyyy" reaches the
        // visitor as a single Year section whose length gives the field width.
        if (curChar == DateFormatVisitor.LiteralMarker) {
          // a single quote closes the current section and begins a literal section
          endOfSection = true;
        } else if (lastChar == curChar) { // duplicate char an embedded section
          endOfSection = false;
          section.append(curChar);
        } else {
          // A change of character closes the current section. The current character then starts
          // the next section, below.
          endOfSection = true;
        }
      }

      if (endOfSection) {
        // The closing section is reported with the current literal flag, so the text that ends a
        // literal is reported as Literal.
        if (section.length() > 0) {
          processEndOfSection(dateFormat, section, inLiteralSection, dateFormatVisitor);
        }
        // a single quote opens or closes a literal section.
        if (curChar == DateFormatVisitor.LiteralMarker) {
          inLiteralSection = !inLiteralSection;
        }

        // reset lastChar in preparation for the next character.
        lastChar = curChar;

        // Reset section buffer
        section = new StringBuilder();
        // the new section starts with the current character, unless it is a quote.
        if (curChar != DateFormatVisitor.LiteralMarker) {
          section.append(curChar);
        }
      } else {
        lastChar = curChar;
      }
    } // end for

    // The last section has no following character to close it, so it is flushed after the loop.
    if (section.length() > 0) {
      processEndOfSection(dateFormat, section, inLiteralSection, dateFormatVisitor);
    }

    dateFormatVisitor.endFormat(dateFormat);
  }

  private static void processEndOfSection(String dateFormat, StringBuilder section, boolean inLiteralSection,
      DateFormatVisitor dateFormatVisitor) {

    if (LOG.isTraceEnabled()) {
      LOG.trace("End of DateTimeFormat Section[" + section + "]");
    }

    if (inLiteralSection) {
      dateFormatVisitor.processSection(dateFormat, DateFormatVisitor.SectionType.Literal, section.toString());
      // This only changes the parameter copy; the caller's flag is not reset by this call.
      inLiteralSection = false;
    } else {
      // Any character that is not a known marker, such as '-' or ':', maps to Literal through the
      // default branch.
      dateFormatVisitor.processSection(dateFormat,
          DateFormatVisitor.SectionType.getSectionTypeForMarker(section.charAt(0)), section.toString());
    }
  }

}
