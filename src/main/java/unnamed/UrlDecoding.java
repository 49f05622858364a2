/*
 * Holds a set of NamedFlag constants and a FlagGroup built during static initialization, along
 * with a helper that decodes URL-encoded text as UTF-8.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class UrlDecoding {
    public static final NamedFlag blankTrue = new NamedFlag("", true);
    public static final NamedFlag blankFalse = new NamedFlag("", false);
    public static final NamedFlag blankOther = new NamedFlag("", false);
    public static final NamedFlag blankFirst;
    public static final NamedFlag blankSecond;
    public static final FlagGroup wrappedBlank;

    static {
        NamedFlag wrapped = new NamedFlag("", false);
        blankFirst = new NamedFlag("", false);
        blankSecond = new NamedFlag("", false);
        wrappedBlank = new FlagGroup(wrapped);
    }

    /**
     * Plus signs become spaces and percent escapes are read as UTF-8 bytes, so "a%20b+c" decodes
     * to "a b c". Malformed escapes raise IllegalArgumentException, which isn't caught here.
     */
    public static String urlDecode(String encoded) {
        try {
            return URLDecoder.decode(encoded, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            Failures.rethrow(e);
            return null;
        }
    }
}
