package unnamed;

/**
 * Reads the fields of a delimited string one after the other, for example "2!lobby!hi!" or
 * "bob|hello|". The reader keeps the offset of the next field.
 */
public final class DelimitedReader {
    public int offset = 0;

    public final void reset() {
        this.offset = 0;
    }

    public static String nextField(DelimitedReader r, String s) {
        return nextField(r, s, "|");
    }

    /**
     * Returns the text from the offset up to the next delimiter and moves past it. At the end of
     * the string the rest is returned, or "" when nothing is left.
     */
    public static String nextField(DelimitedReader r, String s, String delimiter) {
        if (s == null || r.offset >= s.length()) {
            return "";
        }
        int end = s.indexOf(delimiter, r.offset);
        if (end == -1) {
            end = s.length();
        }
        String field = s.substring(r.offset, end);
        r.offset = end + delimiter.length();
        return field;
    }
}
