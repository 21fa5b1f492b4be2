/*
 * Checks that the change set exists, takes the next value of SYS.CDC_SUBSCRIBE_SEQ$ as the handle
 * and inserts the subscriber row, committing at the end. getHandle returns that handle afterwards.
 * It returns null if createSubscriptionHandle has not got as far as the sequence query.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.ConnectionContextImpl;
import sqlj.runtime.ref.DefaultContext;

/**
 * Creates a blank subscription for a change set: a new handle from SYS.CDC_SUBSCRIBE_SEQ$ and a
 * subscriber row owned by the session user, with status 'N' and the window EARLIEST_SCN 1 /
 * LATEST_SCN 0 that SubscriptionWindow treats as not started.
 */
class SubscriptionHandle
{
  private String changeSet;
  private String description;
  /**
   * Stays null until the sequence query has returned.
   */
  private NUMBER handle = null;
  private Connection conn =
    ((ConnectionContextImpl)
     DefaultContext.getDefaultContext()).getConnection();

  private static final String NEW_STATUS = "N";
  private static final int NOT_STARTED_EARLIEST = 1;
  private static final int NOT_STARTED_LATEST = 0;

  protected SubscriptionHandle(String newChangeSet, String newDescription)
  {
    changeSet = newChangeSet;
    description = newDescription;
  }

  /**
   * An empty change set name is 31409, one missing from SYS.CDC_CHANGE_SETS$ is 31415.
   */
  protected void createSubscriptionHandle()
    throws java.sql.SQLException
  {
    // Null or empty names fail before any query runs.
    if ( (changeSet == null) || (changeSet.length() == 0) )
      throw new CDCException(31409);

    OracleResultSet orset = null;
    PreparedStatement stmt = conn.prepareStatement
      ("SELECT COUNT(*) FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME = ?");
    try
      {
        stmt.setString(1, changeSet);
        orset = (OracleResultSet)stmt.executeQuery();
        // COUNT(*) always returns one row, so a zero count is the case that gives 31415, naming
        // the set.
        if ( (!orset.next()) || (orset.getInt(1) == 0) )
          throw new CDCException(31415, changeSet);
      }
    finally
      {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
      }

    // Sequence values are not given back by a rollback, so a failure after this point leaves a gap
    // in the handle numbers.
    Statement seqStmt = conn.createStatement();
    try
      {
        orset = (OracleResultSet)seqStmt.executeQuery
          ("SELECT SYS.CDC_SUBSCRIBE_SEQ$.NEXTVAL FROM DUAL");
        orset.next();
        handle = orset.getNUMBER(1);
      }
    finally
      {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(seqStmt);
      }

    String sqltext
      = (new StringBuffer
         ("INSERT INTO SYS.CDC_SUBSCRIBERS$ (HANDLE, SET_NAME, USERNAME, ")
         .append("DESCRIPTION, CREATED, STATUS, EARLIEST_SCN, LATEST_SCN) ")
         .append("VALUES (?, ?, USER, ?, SYSDATE, ?, ?, ?)")
         ).toString();
    stmt = conn.prepareStatement(sqltext);
    try
      {
        stmt.setInt(1, handle.intValue());
        stmt.setString(2, changeSet);
        stmt.setString(3, description);
        stmt.setString(4, NEW_STATUS);
        // EARLIEST_SCN 1 and LATEST_SCN 0 put the start above the end. JobsTest reads this window
        // as 1..0.
        stmt.setInt(5, NOT_STARTED_EARLIEST);
        stmt.setInt(6, NOT_STARTED_LATEST);
        stmt.executeUpdate();
      }
    finally
      {
        CDCConnection.tryStmtClose(stmt);
      }
    conn.commit();
  }

  protected NUMBER getHandle()
  {
    return handle;
  }
}
