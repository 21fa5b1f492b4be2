package oracle.CDC;

import java.sql.SQLException;

/**
 * An error of the CDC layer. The number is the vendor code that getErrorCode returns and that
 * SubscribeApi hands to OracleRuntime.exitCall; the message is the number and its arguments.
 */
class CDCException extends SQLException {

  protected CDCException(int errorNumber) {
    super(String.valueOf(errorNumber), null, errorNumber);
  }

  protected CDCException(int errorNumber, String argument) {
    super((new StringBuffer(String.valueOf(errorNumber)))
          .append(": ")
          .append(argument)
          .toString(), null, errorNumber);
  }

  protected CDCException(int errorNumber, String argument1, String argument2) {
    super((new StringBuffer(String.valueOf(errorNumber)))
          .append(": ")
          .append(argument1)
          .append(", ")
          .append(argument2)
          .toString(), null, errorNumber);
  }
}
