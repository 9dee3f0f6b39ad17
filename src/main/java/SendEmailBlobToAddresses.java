import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * The SendEmailBlobToAddresses Open Base procedure
 */
public class SendEmailBlobToAddresses extends SendEmailStringToAddresses {
    /**
     * The table name that should contain the email body as a blob object.
     */
    protected String tableName;

    /**
     * The column name that should contain the email body as a blob object.
     */
    protected String columnName;

    /**
     * The row primary key value.
     */
    protected String primaryKeyValue;

    /**
     * {@inheritDoc}
    *
    */
    public String getProcedureName() {
        return "SendEmailBlobToAddresses";
    }

    /**
     * {@inheritDoc}
    *
    */
    public int getNumberOfInParameters() {
        return 10;
    }

    /**
     * {@inheritDoc}
    *
    */
    public String getUsageDescription() {
        return "call SendEmailBlobToAddresses(fromEmail, replyToAddress, evpFromAddress, subject, " +
               "content-Type, smtp, sql_query, tableName, columnName, primaryKey)";
    }

    /**
    * {@inheritDoc}
    *
    */
    public void defineParamDescription() {
       super.defineParamDescription();
       getParamDescription().removeElementAt(getParamDescription().size()-1);
       addParamDescription("tableName", "The table's name that contains the email's body as a blob.");
       addParamDescription("columnName", "The column's name that contains the email's body as a blob.");
       addParamDescription("primaryKey", "The primary key value of the row that contains the email's body as a blob.");
    }

    /**
     * {@inheritDoc}
     *
     */
    protected void getClassParameters(Vector params) throws Exception {
        super.getClassParameters(params);

        tableName = (String)params.elementAt(7);
        columnName = (String)params.elementAt(8);
        primaryKeyValue = (String)params.elementAt(9);

        getBlobFromDatabase();
    }

    /**
     * Get the mail body from the database.
     * @exception Exception If an error occurs
     */
    private void getBlobFromDatabase() throws Exception {
        PreparedStatement statement = connection.prepareStatement("SELECT "+columnName+" FROM " +
                                                                  tableName+" WHERE _rowid = ?");
        statement.setString(1, primaryKeyValue);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            Clob clob = rs.getClob(1);
            long length = clob.length();
            this.body = clob.getSubString(1, (int)length);
        } else {
            this.body = "";
        }
        statement.close();
    }
}
