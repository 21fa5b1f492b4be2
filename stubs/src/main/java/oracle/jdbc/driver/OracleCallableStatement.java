// Stand-in for the host driver's callable statement type (the host is not on these machines);
// served by host.HostCall.
package oracle.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
  NUMBER getNUMBER(int parameterIndex) throws SQLException;
}
