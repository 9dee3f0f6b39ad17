/*
 * Sends one message to the addresses given as a parameter string, with an optional CC header and a
 * body taken from the parameters rather than the database. getClassParameters fills the fields,
 * createEmail adds CC to the parent's message, and sendEmail sets the TO header and sends it. The
 * sent and invalid counters it updates are inherited fields.
 */
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * This class implements the OpenBase procedure "SendEmailString"
 */
public class SendEmailString extends SendEmail {
    /**
     * The "to" address
     */
    protected String to;

    /**
     * The "cc" address
     */
    protected String cc;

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
    public String getProcedureName() {
        return "SendEmailString";
    }

    /**
     * {@inheritDoc}
    *
    */
    public int getNumberOfInParameters() {
        return 9;
    }

    /**
     * {@inheritDoc}
    *
    */
    public String getUsageDescription() {
        return "call SendEmailString(fromEmail, replyToAddress, evpFromAddress, subject, content-Type, smtp, " +
               "toAddress, ccAddress, body)";
    }

    /**
     * {@inheritDoc}
    *
    */
    public void defineParamDescription() {
       super.defineParamDescription();
       addParamDescription("toAddress", "The email's To value.");
       addParamDescription("ccAddress", "The email's CC value.");
       addParamDescription("body", "The email's body value.");
    }

    /**
     * {@inheritDoc}
    *
    */
    public boolean requiresDatabaseConnection() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     */
    protected void getClassParameters(Vector params) throws Exception {
        // Inputs 6 to 8 are toAddress, ccAddress and body; this method reads nothing from indices
        // 0 to 5.
        to = (String)params.elementAt(6);
        cc = (String)params.elementAt(7);
        super.body = (String)params.elementAt(8);
    }

    /**
     * {@inheritDoc}
     *
     */
    protected MimeMessage createEmail() throws MessagingException {
        MimeMessage msg = super.createEmail();

        // A null or empty ccAddress adds no CC header.
        if ((cc != null) && (!cc.equals(""))) {
            msg.setHeader("CC", cc);
        }
        return msg;
    }

    /**
     * {@inheritDoc}
     *
     */
    protected void sendEmail(MimeMessage msg) throws MessagingException {
        try {
            msg.setHeader("TO", to);
            // The recipients come from the to string, not from the headers. A success counts one
            // message, however many addresses it held.
            Transport.send(msg, getAddressArrayFromString(to));
            super.emailSent++;
        } catch (MessagingException me) {
            // A failure counts one invalid email and is rethrown to the caller.
            super.numberOfInvalidEmails++;
            throw me;
        }
    }
}
