/*
 * Declares what a MIME part offers: headers by name, content type and MIME-type checks, file name,
 * size, data handler and content access, and writing itself to a stream. Every method may throw
 * MessagingException, and the stream and content methods may also throw IOException.
 */
package unnamed;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface MimePartContent {
    void setHeader(String name, String value) throws MessagingException;

    String[] getHeader(String name) throws MessagingException;

    void removeHeader(String name) throws MessagingException;

    void writeTo(OutputStream out) throws IOException, MessagingException;

    String getContentType() throws MessagingException;

    boolean isMimeType(String mimeType) throws MessagingException;

    String getFileName() throws MessagingException;

    void setFileName(String fileName) throws MessagingException;

    InputStream getInputStream() throws IOException, MessagingException;

    by0 getDataHandler() throws MessagingException;

    Object getContent() throws IOException, MessagingException;

    void setDataHandler(by0 dataHandler) throws MessagingException;

    void setContent(Object content, String type) throws MessagingException;

    int getSize() throws MessagingException;
}
