/*
 * Creates and drops a subscriber's read-only view over a change table, using SYS catalog tables
 * for the subscription data. prepareView locks the subscription handle and then calls
 * validateHandle, which fills the SCN window, creation date, set name and username, and
 * checkSubscribe, which fills the change table identity and the view name and status. lockTable,
 * makeColumnList and createView read those fields, so they must run after both. updateStatus then
 * marks the view 'C' and the work is committed. dropView takes the same lock and runs the same
 * validation, uses verifyView to see whether the view exists, and sets the status to 'D'. Both
 * public paths roll back on SQLException.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.ConnectionContextImpl;
import sqlj.runtime.ref.DefaultContext;

class ChangeView
{
  private String source_schema;
  private String source_table;
  /**
   * Subscription handle. It is concatenated straight into several SQL statements as a number
   * string and also names the handle lock.
   */
  private NUMBER handle;
  private String set_name = null;
  private String viewName = null;
  private String viewStatus = null;
  private String username  = null;
  /**
   * SCN window read by validateHandle. createView uses it as the CSCN$ range, and makeColumnList
   * compares it against each optional column's creation SCN.
   */
  private NUMBER earliestSCN = null;
  private NUMBER latestSCN = null;
  /**
   * Subscription creation date from validateHandle. makeColumnList compares it against each
   * optional column's CREATED date.
   */
  private DATE subscriptCreate = null;
  private NUMBER changeObjNum = null;
  private String changeTableSchema = null;
  private String changeTableName = null;
  private String columnList = null;
  /**
   * Set only when the set name is SYNC_SET. When it is false, makeColumnList adds the async
   * control columns.
   */
  private boolean isSync = false;
  /**
   * True once createView succeeds or verifyView finds the view. prepareView uses it to drop a view
   * it already created when a later step fails.
   */
  private boolean haveView = false;
  /**
   * Taken from the SQLJ default context when each instance is built, so that context must be
   * installed before construction.
   */
  private Connection conn =
    ((ConnectionContextImpl)
     DefaultContext.getDefaultContext()).getConnection();

  private static final int LOCKWAIT = 3;
  private static final String COMMABLANK = ", ";
  private static final String BLANK = " ";
  private static final String DQUOTE = "\"";


  protected ChangeView()
  {
    source_schema = null;
    source_table = null;
    handle = null;
  };

  protected ChangeView(NUMBER newHandle,
                       String newSourceSchema, String newSourceTable)
    throws java.sql.SQLException
  {
    if (newHandle == null)
      throw new CDCException(31409);
    // Rebuilt from the int value, so any fractional part of the handle is dropped before it is
    // used in SQL text.
    handle = new NUMBER(newHandle.intValue());
    if ( (newSourceSchema == null) || (newSourceSchema.length() == 0) )
      throw new CDCException(31409);
    // An unquoted name is uppercased, e.g. scott becomes SCOTT. A quoted name keeps its case, and
    // the first and last characters are removed, e.g. "MyTab" becomes MyTab.
    if (newSourceSchema.startsWith(DQUOTE) == false)
      source_schema = newSourceSchema.toUpperCase();
    else
      source_schema = newSourceSchema.substring(DQUOTE.length(),
                                                newSourceSchema.length()-DQUOTE.length());
    if ( (newSourceTable == null) || (newSourceTable.length() == 0) )
      throw new CDCException(31409);
    if (newSourceTable.startsWith(DQUOTE) == false)
      source_table = newSourceTable.toUpperCase();
    else
      source_table = newSourceTable.substring(DQUOTE.length(),
                                              newSourceTable.length()-DQUOTE.length());
  }

  /**
   * error conditions
   *
   * NOT_SUBSCRIBE
   * ALREADY_PREPARE (not checked when checkStatus is false)
   *
  */

  private void checkSubscribe(boolean checkStatus)
    throws java.sql.SQLException
  {
    OracleResultSet orset = null;
    String sqltext = null;

    // Schema and table are bound as parameters; the handle is inlined. The join picks the change
    // table that this handle subscribes to for that source table.
    sqltext = 
      (new StringBuffer
       ("SELECT CST.CHANGE_TABLE_OBJ#, CST.VIEW_NAME, CST.VIEW_STATUS, ")
       .append("CCT.CHANGE_TABLE_SCHEMA, CCT.CHANGE_TABLE_NAME ")
       .append("FROM SYS.CDC_SUBSCRIBED_TABLES$ CST, SYS.CDC_CHANGE_TABLES$ CCT ")
       .append("WHERE CST.HANDLE = ")
       .append(handle.stringValue())
       .append(" AND CCT.SOURCE_SCHEMA_NAME = ?")
       .append(" AND CCT.SOURCE_TABLE_NAME = ?")
       .append(" AND CST.CHANGE_TABLE_OBJ# = CCT.OBJ#")
       ).toString();
    PreparedStatement stmt = conn.prepareStatement(sqltext);
    try
      {
        stmt.setString(1, source_schema);
        stmt.setString(2, source_table);
        orset = (OracleResultSet)stmt.executeQuery();
        // table not subscribed
        if (!orset.next())
          throw new CDCException(31432, source_schema, source_table);
        // These fields feed lockTable, makeColumnList, createView, updateStatus and verifyView, so
        // checkSubscribe must run before any of them.
        changeObjNum = orset.getNUMBER("CHANGE_TABLE_OBJ#");
        viewName = orset.getString("VIEW_NAME");
        viewStatus = orset.getString("VIEW_STATUS");
        changeTableSchema = orset.getString("CHANGE_TABLE_SCHEMA");
        changeTableName = orset.getString("CHANGE_TABLE_NAME");
        // A 'C' status means the view is already prepared. dropView passes false here so that it
        // can still reach such a view.
        if ( 
            (viewStatus.equalsIgnoreCase("C")) &&
            (checkStatus)
           )
          throw new CDCException(31430);
      }
    finally
      {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
      }
  }

  /*
   * if unbounded, don't include the upper end of the SCN range
   */

  private void createView(boolean unbounded)
    throws java.sql.SQLException
  {
    String sqltext = null;
    Statement stmt = conn.createStatement();

    // The bounded form includes both ends. For example, with earliest 100 and latest 200 it
    // produces WHERE CSCN$ >= 100 AND CSCN$ <= 200. The unbounded form keeps only the lower bound.
    if (!unbounded)
      {
        // username and viewName are appended unquoted. The change table schema and name are
        // double-quoted, so their stored case is used exactly.
        sqltext 
          = (new StringBuffer
             ("CREATE NOFORCE VIEW ")
             .append(username)
             .append(".")
             .append(viewName)
             .append(" AS SELECT ")
             .append(columnList)
             .append(" FROM ")
             .append(DQUOTE)
             .append(changeTableSchema)
             .append(DQUOTE)
             .append(".")
             .append(DQUOTE)
             .append(changeTableName)
             .append(DQUOTE)
             .append(" WHERE CSCN$ >= ")
             .append(earliestSCN.stringValue())
             .append(" AND CSCN$ <= ")
             .append(latestSCN.stringValue())
             .append(" WITH READ ONLY")
             ).toString();
      }
    else // unbounded
      {
        sqltext 
          = (new StringBuffer
             ("CREATE NOFORCE VIEW ")
             .append(username)
             .append(".")
             .append(viewName)
             .append(" AS SELECT ")
             .append(columnList)
             .append(" FROM ")
             .append(DQUOTE)
             .append(changeTableSchema)
             .append(DQUOTE)
             .append(".")
             .append(DQUOTE)
	     .append(changeTableName)
             .append(DQUOTE)
	     .append(" WHERE CSCN$ >= ")
             .append(earliestSCN.stringValue())
             .append(" WITH READ ONLY")
             ).toString();
      }
    try
      {
        stmt.execute(sqltext);
        // Set only after execute returns, so a failed CREATE leaves haveView false and prepareView
        // does not try to drop.
        haveView = true;
      }
    finally
      {
        CDCConnection.tryStmtClose(stmt);
      }
    }

  /**
   * Any SQLException from the DROP is swallowed, so a missing view does not fail the caller. The
   * statement is closed on both paths.
   */
  private void drop()
    throws java.sql.SQLException
  {
    Statement stmt = conn.createStatement();
    String sqltext = null;
    sqltext = (new StringBuffer("DROP VIEW  ")
               .append(username)
               .append(".")
               .append(viewName)
               )
      .toString();
    try
      {
        stmt.execute(sqltext);
        CDCConnection.tryStmtClose(stmt);
      }
    catch (java.sql.SQLException e)
      {
        CDCConnection.tryStmtClose(stmt);
      }
  }

  protected void dropView()
    throws java.sql.SQLException
  {
    // lock handle  
    try
      {
        // Errors with code 31442 from the lock are rethrown as CDCException 31465; any other error
        // passes through unchanged.
        lockHandle( LOCKWAIT );
      }
    catch (java.sql.SQLException e)
      {
        if (e.getErrorCode() == 31442)
          throw new CDCException(31465);
        else
          throw e;
      }

    try
      {
        validateHandle();
        boolean checkStatus = false;
        checkSubscribe(checkStatus);
        // Must follow checkSubscribe, because verifyView looks up the viewName set there.
        verifyView();

        // Status 'D' with no view means there is nothing to drop. Status 'C' is switched to 'D'
        // before the drop, and both steps are committed below.
        if (      (viewStatus.equalsIgnoreCase("D"))
                  && (!haveView)
            )
          throw new CDCException(31433);

        // update status in subscriptions table
        if (viewStatus.equalsIgnoreCase("C"))
        {
            String statusValue = "D";
            updateStatus(statusValue);
        }

        if (haveView)
          drop();

        conn.commit();
      }
    catch (java.sql.SQLException e)
      {
        CDCConnection.tryRollback();
        throw e;
      }
  }

  /**
   * viewName is only set by checkSubscribe, so this throws until prepareView or dropView has
   * reached that step.
   */
  protected String getViewName()
    throws java.sql.SQLException
  {
    if (viewName != null)
      return viewName;
    else
      throw new CDCException(31433);
  }

  private void lockHandle(int timeout)
    throws java.sql.SQLException
  {
    // The lock is named by the handle's number string, so operations on the same handle from
    // different sessions wait for each other.
    String lockName = handle.stringValue();
    CDCLock cdclock = new CDCLock(lockName);
    cdclock.lock(timeout,true);
  }

  private void lockTable(int timeout)
    throws java.sql.SQLException
  {
    OracleResultSet orset = null;
    int row = 0;

    Statement stmt = conn.createStatement();
    String sqltext 
      = (new StringBuffer("SELECT COUNT(*) FROM SYS.CDC_CHANGE_TABLES$ ")
         .append("WHERE OBJ# = ")
         .append(changeObjNum.stringValue())
         ).toString();
    try
      {
        // Locks on schema.table. String.valueOf turns a null schema into the text null instead of
        // throwing.
        String lockName = 
          (new StringBuffer(String.valueOf(changeTableSchema))
           .append(".")
           .append(changeTableName)
           ).toString();
        CDCLock cdclock = new CDCLock(lockName);
        cdclock.lock(timeout,true);

        // After the lock is held, the change table row is checked again. If it has gone, the same
        // not-subscribed error as in checkSubscribe is raised.
        orset = (OracleResultSet)stmt.executeQuery(sqltext);
        if (orset.next())
          row = orset.getInt(1);
        if (row == 0)
          throw new CDCException(31432, source_schema, source_table);
      }
    finally
      {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
      }
  }

  /**
   * Builds the SELECT list in this order: required columns, then async columns unless the set is
   * sync, then optional columns present in the change table, then subscribed columns. For example,
   * a sync set with no optional columns and subscribed column ID gives OPERATION$, CSCN$,
   * COMMIT_TIMESTAMP$, "ID".
   */
  private void makeColumnList()
    throws java.sql.SQLException
  {
    String tempCols = null;
    OracleResultSet orset = null;
    String sqltext = null;
    Statement stmt = conn.createStatement();
    columnList = null;

    // Add required columns to columnList
    columnList = ControlColumns.getRequiredNameList();
    // add async control columns to columnList
    if (!isSync)
        columnList = (new StringBuffer(columnList)).append(COMMABLANK)
          .append(ControlColumns.getRequiredAsyncNameList()).toString();

    // The quoted list has the form 'RSID$', 'SOURCE_COLMAP$', ... and is used as the IN list of
    // the query below.
    ColumnList cl = new ColumnList(ControlColumns.getOptionalNameList());
    tempCols = cl.getQuotedNameList();

    // Query optional columns and find which exist in change table 
    sqltext 
      = (new StringBuffer
         ("SELECT COLUMN_NAME, CREATED, CREATED_SCN ")
         .append("FROM SYS.CDC_CHANGE_COLUMNS$ ")
         .append("WHERE CHANGE_TABLE_OBJ# = ")
         .append(changeObjNum.stringValue())
         .append(" AND COLUMN_NAME IN (")
         .append(tempCols)
         .append(")")
         ).toString();
    try
      {
        // A single blank marks that no optional column has been added yet. Because the first
        // separator is also a blank, the first name gets leading spaces, which SQL ignores.
        String optionalCols = BLANK;
        String separator = BLANK;
        String columnName = null;
        DATE columnCreated = null;
        NUMBER columnScn = null;

        orset = (OracleResultSet)stmt.executeQuery(sqltext);
        while (orset.next())
          {
            columnName = orset.getString("COLUMN_NAME");
            columnCreated = orset.getDATE("CREATED");
            columnScn = orset.getNUMBER("CREATED_SCN");
            // if column was created no later than the subscription
            if (columnCreated.compareTo(subscriptCreate) <= 0)
              {
                optionalCols = (new StringBuffer(optionalCols))
                  .append(separator).append(columnName).toString();
                separator = COMMABLANK;
              }
            else // subscription was created before column was added to table
              {
                // compare against scn
                if (earliestSCN.compareTo(columnScn) >= 0)
                  {
                    optionalCols = (new StringBuffer(optionalCols))
                        .append(separator).append(columnName).toString();
                    separator = COMMABLANK;
                  }
              }
          }

        // add optionalCols to columnList
        if (!optionalCols.equals(BLANK))
          columnList = (new StringBuffer(columnList))
            .append(COMMABLANK).append(optionalCols).toString();

          // add subscribed columns 
        sqltext 
          = (new StringBuffer
             ("SELECT COLUMN_NAME FROM SYS.CDC_SUBSCRIBED_COLUMNS$ ")
             .append("WHERE HANDLE = ")
             .append(handle.stringValue())
             .append(" AND CHANGE_TABLE_OBJ# = ")
             .append(changeObjNum.stringValue())
             ).toString();
        // Subscribed column names are double-quoted below, so the view selects them with their
        // stored case.
        orset = (OracleResultSet)stmt.executeQuery(sqltext);
        while (orset.next())
          {
            columnName = orset.getString("COLUMN_NAME");
            columnList = (new StringBuffer(columnList))
                .append(COMMABLANK)
                .append(DQUOTE)
                .append(columnName)
                .append(DQUOTE)
                .toString();
          }
      }
    finally
      {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
      }
  }

  /**
   * checkStatus is true here, so a subscription whose view is already 'C' is rejected before
   * anything is locked or created.
   */
  protected void prepareView(boolean unbounded)
    throws java.sql.SQLException
  {
    // lock handle
    try
      {
        lockHandle( LOCKWAIT );
      }
    catch (java.sql.SQLException e)
      {
        if (e.getErrorCode() == 31442)
          throw new CDCException(31465);
        else
          throw e;
      }

    try
      {
        // validate subscription
        validateHandle();
        boolean checkStatus = true;
        checkSubscribe(checkStatus);

        // lock changetable_name from cdc_change_tables$
        lockTable( LOCKWAIT );

        // make column list
        makeColumnList();

        // create view
        createView(unbounded);
        
        // update status in subscriptions table to C
        String statusValue = "C";
        updateStatus(statusValue);
        
        conn.commit();
      }
    catch (java.sql.SQLException e)
      {
        // A view created earlier in this call is dropped before the rollback, so a failure does
        // not leave it behind.
        if (haveView)
          drop();
        CDCConnection.tryRollback();
        throw e;
      }
  }

  /**
   * update status in subscription table
   * throw SQLException error if update fails
   *
   */
  private void updateStatus(String valueStatus)
    throws java.sql.SQLException
  {
    Statement stmt = conn.createStatement();
    String sqltext = null;
    int rowcount = 0;
    // The status value is inlined between single quotes; the callers here pass only C or D.
    sqltext = (new StringBuffer
               ("UPDATE SYS.CDC_SUBSCRIBED_TABLES$ SET VIEW_STATUS = '")
               .append(valueStatus)
               .append("' ")
               .append("WHERE HANDLE = ")
               .append(handle.stringValue())
               .append(" AND CHANGE_TABLE_OBJ# = ")
               .append(changeObjNum.stringValue())
               ).toString();

    try
      {
        rowcount = stmt.executeUpdate(sqltext);
        // If no row matched the handle and change table, CDCException 31458 is thrown instead of
        // succeeding silently.
        if (rowcount == 0)
          throw new CDCException(31458);
        CDCConnection.tryStmtClose(stmt);
      }
    catch (java.sql.SQLException e)
      {
        CDCConnection.tryStmtClose(stmt);
        throw e;
      }
  }


  private void validateHandle()
    throws java.sql.SQLException
  {
    OracleResultSet orset = null;

    Statement stmt = conn.createStatement();
    try
      {
        // USERNAME = USER restricts the match to subscriptions owned by the session user, so
        // another user's handle is treated as unknown.
        String sqltext 
          = (new StringBuffer("SELECT SET_NAME, STATUS, CREATED, EARLIEST_SCN, ")
             .append("LATEST_SCN, USERNAME FROM SYS.CDC_SUBSCRIBERS$ ")
             .append("WHERE HANDLE = ")
             .append(handle.stringValue())
             .append(" AND USERNAME = USER")
             ).toString();
        orset = (OracleResultSet)stmt.executeQuery(sqltext);
        if (! orset.next())
          throw new CDCException(31425);
        set_name = orset.getString("SET_NAME");
        String status = orset.getString("STATUS");
        subscriptCreate = orset.getDATE("CREATED");
        earliestSCN = orset.getNUMBER("EARLIEST_SCN");
        latestSCN = orset.getNUMBER("LATEST_SCN");
        username = orset.getString("USERNAME");
        // Status N is rejected. Set name SYNC_SET, compared case-insensitively, marks a
        // synchronous set.
        if (status.equalsIgnoreCase("N"))
            throw new CDCException(31429);
        if (set_name.equalsIgnoreCase("SYNC_SET"))
            isSync = true;
      }
    finally
      {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
      }
  }

  private void verifyView()
    throws java.sql.SQLException
  {
    OracleResultSet orset = null;
    Statement stmt = conn.createStatement();
    int row = 0;
    try
      {
        // Counts TYPE# 4 objects named exactly viewName (case-sensitive) that are owned by the
        // session user; more than zero means the view exists.
        String sqltext
          = (new StringBuffer
             ("SELECT COUNT(*) FROM SYS.OBJ$ WHERE NAME = '")
             .append(viewName)
             .append("' AND TYPE# = 4 AND ")
             .append("OWNER# = (SELECT USER# FROM SYS.USER$ WHERE ")
             .append(" NAME = USER)")
             ).toString();
        orset = (OracleResultSet)stmt.executeQuery(sqltext);
        if (orset.next())
          row = orset.getInt(1);
        // Both branches assign haveView, so a stale true from an earlier step is cleared.
        if (row > 0)
          {
            haveView = true;
          }
        else
          {
            haveView = false;
          }
      }
    finally
      {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
      }
  }
}
