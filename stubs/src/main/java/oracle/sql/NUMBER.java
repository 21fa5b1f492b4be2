// Stand-in for the host database's NUMBER type (the host is not on these machines): an immutable
// decimal holding a BigDecimal, with only the members this project calls.
package oracle.sql;

import java.math.BigDecimal;
import java.sql.SQLException;

public class NUMBER {
  private final BigDecimal value;

  public NUMBER(int value) {
    this(BigDecimal.valueOf(value));
  }

  private NUMBER(BigDecimal value) {
    this.value = value;
  }

  /** Bad text throws NumberFormatException. */
  public NUMBER(String value) throws SQLException {
    this.value = new BigDecimal(value);
  }

  public static NUMBER zero() {
    return new NUMBER(0);
  }

  public int intValue() {
    return value.intValue();
  }

  /** Plain digits: 10 prints 10, never 1E+1. */
  public String stringValue() {
    return value.stripTrailingZeros().toPlainString();
  }

  /** Exactly -1, 0 or 1. */
  public int compareTo(NUMBER other) {
    return value.compareTo(other.value);
  }

  public NUMBER add(NUMBER other) {
    return new NUMBER(value.add(other.value));
  }
}
