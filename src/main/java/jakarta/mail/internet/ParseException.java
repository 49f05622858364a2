/*
 * Subclass of MessagingException, with an optional message.
 */
package jakarta.mail.internet;

import jakarta.mail.MessagingException;

public class ParseException extends MessagingException {

   public ParseException() {
   }

   public ParseException(String msg) {
      super(msg);
   }
}
