import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class implements the OpenBase procedure "SendEmailStringToAddresses".
 * <br>SendEmailStringToAddresses(fromEmail, replyToAddress, evpFromAddress, subject, content-Type, smtp, sql_query, body)
 */
public class SendEmailStringToAddresses extends SendEmail {
	/**
	 * The size for an email chunk sent at one time when a row set is fetched
	 */
	protected static final int EMAIL_CHUNK_SIZE = 2;

	/**
    * The sql_query value (address query)
    */
   protected String sqlQuery;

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
      return "SendEmailStringToAddresses";
   }

   /**
    * {@inheritDoc}
    *
    */
   public int getNumberOfInParameters() {
      return 8;
   }

   /**
    * {@inheritDoc}
    *
    */
   public String getUsageDescription() {
      return "call SendEmailStringToAddresses(fromEmail, replyToAddress, evpFromAddress, " +
             "subject, content-Type, smtp, sql_query, body)";
   }

   /**
    * {@inheritDoc}
    *
    */
   public void defineParamDescription() {
      super.defineParamDescription();
      addParamDescription("sql_query", "The SQL query to fetch all the email addresses.");
      addParamDescription("body", "The email's body value.");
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
   protected void getClassParameters(Vector params) throws Exception {
      sqlQuery = (String)params.elementAt(6);
      super.body = (String)params.elementAt(7);
   }

   /**
    * {@inheritDoc}
    *
    */
   protected MimeMessage createEmail() throws MessagingException {
      return super.createEmail();
   }

   /**
    * Send the email to all the addresses retrieved from the result set corresponding
    * to the specified sql query. Multiple emails are sent for a valid MimeMessage.
    *
    * <br/>The email address column should be the first column in the select command.
    * @param msg The email message
    * @exception Exception If an error occurs
    */
   protected void sendEmail(MimeMessage msg) throws Exception {
	   // Contains the emails to send
	   InternetAddress[] arrayTo = new InternetAddress[EMAIL_CHUNK_SIZE];
	   int counter = 0;

      Statement statement = this.connection.createStatement();
      ResultSet rs = statement.executeQuery(sqlQuery);
      while (rs.next()) {
    	  String anEmail = rs.getString(1);

    	  if ((anEmail != null) && (!anEmail.equals(""))) {
	    	  try {
	    		  arrayTo[counter] = new InternetAddress(anEmail);
	    		  counter++;
	          } catch (AddressException e) {
	        	  saveInvalidEmail(anEmail);
	          }

	          // An email chunk is reached
	          if (counter == EMAIL_CHUNK_SIZE) {
	        	  processChunk(arrayTo, msg);
	        	  counter = 0;
	          }
    	  }
      }
      statement.close();

      // Still emails to send
      if (counter != 0) {
    	  // Create a new array to send
    	  InternetAddress[] arrayToRemaining = new InternetAddress[counter];
    	  System.arraycopy(arrayTo, 0, arrayToRemaining, 0, counter);
    	  processChunk(arrayToRemaining, msg);
      }
   }

   /**
    * Process an array of address to be sent
    * @param arrayTo The email addresses
    * @param msg The message to sent
    * @exception Exception If an error occurs
    */
   private void processChunk(Address[] arrayTo, MimeMessage msg) throws Exception {
       try {
           Transport.send(msg, arrayTo);
           super.emailSent+=arrayTo.length;
	    } catch (SendFailedException dfe) {
           System.out.println("javax.mail.SendFailedException raised for:");
       	   // Set valid emails to sent
	       Address[] validSent = dfe.getValidSentAddresses();
	       if (validSent != null) {
    		   super.emailSent+=validSent.length;
	       }

	       Address[] validUnSent = dfe.getValidUnsentAddresses();
	       Address[] invalid = dfe.getInvalidAddresses();

	       if (invalid == null) {
	    	   // We can't do much, we are unable to determine the bad smtp email address, let's do it one by one
	    	   trySendingOneEmail(validUnSent, msg);
	       } else {
	    	   // Save bad emails
	    	   saveInvalidEmail(invalid);
	    	   // Try resending
	    	   if (validUnSent != null) {
      	           processChunk(validUnSent, msg);
	    	   }
	       }
	    }
   }

   /**
    * Send the message to each address one by one.
    * <br>An address the message can not be sent to is counted as invalid.
    * @param arrayTo The emails to send
    * @param msg The message
    * @exception Exception If an error occurs
    */
   private void trySendingOneEmail(Address[] arrayTo, MimeMessage msg) throws Exception {
	   if (arrayTo != null) {
		   int numberOfEmailsToSend = arrayTo.length;
		   Address tmpAddress[] = new Address[1];

		   for (int i = 0; i < numberOfEmailsToSend; i++) {
	    		try {
	    			tmpAddress[0] = arrayTo[i];
	    			Transport.send(msg, tmpAddress);
	                super.emailSent++;
	    		} catch (SendFailedException e) {
	    			System.out.println("Can not check MX records for recipient: "+arrayTo[i]);
	    			// Save Bad emails
	    			saveInvalidEmail(tmpAddress);
	    		}
		   }
	   }
   }

   /**
   * Count a bad email address as invalid.
   * @param anEmail The bad email address
   */
   private void saveInvalidEmail(String anEmail) {
	   if (anEmail != null) {
		   super.numberOfInvalidEmails++;
	   }
   }

   /**
    * Count the invalid email addresses
    * @param arrayOfBadEmails The array containing the bad emails
    */
   private void saveInvalidEmail(Address[] arrayOfBadEmails) {
	   if (arrayOfBadEmails != null) {
		   int size = arrayOfBadEmails.length;
		   for (int i = 0; i < size; i++) {
			   saveInvalidEmail(((InternetAddress)arrayOfBadEmails[i]).getAddress());
		   }
	   }
   }
}
