// Stand-in for the SQLJ runtime's default context (not on these machines): in the host it is the
// calling session's own connection; here host.HostDatabase.connect sets it.
package sqlj.runtime.ref;

import java.sql.Connection;

public class DefaultContext extends ConnectionContextImpl {
  private static DefaultContext defaultContext;

  public DefaultContext(Connection connection) {
    super(connection);
  }

  public static DefaultContext getDefaultContext() {
    return defaultContext;
  }

  public static void setDefaultContext(DefaultContext context) {
    defaultContext = context;
  }
}
