/*
 * Parses a column list in SQL style into normalized names: unquoted names are uppercased,
 * double-quoted names keep their case without the quotes, and the text after a name up to the next
 * comma is skipped, including any parenthesised part. next() advances one shared StringTokenizer
 * and leaves the current name for getName. count, getNameList and getQuotedNameList run next() to
 * the end and then rebuild the tokenizer, so the list can be walked again. toUpperCase works on
 * the raw string instead.
 */
package oracle.CDC;

import java.util.StringTokenizer;

public class ColumnList
{
  private String column_list = null;
  private StringTokenizer st = null;
  private String stoken = null;
  private String column_name = null;
  /**
   * Cached after the first count() call; have_count marks it valid, so later calls skip parsing.
   */
  private int count = -1;
  private boolean have_count = false;
  private static final String BLANK = " ";
  private static final String COMMA = ",";
  private static final String QUOTE = "'";
  private static final String DQUOTE = "\"";
  private static final String LPAREN = "(";
  private static final String RPAREN = ")";
  private static final String START_DELIMETERS = " ,";

  public ColumnList(String columnList)
  {
    column_list = columnList;
    // Delimiters are returned as tokens; next() changes the delimiter set on each nextToken call.
    st = new StringTokenizer(columnList,START_DELIMETERS,true);
  }

  protected int count()
  {
    if (have_count)
      return count;
    count = 0;
    have_count = true;
    if (!st.hasMoreTokens()) // empty columnlist string, no colums
      return count;
    while ( next() )
      count++;
    st = new StringTokenizer(column_list,START_DELIMETERS,true);
    return count;
  }

  public int getCount()
  {
    return count();
  }

  public String getName()
  {
    return column_name;
  }

  public String getNameList()
  {
    String name_List = "";
    if (!st.hasMoreTokens()) // empty column string, no columns
      return ""; 
    while ( next() )
      {
        name_List = (new StringBuffer(name_List))
          .append(getName())
          .append(COMMA)
          .append(BLANK)
          .toString();
      }
    st = new StringTokenizer(column_list,START_DELIMETERS,true);
    if (name_List.length() == 0) // blanks only, no columns
      return name_List;
    // Removes the trailing comma and blank, e.g. a, b gives "A, B, " then "A, B".
    return name_List.substring(0, name_List.length() - (COMMA.length()+BLANK.length()));
  }

  public String getQuotedNameList()
  {
    // For a, b this builds 'A', 'B', ' and cuts the last three characters, giving 'A', 'B'. An
    // empty or blank-only list gives ''.
    String name_List = QUOTE;
    if (!st.hasMoreTokens()) // empty column string, no columns
      // error return when no column names
      return QUOTE+QUOTE; 
    while ( next() )
      {
        name_List = (new StringBuffer(name_List))
          .append(getName())
          .append(QUOTE)
          .append(COMMA)
          .append(BLANK)
          .append(QUOTE)
          .toString();
      }
    st = new StringTokenizer(column_list,START_DELIMETERS,true);
    if (name_List.equals(QUOTE)) // blanks only, no columns
      return QUOTE+QUOTE;
    return name_List.substring(0, name_List.length() - 
                               (QUOTE.length()+COMMA.length()+BLANK.length()));
  }

  public boolean next()
  {
    // A single blank means no name found, and the end of next() tests for it.
    column_name = BLANK;
    // get column_name
    while (st.hasMoreTokens())
      {
        stoken = st.nextToken(START_DELIMETERS);
        if (stoken.equals(BLANK))
          continue;
        // column name found 
        column_name = stoken; // may start with "
        // Blanks split a quoted name with spaces into several tokens, so the loop switches the
        // delimiter to the double quote and appends tokens until a lone quote arrives. For
        // example, "my col" yields the tokens "my, then  col, then ", giving my col".
        if (stoken.startsWith(DQUOTE))
          {
            column_name = stoken.substring(DQUOTE.length());
            if (!stoken.endsWith(DQUOTE)) // build column_name
              {
                while (st.hasMoreTokens())
                  {
                    stoken = st.nextToken(DQUOTE);
                    column_name = (new StringBuffer(column_name)).append(stoken).toString();
                    if (stoken.equals(DQUOTE))
                      break;
                  }
              }
            if (column_name.endsWith(DQUOTE)) // found column_name, trim "
              column_name = column_name.
                substring(0, column_name.length() - DQUOTE.length());
          }
        else // does not start with "
          {
            column_name = column_name.toUpperCase();
          }
        break; // column name found
      }
    // skip rest
    while (st.hasMoreTokens())
      {
        // Skips to the next comma. A parenthesised part is passed over up to its ), so in amount
        // number(10,2), id the comma inside the parentheses does not start a new name, and the
        // names are AMOUNT and ID.
        stoken = st.nextToken(COMMA+LPAREN);
        if (stoken.equals(COMMA)) // found comma
          break;
        else if (stoken.equals(LPAREN)) // found left paren
          while (st.hasMoreTokens())
            {
              stoken = st.nextToken(RPAREN);
              if (stoken.equals(RPAREN)) // found right paren
                break;
            }
      }
    if (column_name.equals(BLANK)) // no more colums
      return false;
    return true;
  }

  // user may specify column names without double quotes;
  // uppercases everything outside double-quoted sections
  public String toUpperCase()
  {
    // Example: a "b" c becomes A "b" C. If a quote is unmatched, the text after it is appended
    // unchanged.
    String remainder = column_list;
    String output = "";
    String left = null;
    int index = remainder.indexOf(DQUOTE);
    while (index >= 0)
      {
        left = remainder.substring(0,index+DQUOTE.length());
        output = (new StringBuffer(output)).append(left.toUpperCase()).toString();
        remainder = remainder.substring(index+DQUOTE.length());
        index = remainder.indexOf(DQUOTE);
        if (index < 0)
          return (new StringBuffer(output)).append(remainder).toString();
        // index is the staring point of DQUOTE
        left = remainder.substring(0,index+DQUOTE.length());
        output = (new StringBuffer(output)).append(left).toString();
        if (index+DQUOTE.length() >= remainder.length())
          return output;
        remainder = remainder.substring(index+DQUOTE.length());
        index = remainder.indexOf(DQUOTE);
      }
    // no DQUOTE in whole string, do toUpperCase for whole string
    return ( (new StringBuffer(output)).append(remainder.toUpperCase()).toString() );
  }
}
