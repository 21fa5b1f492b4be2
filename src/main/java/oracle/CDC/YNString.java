package oracle.CDC;

/**
 * A Y/N flag passed in from PL/SQL as text. A null value takes the default.
 */
class YNString {
  private String value;

  protected YNString(String newValue, String defaultValue) {
    if (newValue == null)
      value = defaultValue;
    else
      value = newValue;
  }

  /**
   * True for Y in either case; false for anything else, null included.
   */
  protected boolean isY() {
    return (value != null) && value.equalsIgnoreCase("Y");
  }
}
