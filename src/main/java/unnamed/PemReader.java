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

    public final PemBlock readBlock(String str) throws IOException {
        String str2 = null;
        StringBuilder sb = null;
        while (true) {
            String readLine = this.reader.readLine();
            boolean z = true;
            if (readLine == null) {
                if (str2 != null) {
                    z = false;
                }
                Checks.checkArgument(z, "missing end tag (%s)", str2);
                return null;
            } else if (sb == null) {
                Matcher matcher = BEGIN.matcher(readLine);
                if (matcher.matches()) {
                    String type = matcher.group(1);
                    // Skip blocks of a different type than requested.
                    if (str == null || type.equals(str)) {
                        sb = new StringBuilder();
                        str2 = type;
                    }
                }
            } else {
                Matcher matcher2 = END.matcher(readLine);
                if (matcher2.matches()) {
                    String group = matcher2.group(1);
                    Checks.checkArgument(group.equals(str2), "end tag (%s) doesn't match begin tag (%s)", group, str2);
                    return new PemBlock(Base64Util.decode(sb.toString()), str2);
                }
                sb.append(readLine);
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
            type.getClass();
            this.type = type;
            content.getClass();
            this.content = content;
        }
    }
}
