// Stand-in for the SQLJ runtime's connection context (not on these machines): holds a connection.
package sqlj.runtime.ref;

import java.sql.Connection;

public class ConnectionContextImpl {
  private final Connection connection;

  public ConnectionContextImpl(Connection connection) {
    this.connection = connection;
  }

  public Connection getConnection() {
    return connection;
  }
}
