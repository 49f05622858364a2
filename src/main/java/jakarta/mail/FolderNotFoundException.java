/*
 * Messaging exception that can carry a folder in a transient field, which stays null in the
 * no-argument and message-only constructors.
 */
package jakarta.mail;

import unnamed.MailFolder;

public class FolderNotFoundException extends MessagingException {

   public transient MailFolder folder;

   public FolderNotFoundException(MailFolder mailfolder, String msg) {
      super(msg);
      this.folder = mailfolder;
   }

   public FolderNotFoundException() {
   }

   public FolderNotFoundException(String msg) {
      super(msg);
   }
}
