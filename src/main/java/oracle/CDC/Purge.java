/*
 * Removes old change rows from the change tables of CDC change sets. Purging runs in two phases on
 * the default connection. First, under a per-set lock, it raises each set's and each table's
 * LOWEST_SCN in the catalog and pushes one PurgeTable per table onto a stack, then commits.
 * Second, it pops the stack and deletes the rows, committing after each table. purgeAll runs this
 * for every set that needs it. purgeMVLog runs it for the tables of one subscription.
 * getRowsPurged reports the total deleted across all calls on the instance.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Stack;

import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.ConnectionContextImpl;
import sqlj.runtime.ref.DefaultContext;

/**
 * this class contains routines for purging the CDC
 * freshness = high subscriptionwater mark 
 * lowest = lowest "water mark" for the set
 */
class Purge {

// PUBLIC METHODS


  //--------------------------------------------------------------//
  // PURGE Methods
  //--------------------------------------------------------------//

    protected Purge() throws SQLException {
        // The connection comes from the default SQLJ context, so every commit and rollback here
        // acts on the caller's session transaction.
        conn = 
            ((ConnectionContextImpl)DefaultContext.getDefaultContext()).
            getConnection();
    }

  // purge every set, and its tables using CDC purge logic

    protected void purgeAll()throws SQLException {
        String              sqltext;
        OracleResultSet     orset=null;
        Statement           stmt;
        String              set=null;
        NUMBER              freshness=ZERO;
        NUMBER              lowest=ZERO;
        // Collects PurgeTable entries from every set so the deletes run only after the catalog
        // cursor is closed and the watermark updates are committed.
        Stack               stack=new Stack();
        CDCLock             cdclock;

        // A set is picked when its FRESHNESS_SCN has moved past its LOWEST_SCN, meaning it may
        // hold purgeable rows. SYNC_SET is always picked whatever its SCNs.
        sqltext="SELECT SET_NAME, FRESHNESS_SCN, LOWEST_SCN "
              + "FROM SYS.CDC_CHANGE_SETS$ "
              + "WHERE FRESHNESS_SCN > LOWEST_SCN "
              + "OR SET_NAME = 'SYNC_SET'";
       
        // break long list into individual sets

        System.out.println("CDC: garbage collection running");

        // The statement is closed here only when the query throws; otherwise the finally block
        // below closes it with the result set.
        stmt = conn.createStatement();
        try { 
            orset = (OracleResultSet)stmt.executeQuery(sqltext); 
        } catch (SQLException err) {
            CDCConnection.tryStmtClose(stmt);
            throw err;
        }

        try {
            while (orset.next()) { 
                set = orset.getString("SET_NAME");
                freshness= orset.getNUMBER("FRESHNESS_SCN");
                lowest   = orset.getNUMBER("LOWEST_SCN");
            
                // The lock name is the set name plus the PURGE suffix, for example SYNC_SETPURGE,
                // so purges of different sets do not block each other.
                cdclock=new CDCLock(set+PURGE);
              
                // Waits up to PURGEWAIT (3600 seconds) and passes the release-on-commit flag, so
                // the commit below ends the lock's scope for this set.
                cdclock.lock(PURGEWAIT,RELEASE_ON_COMMIT);
                try {
                  // purgeSet only updates watermarks and pushes tables; no rows are deleted yet. A
                  // failure rolls back this set and rethrows, so later sets and every stacked
                  // delete are skipped.
                  purgeSet(set,lowest,stack, freshness);
                  conn.commit();
                } catch (SQLException err) {
                  CDCConnection.tryRollback();
                  throw err;
                }
            }
        } finally {
            CDCConnection.tryOrsetClose(orset);
            CDCConnection.tryStmtClose(stmt);
        } 

       // do the actual delete command on each table in the stack 

        while (!stack.isEmpty()) {
           // The stack is LIFO, so tables are deleted in reverse of the order they were pushed.
           PurgeTable thisTable=(PurgeTable)stack.pop();
           NUMBER nRows=thisTable.purgeTableRows();
           rowsPurged=rowsPurged.add(nRows);
           // Committing after each table keeps each delete in its own transaction.
           conn.commit();
        }

        System.out.println("CDC: garbage collection complete");
    }

  // purge the change tables of one subscription

    protected void purgeMVLog(NUMBER subscription_handle,String including_subscription) throws SQLException {
        // When this flag is Y, each table's low water mark is computed with this subscription's
        // own row excluded.
        YNString killingsubyn=new YNString(including_subscription,"");
        OracleResultSet  orset=null;
        NUMBER       ct_obj=ZERO;
        // The handle is written into the SQL text through its string value, not bound as a
        // parameter.
        String       sqltext = "SELECT CHANGE_TABLE_OBJ# FROM SYS.CDC_SUBSCRIBED_TABLES$ "+
                               "WHERE HANDLE = "+
                               subscription_handle.stringValue();
        Stack        stack=new Stack();
        Statement    stmt;
        String       setName=null;
        CDCLock      cdclock;              // need by lock routine
        int          skippurge=0;
        NUMBER       freshness=ZERO;

        //check the handle 

        try {
            checkHandle(subscription_handle);
        } catch (SQLException  err) {
            // Error 31429 comes from checkHandle when the subscriber's STATUS is N. The purge is
            // then skipped without error, while any other error, such as 31425 for an unknown
            // handle, propagates.
            if (err.getErrorCode()==31429) {
                skippurge=1;
            } else {
                throw err;
            }
        }

        if (skippurge!=1) {
          // check to see if each view has been unbounded 

          checkSubscriptionViews(subscription_handle);

          // get the setname and try to lock the set 

          setName=getSubSetName(subscription_handle);
          // Read before locking. It is zero when the set has no catalog row, and it is used only
          // for tables left without any active subscriber.
          freshness=getSetFreshness(setName);
          cdclock=new CDCLock(setName+PURGE);
          // Uses the shorter PURGEMVWAIT of 1800 seconds, with the same set-name-plus-PURGE lock
          // name as purgeAll, so the two exclude each other.
          cdclock.lock(PURGEMVWAIT,RELEASE_ON_COMMIT);

          stmt=conn.createStatement();
          try {
            orset=(OracleResultSet)stmt.executeQuery(sqltext);
          } catch (SQLException err) {
            // Rolls back before closing and rethrowing, so nothing done under the lock is kept.
            CDCConnection.tryRollback();
            CDCConnection.tryStmtClose(stmt);
            throw err;
          }
          try {
            while (orset.next()) {
                ct_obj=orset.getNUMBER("CHANGE_TABLE_OBJ#");
                NUMBER subLWM;
                if (killingsubyn.isY()) {
                  subLWM=getSubTableLWM(ct_obj,subscription_handle);
                } else {
                  subLWM=getSubTableLWM(ct_obj, null);
                }
                // a null low water mark means no active subscriber is left
                // on this table, so its rows are purged up to the set's freshness
                // (for SYNC_SET, up to the table's HIGHEST_SCN)

                purgeTable(ct_obj,subLWM,stack,true, freshness);
            }
            // A single commit covers every table watermark update for this subscription, before
            // any rows are deleted.
            conn.commit();
          } catch (SQLException err) {
            CDCConnection.tryRollback();
            throw err;
          } finally {
            CDCConnection.tryOrsetClose(orset);
            CDCConnection.tryStmtClose(stmt);
          }
          // Same delete phase as purgeAll: pop, delete, add the count, commit per table.
          while (!stack.isEmpty()) {
            PurgeTable  thisTable=(PurgeTable)stack.pop();
            rowsPurged=rowsPurged.add(thisTable.purgeTableRows());
            conn.commit();
          }

       }

    }

// PRIVATE METHODS

  private void checkHandle(NUMBER subscription_handle) throws SQLException {
    String status=null;
    Statement stmt=conn.createStatement();
    OracleResultSet orset=null;
    String sqltext=new StringBuffer()
           .append("SELECT STATUS ").append("FROM SYS.CDC_SUBSCRIBERS$ ")
           .append("WHERE HANDLE = ")
                   .append(subscription_handle.stringValue())
                   .toString();
    try {
       orset=(OracleResultSet)stmt.executeQuery(sqltext);
    } catch (SQLException err) {
       CDCConnection.tryStmtClose(stmt);
       throw err;
    }
    try {
      if (orset.next()) {
          status=orset.getString("STATUS");
          // A subscriber with status N raises 31429, which purgeMVLog treats as skip the purge.
          if (status.equalsIgnoreCase("N")) {
            throw new CDCException(31429);
          }
      } else {
        // No subscriber row for the handle raises 31425.
        throw new CDCException(31425);
      }
    } finally {
      CDCConnection.tryOrsetClose(orset);
      CDCConnection.tryStmtClose(stmt);
    }

    if (status==null) {
     throw new CDCException(31425);
    }
  }//end of method

 /*
  * check every view in the list, make sure it has been unbounded
  */ 
  private void checkSubscriptionViews(NUMBER handle) throws SQLException {
    OracleResultSet orset=null;
    Statement      stmt=conn.createStatement();
    String sqltext=new StringBuffer()
                        .append("SELECT VIEW_NAME ")
                        .append("FROM SYS.CDC_SUBSCRIBED_TABLES$ ")
                        .append("WHERE HANDLE = ")
                        .append(handle.stringValue())
                        .toString();
 
    // Only views whose VIEW_STATUS is C are sought. Finding even one raises 31430 and stops the
    // purge before any lock is taken.
    sqltext=sqltext+" AND VIEW_STATUS = \'C\'";
    try {
      orset=(OracleResultSet)stmt.executeQuery(sqltext);
      if (orset.next()) {
        orset.getString("VIEW_NAME");
        throw new CDCException(31430);
      }
    } finally {
      CDCConnection.tryOrsetClose(orset);
      CDCConnection.tryStmtClose(stmt);
    }
  }//end of method

  /**
   * return number of rows purged
   */
  protected NUMBER getRowsPurged(){
    // The total keeps growing across purgeAll and purgeMVLog calls on the same instance, because
    // it is never reset.
    return rowsPurged;
  }

  /** 
   * get setname based on handle value 
   */

  private String getSubSetName(NUMBER subscription) throws SQLException {
    // Stays null when no subscriber row matches the handle.
    String setName=null;
    Statement stmt=conn.createStatement();
    OracleResultSet orset=null;
    String sqltext=new StringBuffer("SELECT SET_NAME FROM SYS.CDC_SUBSCRIBERS$ WHERE HANDLE = ").append(subscription.stringValue()).toString();

    try {
      orset=(OracleResultSet)stmt.executeQuery(sqltext);
    } catch (SQLException err) {
      CDCConnection.tryStmtClose(stmt);
      throw err;
    } 
    try {
      if (orset.next()) {
        setName=orset.getString("SET_NAME");
      }
    } finally {
      CDCConnection.tryOrsetClose(orset);
      CDCConnection.tryStmtClose(stmt);
    }
    return setName;
  }
  
  /**
   * get the set's FRESHNESS_SCN, zero when the set has no row
   */
  private NUMBER getSetFreshness(String setName) throws SQLException {
    // Returned unchanged when no set row matches, so callers then see zero.
    NUMBER freshness=ZERO;
    PreparedStatement stmt=conn.prepareStatement("SELECT FRESHNESS_SCN FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME = ?");
    OracleResultSet orset=null;

    try {
      stmt.setString(1,setName);
      orset=(OracleResultSet)stmt.executeQuery();
      if (orset.next()) {
        freshness=orset.getNUMBER("FRESHNESS_SCN");
      }
    } finally {
      CDCConnection.tryOrsetClose(orset);
      CDCConnection.tryStmtClose(stmt);
    }
    return freshness;
  }

  /* get subscriber Low Water Mark for just one table, either across
   * the whole set to accurately purge the MV Log
   * or for just one subscription Low Water Mark
   */
  private NUMBER getSubTableLWM(NUMBER ct_obj,NUMBER subscription) throws SQLException {

    Statement              stmt=conn.createStatement();
    OracleResultSet        orset=null;
    NUMBER                 lwm=null;
    // Takes the minimum EARLIEST_SCN among active (status A) subscribers of this change table.
    // Subscribers with EARLIEST_SCN of 1 or less and LATEST_SCN of 0 or less are left out. MIN
    // over no rows still returns one row holding NULL, which the wasNull check below turns into a
    // null result.
    String                 sqltext=new StringBuffer("SELECT MIN(EARLIEST_SCN) ")
                                      .append("FROM ")
                                      .append(SYS)
                                      .append(SUBS)
                                      .append(" WHERE HANDLE IN ")
                                      .append("(SELECT HANDLE FROM ")
                                      .append(SYS)
                                      .append(SUB_TABLES)
                                      .append(" WHERE CHANGE_TABLE_OBJ# = ")
                                      .append(ct_obj.stringValue())
                                      .append(") ")
                                      .append("AND (EARLIEST_SCN > 1 OR LATEST_SCN > 0) AND STATUS = 'A'")
                                      .toString();

    // With a handle given, that subscriber is left out, so its window no longer holds rows back.
    if (subscription != null) {
       sqltext=new StringBuffer(sqltext)
                     .append("AND HANDLE <> ")
                     .append(subscription.stringValue())
                     .toString();
    }

    try {
        orset=(OracleResultSet)stmt.executeQuery(sqltext);
    } catch (SQLException err) {
        CDCConnection.tryStmtClose(stmt);
        throw err;
    }
    try {
        if (orset.next()) {
            lwm=orset.getNUMBER(1);
            if (orset.wasNull()) {
                lwm=null;
            }
        } else {
            lwm=null;
        }
    } finally {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
    }
    return lwm;
  }//end of method

// PRIVATE PURGE METHODS

  private void purgeSet(String setName, NUMBER lowest, Stack stack, NUMBER freshness) throws SQLException {
    OracleResultSet orset;
    PreparedStatement stmt;
    NUMBER          lwm=null;
    // Starts at one so that, when no subscriber qualifies, a non-sync set's new mark becomes
    // freshness plus one.
    NUMBER          newlwm=ONE;
    String          sqltext;

    sqltext=new StringBuffer("SELECT MIN(EARLIEST_SCN) ")
                  .append("FROM ")
                  .append(SYS).append(SUBS)
                  .append(" WHERE SET_NAME = ? ")
                  .append("AND (EARLIEST_SCN > 1 OR LATEST_SCN > 0) AND STATUS = 'A'")
                  .toString();


    stmt=conn.prepareStatement(sqltext);
    try {
        stmt.setString(1,setName);
        orset=(OracleResultSet)stmt.executeQuery();
    } catch (SQLException err) {
        CDCConnection.tryStmtClose(stmt);
        throw err;
    }
    try {
        if (orset.next()) { 
            lwm=orset.getNUMBER(1);
            if (orset.wasNull()) {
                lwm=null;
            } else {
                // A minimum at or below the set's current lowest means nothing new can go. For
                // example, lowest 100 and minimum 100 returns at once, after the finally block
                // closes the cursor, and leaves the set and its tables untouched. A minimum of 150
                // makes 150 the new mark.
                if (lwm.compareTo(lowest)<1) {
                    return;
                } else {
                    newlwm=lwm;
                }
            }
        }
    } finally {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
    }

    // if all of the handles are either set to 0:0 or N
    if (lwm==null) {
        // With no qualifying subscriber, SYNC_SET keeps its lowest value, though LAST_PURGE is
        // still stamped, and passes a null mark on. The tables then purge up to their own
        // HIGHEST_SCN.
        if (setName.equals(SYNC_SET)) {
            updateSetLWM(setName,lowest);
            newlwm=null;
        } else {
            // Another set without subscribers moves past everything it has seen. For example,
            // freshness 500 gives a new mark of 501.
            newlwm=newlwm.add(freshness);
            updateSetLWM(setName,newlwm);
        }
    } else {
        updateSetLWM(setName,newlwm);
    }

    // purge each table in this set

    purgeSetTables(setName,newlwm,stack,freshness);
  }

  /**
   * Every change table in the set is passed to purgeTable with the MVLog flag false, so tables
   * with a null MVL_FLAG are purged too.
   */
  private void purgeSetTables(String setName, NUMBER lwm, Stack stack, NUMBER freshness) throws SQLException {
    OracleResultSet orset=null;
    String          sqltext=new StringBuffer("SELECT OBJ# ")
                                 .append("FROM ")
                                 .append(SYS)
                                 .append(CHANGE_TABLES)
                                 .append(" WHERE CHANGE_SET_NAME = ?")
                                 .toString();
    PreparedStatement stmt=conn.prepareStatement(sqltext);
    NUMBER    ct_obj=ZERO;

    try {
        stmt.setString(1,setName);
        orset=(OracleResultSet)stmt.executeQuery();
    } catch (SQLException err) {
        CDCConnection.tryStmtClose(stmt);
        throw err;
    } 

    try {
        while (orset.next()) {
            ct_obj=orset.getNUMBER("OBJ#");
            purgeTable(ct_obj,lwm,stack,false,freshness);
        }
    } finally {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
    }
  }

  /**
   * Reads one change table's catalog row and decides whether to raise its LOWEST_SCN and queue a
   * PurgeTable for deletion. Nothing happens when the object number has no row. The entry carries
   * the table's qualified name, the new low mark and, for SYNC_SET only, the high mark.
   */
  private void purgeTable(NUMBER ct_obj,NUMBER subLWM,Stack stack,boolean MVLog, NUMBER freshness) throws SQLException {
    String        sqltext;
    OracleResultSet  orset1=null;
    Statement        stmt1;
    // oracle resultset uses these
    String        set=null;
    String        schema=null;
    String        table=null;
    // all the below relate to CHANGE_TABLE definition
    NUMBER          lowest=ZERO;
    NUMBER          mvl_flag=ZERO;
    NUMBER          newLWM=subLWM; 
    NUMBER          highest=ZERO;
    NUMBER          hwm=null;
    boolean         sync=false; // only special case table in whole process

    stmt1=conn.createStatement();
    sqltext=new StringBuffer()
                  .append("SELECT LOWEST_SCN, ")
                  .append(COL_SCHEMA).append(", ")
                  .append(COL_TABLE).append(", ")
                  .append(COL_MVL_FLAG).append(",   ")
                  .append(COL_SET_NAME).append(", ")
                  .append(COL_HIGHEST_SCN).append(" ")
                  .append("FROM ").append(SYS).append(CHANGE_TABLES)
                  .append(" WHERE OBJ# = ").append(ct_obj.stringValue())
                  .toString();

    try {
        orset1=(OracleResultSet)stmt1.executeQuery(sqltext);
    } catch (SQLException err) {
        CDCConnection.tryStmtClose(stmt1);
        throw err;
    }
    try {
        if (orset1.next()) { 
            lowest=orset1.getNUMBER(COL_LOWEST_SCN);
            schema=orset1.getString(COL_SCHEMA);
            table=orset1.getString(COL_TABLE);
            set=orset1.getString(COL_SET_NAME);
            if (set.equals(SYNC_SET)) {
                sync=true;
            }
            highest=orset1.getNUMBER(COL_HIGHEST_SCN);
            mvl_flag=orset1.getNUMBER(COL_MVL_FLAG);
            //print some debug info
            System.out.println("LOWEST_SCN="+lowest.stringValue());
            System.out.println("CHANGE_TABLE_SCHEMA="+schema);
            System.out.println("CHANGE_TABLE_NAME="+table);
            System.out.println("HIGHEST_SCN="+highest.stringValue());
            // This wasNull reports on MVL_FLAG, the last column read, and the same still holds for
            // the check below because no column is read between them.
            System.out.println("MVL_FLAG="+(orset1.wasNull() ? "NULL" : mvl_flag.stringValue()));

                // an MV Log purge skips tables whose MVL_FLAG is null
            if ( !orset1.wasNull() || !MVLog) { 
                // If there isn't a purgeLWM 
                // (i.e., the LWM for any subscriber is null -- which happens when
                // you drop the last subscription,)
                // delete all of the rows from the change table. 
                // For the SYNC_SET table the rows up to the highest SCN
                // of that table are deleted.


                if (subLWM==null) {
                    // For SYNC_SET, newLWM stays null and the table's LOWEST_SCN is not updated.
                    // The entry instead carries the table's HIGHEST_SCN as its upper bound.
                    if (sync) {
                        hwm=highest;
                    } else {
                        // For other sets the table mark jumps past the set's freshness. For
                        // example, freshness 500 stores 501, and the entry has no high mark.
                        newLWM=freshness.add(ONE);
                        updateTableLWM(ct_obj,newLWM);
                    }
                    stack.push(new PurgeTable(schema+DOT+table,ct_obj,newLWM,hwm,mvl_flag));
                } else {
                    // we have a purge LWM
                    if (newLWM.compareTo(lowest)==1) {
                        updateTableLWM(ct_obj,newLWM);
                        stack.push(new PurgeTable(schema+DOT+table,ct_obj,newLWM,hwm,mvl_flag));
                    }
                }
            }
        }
    } finally {
        CDCConnection.tryOrsetClose(orset1);
        CDCConnection.tryStmtClose(stmt1);
    }
  }

  /**
   * Sets the set's LOWEST_SCN to the given mark, inlined as text, and stamps LAST_PURGE with the
   * database SYSDATE. Only the set name is bound.
   */
  private void updateSetLWM(String setName, NUMBER LWM) throws SQLException {
    String sqltext=new StringBuffer()
                .append("UPDATE ").append(SYS).append(CHANGE_SETS)
                .append(" SET ").append(COL_LOWEST_SCN)
                .append(" = ").append(LWM.stringValue()).append(",   ")
                .append(COL_LAST_PURGE).append(" = SYSDATE ")
                .append("WHERE SET_NAME = ?")
                .toString();
    PreparedStatement stmt=conn.prepareStatement(sqltext);

    try {
        stmt.setString(1,setName);
        stmt.executeUpdate();
    } finally { 
        CDCConnection.tryStmtClose(stmt);
    }
  }

  /**
   * Writes the table's new LOWEST_SCN. Both values are inlined into the SQL text.
   */
  private void updateTableLWM(NUMBER ct_obj, NUMBER subLWM) throws SQLException {
    Statement stmt=conn.createStatement();
    String  sqltext=new StringBuffer()
                    .append("UPDATE ").append(SYS).append(CHANGE_TABLES)
                    .append(" SET ").append(COL_LOWEST_SCN)
                    .append(" = ").append(subLWM.stringValue())
                    .append(" WHERE OBJ# = ").append(ct_obj.stringValue())
                    .toString();

    try {
        stmt.executeUpdate(sqltext);
    } finally { 
        CDCConnection.tryStmtClose(stmt);
    }
  }

  //--------------------------------------------------------------// 
  // DATA MEMBERS
  //--------------------------------------------------------------//

   private Connection    conn; // DB connection

   /**
    * Running total of deleted rows, built up with NUMBER.add from each purgeTableRows result.
    */
   private NUMBER        rowsPurged=NUMBER.zero();

  //--------------------------------------------------------------//
  // CONSTANTS
  //--------------------------------------------------------------//

  private static final String       DOT         = ".";
  /**
   * The one change set handled apart: always chosen by purgeAll, and purged up to each table's
   * HIGHEST_SCN when no subscriber qualifies.
   */
  private static final String       SYNC_SET    = "SYNC_SET";
  /**
   * Suffix added to a set name to form the lock name shared by purgeAll and purgeMVLog.
   */
  private static final String       PURGE       = "PURGE";
  private static final int          PURGEMVWAIT = 1800;        //CDCLock seconds;
  private static final int          PURGEWAIT   = 3600;        //CDCLock seconds;
  private static final boolean      RELEASE_ON_COMMIT  = true; //CDCLock releaseOnCommit;
  private static final NUMBER       ALLROWS     = null; // not used
  /**
   * Added to freshness to give the mark just past the newest change.
   */
  private static final NUMBER       ONE         = new NUMBER(1); 
  private static final NUMBER       ZERO        = NUMBER.zero();

  // short names for the catalog columns and tables

  private static final String             COL_LOWEST_SCN   = "LOWEST_SCN";
  private static final String             COL_HIGHEST_SCN  = "HIGHEST_SCN";
  private static final String             COL_SET_NAME     = "CHANGE_SET_NAME";
  private static final String             COL_SCHEMA       = "CHANGE_TABLE_SCHEMA";
  private static final String             COL_TABLE        = "CHANGE_TABLE_NAME";
  private static final String             COL_LAST_PURGE   = "LAST_PURGE";
  private static final String             COL_MVL_FLAG     = "MVL_FLAG";

  /**
   * Catalog table names are joined to the SYS. prefix when the SQL is built, for example
   * SYS.CDC_CHANGE_SETS$.
   */
  private static final String          CHANGE_SETS  ="CDC_CHANGE_SETS$"; 
  private static final String          CHANGE_TABLES="CDC_CHANGE_TABLES$"; 
  private static final String          SUB_TABLES   ="CDC_SUBSCRIBED_TABLES$"; 
  private static final String          SUBS         ="CDC_SUBSCRIBERS$"; 
  private static final String          SYS          ="SYS."; 

  //--------------------------------------------------------------//

}
