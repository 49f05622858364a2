/*
 * Appends a string resource and then a suffix to a caller's builder, so that pieces are assembled
 * in order.
 */
package unnamed;

import cyralix.medlist.AccountsActivity;

public final class StringHelpers {
    public static void appendResource(AccountsActivity activity, int resId, StringBuilder builder, String suffix) {
        // The resource string comes first, then the suffix, with no separator.
        builder.append(activity.getString(resId));
        builder.append(suffix);
    }
}
