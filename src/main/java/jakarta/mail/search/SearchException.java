/*
 * Subclass of MessagingException, with an optional message.
 */
package jakarta.mail.search;

import jakarta.mail.MessagingException;

public class SearchException extends MessagingException {

   public SearchException() {
   }

   public SearchException(String msg) {
      super(msg);
   }
}
