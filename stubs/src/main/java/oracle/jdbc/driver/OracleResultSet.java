// Stand-in for the host driver's result set type (the host is not on these machines); served by
// the wrapper in host.HostDatabase. An SQL NULL gives NUMBER.zero() with wasNull() true, and
// null for a DATE.
package oracle.jdbc.driver;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.DATE;
import oracle.sql.NUMBER;

public interface OracleResultSet extends ResultSet {
  NUMBER getNUMBER(int columnIndex) throws SQLException;

  NUMBER getNUMBER(String columnName) throws SQLException;

  DATE getDATE(String columnName) throws SQLException;
}
