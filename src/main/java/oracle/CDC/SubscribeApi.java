package oracle.CDC;

import java.sql.SQLException;

import oracle.aurora.vm.OracleRuntime;
import oracle.sql.NUMBER;

/** 
 * The top-level routines, this layer is the only one that will truely
 * understand PL/SQL
 */

public class SubscribeApi {
  /**
   * Package-private; callers use the static entry points.
   */
  SubscribeApi() {
  }

/** 
 * Public routines, for use in PL/SQL
 */

 /** 
  * make a subscription active
  */
  public static void activateSubscription(NUMBER activeHandle) throws SQLException {
    int error_code=0;

    // Like every entry point here, a SQLException is not rethrown. Its stack trace is printed and
    // its vendor error code goes to OracleRuntime.exitCall.
    try {
        Subscription sub=new Subscription(activeHandle);
        sub.activateHandle();
    } catch (SQLException err) {
        error_code=err.getErrorCode();
        err.printStackTrace();
        OracleRuntime.exitCall(error_code);
    }
  }//end of method
 /** 
  * Drop a subscriber view for a particular change set
  */
  
  public static void dropSubscriberView(NUMBER dropHandle,
                                        String  dropSourceSchema,
                                        String  dropSourceTable) throws SQLException {
    int error_code=0;
    try {
        ChangeView cv=new ChangeView(dropHandle,dropSourceSchema,dropSourceTable);
        cv.dropView();
    } catch (SQLException err) {
        error_code=err.getErrorCode();
        err.printStackTrace();
        OracleRuntime.exitCall(error_code);
    }
  }//end of method

 /** 
  * drop a subscription
  */
  public static void dropSubscription(NUMBER dropHandle) throws SQLException {
    boolean  publisherDrop = false;
    int error_code=0;

    try {
        Subscription sub=new Subscription(dropHandle);
        sub.drop(publisherDrop);
    } catch (SQLException err) {
        error_code=err.getErrorCode();
        err.printStackTrace();
        OracleRuntime.exitCall(error_code);
    }
  }//end of method

 /** 
  * advance the "low water mark" in responce to a users request
  */
  public static void extendWindow(NUMBER subscriptionHandle) throws SQLException {
    int error_code=0;
    try {
        // A null handle is rejected with 31409 before any work and takes the same exitCall path.
        if (subscriptionHandle==null) {
            throw new CDCException(31409);
        }
        SubscriptionWindow sw=new SubscriptionWindow();
        sw.extendWindow(subscriptionHandle); 
    } catch (SQLException err) {
        error_code=err.getErrorCode();
        err.printStackTrace();
        OracleRuntime.exitCall(error_code);
    }
  }//end of method

   
 /** 
  * advance the "low water mark" of many subscriptions in one oper
  */

  public static void extendWindowList(String subscriptionList,
        String sourceSchemaList, 
        String sourceTableList,
        String rollbackSegmentList,
        String checkSource,
        String readConsistency,
        String[] timestampSCNList,  //out parm
        String[] tablemodSCNList,   //out parm
        NUMBER[] readConsistentSCN) throws SQLException { //out parm

    int error_code=0;
    try {

        SubscriptionWindow sw=new SubscriptionWindow();
        sw.extendWindowList(subscriptionList,
                            sourceSchemaList,
                            sourceTableList, 
                            rollbackSegmentList,
                            checkSource,
                            readConsistency);
        // The array parameters carry OUT values. Only element 0 is written, and only after
        // extendWindowList returns, so a failed call leaves them as passed in.
        timestampSCNList[0] =sw.getTimestampSCNList();
        tablemodSCNList[0]  =sw.getTablemodSCNList();
        readConsistentSCN[0]=sw.getReadConsistentSCN();
    } catch (SQLException err) {
        error_code=err.getErrorCode();
        err.printStackTrace();
        OracleRuntime.exitCall(error_code);
    }

  }//end of method

 /** 
  * Create a blank subscription handle, 
  * this is the start of actually creating a subscription 
  */
  public static void getSubscriptionHandle(String newChangeSet,
                                           String newDescription, 
                                           NUMBER[] newHandle) throws SQLException {
    int error_code=0;
      
    try {
        SubscriptionHandle sh=new SubscriptionHandle(newChangeSet,newDescription);

        sh.createSubscriptionHandle();
        // Element 0 of newHandle is the OUT value. It is written only after the handle has been
        // created.
        newHandle[0]=sh.getHandle();
    } catch (SQLException err) {
    error_code=err.getErrorCode();
    err.printStackTrace();
    OracleRuntime.exitCall(error_code);
    }
  }//end of method

 /** 
  * prepare a view based on a handle and table name
  */
  public static void prepareSubscriberView(NUMBER newHandle,
                                           String newSourceSchema,
                                           String newSourceTable,
                                           String[] newViewName) throws SQLException {
    // This flag is the only difference from prepareUnboundedView.
    boolean unbounded = false;
    int error_code=0;
    try {
        ChangeView cv=new ChangeView(newHandle,newSourceSchema,newSourceTable);
        cv.prepareView(unbounded);
        newViewName[0]=cv.getViewName();
    } catch (SQLException err) {
        error_code=err.getErrorCode();
        err.printStackTrace();
        OracleRuntime.exitCall(error_code);
    }
  }//end of method

/** 
 * prepare an unbounded view based on a handle and table name
 */
  public static void prepareUnboundedView(NUMBER newHandle,
                                          String newSourceSchema, 
                                          String newSourceTable, 
                                          String[] newViewName) throws SQLException {
    int error_code=0;
    try {
        boolean unbounded=true;
        ChangeView cv=new ChangeView(newHandle,newSourceSchema,newSourceTable);
        cv.prepareView(unbounded);
        newViewName[0]=cv.getViewName();
    } catch (SQLException err) {
        error_code=err.getErrorCode();
        err.printStackTrace();
        OracleRuntime.exitCall(error_code);
    }
  }//end of method

 /** 
  * remove old rows from this subscription change table 
  */
  public static void purgeWindow(NUMBER subscriptionHandle) throws SQLException {
    int error_code=0;
    try {
        if (subscriptionHandle==null) {
            // A null handle is rejected with 31409 before any work and takes the same exitCall
            // path.
            throw new CDCException(31409);
        }
        SubscriptionWindow sw=new SubscriptionWindow();
        sw.purgeWindow(subscriptionHandle);
    } catch (SQLException err) {
        error_code=err.getErrorCode();
        err.printStackTrace();
        OracleRuntime.exitCall(error_code);
    }
  }//end of method

 /** 
  * Calls all of the machinery, to make a subscription active 
  * PUBLISHERID is NULL
  * SubscribeMode= SYNC_ONLY
  */
  public static void subscribe(NUMBER newHandle,
                                      String newSourceSchema,
                                      String newSourceTable,
                                      String newColumnList) throws SQLException {
    int error_code=0;
    try {
        // No publication id is passed in this mode.
        NUMBER pubid=null;  //placeholder
        Subscription sub=new Subscription(newHandle,
                                         newSourceSchema,
                                         newSourceTable,
                                         newColumnList,
                                         pubid,2); //2=sync_only
        sub.doSubscribe();
    } catch (SQLException err) {
        error_code=err.getErrorCode();
        err.printStackTrace();
        OracleRuntime.exitCall(error_code);
    }
  }//end of method

 /** 
  * subscribe into a user user-defined "blackbox publication, 
  * no schema checking.. no knowledge of what the table contains
  * other than the list of colums.
  */
  public static void subscribe(NUMBER newHandle,
                                      NUMBER newPubId,
                                      String newColumnList) throws SQLException { 
    int error_code=0;
    try {
        // Blackbox mode passes no source schema or table; only the column list and publication id
        // describe the source.
        String schema=null; // placeholder
        String table=null; //placeholder
        Subscription sub=new Subscription(newHandle,
                                          schema,
                                          table,
                                          newColumnList,
                                          newPubId,1); //1=sync_blackbox
        sub.doSubscribe();
    } catch (SQLException err) {
        error_code=err.getErrorCode();
        err.printStackTrace();
        OracleRuntime.exitCall(error_code);
    }
  }//end of method

}
