import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * This class reads the emails of a POP box.
 */
public class POPManager {
    /**
     * The POP store
     */
    private Store store;

    /**
     * The POP inbox
     */
    private Folder folder;

    /**
     * The emails in the POP inbox
     */
    private Message[] messages;

    /**
     * Open the POP inbox and get its emails.
     * @param pop The POP server name
     * @param login The POP login
     * @param password The POP password
     * @exception MessagingException If an error occurs
     */
    public void fetch(String pop, String login, String password) throws MessagingException {
        store = Session.getInstance(System.getProperties()).getStore("pop3");
        store.connect(pop, login, password);
        folder = store.getFolder("INBOX");
        folder.open(Folder.READ_WRITE);
        messages = folder.getMessages();
    }

    /**
     * Get the number of emails
     * @return The number of emails in the POP inbox
     */
    public int getNumberOfEmails() {
        return messages.length;
    }

    /**
     * Get the emails
     * @return The emails in the POP inbox
     */
    public Message[] getMessages() {
        return messages;
    }

    /**
     * Close the POP inbox, removing the emails flagged as deleted.
     * @exception MessagingException If an error occurs
     */
    public void freeMemory() throws MessagingException {
        folder.close(true);
        store.close();
    }
}
