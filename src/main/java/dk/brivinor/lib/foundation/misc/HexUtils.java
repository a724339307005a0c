/*
 * Renders byte arrays as lower-case hex text.
 */
package dk.brivinor.lib.foundation.misc;

import org.jetbrains.annotations.NotNull;

public class HexUtils {

    private static final char[] LC_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lower-case hex digits per byte, e.g. {127, 0, 0, 1} gives "7f000001".
     */
    @NotNull
    public static String toLcHex(@NotNull byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign: byte -1 gives 15 and 15, so "ff".
            sb.append(LC_DIGITS[(b >> 4) & 15]).append(LC_DIGITS[b & 15]);
        }
        return sb.toString();
    }
}
