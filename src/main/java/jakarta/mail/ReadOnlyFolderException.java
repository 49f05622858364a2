/*
 * Messaging exception with a public transient IMAP folder field that the constructor does not set.
 */
package jakarta.mail;

import com.sun.mail.imap.IMAPFolder;

public class ReadOnlyFolderException extends MessagingException {
    public transient IMAPFolder folder;

    public ReadOnlyFolderException(String msg) {
        super(msg);
    }
}
