/*
 * Calls each SubscribeApi and PublishApi entry point once against the sample publication from
 * CdcTest. Each test then checks the dictionary rows, change table rows or view columns that
 * result. Windows are read as EARLIEST_SCN..LATEST_SCN.
 */
package oracle.CDC;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.util.List;

import oracle.sql.NUMBER;
import org.junit.jupiter.api.Test;

/** One test a job, called as the host's procedural layer calls it. */
class JobsTest extends CdcTest {

  @Test
  void getSubscriptionHandle() throws SQLException {
    NUMBER h = handle("SYNC_SET");
    // A new handle is owned by the session user, has status N and has the not-started window 1..0.
    assertEquals("SCOTT N 1..0", subscriber(h, "USERNAME") + " " + subscriber(h, "STATUS") + " " + window(h));
  }

  @Test
  void subscribeBySourceTable() throws SQLException {
    NUMBER h = handle("SYNC_SET");
    // Lower-case, upper-case and quoted input all end up as plain upper-case names. The EMP change
    // table is OBJ# 101 in the sample publication.
    SubscribeApi.subscribe(h, "scott", "emp", "empno, ENAME, \"SAL\"");
    assertEquals(List.of("CV$" + h.stringValue() + "_101 D"),
        col("SELECT VIEW_NAME || ' ' || VIEW_STATUS FROM SYS.CDC_SUBSCRIBED_TABLES$"));
    assertEquals(List.of("EMPNO", "ENAME", "SAL"),
        col("SELECT COLUMN_NAME FROM SYS.CDC_SUBSCRIBED_COLUMNS$ ORDER BY 1"));
  }

  @Test
  void subscribeByPublicationId() throws SQLException {
    NUMBER h = handle("SYNC_SET");
    // 101 is passed as the publication id, naming the same EMP change table directly.
    SubscribeApi.subscribe(h, new NUMBER(101), "ENAME");
    assertEquals(List.of("101 ENAME"),
        col("SELECT CHANGE_TABLE_OBJ# || ' ' || COLUMN_NAME FROM SYS.CDC_SUBSCRIBED_COLUMNS$"));
  }

  @Test
  void activateSubscription() throws SQLException {
    NUMBER h = active("EMP");
    // Activation sets the window start to 100 and leaves LATEST_SCN at 0.
    assertEquals("A 100..0", subscriber(h, "STATUS") + " " + window(h));
  }

  @Test
  void extendWindow() throws SQLException {
    NUMBER sync = active("EMP");
    SubscribeApi.extendWindow(sync);
    // Extending the sync subscription moves LATEST_SCN from 0 to 130.
    assertEquals("100..130", window(sync));
    asyncSet();
    // With LOWEST_SCN cleared, the async window is expected as 150..200. Its end matches the
    // FRESHNESS_SCN of 200 that asyncSet gives the set.
    sql("UPDATE SYS.CDC_CHANGE_SETS$ SET LOWEST_SCN = NULL WHERE SET_NAME = 'ASYNC_SET'");
    NUMBER async = active("DEPT");
    SubscribeApi.extendWindow(async);
    assertEquals("150..200", window(async));
  }

  @Test
  void extendWindowList() throws SQLException {
    asyncSet();
    NUMBER h1 = active("DEPT");
    NUMBER h2 = active("DEPT");
    String[] timestamps = new String[1];
    String[] tablemods = new String[1];
    NUMBER[] readConsistent = new NUMBER[1];
    // Both handles go in one comma-separated string, and the results come back through one-element
    // arrays.
    SubscribeApi.extendWindowList(h1.stringValue() + "," + h2.stringValue(), "SCOTT", "EMP", null,
        "N", "N", timestamps, tablemods, readConsistent);
    // timestamps holds one value per listed handle, joined by commas.
    assertEquals("210,210 130 210", timestamps[0] + " " + tablemods[0] + " " + readConsistent[0].stringValue());
    assertEquals("150..210 150..210", window(h1) + " " + window(h2));
  }

  /** An active, extended subscription with one change below its window and one above. */
  String view(boolean unbounded) throws SQLException {
    NUMBER h = active("EMP");
    SubscribeApi.extendWindow(h);
    // Rows at 90 and 140 lie outside the window 100..130, on either side.
    sql("INSERT INTO SCOTT.EMP_CT (OPERATION$, CSCN$, EMPNO) VALUES ('I ', 90, 1), ('I ', 140, 2)");
    String[] name = new String[1];
    if (unbounded)
      SubscribeApi.prepareUnboundedView(h, "SCOTT", "EMP", name);
    else
      SubscribeApi.prepareSubscriberView(h, "SCOTT", "EMP", name);
    // Preparing a view turns the subscribed-table status from D to C.
    assertEquals("C", one("SELECT VIEW_STATUS FROM SYS.CDC_SUBSCRIBED_TABLES$"));
    return "SCOTT." + name[0];
  }

  @Test
  void prepareSubscriberView() throws SQLException {
    String view = view(false);
    // Only 110 to 130 fall inside the window, so both added rows are left out. The control columns
    // come first, followed by the subscribed columns in the order they were subscribed.
    assertEquals(List.of("110", "120", "130"), col("SELECT CSCN$ FROM " + view + " ORDER BY 1"));
    assertEquals(List.of("OPERATION$", "CSCN$", "COMMIT_TIMESTAMP$", "RSID$", "EMPNO", "ENAME", "SAL"),
        col("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'SCOTT' AND TABLE_NAME = '"
            + view.substring(6) + "' ORDER BY ORDINAL_POSITION"));
  }

  @Test
  void prepareUnboundedView() throws SQLException {
    // The unbounded view also shows 140, above the window, but still leaves out 90.
    assertEquals(List.of("110", "120", "130", "140"), col("SELECT CSCN$ FROM " + view(true) + " ORDER BY 1"));
  }

  @Test
  void dropSubscriberView() throws SQLException {
    view(false);
    NUMBER h = new NUMBER(one("SELECT HANDLE FROM SYS.CDC_SUBSCRIBERS$"));
    SubscribeApi.dropSubscriberView(h, "SCOTT", "EMP");
    // The status goes back to D and no view is left in the schema.
    assertEquals("D 0", one("SELECT VIEW_STATUS FROM SYS.CDC_SUBSCRIBED_TABLES$") + " "
        + one("SELECT COUNT(*) FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = 'SCOTT'"));
  }

  @Test
  void purgeWindow() throws SQLException {
    NUMBER h = active("EMP");
    SubscribeApi.extendWindow(h);
    SubscribeApi.purgeWindow(h);
    // purgeWindow moves the start past the end, so 100..130 becomes 131..130.
    assertEquals("131..130", window(h));
  }

  @Test
  void dropSubscription() throws SQLException {
    NUMBER h = active("EMP");
    SubscribeApi.dropSubscription(h);
    // All three tables keyed by handle end up empty.
    assertEquals(List.of("0", "0", "0"), col("SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBERS$ UNION ALL "
        + "SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBED_TABLES$ UNION ALL SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBED_COLUMNS$"));
  }

  @Test
  void publishPurge() throws SQLException {
    NUMBER h = active("EMP");
    SubscribeApi.extendWindow(h);
    sql("INSERT INTO SCOTT.EMP_CT (OPERATION$, CSCN$, EMPNO) VALUES ('I ', 140, 1)");
    SubscribeApi.purgeWindow(h);
    PublishApi.purge();
    // The rows up to 130 were already purged past by the only subscriber, so only 140 survives.
    // The set and the table both record 131.
    assertEquals(List.of("140"), col("SELECT CSCN$ FROM SCOTT.EMP_CT"));
    assertEquals("131 131", one("SELECT LOWEST_SCN FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME = 'SYNC_SET'") + " "
        + one("SELECT LOWEST_SCN FROM SYS.CDC_CHANGE_TABLES$"));
  }
}
