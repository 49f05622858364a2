/*
 * Base checked exception whose cause is a chain of nested exceptions linked through the next
 * field. getCause and getNextException both return the same link. setNextException appends to the
 * end of the chain rather than replacing it. toString prints each link in order.
 */
package jakarta.mail;

public class MessagingException extends Exception {
   private static final long serialVersionUID = -7569192289819959253L;

   private Exception next;

   public MessagingException() {
      // Setting the cause to null marks it as initialized, so a later initCause throws
      // IllegalStateException and the cause stays the one getCause reports from next.
      initCause(null);
   }
   
   public MessagingException(String msg) {
      super(msg);
      initCause(null);
   }

   public MessagingException(String msg, Exception nextException) {
      super(msg);
      this.next = nextException;
      initCause(null);
   }

   private final String superToString() {
      return super.toString();
   }

   @Override
   public synchronized Throwable getCause() {
      return this.next;
   }

   public synchronized Exception getNextException() {
      return this.next;
   }

   public boolean setNextException(Exception ex) {
      synchronized (this) {
         Exception cur;
         // Walks while the current link is a MessagingException with a non-null next, stopping at
         // the last MessagingException or at the first link of another type.
         for (cur = this; cur instanceof MessagingException && ((MessagingException)cur).next != null; cur = ((MessagingException)cur).next) {
         }

         // Only a MessagingException has a next slot, so a chain ending in, say, an IOException
         // takes no more links and the call returns false.
         if (!(cur instanceof MessagingException)) {
            return false;
         }

         MessagingException mex = (MessagingException)cur;
         mex.next = ex;
      }

      return true;
   }

   @Override
   public synchronized String toString() {
      String s = super.toString();
      if (this.next == null) {
         return s;
      } else {
         StringBuilder sb = new StringBuilder(s == null ? "" : s);
         Exception n = this.next;

         while (n != null) {
            sb.append(";\n  nested exception is:\n\t");
            if (n instanceof MessagingException) {
               MessagingException mex = (MessagingException)n;
               // superToString prints just this link; calling mex.toString would print its own
               // nested chain again and repeat every later link.
               sb.append(mex.superToString());
               n = mex.next;
            } else {
               sb.append(n.toString());
               n = null;
            }
         }

         return sb.toString();
      }
   }
}
