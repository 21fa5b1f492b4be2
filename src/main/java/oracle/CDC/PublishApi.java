package oracle.CDC;

import java.sql.SQLException;

import oracle.aurora.vm.OracleRuntime;

/** 
 * The publisher's routines called from PL/SQL. purge is the start of the scheduled purge job,
 * SYS.DBMS_CDC_PUBLISH.PURGE();
 */

public class PublishApi {
  /**
   * Package-private; callers use the static entry points.
   */
  PublishApi() {
  }

 /** 
  * purge every change set's change tables
  */
  public static void purge() throws SQLException {
    int error_code=0;
    try {
        Purge purge=new Purge();
        purge.purgeAll();
    } catch (SQLException err) {
        error_code=err.getErrorCode();
        err.printStackTrace();
        OracleRuntime.exitCall(error_code);
    }
  }//end of method

}
