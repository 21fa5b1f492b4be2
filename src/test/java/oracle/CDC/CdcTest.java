package oracle.CDC;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import host.HostDatabase;
import oracle.sql.NUMBER;
import org.junit.jupiter.api.BeforeEach;

/** Each test: a new host database, a session as SCOTT and the sample publication. */
abstract class CdcTest {
  interface Call {
    void run() throws SQLException;
  }

  HostDatabase db;
  Connection conn;

  @BeforeEach
  void publish() throws SQLException {
    db = HostDatabase.start();
    conn = db.connect("SCOTT");
    sql("RUNSCRIPT FROM 'classpath:/host/publication.sql'");
  }

  /** A second change set, not the sync one, with FRESHNESS_SCN 200 and change table DEPT_CT. */
  void asyncSet() throws SQLException {
    sql("CREATE TABLE SCOTT.DEPT_CT AS SELECT * FROM SCOTT.EMP_CT WHERE 1 = 0");
    sql("INSERT INTO SYS.CDC_CHANGE_SETS$ VALUES ('ASYNC_SET', 200, 0, NULL)");
    sql("INSERT INTO SYS.CDC_CHANGE_TABLES$ VALUES (102, 'ASYNC_SET', 'SCOTT', 'DEPT', 'SCOTT', 'DEPT_CT', 0, 200, NULL)");
    sql("INSERT INTO SYS.CDC_CHANGE_COLUMNS$ VALUES (102, 'EMPNO', SYSDATE - 1, 150)");
    sql("INSERT INTO SCOTT.DEPT_CT (OPERATION$, CSCN$, EMPNO) VALUES ('I ', 160, 1), ('I ', 200, 2), ('I ', 210, 3)");
  }

  /** The vendor code the call ended with through exitCall, 0 when it returned. */
  static int status(Call call) throws SQLException {
    try {
      call.run();
      return 0;
    } catch (IllegalStateException e) {
      return Integer.parseInt(e.getMessage().substring("exitCall ".length()));
    }
  }

  static NUMBER handle(String set) throws SQLException {
    NUMBER[] handle = new NUMBER[1];
    SubscribeApi.getSubscriptionHandle(set, "test", handle);
    return handle[0];
  }

  /** A handle subscribed to EMPNO, ENAME, SAL of SCOTT.EMP, or EMPNO of SCOTT.DEPT, activated. */
  static NUMBER active(String table) throws SQLException {
    NUMBER h = handle(table.equals("EMP") ? "SYNC_SET" : "ASYNC_SET");
    SubscribeApi.subscribe(h, "SCOTT", table, table.equals("EMP") ? "EMPNO, ENAME, SAL" : "EMPNO");
    SubscribeApi.activateSubscription(h);
    return h;
  }

  void sql(String sqltext) throws SQLException {
    try (Statement stmt = conn.createStatement()) {
      stmt.execute(sqltext);
    }
    conn.commit();
  }

  /** The first column of a query, numbers in plain digits. */
  List<String> col(String query) throws SQLException {
    List<String> values = new ArrayList<>();
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
      while (rs.next()) {
        Object value = rs.getObject(1);
        values.add(value instanceof BigDecimal
            ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : rs.getString(1));
      }
    }
    return values;
  }

  String one(String query) throws SQLException {
    return col(query).get(0);
  }

  String subscriber(NUMBER h, String column) throws SQLException {
    return one("SELECT " + column + " FROM SYS.CDC_SUBSCRIBERS$ WHERE HANDLE = " + h.stringValue());
  }

  String window(NUMBER h) throws SQLException {
    return subscriber(h, "EARLIEST_SCN") + ".." + subscriber(h, "LATEST_SCN");
  }
}
