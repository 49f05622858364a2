/*
 * Parse exception that can record the address text and a position within it, with -1 meaning no
 * position. toString appends both only when they are present. For example, address "a@" at
 * position 2 adds " in string ``a@'' at position 2" to the parent's text.
 */
package jakarta.mail.internet;

public class AddressException extends ParseException {
   public final String address;
   public final int position;

   public AddressException(String msg) {
      super(msg);
      this.address = null;
      this.position = -1;
   }

   public AddressException(String msg, String address) {
      super(msg);
      this.position = -1;
      this.address = address;
   }

   public AddressException(String msg, String address, int position) {
      super(msg);
      this.address = address;
      this.position = position;
   }

   public AddressException() {
      this.address = null;
      this.position = -1;
   }

   @Override
   public final String toString() {
      String string = super.toString();
      if (address == null) {
         return string;
      } else {
         string = string + " in string ``" + address + "''";
         // When the position is negative, only the address part is appended.
         return position < 0 ? string : (new StringBuilder(string)).append(" at position ").append(position).toString();
      }
   }
}
