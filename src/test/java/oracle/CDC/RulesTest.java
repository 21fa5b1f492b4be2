/*
 * Checks the vendor codes that the jobs end with, read through CdcTest.status, and the rules on
 * views, locks, windows and purge that the jobs depend on. Several tests change dictionary rows
 * directly to set up a case, such as moving a window, flagging change tables or adding a job, and
 * then check the change table rows left behind.
 */
package oracle.CDC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import oracle.sql.NUMBER;
import org.junit.jupiter.api.Test;
import sqlj.runtime.ref.DefaultContext;

/** The rules and error paths the jobs rest on, by part. */
class RulesTest extends CdcTest {

  // handles and subscriptions

  @Test
  void missingArgumentsAre31409() throws SQLException {
    NUMBER h = handle("SYNC_SET");
    assertEquals(31409, status(() -> SubscribeApi.activateSubscription(null)));
    assertEquals(31409, status(() -> SubscribeApi.getSubscriptionHandle("", "d", new NUMBER[1])));
    // An empty source table name gives 31409 before any lookup runs.
    assertEquals(31409, status(() -> SubscribeApi.subscribe(h, "SCOTT", "", "EMPNO")));
    // A blank column list has no names.
    assertEquals(31409, status(() -> SubscribeApi.subscribe(h, "SCOTT", "EMP", " ")));
    assertEquals(31409, status(() -> SubscribeApi.subscribe(h, "SCOTT", "EMP", "EMPNO, NOSUCH")));
    // 999 is not a change table of SYNC_SET.
    assertEquals(31409, status(() -> SubscribeApi.subscribe(h, new NUMBER(999), "EMPNO")));
    // None of the failed subscribe calls leaves a subscribed-table row behind.
    assertEquals("0", one("SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBED_TABLES$"));
  }

  @Test
  void unknownChangeSetIs31415() throws SQLException {
    // An unknown set is caught when the handle is created.
    assertEquals(31415, status(() -> handle("NO_SET")));
  }

  @Test
  void controlColumnIs31417() throws SQLException {
    NUMBER h = handle("SYNC_SET");
    // The control column is matched whatever its case.
    assertEquals(31417, status(() -> SubscribeApi.subscribe(h, "SCOTT", "EMP", "EMPNO, rsid$")));
  }

  @Test
  void unknownSourceTableIs31432() throws SQLException {
    NUMBER h = handle("SYNC_SET");
    // Without asyncSet, SYNC_SET has no change table for DEPT, so the error names the missing
    // source table.
    assertEquals(31432, status(() -> SubscribeApi.subscribe(h, "SCOTT", "DEPT", "EMPNO")));
  }

  @Test
  void notActivatedIs31429() throws SQLException {
    NUMBER h = handle("SYNC_SET");
    SubscribeApi.subscribe(h, "SCOTT", "EMP", "EMPNO");
    // Subscribed but never activated, so the status is still N.
    assertEquals(31429, status(() -> SubscribeApi.extendWindow(h)));
    assertEquals(31429, status(() -> SubscribeApi.prepareSubscriberView(h, "SCOTT", "EMP", new String[1])));
  }

  @Test
  void anotherUsersHandleIs31425() throws SQLException {
    NUMBER h = active("EMP");
    // The calls below run as another user, so the owner filter in validateHandle finds no row.
    db.connect("ADAMS");
    assertEquals(31425, status(() -> SubscribeApi.subscribe(h, "SCOTT", "EMP", "EMPNO")));
    assertEquals(31425, status(() -> SubscribeApi.extendWindow(h)));
    assertEquals(31425, status(() -> SubscribeApi.dropSubscription(h)));
  }

  // subscriber views

  @Test
  void preparedViewBlocksPrepareExtendAndPurge() throws SQLException {
    NUMBER h = active("EMP");
    // Once the view is prepared, the status C blocks the four calls that follow.
    SubscribeApi.prepareSubscriberView(h, "SCOTT", "EMP", new String[1]);
    assertEquals(31430, status(() -> SubscribeApi.prepareUnboundedView(h, "SCOTT", "EMP", new String[1])));
    assertEquals(31430, status(() -> SubscribeApi.extendWindow(h)));
    assertEquals(31430, status(() -> SubscribeApi.purgeWindow(h)));
    assertEquals(31430, status(() -> SubscribeApi.dropSubscription(h)));
  }

  @Test
  void droppingMissingViewIs31433() throws SQLException {
    NUMBER h = active("EMP");
    // No view was ever prepared for this handle.
    assertEquals(31433, status(() -> SubscribeApi.dropSubscriberView(h, "SCOTT", "EMP")));
  }

  @Test
  void lockedHandleIs31465UntilCommit() throws SQLException {
    NUMBER h = active("EMP");
    // The first session takes the lock named by the handle, with a one-second wait, to be released
    // on commit.
    new CDCLock(h.stringValue()).lock(1, true);
    DefaultContext first = DefaultContext.getDefaultContext();
    // From here on the second session makes the calls, so they contend with the first session's
    // lock.
    Connection second = db.connect("SCOTT");
    long start = System.currentTimeMillis();
    assertEquals(31465, status(() -> SubscribeApi.prepareSubscriberView(h, "SCOTT", "EMP", new String[1])));
    // The failing call waited close to three seconds before it ended with 31465.
    assertTrue(System.currentTimeMillis() - start >= 2900);
    // Because the lock was requested with releaseOnCommit, this commit frees it for the second
    // session.
    first.getConnection().commit();
    assertEquals(0, status(() -> SubscribeApi.prepareSubscriberView(h, "SCOTT", "EMP", new String[1])));
    second.close();
  }

  @Test
  void optionalControlColumnAddedLaterNeedsScnAtOrBelowEarliest() throws SQLException {
    NUMBER h = active("EMP");
    // RSID$ is dated after activation but carries CREATED_SCN 100, equal to the window start of
    // 100.
    sql("UPDATE SYS.CDC_CHANGE_COLUMNS$ SET CREATED = SYSDATE + 1, CREATED_SCN = 100 WHERE COLUMN_NAME = 'RSID$'");
    String[] view = new String[1];
    SubscribeApi.prepareSubscriberView(h, "SCOTT", "EMP", view);
    String columns = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = 'RSID$' AND TABLE_NAME = '";
    // The column is in the view when its CREATED_SCN of 100 is at or below EARLIEST_SCN 100.
    assertEquals("1", one(columns + view[0] + "'"));
    SubscribeApi.dropSubscriberView(h, "SCOTT", "EMP");
    // At 101 the column is newer than the window start, and the next view leaves it out.
    sql("UPDATE SYS.CDC_CHANGE_COLUMNS$ SET CREATED_SCN = 101 WHERE COLUMN_NAME = 'RSID$'");
    SubscribeApi.prepareSubscriberView(h, "SCOTT", "EMP", view);
    assertEquals("0", one(columns + view[0] + "'"));
  }

  // windows

  @Test
  void syncHandleInListIs31431AndRollsBackEarlierHandles() throws SQLException {
    asyncSet();
    NUMBER async = active("DEPT");
    NUMBER sync = active("EMP");
    // Clearing LAST_EXTENDED makes any extension that survives show up in the count below.
    sql("UPDATE SYS.CDC_SUBSCRIBERS$ SET LAST_EXTENDED = NULL");
    String[] out = {"untouched"};
    // The async handle comes first, so it has already been handled when the sync handle ends the
    // call with 31431.
    assertEquals(31431, status(() -> SubscribeApi.extendWindowList(async.stringValue() + "," + sync.stringValue(),
        null, null, null, null, null, out, new String[1], new NUMBER[1])));
    assertEquals("untouched", out[0]);
    // The async handle's LAST_EXTENDED is still null, so its extension was rolled back with the
    // call.
    assertEquals(List.of("0"), col("SELECT COUNT(LAST_EXTENDED) FROM SYS.CDC_SUBSCRIBERS$"));
  }

  @Test
  void purgeWindowPurgesMVLogsUnlessAPurgeJobIsScheduled() throws SQLException {
    // Flags every change table, EMP_CT included.
    sql("UPDATE SYS.CDC_CHANGE_TABLES$ SET MVL_FLAG = 1");
    NUMBER h = active("EMP");
    SubscribeApi.extendWindow(h);
    // With a scheduled purge job present, purgeWindow leaves all three rows in place even though
    // the window ends at 115.
    sql("INSERT INTO SYS.DBA_JOBS VALUES (1, 'SYS.DBMS_CDC_PUBLISH.PURGE();')");
    sql("UPDATE SYS.CDC_SUBSCRIBERS$ SET LATEST_SCN = 115");
    SubscribeApi.purgeWindow(h);
    assertEquals("3", one("SELECT COUNT(*) FROM SCOTT.EMP_CT"));
    sql("DELETE FROM SYS.DBA_JOBS");
    sql("UPDATE SYS.CDC_SUBSCRIBERS$ SET LATEST_SCN = 125");
    // Without the job, the window end of 125 removes 110 and 120 and leaves 130.
    SubscribeApi.purgeWindow(h);
    assertEquals(List.of("130"), col("SELECT CSCN$ FROM SCOTT.EMP_CT"));
  }

  // purge

  @Test
  void dropSubscriptionReleasesMVLogRowsOnlyItHeld() throws SQLException {
    sql("UPDATE SYS.CDC_CHANGE_TABLES$ SET MVL_FLAG = 1");
    NUMBER dropped = active("EMP");
    NUMBER kept = active("EMP");
    // The kept subscription starts at 125, so dropping the other one frees only the rows below
    // 125.
    sql("UPDATE SYS.CDC_SUBSCRIBERS$ SET EARLIEST_SCN = 125 WHERE HANDLE = " + kept.stringValue());
    SubscribeApi.dropSubscription(dropped);
    assertEquals(List.of("130"), col("SELECT CSCN$ FROM SCOTT.EMP_CT"));
    // the last subscriber of a non-sync set: rows up to FRESHNESS_SCN, LOWEST_SCN above it
    asyncSet();
    // The async set's LOWEST_SCN starts at 150 before its last subscriber is dropped.
    sql("UPDATE SYS.CDC_CHANGE_TABLES$ SET MVL_FLAG = 1, LOWEST_SCN = 150 WHERE OBJ# = 102");
    SubscribeApi.dropSubscription(active("DEPT"));
    assertEquals(List.of("210"), col("SELECT CSCN$ FROM SCOTT.DEPT_CT"));
    // The rows at 160 and 200 are gone, and LOWEST_SCN is one above the FRESHNESS_SCN of 200.
    assertEquals("201", one("SELECT LOWEST_SCN FROM SYS.CDC_CHANGE_TABLES$ WHERE OBJ# = 102"));
  }

  @Test
  void purgeWithNoActiveSubscriber() throws SQLException {
    asyncSet();
    // The handle is created but never activated, so the set has no active subscriber.
    handle("ASYNC_SET");
    sql("INSERT INTO SCOTT.EMP_CT (OPERATION$, CSCN$, EMPNO) VALUES ('I ', 140, 1)");
    PublishApi.purge();
    // SYNC_SET: rows up to the table's HIGHEST_SCN; other sets: up to FRESHNESS_SCN, LOWEST_SCN above it
    assertEquals(List.of("140"), col("SELECT CSCN$ FROM SCOTT.EMP_CT"));
    assertEquals(List.of("210"), col("SELECT CSCN$ FROM SCOTT.DEPT_CT"));
    // Ordered by set name: ASYNC_SET moves to 201, while SYNC_SET stays at 0.
    assertEquals(List.of("201", "0"), col("SELECT LOWEST_SCN FROM SYS.CDC_CHANGE_SETS$ ORDER BY SET_NAME"));
    assertEquals("201", one("SELECT LOWEST_SCN FROM SYS.CDC_CHANGE_TABLES$ WHERE OBJ# = 102"));
  }

  // column lists

  @Test
  void columnListAndControlColumns() {
    // Anything after a name, such as a type, is dropped. A quoted name keeps its case and inner
    // space, and the spaces around the entries are trimmed.
    ColumnList cl = new ColumnList("a NUMBER(10,2), \"Bc d\" , e");
    assertEquals(3, cl.getCount());
    assertEquals("A, Bc d, E", cl.getNameList());
    assertEquals("'A', 'Bc d', 'E'", cl.getQuotedNameList());
    // The count is still 3 after both lists are built.
    assertEquals(3, cl.getCount());
    // A blank list gives an empty name list, but a quoted list of one empty pair of quotes.
    assertEquals("", new ColumnList(" ").getNameList());
    assertEquals("''", new ColumnList(" ").getQuotedNameList());
    assertEquals(0, new ColumnList("").getCount());
    // Only the text outside the quotes is upper-cased.
    assertEquals("AB\"Cd\"EF", new ColumnList("ab\"Cd\"ef").toUpperCase());
    // The check ignores case and returns 1 or 0.
    assertEquals(1, ControlColumns.isControlColumn("cscn$"));
    assertEquals(0, ControlColumns.isControlColumn("EMPNO"));
  }
}
