package oracle.CDC;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

import sqlj.runtime.ref.ConnectionContextImpl;
import sqlj.runtime.ref.DefaultContext;

/**
 * One change table queued by Purge. purgeTableRows deletes its rows below the low water mark
 * (CSCN$ < lwm) and at or below the high water mark (CSCN$ <= hwm); a null mark sets no bound.
 */
class PurgeTable {
  private String tableName;
  private NUMBER lwm;
  private NUMBER hwm;
  private Connection conn =
    ((ConnectionContextImpl)
     DefaultContext.getDefaultContext()).getConnection();

  protected PurgeTable(String newTableName, NUMBER newChangeTableObj,
                       NUMBER newLwm, NUMBER newHwm, NUMBER newMvlFlag) {
    // tableName is schema.table as Purge builds it; the delete needs no more than the name and
    // the two marks
    tableName = newTableName;
    lwm = newLwm;
    hwm = newHwm;
  }

  /**
   * Returns the number of rows deleted. The caller commits.
   */
  protected NUMBER purgeTableRows() throws SQLException {
    int rows = 0;
    int parm = 0;
    StringBuffer sqltext = new StringBuffer("DELETE FROM ").append(tableName);
    String separator = " WHERE ";
    if (lwm != null) {
      sqltext.append(separator).append("CSCN$ < ?");
      separator = " AND ";
    }
    if (hwm != null)
      sqltext.append(separator).append("CSCN$ <= ?");
    PreparedStatement stmt = conn.prepareStatement(sqltext.toString());
    try {
      if (lwm != null)
        stmt.setBigDecimal(++parm, new BigDecimal(lwm.stringValue()));
      if (hwm != null)
        stmt.setBigDecimal(++parm, new BigDecimal(hwm.stringValue()));
      rows = stmt.executeUpdate();
    } finally {
      CDCConnection.tryStmtClose(stmt);
    }
    return new NUMBER(rows);
  }
}
