import com.openbase.util.OB_Tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;

/**
 * This class implement the OpenBase procedure "FetchEmail"
 */
public class FetchEmail extends OpenBaseProcedure {

    /**
     * The pop manager
     */
    protected POPManager popManager;

    private PreparedStatement ps;

    // All available email's parameters
    private Vector params;
    private Message message;

    private String emailSubject;
    private String emailTo;
    private String emailFrom;
    private String emailCC;
    private String emailContentType;
    private String tableName;
    private String subjectColName;
    private String toColName;
    private String fromColName;
    private String dateColName;
    private String ccColName;
    private String contentTypeColName;
    private String bodyColName;
    private String parentColName;
    private String flagColName;

    private Timestamp emailSentTime;
    private InputStream emailBody;
    private Object parentID;

    /**
     * The database connection
     */
    protected Connection connection;

    /**
     * The number of received emails from this driver execution
     */
    protected int numberOfReceivedEmails;


    /**
     * {@inheritDoc}
     *
     */
    public void freeMemory() throws Exception {
        connection = null;
        if (ps != null) {
            ps.close();
            ps = null;
        }
        if (popManager != null) {
            popManager.freeMemory();
            popManager = null;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean needsToBeRegistered() {
        return true;
    }

    /**
     * {@inheritDoc}
     *
     */
    public String getProcedureType() {
        return "returnsResult";
    }

    /**
     * {@inheritDoc}
     *
     */
    public String getProcedureName() {
        return "FetchEmail";
    }

    /**
     * {@inheritDoc}
     *
     */
    public int getNumberOfParameters() {
        return getNumberOfInParameters() + 2;
    }

    /**
     * {@inheritDoc}
     *
     */
    public int getNumberOfInParameters() {
        return 14;
    }

    /**
     * {@inheritDoc}
     *
     */
    public String getUsageDescription() {
        return "call FetchEmail(pop, pop_login, pop_password, tableName, " +
               "subject_col_name, to_col_name, from_col_name, date_col_name, cc_col_name, " +
               "contentType_col_name, body_col_name, parentPK_col_name, flag_col_name, flagDefaultValue)";
    }

    /**
     * {@inheritDoc}
     *
     */
    public void defineParamDescription() {
        addParamDescription("pop", "The POP server name.");
        addParamDescription("pop_login", "The POP login.");
        addParamDescription("pop_password", "The POP password.");
        addParamDescription("tableName", "The database table name where the email will be stored.");
        addParamDescription("subject_col_name", "The column name to store the message SUBJECT.");
        addParamDescription("to_col_name", "The column name to store the message TO value.");
        addParamDescription("from_col_name", "The column name to store the message FROM value.");
        addParamDescription("date_col_name", "The column name to store the message DATE value.");
        addParamDescription("cc_col_name", "The column name to store the message CC value.");
        addParamDescription("contentType_col_name", "The column name to store the message content type.");
        addParamDescription("body_col_name",
                            "The column name to store the message body. This column should be an object " +
                            "column type.");
        addParamDescription("parentPK_col_name", "The column name to store the parent message, if applicable.");
        addParamDescription("flag_col_name", "The column to flag this message as being a newly retrieved message.");
        addParamDescription("flagDefaultValue", "Contains the default value.");

        addParamDescription("status", "Success or Error.", DatabaseMetaData.procedureColumnResult);
        addParamDescription("numberFetchedEmails", "The number of successfully fetched email.",
                            DatabaseMetaData.procedureColumnResult, "int");
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean requiresDatabaseConnection() {
        return true;
    }

    /**
     * {@inheritDoc}
     *
     */
    public Vector executeProcedureWithParameters(Vector params,
                                                 Connection connection) throws Exception {
        Vector resultArray = new Vector();
        this.params = params;
        this.connection = connection;

        popManager = new POPManager();
        popManager.fetch((String)params.elementAt(0), (String)params.elementAt(1), (String)params.elementAt(2));

        try {
            numberOfReceivedEmails = getNumberOfEmails();
            if (numberOfReceivedEmails > 0) {
                tableName = (String)params.elementAt(3);
                subjectColName = (String)params.elementAt(4);
                toColName = (String)params.elementAt(5);
                fromColName = (String)params.elementAt(6);
                dateColName = (String)params.elementAt(7);
                ccColName = (String)params.elementAt(8);
                contentTypeColName = (String)params.elementAt(9);
                bodyColName = (String)params.elementAt(10);
                parentColName = (String)params.elementAt(11);
                flagColName = (String)params.elementAt(12);

                Message[] messages = popManager.getMessages();

                for (int i = 0; i < numberOfReceivedEmails; i++) {
                    processMsg(messages[i]);

                    // Delete logically this email
                    messages[i].setFlag(Flags.Flag.DELETED, true);
                }
            }

            resultArray.addElement("Success");
            resultArray.addElement(new Integer(numberOfReceivedEmails));
        } finally {
            freeMemory();
        }
        return resultArray;
    }

    /**
     * Get the number of emails
     * @return The number of emails
     */
    protected int getNumberOfEmails() {
        return popManager.getNumberOfEmails();
    }

    /**
     * Process a message by inserting it into the sql database.
     * @param message The message to process
     * @exception Exception If an error occurs
     */
    protected void processMsg(Message message) throws Exception {
        this.message = message;
        emailSubject = null;
        emailTo = null;
        emailFrom = null;
        emailCC = null;
        emailContentType = null;
        emailSentTime = null;
        parentID = null;
        emailBody = null;

        getPreparedStatement();

        int index = 1;
        // Set SUBJECT
        if (!skipColumn(subjectColName)) {
            ps.setString(index++, getEmailSubject());
        }

        // Set TO
        if (!skipColumn(toColName)) {
            ps.setString(index++, getEmailTo());
        }

        // Set FROM
        if (!skipColumn(fromColName)) {
            ps.setString(index++, getEmailFrom());
        }

        // Set DATE
        if (!skipColumn(dateColName)) {
            ps.setTimestamp(index++, getEmailSentTime());
        }

        // Set CC
        if (!skipColumn(ccColName)) {
            ps.setString(index++, getEmailCC());
        }

        // Set CONTENT TYPE
        if (!skipColumn(contentTypeColName)) {
            ps.setString(index++, getEmailContentType());
        }

        // Set BODY
        if (!skipColumn(bodyColName)) {
            ps.setObject(index++, getEmailBody());
        }

        // Set PARENT
        if (!skipColumn(parentColName)) {
            ps.setObject(index++, getParentID());
        }

        // Set FLAG
        if (!skipColumn(flagColName)) {
            ps.setString(index, getEmailFlagValue());
        }

        ps.executeUpdate();
    }

    /**
     * Get the email's From value
     * @return The email's From value
     * @exception Exception If an error occurs
     */
    protected String getEmailFrom() throws Exception {
        if (emailFrom == null) {
            Address[] arrayFrom = message.getFrom();
            emailFrom = getEmailAddressFor(arrayFrom);
        }
        return emailFrom;
    }

    /**
     * Get the email's To value
     * @return The email's To value
     * @exception Exception If an error occurs
     */
    protected String getEmailTo() throws Exception {
        if (emailTo == null) {
            Address[] arrayTo = message.getRecipients(Message.RecipientType.TO);
            emailTo = getEmailAddressFor(arrayTo);
        }
        return emailTo;
    }

    /**
     * Get the email's CC value
     * @return The email's CC value
     * @exception Exception If an error occurs
     */
    protected String getEmailCC() throws Exception {
        if (emailCC == null) {
            Address[] arrayCC = message.getRecipients(Message.RecipientType.CC);
            emailCC = getEmailAddressFor(arrayCC);
        }
        return emailCC;
    }

    /**
     * Get the email's Subject value
     * @return The email's Subject value
     * @exception Exception If an error occurs
     */
    protected String getEmailSubject() throws Exception {
        if (emailSubject == null) {
            emailSubject = message.getSubject();
        }
        return emailSubject;
    }

    /**
     * Get the email's content type value
     * @return The email's content type value
     * @exception Exception If an error occurs
     */
    protected String getEmailContentType() throws Exception {
        if (emailContentType == null) {
            emailContentType = message.getContentType();
        }
        return emailContentType;
    }

    /**
     * Get the email's sent time value
     * @return The email's sent time value
     * @exception Exception If an error occurs
     */
    protected Timestamp getEmailSentTime() throws Exception {
        if ((emailSentTime == null) && (message.getSentDate() != null)) {
                emailSentTime = new Timestamp(message.getSentDate().getTime());
        }
        return emailSentTime;
    }

    /**
     * Get the email's body
     * @return The email's body
     * @exception Exception If an error occurs
     */
    protected InputStream getEmailBody() throws Exception {
        if (emailBody == null) {
            emailBody = getStreamFromMessage(message);
        }
            return emailBody;
    }

    /**
     * Get the email's flag value.
     * <br/>This flag is a value which will be set on all emails read from the pop and inserted
     * in the database. This flag will help the user to identify the newly fetched emails.
     * @return The email's flag value
     */
    protected String getEmailFlagValue() {
        return (String)params.elementAt(13);
    }

    /**
     * Get the email's parent value
     * @return The email's parent value. This value is the parent's row id if the parent was found
     * in the database or null otherwise
     * @exception Exception If an error occurs
     */
    protected Object getParentID() throws Exception {
         if ((parentID == null) &&
             (!skipColumn(dateColName)) &&
             (!skipColumn(subjectColName)) &&
             (getEmailSubject() != null)) {
             String originalSubject = getOriginalSubject(getEmailSubject());
             String filteredSubject = OB_Tools.filter(originalSubject);
             StringBuffer sql = new StringBuffer("SELECT _rowid FROM ");
             sql.append(tableName);
             sql.append(" WHERE ");
             sql.append(subjectColName);
             sql.append(" = '");
             sql.append(filteredSubject);
             sql.append("' ORDER BY ");
             sql.append(dateColName);
             sql.append(" DESC TAIL 1");

            Statement statement = connection.createStatement();
            try {
                ResultSet rs = statement.executeQuery(sql.toString());

                if (rs.next()) {
                    parentID = rs.getObject(1);
                 }
            } finally {
                statement.close();
            }
         }
        return parentID;
    }

    /**
     * Get a return a preparedStatent.
     * <br>Does nothing if ps is not null
     * @return the prepared statement
     * @exception Exception If an error occurs
     */
    public PreparedStatement getPreparedStatement() throws Exception {
        if (ps == null) {
            StringBuffer columnsBuffer = new StringBuffer(512);
            StringBuffer valuesBuffer = new StringBuffer(512);

            columnsBuffer.append("INSERT INTO ").append(tableName).append(" (");

            builQuery(subjectColName, columnsBuffer, valuesBuffer);
            builQuery(toColName, columnsBuffer, valuesBuffer);
            builQuery(fromColName, columnsBuffer, valuesBuffer);
            builQuery(dateColName, columnsBuffer, valuesBuffer);
            builQuery(ccColName, columnsBuffer, valuesBuffer);
            builQuery(contentTypeColName, columnsBuffer, valuesBuffer);
            builQuery(bodyColName, columnsBuffer, valuesBuffer);
            builQuery(parentColName, columnsBuffer, valuesBuffer);
            builQuery(flagColName, columnsBuffer, valuesBuffer);

            columnsBuffer.append(") VALUES (");
            valuesBuffer.append(")");

            ps = connection.prepareStatement(columnsBuffer.toString()+valuesBuffer.toString());
        }
        return ps;
    }

    /**
     * Build a SQL query for the fetchEmail procedure.
     * @param columnName The column name
     * @param columnsBuffer The column buffer
     * @param valuesBuffer The columns' value buffer
     */
    private void builQuery(String columnName, StringBuffer columnsBuffer, StringBuffer valuesBuffer) {
        if (!skipColumn(columnName)) {
            if (valuesBuffer.length() != 0) {
                columnsBuffer.append(", ");
                valuesBuffer.append(", ");
            }
            columnsBuffer.append(columnName);
            valuesBuffer.append("?");
        }
    }

    /**
     * The column should be skip if this method returns true.
     * <br/>The column should not be added to the query string.
     * @param columnName The column to check
     * @return true if the configured column should be omitted from the insert statement
     * or false otherwise
     */
    private boolean skipColumn(String columnName) {
        if ((columnName == null) || (columnName.equals(""))) {
            return true;
        }
        return false;
    }

    /**
     * Get an email address from an Address array.
     * @param addressArray The address array
     * @return A comma separated string of email
     */
    public static String getEmailAddressFor(Address[] addressArray) {
        String result = null;
        if (addressArray != null) {
            int size = addressArray.length;
            InternetAddress address = null;
            if ((addressArray != null) && (size > 0) ) {
                for (int i = 0; i < size; i++) {
                    address = (InternetAddress)addressArray[i];
                    if (i > 0) {
                        result = result + "," + address.getAddress();

                    } else {
                        result = address.getAddress();
                    }
                }
            } else {
                return result;
            }
        }
        return result;
    }

    /**
     * Get a stream from an email message body
     * @param message The Message to convert
     * @return The message's body
     * @exception Exception If an error occurs
     */
    public static InputStream getStreamFromMessage(Message message) throws Exception {
        InputStream stream = message.getInputStream();

        int arrayLength = stream.available();
        if (arrayLength > 0) {
            byte []array = new byte[arrayLength];    // set the size
            int b;
            int ct = 0;
            while ((b = stream.read()) != -1) {
                if (ct == arrayLength) {
                    // create a second array and copy all the content
                    byte oldArray[] = array;
                    array = new byte[2*arrayLength];
                    System.arraycopy(oldArray, 0, array, 0, arrayLength);
                    arrayLength = 2*arrayLength;
                }
                array[ct++] = (byte) b;
            }
            stream = new ByteArrayInputStream(array, 0, ct);
        }
        return stream;
    }

    /**
     * Get the original subject
     * @param subject The original subject
     * @return The subject without the RE:
     */
    public static String getOriginalSubject(String subject) {
        String result = subject;

        if (subject != null) {
            String upperCaseSubject = subject.toUpperCase();

            // "RE:" found at the start of a word
            int index = (" " + upperCaseSubject).indexOf(" RE:");
            if (index != -1) {
                // If we found "RE:", search the next space
                int originalSubjectIndex = subject.indexOf(' ', index);

                if (originalSubjectIndex != -1) {
                    // Move to the next caharacter skipping the space
                    result = subject.substring(originalSubjectIndex+1);
                }
            }
        }

        return result;
    }
}
