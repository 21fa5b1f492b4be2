// The start: stands in for the host database's procedural SQL layer calling this project. It
// starts the host stand-in, connects as SCOTT, loads the sample publication (the publisher side's
// work, not part of this project) and calls SubscribeApi and PublishApi in order, printing what
// each call left.
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.CDC.PublishApi;
import oracle.CDC.SubscribeApi;
import oracle.sql.NUMBER;

public class Example {
  interface Call {
    void run() throws SQLException;
  }

  private static Connection conn;

  public static void main(String[] args) throws SQLException {
    HostDatabase db = HostDatabase.start();
    conn = db.connect("SCOTT");
    try (Statement stmt = conn.createStatement()) {
      stmt.execute("RUNSCRIPT FROM 'classpath:/host/publication.sql'");
    }
    conn.commit();

    NUMBER[] handle = new NUMBER[1];
    String[] view = new String[1];
    call("getSubscriptionHandle", () -> SubscribeApi.getSubscriptionHandle("SYNC_SET", "example", handle));
    System.out.println("handle: " + handle[0].stringValue());
    call("subscribe", () -> SubscribeApi.subscribe(handle[0], "scott", "emp", "EMPNO, ENAME, SAL"));
    call("activateSubscription", () -> SubscribeApi.activateSubscription(handle[0]));
    call("extendWindow", () -> SubscribeApi.extendWindow(handle[0]));
    call("prepareSubscriberView", () -> SubscribeApi.prepareSubscriberView(handle[0], "SCOTT", "EMP", view));
    System.out.println("view: " + view[0]);
    print("SELECT * FROM SCOTT." + view[0] + " ORDER BY CSCN$");
    call("dropSubscriberView", () -> SubscribeApi.dropSubscriberView(handle[0], "SCOTT", "EMP"));
    call("purgeWindow", () -> SubscribeApi.purgeWindow(handle[0]));
    call("PublishApi.purge", PublishApi::purge);
    System.out.println("change rows left after the purge:");
    print("SELECT * FROM SCOTT.EMP_CT ORDER BY CSCN$");
    call("dropSubscription", () -> SubscribeApi.dropSubscription(handle[0]));
    conn.close();
  }

  /** Runs one call as the procedural layer would, then prints the subscription's window. */
  private static void call(String name, Call call) throws SQLException {
    try {
      call.run();
      System.out.println(name + ": done");
    } catch (IllegalStateException e) {
      System.out.println(name + ": ended by " + e.getMessage());
    }
    print("SELECT HANDLE, STATUS, EARLIEST_SCN, LATEST_SCN FROM SYS.CDC_SUBSCRIBERS$");
  }

  private static void print(String query) throws SQLException {
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
      ResultSetMetaData meta = rs.getMetaData();
      boolean none = true;
      while (rs.next()) {
        none = false;
        StringBuilder row = new StringBuilder("  ");
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          Object value = rs.getObject(i);
          row.append(meta.getColumnName(i)).append('=').append(value instanceof BigDecimal
              ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append(' ');
        }
        System.out.println(row.toString().stripTrailing());
      }
      if (none)
        System.out.println("  (no rows)");
    }
  }
}
