/*
 * Fixed catalogue of change-table control columns. Static comma-separated name lists are spliced
 * into SQL column lists. A lazily created singleton fills a shared name-to-datatype table that is
 * used to recognize control column names. isControlColumn creates the instance on first use.
 * rejectControlColumns is an instance method, so the table is always filled before it runs.
 */
package oracle.CDC;

import java.sql.SQLException;
import java.util.Hashtable;

class ControlColumns {
    private static ControlColumns theInstance = null;
    /**
     * Static, but filled only by the private constructor, so it stays empty until getInstance is
     * first called.
     */
    private static Hashtable columnTable = new Hashtable();
    
    /**
     * Comma-blank separated, so these lists can go straight into a SELECT list or be parsed by
     * ColumnList.
     */
    private static final String required_column_names = "OPERATION$, CSCN$, COMMIT_TIMESTAMP$";
    private static final String required_async_column_names = "XIDUSN$, XIDSLT$, XIDSEQ$";
    private static final String optional_column_names = "RSID$, SOURCE_COLMAP$, TARGET_COLMAP$, " + 
                                                   "USERNAME$, TIMESTAMP$, ROW_ID$, SYS_NC_OID$";
    private static final String required_column_names_with_type = "OPERATION$ CHAR(2), CSCN$ NUMBER, COMMIT_TIMESTAMP$ DATE";
    private static final String required_async_column_names_with_type = "XIDUSN$ NUMBER, XIDSLT$ NUMBER, XIDSEQ$ NUMBER";
    
        /**
         * Registers all 13 control columns (required, async and optional) with their SQL
         * datatypes.
         */
        private ControlColumns() {
         columnTable.put("RSID$", "NUMBER");
         columnTable.put("XIDUSN$", "NUMBER");
         columnTable.put("XIDSLT$", "NUMBER");
         columnTable.put("XIDSEQ$", "NUMBER");
         columnTable.put("OPERATION$", "CHAR(2)");
         columnTable.put("CSCN$", "NUMBER");
         columnTable.put("COMMIT_TIMESTAMP$", "DATE");
         columnTable.put("SOURCE_COLMAP$", "RAW(128)"); 
         columnTable.put("TARGET_COLMAP$", "RAW(128)");
         columnTable.put("USERNAME$", "VARCHAR2(30)");
         columnTable.put("TIMESTAMP$", "DATE");
         columnTable.put("ROW_ID$", "ROWID");
         columnTable.put("SYS_NC_OID$", "RAW(16)");
        }
        
    protected String getDatatype(String columnName) {
       // Uppercases the lookup key, so cscn$ finds CSCN$. An unknown name gives null.
       return (String) columnTable.get(columnName.toUpperCase());
    }
    
    public static ControlColumns getInstance() {
        // Created on the first call and reused after that.
        if (theInstance == null) // first call
          theInstance = new ControlColumns();

        return theInstance;
    }

    protected static String getOptionalNameList() { 
        return optional_column_names;
    }

    protected static String getRequiredAsyncNameList() { 
        return required_async_column_names; 
    }

    protected static String getRequiredAsyncNamesWithDatatypesList() {
	return required_async_column_names_with_type; 
    }

    protected static String getRequiredNameList() {
        return required_column_names;
    }

    protected static String getRequiredNamesWithDatatypesList() { 
        return required_column_names_with_type;
    }

    /**
     * Returns 1 for a control column and 0 otherwise, instead of a boolean.
     */
    public static int isControlColumn(String columnName) {
        // if columnName is optional, required, or required async control column, return 1
        ControlColumns cc = getInstance();
        if (cc.getDatatype(columnName) == null)
            return 0;
        else // found control column
            return 1;
    }

    protected void rejectControlColumns(String columnnameList)
      throws SQLException {
        ColumnList inputColumns = new ColumnList(columnnameList);
        String inputColumnName = null;
        while ( inputColumns.next() ) {
        inputColumnName = inputColumns.getName();
        // Names from ColumnList are uppercased only when unquoted, so cscn$ is rejected while
        // "cscn$" keeps its lowercase and does not match.
        if (columnTable.get(inputColumnName) != null)
        // if inputColumnName is in control column list
        throw new CDCException(31417, inputColumnName);
        }
    }        
}
