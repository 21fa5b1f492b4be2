// Stand-in for the host driver's prepared statement type (the host is not on these machines).
package oracle.jdbc.driver;

import java.sql.PreparedStatement;

public interface OraclePreparedStatement extends PreparedStatement {
}
