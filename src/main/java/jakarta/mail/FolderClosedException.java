/*
 * Messaging exception that keeps the closed folder in a final transient field.
 */
package jakarta.mail;

import unnamed.MailFolder;

public class FolderClosedException extends MessagingException {

   public final transient MailFolder folder;

   public FolderClosedException(MailFolder mailfolder, String msg) {
      super(msg);
      this.folder = mailfolder;
   }
}
