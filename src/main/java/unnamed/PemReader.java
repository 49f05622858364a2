/*
 * Extracts one PEM-style block from text. readBlock scans lines until a BEGIN match of the wanted
 * type, gathers the lines that follow, and on the matching END line passes them to
 * Base64Util.decode to build a PemBlock. readPem wraps this in a single call and closes the reader
 * in finally.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PemReader {
    public static final Pattern BEGIN = Pattern.compile("");
    public static final Pattern END = Pattern.compile("-----END ([A-Z ]+)-----");
    public final BufferedReader reader;

    public PemReader(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    /**
     * A null requestedType accepts the first block of any type. Body lines are concatenated with
     * no separators, so line breaks never reach the decoder.
     */
    public final PemBlock readBlock(String requestedType) throws IOException {
        String beginType = null;
        StringBuilder sb = null;
        while (true) {
            String line = this.reader.readLine();
            boolean noOpenBlock = true;
            // At end of input, an open block with no END line fails the missing end tag check.
            // Otherwise null is returned, which is also the result when no block of the wanted
            // type appeared.
            if (line == null) {
                if (beginType != null) {
                    noOpenBlock = false;
                }
                Checks.checkArgument(noOpenBlock, "missing end tag (%s)", beginType);
                return null;
            } else if (sb == null) {
                Matcher beginMatcher = BEGIN.matcher(line);
                if (beginMatcher.matches()) {
                    String type = beginMatcher.group(1);
                    // Skip blocks of a different type than requested.
                    if (requestedType == null || type.equals(requestedType)) {
                        sb = new StringBuilder();
                        beginType = type;
                    }
                }
            } else {
                Matcher endMatcher = END.matcher(line);
                if (endMatcher.matches()) {
                    String endType = endMatcher.group(1);
                    // The END line must name the same type as the BEGIN line that opened the
                    // block.
                    Checks.checkArgument(endType.equals(beginType), "end tag (%s) doesn't match begin tag (%s)", endType, beginType);
                    return new PemBlock(Base64Util.decode(sb.toString()), beginType);
                }
                sb.append(line);
            }
        }
    }

    public static PemBlock readPem(Reader reader, String type) throws IOException {
        PemReader pemReader = new PemReader(reader);
        try {
            return pemReader.readBlock(type);
        } finally {
            pemReader.reader.close();
        }
    }

    public static final class PemBlock {
        public final String type;
        public final byte[] content;

        public PemBlock(byte[] content, String type) {
            // Calling getClass on a null argument throws NullPointerException, so neither field is
            // ever null.
            type.getClass();
            this.type = type;
            content.getClass();
            this.content = content;
        }
    }
}
