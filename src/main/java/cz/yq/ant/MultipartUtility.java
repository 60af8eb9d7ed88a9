package cz.yq.ant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

/**
 * A multipart/form-data POST request over Utility.getHTTPConnection. Each part's header is one
 * line, Content-Disposition: form-data; name="X"; filename="Y", then a blank line (Server parses
 * exactly that).
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String mBoundary;
    private final HttpURLConnection mConn;
    private final Charset mCharset;
    private final OutputStream mOutput;

    /**
     * @param requestURL URL of the server
     * @param charset charset of the texts (null = UTF-8)
     * @param timeout timeout in seconds (0 = none)
     */
    public MultipartUtility(String requestURL, String charset, int timeout) throws IOException, GeneralSecurityException {
        mCharset = Charset.forName((charset == null) || charset.isEmpty() ? "UTF-8" : charset);
        mBoundary = "===" + System.currentTimeMillis() + "===";
        mConn = Utility.getHTTPConnection(requestURL);
        mConn.setConnectTimeout(timeout * 1000);
        mConn.setReadTimeout(timeout * 1000);
        mConn.setUseCaches(false);
        mConn.setDoOutput(true);
        mConn.setDoInput(true);
        mConn.setRequestMethod("POST");
        mConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        mOutput = mConn.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + mBoundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED + LINE_FEED
                + value + LINE_FEED);
    }

    /** Adds a file part whose body is the given content in the request's charset. */
    public void addFilePart(String fieldName, File file, String content) throws IOException {
        writePartHeader(fieldName, file);
        write(content);
        write(LINE_FEED);
    }

    /** Adds a file part whose body is the file's bytes. */
    public void addFile(String fieldName, File file) throws IOException {
        writePartHeader(fieldName, file);
        mOutput.write(Files.readAllBytes(file.toPath()));
        write(LINE_FEED);
    }

    /** Closes the request and returns the server's reply; a non-2xx status throws IOException. */
    public String finish() throws IOException {
        write("--" + mBoundary + "--" + LINE_FEED);
        mOutput.flush();
        mOutput.close();
        int status = mConn.getResponseCode();
        if ((status < 200) || (status > 299)) {
            mConn.disconnect();
            throw new IOException("Server returned status " + status);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = mConn.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                reply.write(buffer, 0, n);
        }
        mConn.disconnect();
        return reply.toString(mCharset.name());
    }

    private void writePartHeader(String fieldName, File file) throws IOException {
        write("--" + mBoundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\""
                + LINE_FEED + LINE_FEED);
    }

    private void write(String text) throws IOException {
        mOutput.write(text.getBytes(mCharset));
    }
}
