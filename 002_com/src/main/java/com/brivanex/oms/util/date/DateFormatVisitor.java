/*
 * Defines the callbacks that DateFormatParser calls while it splits a SimpleDateFormat-style
 * pattern into sections. The parser calls beginFormat, then processSection for each run of one
 * pattern letter or each quoted literal, then endFormat. SectionType pairs each kind of section
 * with its pattern letter. getSectionTypeForMarker maps a letter back to its type and treats any
 * letter it does not know as literal text.
 */
package com.brivanex.oms.util.date;

public interface DateFormatVisitor {
    /**
     * Each constant carries the pattern letter that introduces it, which getMarker returns.
     */
    enum SectionType {
        /** Era designator */
        Era(DateFormatVisitor.EraMarker),
        /** Year */
        Year(DateFormatVisitor.YearMarker),
        /** Month in year */
        MonthInYear(DateFormatVisitor.MonthInYearMarker),
        /** Week in year */
        WeekInYear(DateFormatVisitor.WeekInYearMarker),
        /** Week in month */
        WeekInMonth(DateFormatVisitor.WeekInMonthMarker),
        /** Day in year */
        DayInYear(DateFormatVisitor.DayInYearMarker),
        /** Day in month */
        DayInMonth(DateFormatVisitor.DayInMonthMarker),
        /** Day of week in month */
        DayOfWeekInMonth(DateFormatVisitor.DayOfWeekInMonthMarker),
        // Day in week
        DayInWeek(DateFormatVisitor.DayInWeekMarker),
        /** Am/pm marker */
        AmPm(DateFormatVisitor.AmPmMarker),
        // Hour in day (0-23)
        HourInDayZeroToTwentyThree(DateFormatVisitor.HourInDayZeroToTwentyThreeMarker),
        // Hour in day (1-24)
        HourInDayOneToTwentyFour(DateFormatVisitor.HourInDayOneToTwentyFourMarker),
        // Hour in am/pm (0-11)
        HourInDayZeroToEleven(DateFormatVisitor.HourInDayZeroToElevenMarker),
        // Hour in am/pm (1-12)
        HourInDayOneToTwelve(DateFormatVisitor.HourInDayOneToTwelveMarker),
        // Minute in hour
        MinuteInHour(DateFormatVisitor.MinuteInHourMarker),
        // Second in minute
        SecondInMinute(DateFormatVisitor.SecondInMinuteMarker),
        // Millisecond
        Millisecond(MillisecondMarker),
        // Time zone
        TimeZoneGeneral(DateFormatVisitor.TimeZoneGeneralMarker),
        // RFC 822 time zone
        TimeZoneRFC822(DateFormatVisitor.TimeZoneRFC822Marker),
        /**
         * Literal uses the quote as its marker and is also the fallback for unknown letters. For
         * example, "yyyy-MM" is reported as "yyyy" as Year, "-" as Literal and "MM" as
         * MonthInYear.
         */
        Literal(DateFormatVisitor.LiteralMarker);

        private final char marker;

        private SectionType(char marker) {
            this.marker = marker;
        }

        public char getMarker() {
            return marker;
        }

        /**
         * The parser passes the first character of each unquoted section. The case labels compile
         * because interface fields are implicitly public static final and are set from char
         * constants, which makes them compile-time constants.
         */
        public static SectionType getSectionTypeForMarker(char marker) {
            switch(marker) {
                case EraMarker:
                    return DateFormatVisitor.SectionType.Era;
                case YearMarker:
                    return DateFormatVisitor.SectionType.Year;
                case MonthInYearMarker:
                    return DateFormatVisitor.SectionType.MonthInYear;
                case WeekInYearMarker:
                    return DateFormatVisitor.SectionType.WeekInYear;
                case WeekInMonthMarker:
                    return DateFormatVisitor.SectionType.WeekInMonth;
                case DayInMonthMarker:
                    return DateFormatVisitor.SectionType.DayInMonth;
                case DayOfWeekInMonthMarker:
                    return DateFormatVisitor.SectionType.DayOfWeekInMonth;
                case DayInWeekMarker:
                    return DateFormatVisitor.SectionType.DayInWeek;
                case AmPmMarker:
                    return DateFormatVisitor.SectionType.AmPm;
                case HourInDayZeroToTwentyThreeMarker:
                    return DateFormatVisitor.SectionType.HourInDayZeroToTwentyThree;
                case HourInDayOneToTwentyFourMarker:
                    return DateFormatVisitor.SectionType.HourInDayOneToTwentyFour;
                case HourInDayZeroToElevenMarker:
                    return DateFormatVisitor.SectionType.HourInDayZeroToEleven;
                case HourInDayOneToTwelveMarker:
                    return DateFormatVisitor.SectionType.HourInDayOneToTwelve;
                case MinuteInHourMarker:
                    return DateFormatVisitor.SectionType.MinuteInHour;
                case SecondInMinuteMarker:
                    return DateFormatVisitor.SectionType.SecondInMinute;
                case MillisecondMarker:
                    return DateFormatVisitor.SectionType.Millisecond;
                case TimeZoneGeneralMarker:
                    return DateFormatVisitor.SectionType.TimeZoneGeneral;
                case TimeZoneRFC822Marker:
                    return DateFormatVisitor.SectionType.TimeZoneRFC822;
                // The order of the cases does not matter, because every marker letter is distinct.
                case DayInYearMarker:
                    return DateFormatVisitor.SectionType.DayInYear;
                // Since there is no Section Indicator, return a
                // Literal Section Type
                default:
                    // For example, ':' or ' ' returns Literal, and so does a letter such as 'X'
                    // that has no case.
                    return DateFormatVisitor.SectionType.Literal;

            }
        }
    }

    /**
     * Case matters in these pattern letters: 'M' is month while 'm' is minute, and 'H', 'k', 'K'
     * and 'h' are four different hour styles.
     */
    static char EraMarker = 'G';
    static char YearMarker = 'y';
    static char MonthInYearMarker = 'M';
    static char WeekInYearMarker = 'w';
    static char WeekInMonthMarker = 'W';
    static char DayInYearMarker = 'D';
    static char DayInMonthMarker = 'd';
    static char DayOfWeekInMonthMarker = 'F';
    static char DayInWeekMarker = 'E';
    static char AmPmMarker = 'a';
    static char HourInDayZeroToTwentyThreeMarker = 'H';
    static char HourInDayOneToTwentyFourMarker = 'k';
    static char HourInDayZeroToElevenMarker = 'K';
    static char HourInDayOneToTwelveMarker = 'h';
    static char MinuteInHourMarker = 'm';
    static char SecondInMinuteMarker = 's';
    static char MillisecondMarker = 'S';
    static char TimeZoneGeneralMarker = 'z';
    static char TimeZoneRFC822Marker = 'Z';
    /**
     * The single quote opens and closes literal text. Inside a literal, the parser turns two
     * quotes in a row into one quote in the text.
     */
    static char LiteralMarker = '\'';
    
    /**
     * Called once, before any section, with the whole pattern.
     */
    void beginFormat(String dateFormat);
    /**
     * Called for each section in pattern order. The section holds the raw letters, such as "yyyy",
     * or the literal text without its quotes.
     */
    void processSection(String dateFormat, SectionType sectionType, String section);
    /**
     * Called once after the last section, including a trailing section that runs to the end of the
     * pattern.
     */
    void endFormat(String dateFormat);


}
