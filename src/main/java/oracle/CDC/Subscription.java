/*
 * Keeps one subscriber handle's rows in the CDC dictionary tables, on the connection of the SQLJ
 * default context. Every operation starts with validateHandle, which checks the subscriber row and
 * loads set_name. doSubscribe then calls findChangeTable, which needs set_name and fills
 * changeObjNum, and checkColumns, which needs changeObjNum, before it inserts anything. So those
 * three steps must run in that order. The fields that the helpers fill are state shared between
 * the steps of a single operation.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.PreparedStatement;

import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.ConnectionContextImpl;
import sqlj.runtime.ref.DefaultContext;

/**
 * One subscription, by its handle: subscribes it to columns of a change table, activates it and
 * drops it. Each operation commits its own work; on an error it rolls back and rethrows.
 */
class Subscription
{
  /**
   * Never null after construction, because the constructor rejects null. Every statement binds it
   * with intValue.
   */
  private NUMBER handle;
  /**
   * Held in dictionary form, as dictionaryName returns it. It is read only when mode is SYNC_ONLY.
   */
  private String source_schema = null;
  private String source_table = null;
  /**
   * Raw text as passed in. Each use parses it again with a new ColumnList.
   */
  private String columnList = null;
  /**
   * The OBJ# of a change table. It is used when mode is anything other than SYNC_ONLY.
   */
  private NUMBER pubId = null;
  /**
   * The one-argument constructor leaves this at 0, which findChangeTable treats as the
   * publication-id path.
   */
  private int mode = 0;
  /**
   * Null until validateHandle runs. findChangeTable binds it as the change set to search in.
   */
  private String set_name = null;
  /**
   * Filled by findChangeTable. checkColumns and both inserts in doSubscribe read it.
   */
  private NUMBER changeObjNum = null;
  /**
   * Captured once, at construction. tryRollback looks up the default context again when an error
   * happens, so both refer to the same connection only while that context is unchanged.
   */
  private Connection conn =
    ((ConnectionContextImpl)
     DefaultContext.getDefaultContext()).getConnection();

  private static final int SYNC_ONLY = 2; // by source schema and table; 1 is by publication id
  private static final String DQUOTE = "\"";
  private static final String ACTIVE_STATUS = "A";
  /**
   * A new subscribed-table row starts with 'D'. JobsTest sees it turn 'C' when a view is prepared
   * and return to 'D' when the view is dropped.
   */
  private static final String NO_VIEW_STATUS = "D";
  /**
   * The view name is CV$<handle>_<change table OBJ#>. For example, handle 7 on table 101 gives
   * CV$7_101.
   */
  private static final String VIEW_PREFIX = "CV$";
  private static final String INCLUDING_SUBSCRIPTION = "Y";
  /**
   * drop deletes from these tables in this order: subscribed columns, then subscribed tables, then
   * the subscriber row itself.
   */
  private static final String[] HANDLE_TABLES =
    { "CDC_SUBSCRIBED_COLUMNS$", "CDC_SUBSCRIBED_TABLES$", "CDC_SUBSCRIBERS$" };

  protected Subscription(NUMBER newHandle)
    throws java.sql.SQLException
  {
    // A null handle fails with 31409 before any query runs.
    if (newHandle == null)
      throw new CDCException(31409);
    handle = newHandle;
  }

  protected Subscription(NUMBER newHandle,
                         String newSourceSchema, String newSourceTable,
                         String newColumnList, NUMBER newPubId, int newMode)
    throws java.sql.SQLException
  {
    // The null check in the other constructor runs before the names are converted.
    this(newHandle);
    // For example, scott becomes SCOTT and "Emp" becomes Emp.
    source_schema = dictionaryName(newSourceSchema);
    source_table = dictionaryName(newSourceTable);
    columnList = newColumnList;
    pubId = newPubId;
    mode = newMode;
  }

  /**
   * As in ChangeView: unquoted names are uppercased, quoted names keep their case without the
   * quotes.
   */
  private static String dictionaryName(String name)
  {
    // Null and empty names pass through unchanged, and findChangeTable rejects them later with
    // 31409.
    if ( (name == null) || (name.length() == 0) )
      return name;
    if (name.startsWith(DQUOTE) == false)
      return name.toUpperCase();
    // Cuts one character from each end. For example, the seven characters of "Emp" including the
    // quotes give Emp.
    return name.substring(DQUOTE.length(), name.length()-DQUOTE.length());
  }

  /**
   * Sets STATUS 'A', then the window start, which SubscriptionWindow refuses for status 'N'.
   */
  protected void activateHandle()
    throws java.sql.SQLException
  {
    try
      {
        // Only the session user's own handle is accepted here. Any other handle gives 31425.
        validateHandle(false);
        PreparedStatement stmt = conn.prepareStatement
          ("UPDATE SYS.CDC_SUBSCRIBERS$ SET STATUS = ? WHERE HANDLE = ?");
        try
          {
            stmt.setString(1, ACTIVE_STATUS);
            stmt.setInt(2, handle.intValue());
            // The update count is not checked; validateHandle has just shown that the row exists.
            stmt.executeUpdate();
          }
        finally
          {
            CDCConnection.tryStmtClose(stmt);
          }
        // This must follow the status update in the same transaction. With the test publication it
        // gives the window 100..0.
        SubscriptionWindow.setWindowStart(handle);
        // A single commit covers both the status and the window start, so a failure in
        // setWindowStart undoes the status change as well.
        conn.commit();
      }
    catch (java.sql.SQLException e)
      {
        CDCConnection.tryRollback();
        throw e;
      }
  }

  /**
   * Subscribes the handle to the columns of one change table of its change set.
   */
  protected void doSubscribe()
    throws java.sql.SQLException
  {
    try
      {
        // This order matters: validateHandle supplies set_name for findChangeTable, and
        // findChangeTable supplies changeObjNum for checkColumns.
        validateHandle(false);
        findChangeTable();
        checkColumns();

        PreparedStatement stmt = conn.prepareStatement
          ((new StringBuffer
            ("INSERT INTO SYS.CDC_SUBSCRIBED_TABLES$ (HANDLE, CHANGE_TABLE_OBJ#, ")
            .append("VIEW_NAME, VIEW_STATUS) VALUES (?, ?, ?, ?)")
            ).toString());
        try
          {
            stmt.setInt(1, handle.intValue());
            stmt.setInt(2, changeObjNum.intValue());
            // Built from the handle and the change table number, as described for VIEW_PREFIX.
            stmt.setString(3, (new StringBuffer(VIEW_PREFIX))
                           .append(handle.stringValue())
                           .append("_")
                           .append(changeObjNum.stringValue())
                           .toString());
            stmt.setString(4, NO_VIEW_STATUS);
            stmt.executeUpdate();
          }
        finally
          {
            CDCConnection.tryStmtClose(stmt);
          }

        // A fresh list for this loop. Names come out normalised; JobsTest shows "empno, ENAME,
        // \"SAL\"" stored as EMPNO, ENAME, SAL.
        ColumnList cl = new ColumnList(columnList);
        stmt = conn.prepareStatement
          ((new StringBuffer
            ("INSERT INTO SYS.CDC_SUBSCRIBED_COLUMNS$ (HANDLE, CHANGE_TABLE_OBJ#, ")
            .append("COLUMN_NAME) VALUES (?, ?, ?)")
            ).toString());
        try
          {
            stmt.setInt(1, handle.intValue());
            stmt.setInt(2, changeObjNum.intValue());
            // The same statement is reused, and only the column name is bound again for each row.
            while (cl.next())
              {
                stmt.setString(3, cl.getName());
                stmt.executeUpdate();
              }
          }
        finally
          {
            CDCConnection.tryStmtClose(stmt);
          }
        // Commits only after every column row is in. A failure in any insert also rolls back the
        // subscribed-table row.
        conn.commit();
      }
    catch (java.sql.SQLException e)
      {
        CDCConnection.tryRollback();
        throw e;
      }
  }

  /**
   * Purges the change tables as though the subscription were gone, then deletes its rows. A
   * publisher may drop any user's subscription.
   */
  protected void drop(boolean publisherDrop)
    throws java.sql.SQLException
  {
    try
      {
        // A publisher drop leaves out the owner filter, so any user's handle is accepted.
        validateHandle(publisherDrop);
        Purge purge = new Purge();
        // Runs while the subscription rows still exist. JobsTest and RulesTest show that it
        // removes only the change rows that no remaining subscriber's window still needs.
        purge.purgeMVLog(handle, INCLUDING_SUBSCRIPTION);

        for (int i = 0; i < HANDLE_TABLES.length; i++)
          {
            PreparedStatement stmt = conn.prepareStatement
              ((new StringBuffer("DELETE FROM SYS."))
               .append(HANDLE_TABLES[i])
               .append(" WHERE HANDLE = ?")
               .toString());
            try
              {
                stmt.setInt(1, handle.intValue());
                stmt.executeUpdate();
              }
            finally
              {
                CDCConnection.tryStmtClose(stmt);
              }
          }
        // Commits the deletes. Any error before this point takes the rollback below.
        conn.commit();
      }
    catch (java.sql.SQLException e)
      {
        CDCConnection.tryRollback();
        throw e;
      }
  }

  /**
   * Every subscribed name must be a column of the change table and none a control column.
   */
  private void checkColumns()
    throws java.sql.SQLException
  {
    // Null, empty or blank text has a count of 0, so " " gives 31409.
    if ( (columnList == null) || ((new ColumnList(columnList)).getCount() == 0) )
      throw new CDCException(31409);
    // Runs before any dictionary query. RulesTest shows rsid$, in any case, rejected with 31417.
    ControlColumns.getInstance().rejectControlColumns(columnList);

    ColumnList cl = new ColumnList(columnList);
    OracleResultSet orset = null;
    // One COUNT query is run for each column name, with parameter 2 bound again each time.
    PreparedStatement stmt = conn.prepareStatement
      ((new StringBuffer("SELECT COUNT(*) FROM SYS.CDC_CHANGE_COLUMNS$ ")
        .append("WHERE CHANGE_TABLE_OBJ# = ? AND COLUMN_NAME = ?")
        ).toString());
    try
      {
        stmt.setInt(1, changeObjNum.intValue());
        while (cl.next())
          {
            stmt.setString(2, cl.getName());
            orset = (OracleResultSet)stmt.executeQuery();
            // Fails on the first unknown name and carries that name. With "EMPNO, NOSUCH", EMPNO
            // passes and NOSUCH gives 31409.
            if ( (!orset.next()) || (orset.getInt(1) == 0) )
              throw new CDCException(31409, cl.getName());
            // Closes each result set before the next executeQuery.
            CDCConnection.tryOrsetClose(orset);
          }
      }
    finally
      {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
      }
  }

  /**
   * Finds the change table of the subscriber's set: by source schema and table (31432 when
   * there is none), or by publication id (31409 when there is none).
   */
  private void findChangeTable()
    throws java.sql.SQLException
  {
    OracleResultSet orset = null;
    PreparedStatement stmt = null;
    if (mode == SYNC_ONLY)
      {
        // For example, subscribe(h, "SCOTT", "", "EMPNO") stops here with 31409.
        if ( (source_schema == null) || (source_schema.length() == 0) ||
             (source_table == null) || (source_table.length() == 0) )
          throw new CDCException(31409);
        stmt = conn.prepareStatement
          ((new StringBuffer("SELECT OBJ# FROM SYS.CDC_CHANGE_TABLES$ ")
            .append("WHERE CHANGE_SET_NAME = ? AND SOURCE_SCHEMA_NAME = ? ")
            .append("AND SOURCE_TABLE_NAME = ?")
            ).toString());
        // Parameters 2 and 3 are bound now. Parameter 1, the set name, is bound for both branches
        // in the try below.
        stmt.setString(2, source_schema);
        stmt.setString(3, source_table);
      }
    else
      {
        if (pubId == null)
          throw new CDCException(31409);
        stmt = conn.prepareStatement
          ((new StringBuffer("SELECT OBJ# FROM SYS.CDC_CHANGE_TABLES$ ")
            .append("WHERE CHANGE_SET_NAME = ? AND OBJ# = ?")
            ).toString());
        // The OBJ# must also belong to the handle's own change set. An id of 999, or a table in
        // another set, finds no row and gives 31409.
        stmt.setInt(2, pubId.intValue());
      }
    try
      {
        stmt.setString(1, set_name);
        orset = (OracleResultSet)stmt.executeQuery();
        if (!orset.next())
          {
            if (mode == SYNC_ONLY)
              throw new CDCException(31432, source_schema, source_table);
            throw new CDCException(31409);
          }
        // Takes the OBJ# of the first row only.
        changeObjNum = orset.getNUMBER("OBJ#");
      }
    finally
      {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
      }
  }

  /**
   * The subscriber row must exist, owned by the session user unless anyOwner; otherwise 31425.
   * Loads the change set name.
   */
  private void validateHandle(boolean anyOwner)
    throws java.sql.SQLException
  {
    OracleResultSet orset = null;
    StringBuffer sqltext = new StringBuffer
      ("SELECT SET_NAME FROM SYS.CDC_SUBSCRIBERS$ WHERE HANDLE = ?");
    // USER is the session user, evaluated by the database.
    if (!anyOwner)
      sqltext.append(" AND USERNAME = USER");
    PreparedStatement stmt = conn.prepareStatement(sqltext.toString());
    try
      {
        stmt.setInt(1, handle.intValue());
        orset = (OracleResultSet)stmt.executeQuery();
        // A missing handle and another user's handle both give the same 31425.
        if (!orset.next())
          throw new CDCException(31425);
        // Overwritten on every call. Later steps in the same operation read it.
        set_name = orset.getString("SET_NAME");
      }
    finally
      {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
      }
  }
}
