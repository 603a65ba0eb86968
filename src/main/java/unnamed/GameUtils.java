/*
 * Holds the display, key mode and trust panel shared by all screens, converts names to and from
 * fixed 20-byte fields, and shows message dialogs.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class GameUtils {

    public static Display display;
    /** The screen takes game keys only in mode 3. */
    public static int mode;
    public static TrustPanel trustPanel = new TrustPanel();

    public static void setMode(int m) {
        mode = m;
    }

    /** A name on the wire: 20 bytes of UTF-8, zero-padded. */
    public static byte[] encodeName(String name) {
        byte[] ret = new byte[20];
        try {
            byte[] b = (name == null ? "" : name).getBytes("UTF-8");
            int n = Math.min(b.length, 20);
            // Steps back over UTF-8 continuation bytes so a character is never split. Example:
            // seven 3-byte characters take 21 bytes; n starts at 20, b[20] and b[19] are
            // continuation bytes, so n ends at 18 and six characters are kept.
            while (n < b.length && (b[n] & 0xC0) == 0x80) {
                n--; // cut before a whole character
            }
            System.arraycopy(b, 0, ret, 0, n);
        } catch (UnsupportedEncodingException e) {
        }
        return ret;
    }

    public static String decodeName(byte[] b) {
        return decodeName(b, 0);
    }

    public static String decodeName(byte[] b, int offset) {
        int n = 0;
        // Stops at the first zero byte, after 20 bytes, or at the end of the array.
        while (n < 20 && offset + n < b.length && b[offset + n] != 0) {
            n++;
        }
        try {
            return new String(b, offset, n, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b, offset, n);
        }
    }

    public static void showMessage(String title, String text, Displayable next) {
        new MessageDialog().show(title, text, next);
    }
}
