// Stand-in for the host's procedural SQL layer (the host is not on these machines): serves a
// prepared call `BEGIN [? :=] SYS.PKG.PROC(name => value, ...); END;` by running the Java
// procedure of that name. Values are ? binds, numbered in order of appearance with the `? :=`
// result first, or the literals TRUE, FALSE, NULL, numbers and 'text'.
package host;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.sql.NUMBER;

final class HostCall {
  private static final Pattern BLOCK = Pattern.compile(
      "\\s*BEGIN\\s+(\\?\\s*:=\\s*)?SYS\\.(\\w+\\.\\w+)\\s*\\((.*)\\)\\s*;\\s*END\\s*;\\s*",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Object BIND = new Object();

  private final HostDatabase.Session session;
  /** The session's wrapped connection, so a commit in a procedure frees its locks. */
  private final Connection connection;
  private final String procedure;
  private final List<String> names = new ArrayList<>();
  /** Per argument: its literal value, or BIND for a ? bind. */
  private final List<Object> values = new ArrayList<>();
  private final boolean function;
  private final Map<Integer, Object> binds = new HashMap<>();
  private final Map<Integer, Object> outs = new HashMap<>();

  private HostCall(HostDatabase.Session session, Connection connection, String sql)
      throws SQLException {
    Matcher m = BLOCK.matcher(sql);
    if (!m.matches())
      throw new SQLException("not a procedure call: " + sql);
    this.session = session;
    this.connection = connection;
    this.function = m.group(1) != null;
    this.procedure = m.group(2).toUpperCase();
    for (String arg : split(m.group(3))) {
      String[] nameValue = arg.split("=>", 2);
      names.add(nameValue[0].trim().toUpperCase());
      values.add(literal(nameValue[1].trim()));
    }
  }

  static OracleCallableStatement create(HostDatabase.Session session, Connection connection,
      String sql) throws SQLException {
    HostCall call = new HostCall(session, connection, sql);
    return (OracleCallableStatement) Proxy.newProxyInstance(HostCall.class.getClassLoader(),
        new Class<?>[] {OracleCallableStatement.class}, (proxy, method, args) -> {
          String name = method.getName();
          // getInt on an out value that came back NULL throws NullPointerException here, where
          // JDBC gives 0, and getNUMBER on one throws too; any other method, wasNull among them,
          // throws SQLException, and registerOutParameter is ignored.
          if (name.startsWith("set"))
            call.binds.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
          else if (name.equals("execute"))
            call.execute();
          else if (name.equals("getString"))
            return call.outs.get(args[0]) == null ? null : call.outs.get(args[0]).toString();
          else if (name.equals("getInt"))
            return ((Number) call.outs.get(args[0])).intValue();
          else if (name.equals("getNUMBER"))
            return new NUMBER(call.outs.get(args[0]).toString());
          else if (!name.equals("registerOutParameter") && !name.equals("close"))
            throw new SQLException("not served by the host stand-in: " + name);
          return name.equals("execute") ? Boolean.FALSE : null;
        });
  }

  private void execute() throws SQLException {
    Map<String, Object> in = new HashMap<>();
    Map<Integer, String> bindNames = new HashMap<>();
    int bind = function ? 2 : 1;
    for (int i = 0; i < names.size(); i++) {
      if (values.get(i) == BIND) {
        bindNames.put(bind, names.get(i));
        in.put(names.get(i), binds.get(bind++));
      } else {
        in.put(names.get(i), values.get(i));
      }
    }
    Map<String, Object> out = new HashMap<>();
    HostDatabase db = session.database();
    switch (procedure) {
      case "DBMS_LOCK.ALLOCATE_UNIQUE":
        // Unlike the host, ALLOCATE_UNIQUE here keeps no table of handles and does not commit; the
        // handle is just the lock name with a prefix.
        out.put("LOCKHANDLE", "LOCK$" + in.get("LOCKNAME"));
        break;
      case "DBMS_LOCK.REQUEST":
        // LOCKMODE is ignored, so each lock is exclusive; TIMEOUT has no default here and throws
        // NullPointerException when left out.
        out.put("", db.request(session, (String) in.get("LOCKHANDLE"),
            ((Number) in.get("TIMEOUT")).doubleValue(),
            Boolean.TRUE.equals(in.get("RELEASE_ON_COMMIT"))));
        break;
      case "DBMS_CDC_UTILITY.EXTEND_WINDOW_LIST":
        DbmsCdcUtility.extendWindowList(connection, in, out);
        break;
      default:
        throw new SQLException("no such procedure: SYS." + procedure);
    }
    outs.clear();
    if (function)
      outs.put(1, out.get(""));
    bindNames.forEach((index, name) -> outs.put(index, out.get(name)));
  }

  private static Object literal(String text) {
    if (text.equals("?"))
      return BIND;
    if (text.equalsIgnoreCase("NULL"))
      return null;
    if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE"))
      return Boolean.valueOf(text);
    if (text.startsWith("'"))
      return text.substring(1, text.length() - 1).replace("''", "'");
    return new BigDecimal(text);
  }

  /** The arguments, split at the commas outside quotes. */
  private static List<String> split(String args) {
    List<String> parts = new ArrayList<>();
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i < args.length(); i++) {
      char c = args.charAt(i);
      if (c == '\'')
        quoted = !quoted;
      if (c == ',' && !quoted) {
        parts.add(args.substring(start, i));
        start = i + 1;
      }
    }
    if (!args.isBlank())
      parts.add(args.substring(start));
    return parts;
  }
}
