/*
 * Subclass of MessagingException, built with or without a message.
 */
package jakarta.mail;

public class IllegalWriteException extends MessagingException {

   public IllegalWriteException() {
   }

   public IllegalWriteException(String msg) {
      super(msg);
   }
}
