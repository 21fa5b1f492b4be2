package oracle.CDC;

import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleResultSet;

import sqlj.runtime.ref.ConnectionContextImpl;
import sqlj.runtime.ref.DefaultContext;

/**
 * Quiet clean-up for finally blocks and error paths: each method accepts null and swallows the
 * SQLException of the close or rollback, so the caller's own error is the one that propagates.
 */
class CDCConnection {

  private CDCConnection() {
  }

  protected static void tryOrsetClose(OracleResultSet orset) {
    try {
      if (orset != null)
        orset.close();
    } catch (SQLException e) {
    }
  }

  protected static void tryStmtClose(Statement stmt) {
    try {
      if (stmt != null)
        stmt.close();
    } catch (SQLException e) {
    }
  }

  protected static void tryCallablestmtClose(OracleCallableStatement ocstmt) {
    try {
      if (ocstmt != null)
        ocstmt.close();
    } catch (SQLException e) {
    }
  }

  /**
   * Rolls back the connection of the SQLJ default context, the one every class here works on.
   */
  protected static void tryRollback() {
    try {
      DefaultContext ctx = DefaultContext.getDefaultContext();
      if (ctx != null)
        ((ConnectionContextImpl) ctx).getConnection().rollback();
    } catch (SQLException e) {
    }
  }
}
