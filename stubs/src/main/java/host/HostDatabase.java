// Stand-in for the host database that loads this project (the host is not on these machines): an
// in-memory H2 database in its compatibility mode for the host's SQL dialect, holding schema SYS,
// the CDC catalog and the host dictionary. Its sessions are wrapped so that statements and result
// sets come back as the host driver's types, the host's view DDL runs, `BEGIN ... END;` blocks
// call the host procedures served by HostCall, and DBMS_LOCK's locks are held per session.
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.DATE;
import oracle.sql.NUMBER;
import sqlj.runtime.ref.DefaultContext;

public class HostDatabase {
  private static final AtomicInteger DATABASES = new AtomicInteger();

  private final String url;
  private final Connection admin;
  /** DBMS_LOCK: the session holding each lock handle. */
  private final Map<String, Session> lockOwners = new HashMap<>();

  private HostDatabase(String url) throws SQLException {
    this.url = url;
    // kept open so the in-memory database lives as long as this object
    this.admin = DriverManager.getConnection(url, "SA", "");
  }

  /** A new, empty database with schema SYS, the CDC catalog and the host dictionary. */
  public static HostDatabase start() throws SQLException {
    HostDatabase db = new HostDatabase("jdbc:h2:mem:host" + DATABASES.incrementAndGet() + ";MODE=Oracle");
    try (Statement stmt = db.admin.createStatement()) {
      stmt.execute("CREATE SCHEMA SYS");
      stmt.execute("RUNSCRIPT FROM 'classpath:/oracle/CDC/catalog.sql'");
      stmt.execute("RUNSCRIPT FROM 'classpath:/host/dictionary.sql'");
    }
    return db;
  }

  /**
   * A session as that user (user and schema made on first use), auto-commit off, made the SQLJ
   * default context.
   */
  public Connection connect(String user) throws SQLException {
    String name = "\"" + user.toUpperCase() + "\"";
    try (Statement stmt = admin.createStatement()) {
      stmt.execute("CREATE USER IF NOT EXISTS " + name + " PASSWORD '' ADMIN");
      stmt.execute("CREATE SCHEMA IF NOT EXISTS " + name + " AUTHORIZATION " + name);
    }
    Connection real = DriverManager.getConnection(url, user.toUpperCase(), "");
    real.setSchema(user.toUpperCase());
    real.setAutoCommit(false);
    Connection conn = (Connection) Proxy.newProxyInstance(HostDatabase.class.getClassLoader(),
        new Class<?>[] {Connection.class}, new Session(real));
    DefaultContext.setDefaultContext(new DefaultContext(conn));
    return conn;
  }

  /** DBMS_LOCK.REQUEST: 0 granted, 4 already held by this session, 1 not granted in time. */
  synchronized int request(Session session, String lockHandle, double timeoutSeconds,
      boolean releaseOnCommit) {
    long end = System.currentTimeMillis() + (long) (timeoutSeconds * 1000);
    while (lockOwners.containsKey(lockHandle)) {
      if (lockOwners.get(lockHandle) == session)
        return 4;
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        return 1;
      try {
        wait(left);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return 1;
      }
    }
    lockOwners.put(lockHandle, session);
    if (releaseOnCommit)
      session.releaseOnCommit.add(lockHandle);
    return 0;
  }

  private synchronized void release(Session session, boolean all) {
    if (all)
      lockOwners.values().removeIf(owner -> owner == session);
    else
      for (String lockHandle : session.releaseOnCommit)
        lockOwners.remove(lockHandle, session);
    session.releaseOnCommit.clear();
    notifyAll();
  }

  /** The host's view DDL in H2's words: H2 has no NOFORCE and no WITH READ ONLY. */
  static String rewrite(String sql) {
    return sql.replaceFirst("^(?i)\\s*CREATE\\s+NOFORCE\\s+VIEW\\b", "CREATE VIEW")
        .replaceFirst("(?i)\\s+WITH\\s+READ\\s+ONLY\\s*$", "");
  }

  static Object invoke(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /** One session: a connection of this database, with the locks it holds. */
  final class Session implements InvocationHandler {
    private final Connection real;
    final Set<String> releaseOnCommit = new HashSet<>();

    Session(Connection real) {
      this.real = real;
    }

    HostDatabase database() {
      return HostDatabase.this;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      if (name.equals("prepareCall"))
        return HostCall.create(this, (Connection) proxy, (String) args[0]);
      if (name.equals("prepareStatement"))
        args[0] = rewrite((String) args[0]);
      Object result = HostDatabase.invoke(real, method, args);
      if (name.equals("createStatement") || name.equals("prepareStatement"))
        return wrap(result, OraclePreparedStatement.class);
      if ((name.equals("commit") || name.equals("rollback")) && args == null)
        release(this, false);
      if (name.equals("close"))
        release(this, true);
      return result;
    }
  }

  /** Statements rewrite the host's DDL and hand back result sets as OracleResultSet. */
  static Object wrap(Object target, Class<?> type) {
    return Proxy.newProxyInstance(HostDatabase.class.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          String name = method.getName();
          if (target instanceof ResultSet && name.equals("getNUMBER")) {
            BigDecimal value = (BigDecimal) invoke(target,
                ResultSet.class.getMethod("getBigDecimal", method.getParameterTypes()), args);
            return value == null ? NUMBER.zero() : new NUMBER(value.toPlainString());
          }
          if (target instanceof ResultSet && name.equals("getDATE")) {
            Timestamp value = ((ResultSet) target).getTimestamp((String) args[0]);
            return value == null ? null : new DATE(value);
          }
          if (name.startsWith("execute") && args != null && args[0] instanceof String)
            args[0] = rewrite((String) args[0]);
          Object result = invoke(target, method, args);
          return result instanceof ResultSet ? wrap(result, OracleResultSet.class) : result;
        });
  }
}
