/*
 * Subclass of MessagingException, with an optional message.
 */
package jakarta.mail;

public class MethodNotSupportedException extends MessagingException {

   public MethodNotSupportedException() {
   }

   public MethodNotSupportedException(String msg) {
      super(msg);
   }
}
