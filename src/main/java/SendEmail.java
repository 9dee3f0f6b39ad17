import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The base class of the OpenBase procedures sending an email by SMTP.
 * <br>SendEmail(fromEmail, replyToAddress, evpFromAddress, subject, content-Type, smtp, ...)
 */
public abstract class SendEmail extends OpenBaseProcedure {
    /**
     * The "from" address
     */
    protected String fromEmail;

    /**
     * The "reply to" address
     */
    protected String replyToAddress;

    /**
     * The envelope "from" address
     */
    protected String evpFromAddress;

    /**
     * The email's subject
     */
    protected String subject;

    /**
     * The email's content type
     */
    protected String contentType;

    /**
     * The SMTP server name
     */
    protected String smtp;

    /**
     * The email's body
     */
    protected String body;

    /**
     * The number of emails sent from this driver execution
     */
    protected int emailSent;

    /**
     * The number of invalid email addresses from this driver execution
     */
    protected int numberOfInvalidEmails;

    /**
     * The database connection
     */
    protected Connection connection;

    /**
     * {@inheritDoc}
     *
     */
    public void freeMemory() throws Exception {
        connection = null;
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
    public int getNumberOfParameters() {
        return getNumberOfInParameters() + 3;
    }

    /**
     * {@inheritDoc}
     *
     */
    public void defineParamDescription() {
        addParamDescription("fromEmail", "The email's From value.");
        addParamDescription("replyToAddress", "The email's Reply-To value, if applicable.");
        addParamDescription("evpFromAddress", "The envelope From address, if applicable.");
        addParamDescription("subject", "The email's subject.");
        addParamDescription("content-Type", "The email's content type.");
        addParamDescription("smtp", "The SMTP server name.");

        addParamDescription("status", "Success or Error.", DatabaseMetaData.procedureColumnResult);
        addParamDescription("numberSentEmails", "The number of successfully sent emails.",
                            DatabaseMetaData.procedureColumnResult, "int");
        addParamDescription("numberInvalidEmails", "The number of invalid email addresses.",
                            DatabaseMetaData.procedureColumnResult, "int");
    }

    /**
     * {@inheritDoc}
     *
     */
    public Vector executeProcedureWithParameters(Vector params,
                                                 Connection connection) throws Exception {
        Vector resultArray = new Vector();
        this.connection = connection;

        fromEmail = (String)params.elementAt(0);
        replyToAddress = (String)params.elementAt(1);
        evpFromAddress = (String)params.elementAt(2);
        subject = (String)params.elementAt(3);
        contentType = (String)params.elementAt(4);
        smtp = (String)params.elementAt(5);
        getClassParameters(params);

        sendEmail(createEmail());

        resultArray.addElement("Success");
        resultArray.addElement(new Integer(emailSent));
        resultArray.addElement(new Integer(numberOfInvalidEmails));

        freeMemory();
        return resultArray;
    }

    /**
     * Read the parameters specific to the procedure.
     * @param params The in-parameters values
     * @exception Exception If an error occurs
     */
    protected abstract void getClassParameters(Vector params) throws Exception;

    /**
     * Send the email.
     * @param msg The email message
     * @exception Exception If an error occurs
     */
    protected abstract void sendEmail(MimeMessage msg) throws Exception;

    /**
     * Create the email from the common parameters.
     * @return The email message
     * @exception MessagingException If an error occurs
     */
    protected MimeMessage createEmail() throws MessagingException {
        Properties props = (Properties)System.getProperties().clone();
        props.put("mail.smtp.host", smtp);
        if ((evpFromAddress != null) && (!evpFromAddress.equals(""))) {
            props.put("mail.smtp.from", evpFromAddress);
        }

        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        msg.setFrom(new InternetAddress(fromEmail));
        if ((replyToAddress != null) && (!replyToAddress.equals(""))) {
            msg.setReplyTo(getAddressArrayFromString(replyToAddress));
        }
        msg.setSubject(subject);
        msg.setContent(body, contentType);
        msg.setSentDate(new Date());
        return msg;
    }

    /**
     * Get an Address array from a string.
     * @param addresses A comma separated string of email
     * @return The address array
     * @exception AddressException If an address is malformed
     */
    protected Address[] getAddressArrayFromString(String addresses) throws AddressException {
        return InternetAddress.parse(addresses);
    }
}
