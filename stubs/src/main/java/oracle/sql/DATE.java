// Stand-in for the host database's DATE type (the host is not on these machines): a timestamp
// that compares with another.
package oracle.sql;

import java.sql.Timestamp;

public class DATE {
  private final Timestamp value;

  public DATE(Timestamp value) {
    this.value = value;
  }

  public int compareTo(DATE other) {
    return value.compareTo(other.value);
  }
}
