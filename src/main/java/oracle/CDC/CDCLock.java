package oracle.CDC;

import java.sql.Connection;

import oracle.jdbc.driver.OracleCallableStatement;

import sqlj.runtime.ref.ConnectionContextImpl;
import sqlj.runtime.ref.DefaultContext;

/**
 * An exclusive named lock, taken through SYS.DBMS_LOCK on the connection of the SQLJ default
 * context. A lock requested with releaseOnCommit ends with that session's commit or rollback.
 */
class CDCLock {
  private String lockName;
  private Connection conn =
    ((ConnectionContextImpl)
     DefaultContext.getDefaultContext()).getConnection();

  private static final int X_MODE = 6;   // exclusive
  private static final int GRANTED = 0;
  private static final int ALREADY_OWNED = 4;

  protected CDCLock(String newLockName) {
    lockName = newLockName;
  }

  /**
   * Waits up to timeout seconds. Granted, or already held by this session, returns; anything
   * else throws 31442.
   */
  protected void lock(int timeout, boolean releaseOnCommit)
    throws java.sql.SQLException
  {
    String lockHandle = null;
    int result = -1;
    OracleCallableStatement ocstmt = (OracleCallableStatement) conn.prepareCall(
      "BEGIN SYS.DBMS_LOCK.ALLOCATE_UNIQUE(lockname => ?, lockhandle => ?); END;");
    try
      {
        ocstmt.setString(1, lockName);
        ocstmt.registerOutParameter(2, java.sql.Types.VARCHAR);
        ocstmt.execute();
        lockHandle = ocstmt.getString(2);
      }
    finally
      {
        CDCConnection.tryCallablestmtClose(ocstmt);
      }

    ocstmt = (OracleCallableStatement) conn.prepareCall(
      (new StringBuffer("BEGIN ? := SYS.DBMS_LOCK.REQUEST(")
       .append("lockhandle => ?, lockmode => ?, ")
       .append("timeout => ?, release_on_commit => ?); END;")
       ).toString());
    try
      {
        ocstmt.registerOutParameter(1, java.sql.Types.INTEGER);
        ocstmt.setString(2, lockHandle);
        ocstmt.setInt(3, X_MODE);
        ocstmt.setInt(4, timeout);
        ocstmt.setBoolean(5, releaseOnCommit);
        ocstmt.execute();
        result = ocstmt.getInt(1);
      }
    finally
      {
        CDCConnection.tryCallablestmtClose(ocstmt);
      }
    if ((result != GRANTED) && (result != ALREADY_OWNED))
      throw new CDCException(31442, lockName);
  }
}
