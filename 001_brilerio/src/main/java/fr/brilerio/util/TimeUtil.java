package fr.brilerio.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parsing des durées ({@code 1h30m}, {@code 2d}) et formatage des durées/dates.
 */
public final class TimeUtil {

    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withLocale(Locale.FRENCH);

    private TimeUtil() {
    }

    /**
     * Convertit une durée textuelle en millisecondes.
     * Unités acceptées : {@code s} (secondes), {@code m} (minutes), {@code h} (heures), {@code d} (jours), {@code w} (semaines).
     * Un nombre sans unité compte en jours.
     * Les unités peuvent être combinées : {@code 1h30m}, {@code 2d12h}.
     * Les mots {@code permanent}, {@code 0} ou {@code -1} retournent {@code -1} (durée infinie).
     *
     * @throws IllegalArgumentException si la durée est invalide.
     */
    public static long parseToMillis(String input) throws IllegalArgumentException {
        String value = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("duree vide");
        }
        // Only these exact strings mean permanent. "0d" parses normally and returns 0.
        if (value.equals("permanent") || value.equals("0") || value.equals("-1")) {
            return -1L;
        }

        long totalMillis = 0L;
        int i = 0;
        boolean parsedAny = false;
        try {
            while (i < value.length()) {
                int start = i;
                while (i < value.length() && Character.isDigit(value.charAt(i))) {
                    i++;
                }
                // Reached when a position holds no digit. For example "h", "-5" or the "x" in "1x"
                // all throw here.
                if (start == i) {
                    throw new IllegalArgumentException("duree invalide : " + input);
                }
                // An overlong digit run throws NumberFormatException, which is an
                // IllegalArgumentException, before the overflow check.
                long number = Long.parseLong(value.substring(start, i));
                char unit = 'd';
                // A number with no unit letter counts as days, so "1h30" is 1 hour plus 30 days.
                if (i < value.length() && "wdhms".indexOf(value.charAt(i)) >= 0) {
                    unit = value.charAt(i);
                    i++;
                }
                // Worked example: "1h30m" gives 3_600_000 + 1_800_000 = 5_400_000 ms. Any overflow
                // is reported as an invalid duration.
                totalMillis = Math.addExact(totalMillis, switch (unit) {
                    case 'w' -> Math.multiplyExact(number, 604_800_000L);
                    case 'd' -> Math.multiplyExact(number, 86_400_000L);
                    case 'h' -> Math.multiplyExact(number, 3_600_000L);
                    case 'm' -> Math.multiplyExact(number, 60_000L);
                    case 's' -> Math.multiplyExact(number, 1_000L);
                    default -> throw new IllegalArgumentException("unite inconnue");
                });
                parsedAny = true;
            }
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("duree trop grande : " + input);
        }
        if (!parsedAny) {
            throw new IllegalArgumentException("duree invalide : " + input);
        }
        return totalMillis;
    }

    /** Formate une durée en millisecondes en texte lisible ({@code 2 jours 4 heures}). */
    public static String format(long millis) {
        // This covers the -1 that parseToMillis returns for permanent.
        if (millis <= 0L) {
            return "0 seconde";
        }
        // Milliseconds below one second are dropped.
        long seconds = millis / 1_000L;
        long minutes = seconds / 60L;
        seconds %= 60L;
        long hours = minutes / 60L;
        minutes %= 60L;
        long days = hours / 24L;
        hours %= 24L;

        List<String> parts = new ArrayList<>();
        if (days > 0) {
            parts.add(days + " jour" + (days > 1 ? "s" : ""));
        }
        if (hours > 0) {
            parts.add(hours + " heure" + (hours > 1 ? "s" : ""));
        }
        // Smaller units are omitted once a larger one is present. For example, 90_061_000 ms (1 d
        // 1 h 1 min 1 s) prints "1 jour 1 heure".
        if (minutes > 0 && days == 0) {
            parts.add(minutes + " minute" + (minutes > 1 ? "s" : ""));
        }
        if (seconds > 0 && days == 0 && hours == 0) {
            parts.add(seconds + " seconde" + (seconds > 1 ? "s" : ""));
        }
        return String.join(" ", parts);
    }

    /** Formate une date (epoch millis) en texte lisible. */
    public static String formatDate(long epochMillis) {
        // The date is shown in the server's default time zone.
        return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).format(DATE_FORMAT);
    }
}
