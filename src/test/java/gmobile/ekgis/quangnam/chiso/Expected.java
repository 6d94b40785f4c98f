/*
 * Helpers shared by the tests. They turn expected printer output, written as hex or as text, into
 * bytes, search and compare byte arrays, and check the callbacks that a WebPage.exec call
 * returned.
 */
package gmobile.ekgis.quangnam.chiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** What the tests expect: printer bytes written as hex or as ASCII text, and callbacks. */
public final class Expected {
    /**
     * One paired printer; its address is in upper case, as list returns it.
     */
    public static final String PRINTERS = "[{\"name\": \"XP-P300\", \"address\": \"66:12:AB:34:CD:56\"}]";

    private Expected() {
    }

    /** "1b 40" as bytes. */
    public static byte[] hex(String hex) {
        // Trimming first keeps leading spaces from making an empty part. Each part is parsed as
        // base 16 and the cast keeps its low byte, so ff becomes -1.
        String[] parts = hex.trim().split("\\s+");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /** ASCII text as the printer gets it, each newline as CR LF. */
    public static byte[] ascii(String text) {
        // Newlines are replaced before encoding, and US_ASCII encodes characters outside ASCII as
        // ?.
        return text.replace("\n", "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }

    /** Each part stands in data, one after another. */
    public static void assertInOrder(byte[] data, byte[]... parts) {
        int from = 0;
        for (byte[] part : parts) {
            int at = indexOf(data, part, from);
            if (at < 0) {
                fail(toHex(part) + " not found after byte " + from + " in " + toHex(data));
            }
            // The search resumes after each match, so parts must not overlap.
            from = at + part.length;
        }
    }

    public static int indexOf(byte[] data, byte[] part, int from) {
        search:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // With a byte argument, %02x writes a negative value as unsigned, so -1 gives ff.
            hex.append(String.format("%02x ", b));
        }
        return hex.toString().trim();
    }

    /** The action got exactly one callback, with this status and message. */
    public static void assertOnly(String status, String message, List<WebPage.Result> results) {
        // The count is checked first, so a missing callback fails as a count mismatch.
        assertEquals(1, results.size());
        assertEquals(status, results.get(0).status);
        assertEquals(message, results.get(0).message);
    }
}
