/*
 * Runs each procedure end to end through ProcedureHost.run, with an in-memory H2 database and a
 * GreenMail server giving SMTP and POP3 on free ports. Every test goes through call(), which runs
 * a procedure from its class name and string in-parameters, checks the exit status (0 called, 1
 * error, 2 described) and returns the printed lines with "\n" endings. setUp points the JavaMail
 * system properties and "procedure.database" at these servers and rebuilds the tables before each
 * test. Sending tests check what GreenMail received; fetching tests check the rows written to the
 * mails table and what is left in the POP box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The procedures as the host stand-in calls them, with H2 in memory and GreenMail in-process.
 */
public class ProceduresTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the connection
     * ProcedureHost.run opens sees the tables built through db.
     */
    private static final String DATABASE = "jdbc:h2:mem:procedures;DB_CLOSE_DELAY=-1";

    /**
     * Dynamic ports avoid clashes, which is why setUp reads the real ports back from the rule.
     */
    @Rule
    public GreenMailRule greenMail = new GreenMailRule(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));

    private Connection db;

    @Before
    public void setUp() throws Exception {
        // SendEmail.createEmail clones System.getProperties() and POPManager builds its session
        // from them, so these ports are how both reach GreenMail while the procedures are only
        // given the host "localhost".
        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        System.setProperty("mail.pop3.port", String.valueOf(greenMail.getPop3().getPort()));
        // ProcedureHost.run reads this when a procedure requires a connection; without it, it
        // would open a file database.
        System.setProperty("procedure.database", DATABASE);
        // This creates the POP account "pop" with the address pop@localhost that the fetch tests
        // send to and read from.
        greenMail.setUser("pop@localhost", "pop", "secret");
        // connect wraps the connection so that a plain createStatement gives a scrollable
        // statement that handles queries ending in "TAIL n".
        db = ProcedureHost.connect(DATABASE);
        // The database outlives each connection, so everything the previous test made is dropped
        // first.
        sql("DROP ALL OBJECTS");
        sql("CREATE TABLE addresses (_rowid INT AUTO_INCREMENT PRIMARY KEY, email VARCHAR(100))");
        // The rows cover a valid address, an empty string, NULL, a malformed address and more
        // valid ones, in _rowid order.
        sql("INSERT INTO addresses (email) VALUES ('a@localhost'), (''), (NULL), ('not valid@'), " +
            "('b@localhost'), ('c@localhost')");
        sql("CREATE TABLE bodies (_rowid INT AUTO_INCREMENT PRIMARY KEY, content CLOB)");
        sql("INSERT INTO bodies (content) VALUES ('Body from the table')");
        sql("CREATE TABLE mails (_rowid INT AUTO_INCREMENT PRIMARY KEY, subject VARCHAR(100), " +
            "mail_to VARCHAR(100), mail_from VARCHAR(100), sent TIMESTAMP, cc VARCHAR(100), " +
            "content_type VARCHAR(100), body BLOB, parent INT, flag VARCHAR(10))");
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    @Test
    public void describesEachProcedure() throws Exception {
        // Two in-parameters are fewer than SendEmailBlob takes, so run prints the description and
        // returns 2.
        String out = call(2, "SendEmailBlob");
        assertTrue(out.startsWith("SendEmailBlob (returnsResult)\ncall SendEmailBlob(fromEmail,"));
        assertTrue(out.endsWith("in  tableName (char): The table's name that contains the email's body as a blob.\n" +
                                "  in  columnName (char): The column's name that contains the email's body as a blob.\n" +
                                "  in  primaryKey (char): The primary key value of the row that contains the email's " +
                                "body as a blob.\n"));
        assertTrue(!out.contains(" body ("));

        // run compares the argument count with getNumberOfInParameters, so for each procedure that
        // count must equal the descriptions typed procedureColumnIn, and the total must equal
        // getNumberOfParameters.
        for (String name : new String[] {"FetchEmail", "FetchEmailWithLimit", "SendEmailString",
                                         "SendEmailStringToAddresses", "SendEmailBlob", "SendEmailBlobToAddresses"}) {
            OpenBaseProcedure procedure = (OpenBaseProcedure)Class.forName(name).getDeclaredConstructor().newInstance();
            // defineParamDescription appends to the list, so it is called once on a fresh
            // instance, as run does.
            procedure.defineParamDescription();
            int in = 0;
            for (Object description : procedure.getParamDescription()) {
                if (((OpenBaseProcedure.ParamDescription)description).type == DatabaseMetaData.procedureColumnIn) {
                    in++;
                }
            }
            assertEquals(name, procedure.getNumberOfInParameters(), in);
            assertEquals(name, procedure.getNumberOfParameters(), procedure.getParamDescription().size());
        }
    }

    @Test
    public void sendEmailStringSetsHeadersAndFailsOnABadAddress() throws Exception {
        assertEquals("status: Success\nnumberSentEmails: 1\nnumberInvalidEmails: 0\n",
                     call(0, "SendEmailString", "me@localhost", "reply@localhost", "bounce@localhost", "Hello",
                          "text/plain", "localhost", "a@localhost,b@localhost", "cc@localhost", "The body"));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("a@localhost,b@localhost", received[0].getHeader("TO", ","));
        assertEquals("cc@localhost", received[0].getHeader("CC", ","));
        assertEquals("reply@localhost", received[0].getHeader("Reply-To", ","));
        // createEmail sets the evpFromAddress as mail.smtp.from, the envelope sender, which the
        // server records as Return-Path.
        assertEquals("<bounce@localhost>", received[0].getHeader("Return-Path", ","));
        assertEquals("Hello", received[0].getSubject());
        assertEquals("The body", GreenMailUtil.getBody(received[0]));

        greenMail.purgeEmailFromAllMailboxes();
        // Empty replyToAddress and cc must leave those headers out; createEmail skips setReplyTo
        // on an empty string.
        call(0, "SendEmailString", "me@localhost", "", "", "Hi", "text/plain", "localhost", "a@localhost", "", "x");
        MimeMessage plain = greenMail.getReceivedMessages()[0];
        assertNull(plain.getHeader("CC"));
        assertNull(plain.getHeader("Reply-To"));

        // The malformed address makes the procedure throw; run catches it, prints "Error: " with
        // the exception and returns 1.
        assertTrue(call(1, "SendEmailString", "me@localhost", "", "", "Hi", "text/plain", "localhost",
                        "not valid@", "", "x").startsWith("Error: javax.mail.internet.AddressException"));
    }

    @Test
    public void sendEmailStringToAddressesSkipsEmptyAndCountsInvalidAddresses() throws Exception {
        // Of six rows, '' and NULL are skipped and 'not valid@' counts as invalid, so 6 - 2 - 1 =
        // 3 are sent.
        assertEquals("status: Success\nnumberSentEmails: 3\nnumberInvalidEmails: 1\n",
                     call(0, "SendEmailStringToAddresses", "me@localhost", "", "", "News", "text/plain", "localhost",
                          "SELECT email FROM addresses ORDER BY _rowid", "The news"));
        assertRecipients("a@localhost", "b@localhost", "c@localhost");
        assertEquals("The news", GreenMailUtil.getBody(greenMail.getReceivedMessages()[2]));
    }

    @Test
    public void sendEmailBlobReadsTheBodyOfTheRow() throws Exception {
        call(0, "SendEmailBlob", "me@localhost", "", "", "Blob", "text/plain", "localhost", "a@localhost", "",
             "bodies", "content", "1");
        // Key 99 matches no row, and the email then goes out with an empty body instead of
        // failing.
        call(0, "SendEmailBlob", "me@localhost", "", "", "No row", "text/plain", "localhost", "a@localhost", "",
             "bodies", "content", "99");
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals("Body from the table", GreenMailUtil.getBody(received[0]));
        assertEquals("", GreenMailUtil.getBody(received[1]));
    }

    @Test
    public void sendEmailBlobToAddressesSendsTheBodyOfTheRow() throws Exception {
        // The query keeps a@localhost and b@localhost: '' and NULL fail the LIKE, 'not valid@'
        // does not end in @localhost, and 'c@localhost' sorts after 'c'.
        assertEquals("status: Success\nnumberSentEmails: 2\nnumberInvalidEmails: 0\n",
                     call(0, "SendEmailBlobToAddresses", "me@localhost", "", "", "Blob", "text/plain", "localhost",
                          "SELECT email FROM addresses WHERE email LIKE '%@localhost' AND email < 'c'",
                          "bodies", "content", "1"));
        assertRecipients("a@localhost", "b@localhost");
        assertEquals("Body from the table", GreenMailUtil.getBody(greenMail.getReceivedMessages()[1]));
    }

    @Test
    public void fetchEmailStoresEachMessageWithItsParentAndEmptiesThePOPBox() throws Exception {
        send("Question", "cc@localhost");
        send("RE: Question", "");
        assertEquals("status: Success\nnumberFetchedEmails: 2\n",
                     call(0, "FetchEmail", "localhost", "pop", "secret", "mails", "subject", "mail_to", "mail_from",
                          "sent", "cc", "content_type", "body", "parent", "flag", "new"));
        // FetchEmail leaves the box empty: POPManager.freeMemory closes the folder with expunge,
        // removing messages flagged as deleted.
        assertEquals(0, greenMail.getReceivedMessages().length);

        ResultSet rs = db.createStatement().executeQuery(
            "SELECT _rowid, subject, mail_to, mail_from, sent, cc, content_type, body, parent, flag FROM mails ORDER BY _rowid");
        assertTrue(rs.next());
        int question = rs.getInt(1);
        assertEquals("Question", rs.getString(2));
        assertEquals("pop@localhost", rs.getString(3));
        assertEquals("me@localhost", rs.getString(4));
        assertTrue(rs.getTimestamp(5) != null);
        assertEquals("cc@localhost", rs.getString(6));
        assertTrue(rs.getString(7).startsWith("text/plain"));
        // trim drops any line ending stored after the text body.
        assertEquals("Body of Question", new String(rs.getBytes(8)).trim());
        assertNull(rs.getObject(9));
        assertEquals("new", rs.getString(10));
        assertTrue(rs.next());
        // The "RE: Question" row points to the "Question" row through parent.
        assertEquals(question, rs.getInt(9));

        send("Copy", "cc@localhost");
        greenMail.getUserManager().getUser("pop").deliver(GreenMailUtil.newMimeMessage("Subject: No date\r\n\r\nx"));
        // An empty cc column name means no cc value is stored even though "Copy" had one, and the
        // "No date" message, delivered without a Date header, must leave sent NULL.
        call(0, "FetchEmail", "localhost", "pop", "secret", "mails", "subject", "mail_to", "mail_from",
             "sent", "", "content_type", "body", "parent", "flag", "new");
        rs = db.createStatement().executeQuery("SELECT cc, sent FROM mails WHERE subject IN ('Copy', 'No date') ORDER BY _rowid");
        assertTrue(rs.next());
        assertNull(rs.getString(1));
        assertTrue(rs.next());
        assertNull(rs.getTimestamp(2));
    }

    @Test
    public void fetchEmailWithLimitLeavesTheRestInThePOPBox() throws Exception {
        send("One", "");
        send("Two", "");
        send("Three", "");
        // With a limit of 2 out of 3 messages, two are stored and one stays in the box, the last
        // one sent.
        assertEquals("status: Success\nnumberFetchedEmails: 2\nremainingNumberOfEmails: 1\n",
                     call(0, "FetchEmailWithLimit", "localhost", "pop", "secret", "mails", "subject", "mail_to",
                          "mail_from", "sent", "cc", "content_type", "body", "parent", "flag", "new", "2"));
        assertEquals(1, greenMail.getReceivedMessages().length);
        assertEquals("Three", greenMail.getReceivedMessages()[0].getSubject());
    }

    /**
     * Call a procedure through the host stand-in.
     */
    private String call(int status, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream flushes on each println and uses the same charset the output is decoded with.
        assertEquals(status, ProcedureHost.run(args, new PrintStream(out, true, "UTF-8")));
        // println ends lines with the platform separator, so they are turned into "\n" to match
        // the expected strings.
        return out.toString("UTF-8").replace(System.lineSeparator(), "\n");
    }

    /**
     * Send an email to the POP box.
     */
    private void send(String subject, String cc) throws Exception {
        // "RE: " is removed from the body, so a reply has the same body text as its question.
        call(0, "SendEmailString", "me@localhost", "", "", subject, "text/plain", "localhost", "pop@localhost", cc,
             "Body of " + subject.replace("RE: ", ""));
    }

    /**
     * Checks only the count of received messages and that GreenMail has a user for each address,
     * not which message reached whom.
     */
    private void assertRecipients(String... expected) throws Exception {
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(expected.length, received.length);
        for (String address : expected) {
            assertTrue(address, greenMail.getUserManager().getUserByEmail(address) != null);
        }
    }

    private void sql(String sql) throws Exception {
        try (Statement statement = db.createStatement()) {
            statement.execute(sql);
        }
    }
}
