/*
 * Messaging exception holding the store involved, in a final transient field.
 */
package jakarta.mail;

import unnamed.MailStore;

public class StoreClosedException extends MessagingException {

   public final transient MailStore store;

   public StoreClosedException(MailStore store, String msg) {
      super(msg);
      this.store = store;
   }
}
