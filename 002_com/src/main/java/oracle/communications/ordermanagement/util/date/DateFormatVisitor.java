/*
 * Callback contract for walking a SimpleDateFormat-style pattern. A driver such as
 * DateFormatParser.visitDateFormat calls beginFormat once, then processSection once per run of
 * identical marker letters or per quoted literal, in pattern order, and finally endFormat. Each
 * run is classified by SectionType, which pairs each enum constant with one of the marker
 * characters declared below. The section text passed along keeps its full length, so
 * implementations can tell "M" from "MMMM".
 */
package oracle.communications.ordermanagement.util.date;

public interface DateFormatVisitor {
  /**
   * Each constant carries the single pattern letter it stands for; Literal is tied to the single
   * quote rather than to a letter.
   */
  public static enum SectionType {
    Era(DateFormatVisitor.EraMarker),
    Year(DateFormatVisitor.YearMarker),
    MonthInYear(DateFormatVisitor.MonthInYearMarker),
    WeekInYear(DateFormatVisitor.WeekInYearMarker),
    WeekInMonth(DateFormatVisitor.WeekInMonthMarker),
    DayInYear(DateFormatVisitor.DayInYearMarker),
    DayInMonth(DateFormatVisitor.DayInMonthMarker),
    DayOfWeekInMonth(DateFormatVisitor.DayOfWeekInMonthMarker),
    DayInWeek(DateFormatVisitor.DayInWeekMarker),
    AmPm(DateFormatVisitor.AmPmMarker),
    HourInDayZeroToTwentyThree(DateFormatVisitor.HourInDayZeroToTwentyThreeMarker),
    HourInDayOneToTwentyFour(DateFormatVisitor.HourInDayOneToTwentyFourMarker),
    HourInDayZeroToEleven(DateFormatVisitor.HourInDayZeroToElevenMarker),
    HourInDayOneToTwelve(DateFormatVisitor.HourInDayOneToTwelveMarker),
    MinuteInHour(DateFormatVisitor.MinuteInHourMarker),
    SecondInMinute(DateFormatVisitor.SecondInMinuteMarker),
    Millisecond(DateFormatVisitor.MillisecondMarker),
    TimeZoneGeneral(DateFormatVisitor.TimeZoneGeneralMarker),
    TimeZoneRFC822(DateFormatVisitor.TimeZoneRFC822Marker),
    Literal(DateFormatVisitor.LiteralMarker);

    private final char marker;

    SectionType(char charMarker) {
      this.marker = charMarker;
    }

    public char getMarker() {
      return marker;
    }

    /**
     * Maps the first character of a section to its type. Any character not listed, such as '-',
     * ':' or an unlisted letter like 'u', falls to the default and is reported as Literal, so this
     * never returns null. For example, 'H' gives HourInDayZeroToTwentyThree and '/' gives Literal.
     */
    public static SectionType getSectionTypeForMarker(char charMarker) {
      SectionType sectionType;

      // The marker fields can serve as case labels only because they are compile-time char
      // constants; making any of them a computed value would stop this switch compiling.
      switch (charMarker) {
        case DateFormatVisitor.EraMarker:
          sectionType = Era;
          break;
        case DateFormatVisitor.YearMarker:
          sectionType = Year;
          break;
        case DateFormatVisitor.MonthInYearMarker:
          sectionType = MonthInYear;
          break;
        case DateFormatVisitor.WeekInYearMarker:
          sectionType = WeekInYear;
          break;
        case DateFormatVisitor.WeekInMonthMarker:
          sectionType = WeekInMonth;
          break;
        case DateFormatVisitor.DayInYearMarker:
          sectionType = DayInYear;
          break;
        case DateFormatVisitor.DayInMonthMarker:
          sectionType = DayInMonth;
          break;
        case DateFormatVisitor.DayOfWeekInMonthMarker:
          sectionType = DayOfWeekInMonth;
          break;
        case DateFormatVisitor.DayInWeekMarker:
          sectionType = DayInWeek;
          break;
        case DateFormatVisitor.AmPmMarker:
          sectionType = AmPm;
          break;
        case DateFormatVisitor.HourInDayZeroToTwentyThreeMarker:
          sectionType = HourInDayZeroToTwentyThree;
          break;
        case DateFormatVisitor.HourInDayOneToTwentyFourMarker:
          sectionType = HourInDayOneToTwentyFour;
          break;
        case DateFormatVisitor.HourInDayZeroToElevenMarker:
          sectionType = HourInDayZeroToEleven;
          break;
        case DateFormatVisitor.HourInDayOneToTwelveMarker:
          sectionType = HourInDayOneToTwelve;
          break;
        case DateFormatVisitor.MinuteInHourMarker:
          sectionType = MinuteInHour;
          break;
        case DateFormatVisitor.SecondInMinuteMarker:
          sectionType = SecondInMinute;
          break;
        case DateFormatVisitor.MillisecondMarker:
          sectionType = Millisecond;
          break;
        case DateFormatVisitor.TimeZoneGeneralMarker:
          sectionType = TimeZoneGeneral;
          break;
        case DateFormatVisitor.TimeZoneRFC822Marker:
          sectionType = TimeZoneRFC822;
          break;
        default:
          sectionType = Literal;
      }

      return sectionType;
    }
  }

  /**
   * Interface fields are implicitly public, static and final, so these letters are shared
   * constants for every implementation and for the parser.
   */
  static final char EraMarker = 'G';
  static final char YearMarker = 'y';
  static final char MonthInYearMarker = 'M';
  static final char WeekInYearMarker = 'w';
  static final char WeekInMonthMarker = 'W';
  static final char DayInYearMarker = 'D';
  static final char DayInMonthMarker = 'd';
  static final char DayOfWeekInMonthMarker = 'F';
  static final char DayInWeekMarker = 'E';
  static final char AmPmMarker = 'a';
  static final char HourInDayZeroToTwentyThreeMarker = 'H';
  static final char HourInDayOneToTwentyFourMarker = 'k';
  static final char HourInDayZeroToElevenMarker = 'K';
  static final char HourInDayOneToTwelveMarker = 'h';
  static final char MinuteInHourMarker = 'm';
  static final char SecondInMinuteMarker = 's';
  static final char MillisecondMarker = 'S';
  static final char TimeZoneGeneralMarker = 'z';
  static final char TimeZoneRFC822Marker = 'Z';

  /**
   * The single quote opens and closes literal text in a pattern; inside a literal the parser
   * treats two quotes in a row as one quote character.
   */
  static final char LiteralMarker = '\'';

  public void beginFormat(String dateFormat);

  /**
   * sectionType comes from the first character of section, or is Literal for quoted text; section
   * holds the whole run, e.g. "yyyy" for Year or "-" for a literal.
   */
  public void processSection(String dateFormat, SectionType sectionType, String section);

  public void endFormat(String dateFormat);
}
