// Stand-in for the host database's server-side Java runtime (the host is not on these machines).
package oracle.aurora.vm;

public class OracleRuntime {
  private OracleRuntime() {
  }

  /** Ends the call: throws an unchecked exception whose message holds the status. */
  public static void exitCall(int status) {
    throw new IllegalStateException("exitCall " + status);
  }
}
