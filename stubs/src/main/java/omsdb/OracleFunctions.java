// Stand-in for Oracle's built-in SQL functions that the program's SQL calls and the embedded
// database lacks, as aliases of the embedded database.
package omsdb;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** sys_context, numtodsinterval, to_dsinterval. */
public final class OracleFunctions {

  private static final Pattern DAY_TO_SECOND = Pattern.compile("\\s*([+-]?)(\\d+)\\s+(\\d+):(\\d+):(\\d+(?:\\.\\d*)?)\\s*");

  private OracleFunctions() {
  }

  /** sys_context: of the namespace USERENV, the database instance (the one that om_order_id_pkg keeps). */
  public static String sysContext(Connection connection, String namespace, String parameter) throws SQLException {
    if (!"USERENV".equalsIgnoreCase(namespace) || !"INSTANCE".equalsIgnoreCase(parameter)) {
      return null;
    }
    try (Statement statement = connection.createStatement();
        ResultSet instance = statement.executeQuery("SELECT MAX(INSTANCE_NUMBER) FROM OM_ORDER_ID_PKG.DB_INSTANCE")) {
      return instance.next() ? instance.getString(1) : null;
    }
  }

  /** numtodsinterval: the number of the given unit (DAY, HOUR, MINUTE or SECOND) as a day to second interval. */
  public static Duration numtodsinterval(BigDecimal number, String unit) {
    if (number == null || unit == null) {
      return null;
    }
    // In this stub a unit other than DAY, HOUR or MINUTE counts as SECOND, unlike Oracle, which
    // raises an error.
    long seconds = unit.equalsIgnoreCase("DAY") ? 86400 : unit.equalsIgnoreCase("HOUR") ? 3600 : unit.equalsIgnoreCase("MINUTE") ? 60 : 1;
    return Duration.ofNanos(number.multiply(BigDecimal.valueOf(seconds * 1_000_000_000L)).longValue());
  }

  /** to_dsinterval: the text "D HH:MI:SS[.F]" or ISO "PnDTnHnMnS" as a day to second interval. */
  public static Duration toDsinterval(String text) {
    if (text == null) {
      return null;
    }
    Matcher parts = DAY_TO_SECOND.matcher(text);
    if (!parts.matches()) {
      return Duration.parse(text.trim());
    }
    Duration duration = Duration.ofDays(Long.parseLong(parts.group(2))).plusHours(Long.parseLong(parts.group(3)))
        .plusMinutes(Long.parseLong(parts.group(4))).plusNanos(new BigDecimal(parts.group(5)).movePointRight(9).longValue());
    return parts.group(1).equals("-") ? duration.negated() : duration;
  }
}
