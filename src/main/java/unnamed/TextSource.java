package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Thin wrapper around a String that is constructed either from a
 * raw string or from UTF-8 encoded bytes.
 */
public final class TextSource {
    private String text;

    public TextSource() {
    }

    public TextSource(String value) {
        text = value;
    }

    /**
     * Decodes length bytes of data from offset as UTF-8; if the encoding is rejected, text stays
     * null and getLength throws.
     */
    public TextSource(byte[] data, int offset, int length) {
        try {
            text = new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public final String getText() {
        return text;
    }

    public final int getLength() {
        return text.length();
    }

    /** Kept for its callers; the text has no read position to rewind. */
    public final void reset() {
    }

    public final String toString() {
        return text;
    }
}
