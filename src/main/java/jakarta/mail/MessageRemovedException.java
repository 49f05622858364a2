/*
 * Subclass of MessagingException, created with or without a message.
 */
package jakarta.mail;

public class MessageRemovedException extends MessagingException {

   public MessageRemovedException() {
   }

   public MessageRemovedException(String msg) {
      super(msg);
   }
}
