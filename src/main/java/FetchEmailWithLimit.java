/*
 * Caps how many messages the inherited POP fetch-and-insert run handles, and reports how many are
 * left on the server. The limit is read from the fifteenth parameter before the parent run starts.
 * The parent asks the overridden count method how many messages to loop over, and that method
 * stores the server total and returns the smaller of the total and the limit.
 */
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Vector;

/**
 * This class can be instanciated to fetch a limited number of emails.
 */
public class FetchEmailWithLimit extends FetchEmail {
    /**
     * The maximum number of emails to fetch.
     */
    protected int maxNumberOfEmails;

    /**
     * The number of emails pending on the POP server
     */
    protected int numberOfEmailsInPOP;

    /**
     * {@inheritDoc}
     *
     */
    public String getProcedureName() {
        return "FetchEmailWithLimit";
    }

    /**
     * {@inheritDoc}
     *
     */
    public int getNumberOfParameters() {
        // The parent's sum calls the overridden getNumberOfInParameters, so this gives 15 inputs
        // plus 2 results plus this one = 18.
        return super.getNumberOfParameters() + 1;
    }

    /**
     * {@inheritDoc}
     *
     */
    public int getNumberOfInParameters() {
        return super.getNumberOfInParameters() + 1;
    }

    /**
     * {@inheritDoc}
     *
     */
    public String getUsageDescription() {
        return "call FetchEmailWithLimit(pop, pop_login, pop_password, tableName, " +
               "subject_col_name, to_col_name, from_col_name, date_col_name, cc_col_name, " +
               "contentType_col_name, body_col_name, parentPK_col_name, flag_col_name, flagDefaultValue, " +
               "fetchLimit)";
    }

    /**
     * {@inheritDoc}
    *
    */
    public void defineParamDescription() {
        super.defineParamDescription();
        addParamDescription("fetchLimit", "The maximum number of email messages to fetch.");
        addParamDescription("remainingNumberOfEmails",
                            "Returns the number of remaining email messages in the POP.",
                            DatabaseMetaData.procedureColumnResult, "int");
    }

    /**
     * {@inheritDoc}
     *
     */
    public Vector executeProcedureWithParameters(Vector params,
                                                 Connection connection) throws Exception {
        // This must run before the parent call, which reads the limit through getNumberOfEmails. A
        // non-numeric value makes parseInt throw before any POP fetch starts.
        maxNumberOfEmails = Integer.parseInt((String)params.elementAt(14));
        Vector resultArray = super.executeProcedureWithParameters(params, connection);
        // Example: 10 messages pending with a limit of 3 inserts 3 rows and appends 7.
        resultArray.addElement(new Integer(numberOfEmailsInPOP - super.numberOfReceivedEmails));
        return resultArray;
    }

    /**
     * Get the number of emails
     * @return The number of emails
     */
    protected int getNumberOfEmails() {
        numberOfEmailsInPOP = super.getNumberOfEmails();

        int result = numberOfEmailsInPOP;
        // The comparison is strict, so with exactly the limit pending the server total is returned
        // unchanged.
        if (numberOfEmailsInPOP > maxNumberOfEmails) {
            result = maxNumberOfEmails;
        }

        return result;
    }
}
