/*
 * Subclass of MessagingException, made with or without a message.
 */
package jakarta.mail;

public class NoSuchProviderException extends MessagingException {

   public NoSuchProviderException() {
   }

   public NoSuchProviderException(String msg) {
      super(msg);
   }
}
