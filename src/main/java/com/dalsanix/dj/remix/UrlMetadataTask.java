/*
 * Turns a stream URL into its status-page URL, fetches at most 8 KB of that page, decodes it to
 * text and parses the comma-separated status line into a StreamMetadata. doInBackground records
 * the kind of failure in the error field, and onPostExecute reports it through the callback. Only
 * http and https URLs with a host are tried; all others get ERROR_NO_STATUS_PAGE without any
 * network access.
 */
package com.dalsanix.dj.remix;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches an internet radio stream's status from its server's SHOUTcast status page,
 * protocol://host[:port]/7.html, whose body is one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class UrlMetadataTask extends LoadTask<String, StreamMetadata> {
    /**
     * The page was fetched but held no status line that could be parsed.
     */
    public static final int ERROR_BAD_HTML = -1;
    /**
     * A network or I/O failure, including a malformed URL; also the code reported when none was
     * recorded.
     */
    public static final int ERROR_CONNECTION = -2;
    /**
     * No status page can exist for the URL, the server answered with a non-200 status or with
     * media, or a ProtocolException was raised.
     */
    public static final int ERROR_NO_STATUS_PAGE = -3;

    public interface Callback {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 8192;
    /**
     * Captures what follows the body tag up to the closing tag, or to the end when the page was
     * cut at 8 KB before it; DOTALL lets the text span lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches hex and decimal character references and lower-case named entities; unescape decides
     * what each one becomes.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-z]+);");

    private final Callback callback;
    private String url;
    /**
     * 0 until a failure sets one of the codes above; url and error are written in doInBackground
     * and read in onPostExecute.
     */
    private int error;

    public UrlMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        try {
            URL stream = new URL(url);
            String protocol = stream.getProtocol();
            if (!("http".equals(protocol) || "https".equals(protocol)) || stream.getHost().isEmpty()) {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            // Keeps scheme, host and port and replaces the path and query with /7.html; a port of
            // -1 (none in the stream URL) means the scheme's default port.
            String page = fetch(new URL(protocol, stream.getHost(), stream.getPort(), "/7.html"));
            // A null page means fetch has already recorded ERROR_NO_STATUS_PAGE.
            if (page == null || isCancelled()) {
                return null;
            }
            StreamMetadata metadata = parseSevenHtml(page);
            if (metadata == null) {
                error = ERROR_BAD_HTML;
            }
            return metadata;
        } catch (ProtocolException e) {
            error = ERROR_NO_STATUS_PAGE;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
        }
        return null;
    }

    private String fetch(URL statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // HttpURLConnection follows redirects only within the same protocol, not between http and
        // https.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; DJRemix)");
        try {
            String type = connection.getContentType();
            String lowerType = type != null ? type.toLowerCase(Locale.US) : "";
            // A non-200 reply, or one typed as audio, video or Ogg, is not a status page; its body
            // is never read.
            if (connection.getResponseCode() != 200 || lowerType.startsWith("audio/")
                    || lowerType.startsWith("video/") || lowerType.startsWith("application/ogg")) {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            InputStream in = connection.getInputStream();
            try {
                // Reads until the buffer is full or the stream ends, so a page longer than 8192
                // bytes is cut and the rest ignored.
                for (int n; length < MAX_BYTES && (n = in.read(buffer, length, MAX_BYTES - length)) > 0; ) {
                    length += n;
                }
            } finally {
                in.close();
            }
            // Only the bytes actually read are decoded; length may be less than the buffer size.
            return decode(buffer, length, charsetOf(lowerType));
        } finally {
            connection.disconnect();
        }
    }

    private static String charsetOf(String contentType) {
        int at = contentType.indexOf("charset=");
        // For "text/html; charset=\"utf-8\"; x=y" this gives utf-8: the quotes are removed and the
        // text after the next ';' is dropped.
        return at < 0 ? null : contentType.substring(at + 8).replace("\"", "").split(";")[0].trim();
    }

    private static String decode(byte[] bytes, int length, String charset) {
        if (charset != null) {
            try {
                return new String(bytes, 0, length, charset);
            } catch (UnsupportedEncodingException e) {
                // fall back to UTF-8
            }
        }
        try {
            // The strict decoder reports bad UTF-8 instead of replacing it; ISO-8859-1 then maps
            // every byte to a character, so decode always returns text.
            return java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                    .decode(java.nio.ByteBuffer.wrap(bytes, 0, length)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            return new String(bytes, 0, length, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    /** The metadata in a status page, or null when it holds no status line. */
    static StreamMetadata parseSevenHtml(String page) {
        Matcher body = BODY.matcher(page);
        // Without a body tag, the whole page is taken as the status text.
        String text = body.find() ? body.group(1) : page;
        text = text.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title in the last part: "3,1,10,100,5,128,A,
        // B" gives the title "A, B".
        String[] parts = text.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            // The line order is current, status, peak, max, unique, bitrate, while the constructor
            // takes status first, so the values are reordered here.
            int current = Integer.parseInt(parts[0].trim());
            int online = Integer.parseInt(parts[1].trim());
            int peak = Integer.parseInt(parts[2].trim());
            int max = Integer.parseInt(parts[3].trim());
            int unique = Integer.parseInt(parts[4].trim());
            int bitrate = Integer.parseInt(parts[5].trim());
            return new StreamMetadata(online, current, unique, peak, max, bitrate,
                    unescape(parts[6]).trim());
        } catch (RuntimeException e) {
            // a bad number, or a character reference past Unicode
            return null;
        }
    }

    private static String unescape(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String entity = m.group(1);
            String value;
            if (entity.startsWith("#x")) {
                // A reference above U+10FFFF makes Character.toChars throw, and one too large for
                // an int makes parseInt throw; parseSevenHtml turns either into null.
                value = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            } else if (entity.startsWith("#")) {
                value = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            } else if ("amp".equals(entity)) {
                value = "&";
            } else if ("lt".equals(entity)) {
                value = "<";
            } else if ("gt".equals(entity)) {
                value = ">";
            } else if ("quot".equals(entity)) {
                value = "\"";
            } else if ("apos".equals(entity)) {
                value = "'";
            } else if ("nbsp".equals(entity)) {
                value = " ";
            } else {
                // Unknown named entities are kept as written.
                value = m.group();
            }
            // quoteReplacement stops '$' and '\' in the value from being read as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (callback == null) {
            return;
        }
        if (metadata == null) {
            // When no code was recorded, such as after a fetch that returned a page once the task
            // had been cancelled, ERROR_CONNECTION is reported.
            callback.onError(url, error != 0 ? error : ERROR_CONNECTION);
        }
        callback.onMetadata(metadata);
    }
}
