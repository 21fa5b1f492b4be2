/*
 * Manages a subscriber's change window in SYS.CDC_SUBSCRIBERS$ by building SQL text against the
 * CDC dictionary tables over the default SQLJ connection. Extending a window always runs
 * extendWindowCommon first: it loads the subscriber row, rejects subscriptions with a view in
 * status 'C', and loads the change set's SCNs. For a window still at EARLIEST_SCN 1 and LATEST_SCN
 * 0, it also takes a purge lock and sets the starting SCN. Ordinary sets then store the new
 * high-water mark directly, while SYNC_SET and list extensions call
 * DBMS_CDC_UTILITY.EXTEND_WINDOW_LIST, whose output parameters the getters return. Every helper
 * reads the shared handle field, so callers set it first, and getSubscription must run before
 * getChangeSetWindow because it fills set_name.
 */
package oracle.CDC;

import java.sql.Types;
import java.util.StringTokenizer;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.ConnectionContextImpl;
import sqlj.runtime.ref.DefaultContext;

public class SubscriptionWindow  {

    /**
     * Subscription being processed; each entry point assigns it before any helper runs, since
     * every query splices its text in.
     */
    private NUMBER handle;
    /**
     * New upper bound of the window: the change set's freshness SCN, or zero for SYNC_SET.
     */
    private NUMBER hwm;
    private boolean sync;
    /**
     * Taken from the default SQLJ context when the object is built, so the commits and rollbacks
     * here end the caller's transaction on that connection.
     */
    private java.sql.Connection conn = ((ConnectionContextImpl)DefaultContext.getDefaultContext()).getConnection();
    private String timestampSCNList;
    private String tablemodSCNList;
    private NUMBER readConsistentSCN;
    /**
     * Becomes true only after extendWindowList's procedure call returns, and it guards the three
     * output getters.
     */
    private boolean haveOutputParms = false;
    private String set_name;
    private NUMBER earliest_scn;
    private NUMBER latest_scn;
    /**
     * When true, extendWindowCommon skips both updateEarliestSCN and updateLastExtended; only
     * extendWindowList changes it.
     */
    private boolean bDontSetEarliest = false;
    private NUMBER freshness_scn;
    private NUMBER lowest_scn;

    private static final String SYNC_SET = "SYNC_SET";
    private static final String COMMA = ",";
    private static final String BLANK = " ";
    private static final String DQUOTE = "\"";
    private static final String PURGE = "PURGE";
    private static final int EXTENDWAIT = 6;
    private static final boolean RELEASE_ON_COMMIT = true;

    /**
     * Throws 31430 as soon as one subscribed table of this handle has VIEW_STATUS 'C'; an empty
     * result lets the caller go on.
     */
    private void checkSubscriptionViews()
		throws java.sql.SQLException {
	OracleResultSet orset = null;
	java.sql.Statement stmt = conn.createStatement();

	String sqltext = new StringBuffer("SELECT VIEW_NAME ").append(
	    "FROM SYS.CDC_SUBSCRIBED_TABLES$ ")
	    .append("WHERE HANDLE = ")
	    .append(this.handle.stringValue())
	    .append(" AND VIEW_STATUS = 'C'")
	    .toString();
	try
	{
	    orset = (OracleResultSet) stmt.executeQuery(sqltext);
	    if (orset.next())
	    {
		orset.getString("VIEW_NAME");
		throw new CDCException(31430);
	    }

	}
	finally
	{
	    CDCConnection.tryOrsetClose(orset);
	    CDCConnection.tryStmtClose(stmt);
	}
    }

    // counts MV logs
    private int countMVLogs()
		throws java.sql.SQLException {
	int count = 0;
	java.sql.Statement stmt = conn.createStatement();
	OracleResultSet orset = null;

	String sqltext = new StringBuffer(
	    "SELECT COUNT(*) FROM SYS.CDC_CHANGE_TABLES$ ")
	    .append("WHERE MVL_FLAG IS NOT NULL AND ")
	    .append("OBJ# IN (")
	    .append("   SELECT CHANGE_TABLE_OBJ# ")
	    .append("  FROM SYS.CDC_SUBSCRIBED_TABLES$ ")
	    .append("  WHERE HANDLE = ")
	    .append(this.handle.stringValue())
	    .append(")")
	    .toString();
	// A failed query leaves orset null, so only the statement is closed before the error is
	// rethrown.
	try
	{
	    orset = (OracleResultSet) stmt.executeQuery(sqltext);
	}
	catch (java.sql.SQLException dbex)
	{
	    CDCConnection.tryStmtClose(stmt);
	    throw dbex;
	}
	try
	{
	    orset.next();
	    count = orset.getInt(1);
	}
	finally
	{
	    CDCConnection.tryOrsetClose(orset);
	    CDCConnection.tryStmtClose(stmt);
	}
	return count;
    }

    // counts purge jobs
    private int countPurgeJobs()
		throws java.sql.SQLException {
	int count = 0;
	java.sql.Statement stmt = conn.createStatement();
	OracleResultSet orset = null;

	String sqltext = new StringBuffer(
	    "SELECT COUNT(*) FROM SYS.DBA_JOBS ")
	    .append("WHERE WHAT = ")
	    .append("'SYS.DBMS_CDC_PUBLISH.PURGE();'")
	    .toString();
	try
	{
	    orset = (OracleResultSet) stmt.executeQuery(sqltext);
	}
	catch (java.sql.SQLException dbex)
	{
	    CDCConnection.tryStmtClose(stmt);
	    throw dbex;
	}
	try
	{
	    orset.next();
	    count = orset.getInt(1);
	}
	finally
	{
	    CDCConnection.tryOrsetClose(orset);
	    CDCConnection.tryStmtClose(stmt);
	}
	return count;
    }

    protected void extendWindow(NUMBER subscriptionHandle)
		throws java.sql.SQLException {

	this.handle = subscriptionHandle;

	extendWindowCommon();

	// SYNC_SET windows are advanced by the PL/SQL procedure, using every change table the
	// subscription reads.
	if (this.set_name.equals(SYNC_SET))
	{
	    // Commits the updates made by extendWindowCommon before the lists are built and the
	    // procedure runs.
	    conn.commit();

	    String sqltext;
	    java.sql.Statement stmt = conn.createStatement();
	    OracleResultSet orset = null;
	    String schemaList = BLANK;
	    String tableList = BLANK;
	    String changeTableSchema = null;
	    String changeTableName = null;
	    String separator = BLANK;

	    sqltext = new StringBuffer("SELECT ")
		.append("CHANGE_TABLE_SCHEMA, CHANGE_TABLE_NAME ")
		.append("FROM SYS.CDC_CHANGE_TABLES$, SYS.CDC_SUBSCRIBED_TABLES$ ")
		.append("WHERE HANDLE = ")
		.append(this.handle.stringValue())
		.append(" AND OBJ# = CHANGE_TABLE_OBJ#")
		.toString();
	    try
	    {
		orset = (OracleResultSet) stmt.executeQuery(sqltext);
		// Example with rows (S1,T1),(S2,T2): schemaList starts as " ", gains the initial blank
		// separator and "S1" in quotes, then ", " and "S2" in quotes, giving `  "S1", "S2"`. With
		// no rows, both lists stay a single blank.
		while (orset.next())
		{
		    schemaList = new StringBuffer(schemaList)
			.append(separator).toString();
		    tableList = new StringBuffer(tableList)
			.append(separator).toString();
		    separator = new StringBuffer(COMMA).append(BLANK).toString();
		    changeTableSchema = orset.getString("CHANGE_TABLE_SCHEMA");
		    changeTableName = orset.getString("CHANGE_TABLE_NAME");
		    schemaList = new StringBuffer(schemaList)
			.append(DQUOTE)
			.append(changeTableSchema)
			.append(DQUOTE)
			.toString();
		    tableList = new StringBuffer(tableList)
			.append(DQUOTE)
			.append(changeTableName)
			.append(DQUOTE)
			.toString();

		}
	    }
	    finally
	    {
		CDCConnection.tryOrsetClose(orset);
		CDCConnection.tryStmtClose(stmt);
	    }
	    try
	    {
		callExtendWindowList(handle.stringValue(), schemaList, tableList,
			"", false, false);
	    }
	    catch (java.sql.SQLException e)
	    {
		// The 31421 error carries the schema and table name of the last row the loop read.
		if (e.getErrorCode() == 942)	// ora-00942
		    throw new CDCException(31421,
			changeTableSchema, changeTableName);
		else
		    throw e;
	    }
	}
	else
	{
	    // Other sets just move LATEST_SCN up to hwm, which extendWindowCommon set to the change
	    // set's freshness SCN.
	    java.sql.Statement stmt = conn.createStatement();

	    String sqltext = new StringBuffer(
		"UPDATE SYS.CDC_SUBSCRIBERS$ ")
		.append("SET LATEST_SCN = ")
		.append(hwm.stringValue())
		.append(" WHERE HANDLE = ")
		.append(handle.stringValue())
		.toString();
	    try
	    {
		stmt.executeUpdate(sqltext);

	    }
	    finally
	    {
		CDCConnection.tryStmtClose(stmt);
	    }
	    this.conn.commit();
	}
    }

    /**
     * The order matters: getSubscription supplies set_name and the window SCNs that
     * getChangeSetWindow and the test below rely on.
     */
    private void extendWindowCommon()
		throws java.sql.SQLException {

	NUMBER one = new NUMBER(1);
	NUMBER zero = new NUMBER(0);
	this.getSubscription();
	checkSubscriptionViews();
	this.getChangeSetWindow();

	// Only a subscriber row still holding EARLIEST_SCN 1 and LATEST_SCN 0 gets the lock and a
	// computed starting SCN.
	if (this.earliest_scn.compareTo(one) == 0 &&
	    this.latest_scn.compareTo(zero) == 0)
	{
	    // The lock name is the set name followed by PURGE, e.g. set CS1 gives CS1PURGE.
	    CDCLock cdclock =  new CDCLock(new StringBuffer(this.set_name)
		.append(PURGE)
		.toString());
	    cdclock.lock(EXTENDWAIT, RELEASE_ON_COMMIT);

	    if (!bDontSetEarliest)
		updateEarliestSCN();

	}

	if (!bDontSetEarliest)
	    updateLastExtended();
	this.hwm = this.freshness_scn;
	this.sync = false;

	// SYNC_SET marks the instance as sync and resets hwm to zero; extendWindowList rejects such
	// handles.
	if (set_name.equals(SYNC_SET))
	{
	    sync = true;
	    hwm = NUMBER.zero();
	}
    }

    //called to implement the extend_window_list procedure in the cdc_utility 
    protected void extendWindowList(String subscriptionHandleList,
	String sourceSchemaList,
	String sourceTableList,
	String rollbackSegmentList,
	String checkSource,
	String readConsistent)
	    throws java.sql.SQLException {

	if (subscriptionHandleList == null)
	    throw new CDCException(31409);

	YNString checkSourceyn = new YNString(checkSource, null);
	YNString readConsistentyn = new YNString(readConsistent, null);

	boolean bCheckSource = checkSourceyn.isY();
	boolean bReadConsistent = readConsistentyn.isY();

	// This exact marker value turns off the earliest-SCN and last-extended updates for every
	// handle in the list, and it is passed on as null.
	if (rollbackSegmentList != null &&
	    rollbackSegmentList.equals("###$$$ALTER-MVL$$$###"))
	{
	    bDontSetEarliest = true;
	    rollbackSegmentList = null;
	}

	// Handles are split on commas only, and each token is parsed by the NUMBER constructor. A
	// token it cannot parse raises 31425. An empty list gives no tokens, so the procedure is still
	// called.
	StringTokenizer st = new StringTokenizer(subscriptionHandleList,
	    COMMA);
	while (true)
	{
	    if (!st.hasMoreTokens())
	    {
		// The flag is cleared only when the tokens run out, after every handle has passed
		// extendWindowCommon.
		bDontSetEarliest = false;
		break;
	    }

	    try
	    {
		this.handle = new NUMBER(st.nextToken());
	    }
	    catch (java.sql.SQLException e)
	    {
		throw new CDCException(31425);
	    }
	    catch (NumberFormatException e)
	    {
		throw new CDCException(31425);
	    }
	    extendWindowCommon();
	    // A SYNC_SET handle rolls back every update made for earlier handles in this list and
	    // fails with 31431.
	    if (this.sync)
	    {
		this.conn.rollback();
		throw new CDCException(31431);
	    }
	}

	// The per-handle updates are committed before the procedure runs, and its outputs become
	// readable only once it returns.
	this.conn.commit();
	callExtendWindowList(subscriptionHandleList, sourceSchemaList, sourceTableList,
	    rollbackSegmentList, bCheckSource, bReadConsistent);
	this.haveOutputParms = true;
    }

    protected void finalize()
		throws java.lang.Throwable {

	this.handle = null;
	this.hwm = null;
	this.conn = null;
	this.tablemodSCNList = null;
	this.timestampSCNList = null;
	this.readConsistentSCN = null;
	this.set_name = null;
	this.earliest_scn = null;
	this.latest_scn = null;
	this.freshness_scn = null;
	this.lowest_scn = null;
	super.finalize();
    }

    /**
     * Requires set_name; no matching change set raises 31415, and a null FRESHNESS_SCN is stored
     * as zero.
     */
    private void getChangeSetWindow()
	throws java.sql.SQLException {
	java.sql.Statement stmt = conn.createStatement();
	OracleResultSet orset = null;

	String sqltext = new StringBuffer(
	    "SELECT FRESHNESS_SCN, LOWEST_SCN ")
	    .append("FROM SYS.CDC_CHANGE_SETS$ ")
	    .append("WHERE SET_NAME = '")
	    .append(this.set_name).append("'")
	    .toString();
	try
	{
	    orset = (OracleResultSet) stmt.executeQuery(sqltext);
	    if (!orset.next())	// must be erroneous if this is true
		throw new CDCException(31415, this.set_name);
	    this.freshness_scn = orset.getNUMBER("FRESHNESS_SCN");
	    if (orset.wasNull())
		this.freshness_scn = NUMBER.zero();
	    this.lowest_scn = orset.getNUMBER("LOWEST_SCN");
	}
	finally
	{
	    CDCConnection.tryOrsetClose(orset);
	    CDCConnection.tryStmtClose(stmt);
	}
    }


    /**
     * Valid only after extendWindowList completed on this same instance; otherwise raises 31458.
     */
    protected NUMBER getReadConsistentSCN()
	    throws java.sql.SQLException {

	if (this.haveOutputParms)
	    return this.readConsistentSCN;
	else
	    throw new CDCException(31458);
    }

    /**
     * Only rows owned by the session USER are visible; a missing row raises 31425 and status N
     * raises 31429.
     */
    private void getSubscription()
		throws java.sql.SQLException {
	OracleResultSet orset = null;
	java.sql.Statement stmt = conn.createStatement();

	String sqltext = new StringBuffer(
	    "SELECT STATUS, EARLIEST_SCN, ")
	    .append("LATEST_SCN, SET_NAME ")
	    .append("FROM SYS.CDC_SUBSCRIBERS$ ")
	    .append("WHERE HANDLE = ")
	    .append(this.handle.stringValue())
	    .append(" AND USERNAME = USER")
	    .toString();
	try
	{
	    orset = (OracleResultSet) stmt.executeQuery(sqltext);
	    if (!orset.next())
	    {		// must be erroneous if this is true
		throw new CDCException(31425);
	    }
	    String status = orset.getString("STATUS");
	    if (status.equalsIgnoreCase("N"))
	    {
		throw new CDCException(31429);
	    }
	    this.set_name = orset.getString("SET_NAME");
	    this.earliest_scn = orset.getNUMBER("EARLIEST_SCN");
	    this.latest_scn = orset.getNUMBER("LATEST_SCN");

	}
	finally
	{
	    CDCConnection.tryOrsetClose(orset);
	    CDCConnection.tryStmtClose(stmt);
	}
    }

    protected String getTablemodSCNList()
		throws java.sql.SQLException {
	if (this.haveOutputParms)
	    return this.tablemodSCNList;
	else
	    throw new CDCException(31458);
    }


    protected String getTimestampSCNList()
		throws java.sql.SQLException {
	if (this.haveOutputParms)
	    return this.timestampSCNList;
	else
	    throw new CDCException(31458);
    }

    /**
     * Empties the window. For example, LATEST_SCN 500 becomes EARLIEST_SCN 501, and LAST_PURGED is
     * stamped with the current date.
     */
    protected void purgeWindow(NUMBER subscriptionHandle)
		throws java.sql.SQLException {

	this.handle = subscriptionHandle;

	this.getSubscription();
	checkSubscriptionViews();

	java.sql.Statement stmt = conn.createStatement();

	String sqltext = new StringBuffer(
	    "UPDATE SYS.CDC_SUBSCRIBERS$ ")
	    .append("SET EARLIEST_SCN = ")
	    .append("LATEST_SCN + 1, ")
	    .append("  LAST_PURGED = SYSDATE ")
	    .append("WHERE HANDLE = ")
	    .append(handle.stringValue())
	    .toString();
	try
	{
	    stmt.executeUpdate(sqltext);
	}
	catch (java.sql.SQLException e)
	{
	    // A failed update is rolled back before the error propagates, and the statement is still
	    // closed by finally.
	    CDCConnection.tryRollback();
	    throw e;
	}
	finally
	{
	    CDCConnection.tryStmtClose(stmt);
	}
	this.conn.commit();

	// With no scheduled purge job, the MV-log change tables this subscription reads are purged now.
	if (countMVLogs() > 0 && countPurgeJobs() == 0)
	    new Purge().purgeMVLog(handle, "N");
    }

    /**
     * The two booleans are written into the PL/SQL text as true/false literals, so the remaining
     * placeholders are numbered 1 to 7. Non-null lists are bound wrapped in single quotes, and
     * null lists are bound as the text NULL rather than SQL null.
     */
    private void callExtendWindowList(String subscriptionList, String sourceSchemaList,
	String sourceTableList, String rollbackSegmentList,
	boolean checkSource, boolean readConsistency)
	    throws java.sql.SQLException {
	OracleCallableStatement ocstmt =
	    (OracleCallableStatement) conn.prepareCall(
	    new StringBuffer("BEGIN SYS.DBMS_CDC_UTILITY.EXTEND_WINDOW_LIST( ")
	    .append(" subscription_list     => ?")
	    .append(", source_schema_list    => ?")
	    .append(", source_table_list     => ?")
	    .append(", rollback_segment_list => ?")
	    .append(", check_source          => ")
	    .append(checkSource)
	    .append(", read_consistency      => ")
	    .append(readConsistency)
	    .append(", timestamp_scn_list    =>      ?")
	    .append(", tablemod_scn_list     =>      ?")
	    .append(", read_consistent_scn   =>      ?")
	    .append("); ")
	    .append("END;")
	    .toString());
	try
	{
	    ocstmt.setString(1, subscriptionList);
	    if (sourceSchemaList == null)
	    {
		ocstmt.setString(2, "NULL");
	    }
	    else
	    {
		ocstmt
		    .setString(2, new StringBuffer("'")
		    .append(sourceSchemaList).append("'")
		    .toString());
	    }
	    if (sourceTableList == null)
	    {
		ocstmt.setString(3, "NULL");
	    }
	    else
	    {
		ocstmt
		    .setString(3, new StringBuffer("'")
		    .append(sourceTableList).append("'")
		    .toString());
	    }
	    if (rollbackSegmentList == null)
	    {
		ocstmt.setString(4, "NULL");
	    }
	    else
	    {
		ocstmt
		    .setString(4, new StringBuffer("'")
		    .append(rollbackSegmentList).append("'")
		    .toString());
	    }
	    // Outputs 5 to 7 are read back into the fields that the getTimestampSCNList,
	    // getTablemodSCNList and getReadConsistentSCN getters return.
	    ocstmt.registerOutParameter(5, Types.VARCHAR);
	    ocstmt.registerOutParameter(6, Types.VARCHAR);
	    ocstmt.registerOutParameter(7, Types.NUMERIC);
	    ocstmt.execute();
	    this.timestampSCNList = ocstmt.getString(5);
	    this.tablemodSCNList = ocstmt.getString(6);
	    this.readConsistentSCN = ocstmt.getNUMBER(7);

	}
	finally
	{
	    CDCConnection.tryCallablestmtClose(ocstmt);
	}
    }

    /**
     * Uses a fresh instance and runs only extendWindowCommon, with no commit, so its updates stay
     * in the caller's open transaction.
     */
    public static void setWindowStart(NUMBER subscriptionHandle)
		throws java.sql.SQLException {
	SubscriptionWindow sw
	    = new SubscriptionWindow();// used to initialize subscription window
	sw.handle = subscriptionHandle;


	sw.extendWindowCommon();
    }

    /**
     * Picks the newest creation SCN among the subscribed columns. If the subscription has none, it
     * falls back to the oldest creation SCN over all columns of the subscribed tables. The result
     * is raised to at least the change set's lowest SCN.
     */
    private void updateEarliestSCN()
		throws java.sql.SQLException {
	NUMBER startSCN = this.earliest_scn;
	NUMBER maxSCN = NUMBER.zero();

	OracleResultSet orset = null;
	java.sql.Statement stmt = conn.createStatement();

	String sqltext = new StringBuffer(
	    "SELECT MAX(CREATED_SCN) FROM ")
	    .append("  (")
	    .append(" SELECT CREATED_SCN ")
	    .append("  FROM SYS.CDC_CHANGE_COLUMNS$ CCC, ")
	    .append("SYS.CDC_SUBSCRIBED_COLUMNS$ CSC ")
	    .append("  WHERE CCC.CHANGE_TABLE_OBJ# = CSC.CHANGE_TABLE_OBJ# ")
	    .append("  AND CCC.COLUMN_NAME = CSC.COLUMN_NAME ")
	    .append("  AND CSC.HANDLE = ")
	    .append(handle.stringValue()).append(")")
	    .toString();
	try
	{
	    orset = (OracleResultSet) stmt.executeQuery(sqltext);
	    if (orset.next())
	    {
		maxSCN = orset.getNUMBER(1);
		if (orset.wasNull())
		{

		    sqltext = new StringBuffer("SELECT MIN(CREATED_SCN) FROM ")
			.append("SYS.CDC_CHANGE_COLUMNS$ CCC, ")
			.append("      SYS.CDC_SUBSCRIBED_TABLES$ CST")
			.append(" WHERE CST.CHANGE_TABLE_OBJ# ")
			.append("= CCC.CHANGE_TABLE_OBJ# ")
			.append("     AND CST.HANDLE = ")
			.append(handle.stringValue())
			.toString();
		    // Running a new query on the same statement closes the previous result set under JDBC,
		    // and finally closes this one.
		    orset = (OracleResultSet) stmt.executeQuery(sqltext);
		    if (orset.next())
		    {
			maxSCN = orset.getNUMBER(1);
			if (orset.wasNull())
			    throw new CDCException(31425);
		    }
		    else
			throw new CDCException(31425);
		}
	    }
	    else
		throw new CDCException(31425);
	}
	finally
	{
	    CDCConnection.tryOrsetClose(orset);
	    CDCConnection.tryStmtClose(stmt);
	}
	// compareTo returning 1 means greater. For example, max 120 with lowest 100 gives 120, and max
	// 90 gives 100.
	if (maxSCN.compareTo(this.lowest_scn) == 1)
	{
	    startSCN = maxSCN;
	}
	else
	{
	    startSCN = this.lowest_scn;
	}

	// SYNC_SET also raises the start to the highest LOWEST_SCN among the subscribed change tables,
	// and a null there raises 31425.
	if (this.set_name.equals(SYNC_SET))
	{		   // sync_set continue further
	    OracleResultSet orsetLowest = null;
	    java.sql.Statement stmtLowest = conn.createStatement();
	    String sqltextLowest =
		new StringBuffer("SELECT MAX(LOWEST_SCN) ").append(
		"FROM SYS.CDC_CHANGE_TABLES$ ")
		.append("WHERE OBJ# IN ")
		.append("  ( SELECT CHANGE_TABLE_OBJ# ")
		.append("  FROM SYS.CDC_SUBSCRIBED_TABLES$ ")
		.append("  WHERE HANDLE = ")
		.append(this.handle.stringValue())
		.append(")")
		.toString();
	    try
	    {
		orsetLowest = (OracleResultSet)
			stmtLowest.executeQuery(sqltextLowest);
		if (orsetLowest.next())
		{
		    NUMBER lowestSCN = orsetLowest.getNUMBER(1);
		    if (orsetLowest.wasNull())
			throw new CDCException(31425);
		    if (startSCN.compareTo(lowestSCN) == -1)
		    {
			startSCN = lowestSCN;
		    }
		}
		else
		    throw new CDCException(31425);
	    }
	    finally
	    {
		CDCConnection.tryOrsetClose(orsetLowest);
		CDCConnection.tryStmtClose(stmtLowest);
	    }
	}

	// The new EARLIEST_SCN is not committed here; the caller's later commit or rollback decides
	// it.
	java.sql.Statement stmtUpdate = conn.createStatement();
	String sqltextUpdate = new StringBuffer("UPDATE SYS.CDC_SUBSCRIBERS$ ")
	    .append("SET EARLIEST_SCN = ")
	    .append(startSCN.stringValue())
	    .append(" WHERE HANDLE = ")
	    .append(this.handle.stringValue())
	    .toString();
	try
	{
	    stmtUpdate.executeUpdate(sqltextUpdate);
	}
	finally
	{
	    CDCConnection.tryStmtClose(stmtUpdate);
	}
    }

    /**
     * Stamps LAST_EXTENDED with the current date; like updateEarliestSCN, it leaves committing to
     * the caller.
     */
    private void updateLastExtended()
		throws java.sql.SQLException {
	java.sql.Statement stmt = conn.createStatement();
	String sqltext = new StringBuffer(
	    "UPDATE SYS.CDC_SUBSCRIBERS$ ")
	    .append("SET LAST_EXTENDED = SYSDATE ")
	    .append("WHERE HANDLE = ")
	    .append(this.handle.stringValue())
	    .toString();
	try
	{
	    stmt.executeUpdate(sqltext);
	}
	finally
	{
	    CDCConnection.tryStmtClose(stmt);
	}
    }
}
