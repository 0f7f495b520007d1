/*
 * Appends name=value pairs joined by "&", percent-encoding every UTF-8 byte except letters,
 * digits, "-", "_" and ".".
 */
package unnamed;

/**
 * Builds a URL-encoded request body, "URL=http%3A%2F%2Fx&height=90".
 */
public final class RequestParams {
    public String query = "";

    public final void add(String name, String value) {
        if (this.query.length() > 0) {
            this.query += "&";
        }
        this.query += encode(name) + "=" + encode(value);
    }

    public final void add(String name, int value) {
        add(name, String.valueOf(value));
    }

    private static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // If UTF-8 is unavailable, the platform's default encoding is used instead.
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.') {
                sb.append((char) b);
            } else {
                // Each other byte becomes "%" plus two uppercase hex digits. For example, a space
                // becomes "%20" and "é" (UTF-8 C3 A9) becomes "%C3%A9".
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }
}
