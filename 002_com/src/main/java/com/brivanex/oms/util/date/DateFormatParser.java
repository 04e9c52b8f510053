package com.brivanex.oms.util.date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DateFormatParser {

    private final static Log log = LogFactory.getLog(DateFormatParser.class);

    private DateFormatParser() {}

    /**
     * The format must be non-empty: charAt(0) throws on an empty string.
     */
    public static void visitDateFormat(String dateFormat, final DateFormatVisitor dateFormatVisitor) {
        StringBuilder section = new StringBuilder();

        dateFormatVisitor.beginFormat(dateFormat);
        // Keep track of when we are in a literal section and when we are not processing a literal section
        boolean inLiteralSection = false;
        // Starting with the first character makes the first iteration continue the first section
        char lastChar = dateFormat.charAt(0);

        for(int counter=0; counter < dateFormat.length(); counter++) {
            char curChar = dateFormat.charAt(counter);

            boolean endOfSection = false;
            if(inLiteralSection) {
                // See if we are at the end or middle of a literal section
                if(curChar == DateFormatVisitor.LiteralMarker) {
                    // If the last character was this character then we found an escaped literal
                    // and should treat is as part of the current section
                    if(lastChar == DateFormatVisitor.LiteralMarker) {
                        section.append(curChar);
                        endOfSection = false;
                    }
                    else {
                        // The closing quote is not kept in either section.
                        endOfSection = true;
                    }
                }
                // The character is part of the current section so just append it to the section
                // string builder.  There is no need to check lastChar
                else {
                    section.append(curChar);
                    endOfSection = false;
                }
            }
            else {
                // See if we are not in a section in which case we can just append the current char
                // to the section or we may need to start a literal section and we should just skip
                // the literal character
                if(lastChar == curChar || section.length() == 0) {
                    endOfSection = false;
                    if(curChar != DateFormatVisitor.LiteralMarker) {
                        section.append(curChar);
                    }
                    // At this point we know we are starting a literal section
                    else {
                        // The quote itself is not appended, so the literal text holds only what
                        // follows it.
                        inLiteralSection = true;
                    }
                }
                // The section is over and we expect either a different character type (not a literal)
                // or an entire different literal digit (year,month, day etc)
                else {
                    endOfSection = true;
                }
            }

            // If we are at the end of a section then we should send the section to the visitor
            // and start with a new section StringBulider
            if(endOfSection) {
                // inLiteralSection is passed by value, so the reset inside processEndOfSection has
                // no effect here; the flag is updated below instead.
                boolean closingLiteral = inLiteralSection;
                processEndOfSection(dateFormat, section, inLiteralSection, dateFormatVisitor);
                // A quote that does not close a literal opens one
                inLiteralSection = !closingLiteral && curChar == DateFormatVisitor.LiteralMarker;
                // reinitialize since we know we have processed the current section
                // and we can just capture the char since we could be ending the current section
                // but beginning a new one
                lastChar = curChar;
                // The character that ended the section starts the next one, unless it is a quote.
                section = new StringBuilder();
                if(!closingLiteral && !inLiteralSection) {
                    section.append(curChar);
                }
            }
            else {
                lastChar = curChar;
            }
        }

        // if there is anything left, process it
        if(section.length() > 0) {
            processEndOfSection(dateFormat, section, inLiteralSection, dateFormatVisitor);
        }
        // Just handle the end of the format here.  The factory can decide what to do with this event
        // but the parser has no need for it
        dateFormatVisitor.endFormat(dateFormat);
    }

    /**
     * Outside a literal, the first character decides the section type, and unknown characters map
     * to Literal.
     */
    private static void processEndOfSection(final String dateFormat, final StringBuilder section,
                                               boolean inLiteralSection, final DateFormatVisitor dateFormatVisitor) {
        if(log.isTraceEnabled()) {
            log.trace("End of DateTimeFormat Section[" + section + "]");
        }
        if(inLiteralSection) {
            dateFormatVisitor.processSection(dateFormat, DateFormatVisitor.SectionType.Literal, section.toString());
            // Reset the flag for literal processing
            inLiteralSection = false;
        }
        else {
            dateFormatVisitor.processSection(dateFormat, DateFormatVisitor.SectionType.getSectionTypeForMarker(section.charAt(0)), section.toString());
        }
    }
}
