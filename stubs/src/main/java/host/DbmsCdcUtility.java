// Stand-in for the host's SYS.DBMS_CDC_UTILITY package (the host is not on these machines):
// EXTEND_WINDOW_LIST, served through HostCall.
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class DbmsCdcUtility {
  private DbmsCdcUtility() {
  }

  /**
   * Moves each listed subscription's LATEST_SCN to the highest CSCN$ of the change tables it
   * subscribes to (kept when they hold no rows), reads the SCN of each listed table, and commits.
   * OUT: TIMESTAMP_SCN_LIST, TABLEMOD_SCN_LIST and READ_CONSISTENT_SCN, the highest of all.
   * ROLLBACK_SEGMENT_LIST, CHECK_SOURCE and READ_CONSISTENCY are accepted and not used.
   */
  static void extendWindowList(Connection conn, Map<String, Object> in, Map<String, Object> out)
      throws SQLException {
    BigDecimal highest = BigDecimal.ZERO;
    List<String> handleScns = new ArrayList<>();
    for (String name : names(in.get("SUBSCRIPTION_LIST"))) {
      BigDecimal handle = new BigDecimal(name);
      BigDecimal latest = null;
      for (Object[] table : rows(conn, "SELECT CCT.CHANGE_TABLE_SCHEMA, CCT.CHANGE_TABLE_NAME "
          + "FROM SYS.CDC_SUBSCRIBED_TABLES$ CST, SYS.CDC_CHANGE_TABLES$ CCT "
          + "WHERE CST.HANDLE = ? AND CCT.OBJ# = CST.CHANGE_TABLE_OBJ#", handle)) {
        BigDecimal scn = maxScn(conn, (String) table[0], (String) table[1]);
        if (scn != null && (latest == null || scn.compareTo(latest) > 0))
          latest = scn;
      }
      if (latest != null)
        rows(conn, "UPDATE SYS.CDC_SUBSCRIBERS$ SET LATEST_SCN = ? WHERE HANDLE = ?", latest, handle);
      else
        for (Object[] row : rows(conn, "SELECT LATEST_SCN FROM SYS.CDC_SUBSCRIBERS$ WHERE HANDLE = ?", handle))
          latest = (BigDecimal) row[0];
      latest = latest == null ? BigDecimal.ZERO : latest;
      handleScns.add(latest.stripTrailingZeros().toPlainString());
      highest = highest.max(latest);
    }

    List<String> schemas = names(in.get("SOURCE_SCHEMA_LIST"));
    List<String> tables = names(in.get("SOURCE_TABLE_LIST"));
    List<String> tableScns = new ArrayList<>();
    for (int i = 0; i < Math.min(schemas.size(), tables.size()); i++) {
      String[] table = {schemas.get(i), tables.get(i)};
      for (Object[] row : rows(conn, "SELECT CHANGE_TABLE_SCHEMA, CHANGE_TABLE_NAME "
          + "FROM SYS.CDC_CHANGE_TABLES$ WHERE SOURCE_SCHEMA_NAME = ? AND SOURCE_TABLE_NAME = ?",
          table[0], table[1]))
        table = new String[] {(String) row[0], (String) row[1]};
      BigDecimal scn = maxScn(conn, table[0], table[1]);
      scn = scn == null ? BigDecimal.ZERO : scn;
      tableScns.add(scn.stripTrailingZeros().toPlainString());
      highest = highest.max(scn);
    }
    conn.commit();
    out.put("TIMESTAMP_SCN_LIST", String.join(",", handleScns));
    out.put("TABLEMOD_SCN_LIST", String.join(",", tableScns));
    out.put("READ_CONSISTENT_SCN", highest);
  }

  /** The highest CSCN$ of a table, null when it is empty; vendor code 942 when it is missing. */
  private static BigDecimal maxScn(Connection conn, String schema, String table)
      throws SQLException {
    if (rows(conn, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",
        schema, table).isEmpty())
      throw new SQLException("table or view does not exist: " + schema + "." + table, "42S02", 942);
    return (BigDecimal) rows(conn, "SELECT MAX(CSCN$) FROM " + quote(schema) + "." + quote(table)).get(0)[0];
  }

  /** Runs a statement with its values bound; the rows of a query, else none. */
  private static List<Object[]> rows(Connection conn, String sql, Object... values)
      throws SQLException {
    List<Object[]> rows = new ArrayList<>();
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++)
        stmt.setObject(i + 1, values[i]);
      if (stmt.execute())
        try (ResultSet rs = stmt.getResultSet()) {
          while (rs.next()) {
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int c = 0; c < row.length; c++)
              row[c] = rs.getObject(c + 1);
            rows.add(row);
          }
        }
    }
    return rows;
  }

  private static String quote(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  /**
   * A list: NULL, the text NULL, or names separated by commas, the whole maybe in single quotes,
   * each name maybe in double quotes with blanks around (unquoted names are uppercased); empty
   * entries are skipped.
   */
  private static List<String> names(Object list) {
    List<String> names = new ArrayList<>();
    String text = list == null ? "" : list.toString().trim();
    if (text.length() > 1 && text.startsWith("'") && text.endsWith("'"))
      text = text.substring(1, text.length() - 1).trim();
    if (text.equalsIgnoreCase("NULL"))
      return names;
    for (String name : text.split(",")) {
      name = name.trim();
      if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
        name = name.substring(1, name.length() - 1);
      else
        name = name.toUpperCase();
      if (!name.isEmpty())
        names.add(name);
    }
    return names;
  }
}
