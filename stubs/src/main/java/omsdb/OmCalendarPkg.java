// Stand-in for the product's database package om_calendar_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

/** om_calendar_pkg: the database's calendar. */
public final class OmCalendarPkg {

  private OmCalendarPkg() {
  }

  /**
   * om_calendar_pkg.non_dst_sysdate (an SQL function): the database's current date and time in
   * standard (not daylight saving) time.
   */
  public static Timestamp nonDstSysdate() {
    ZoneOffset standard = ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getRawOffset() / 1000);
    return Timestamp.valueOf(LocalDateTime.ofInstant(Instant.now(), standard));
  }
}
