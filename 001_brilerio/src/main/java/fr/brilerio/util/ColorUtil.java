package fr.brilerio.util;

/**
 * Translation of {@code &} colour codes into the server's {@code §} codes, and escaping of
 * player-typed text that later goes through that translation.
 */
public final class ColorUtil {

    private static final char SECTION = '\u00a7';
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private ColorUtil() {
    }

    /**
     * Turns {@code &} followed by a colour or format code (0-9, a-f, k-o, r, either case) into
     * {@code §} and the lower-cased code. {@code &&} becomes a literal {@code &}; any other
     * {@code &} is kept. Returns null for null.
     */
    public static String color(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (current == '&' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                if (next == '&') {
                    result.append('&');
                    i++;
                    continue;
                }
                if (CODES.indexOf(next) >= 0) {
                    result.append(SECTION).append(Character.toLowerCase(next));
                    i++;
                    continue;
                }
            }
            result.append(current);
        }
        return result.toString();
    }

    /**
     * Makes player-typed text show literally after one pass through {@link #color(String)}:
     * removes {@code §} and doubles every {@code &}. Returns an empty string for null, since some
     * names (an offline player never seen) are null and the result goes into {@code Map.of}.
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace(String.valueOf(SECTION), "").replace("&", "&&");
    }
}
