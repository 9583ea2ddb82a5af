/*
 * Feeds TimeUtil.parseToMillis and TimeUtil.format fixed inputs and checks exact results, so each
 * assertion pins one parsing or formatting rule.
 */
package fr.brilerio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Duration parsing and formatting rules used by cooldown, info and the config. */
class TimeUtilTest {

    @Test
    void parsesUnitsCombinationsBareDaysAndPermanentWords() {
        assertEquals(30_000L, TimeUtil.parseToMillis("30s"));
        assertEquals(300_000L, TimeUtil.parseToMillis("5m"));
        assertEquals(43_200_000L, TimeUtil.parseToMillis("12h"));
        assertEquals(1_209_600_000L, TimeUtil.parseToMillis("2w"));
        assertEquals(5_400_000L, TimeUtil.parseToMillis("1h30m"));
        // Surrounding spaces are trimmed and unit letters match in either case: 2 days plus 12
        // hours is 172_800_000 + 43_200_000 = 216_000_000.
        assertEquals(216_000_000L, TimeUtil.parseToMillis(" 2D12H "));
        assertEquals(172_800_000L, TimeUtil.parseToMillis("2"));
        // A bare trailing number counts as days, alone ("2" is 2 days) or after a unit, so "1h30"
        // is 1 hour plus 30 days, not 90 minutes.
        assertEquals(3_600_000L + 2_592_000_000L, TimeUtil.parseToMillis("1h30"));
        assertEquals(0L, TimeUtil.parseToMillis("0d"));
        // "0" and "-1" mean permanent and give -1, while "0d" gives a real zero.
        for (String permanent : new String[] {"permanent", "PERMANENT", "0", "-1"}) assertEquals(-1L, TimeUtil.parseToMillis(permanent));
    }

    @Test
    void rejectsInvalidAndOverflowingDurations() {
        // A week is 604_800_000 ms, so 15250284453w passes Long.MAX_VALUE, while 15250284452w fits
        // alone but not twice; the sum must be checked as well as each term.
        for (String bad : new String[] {"", "  ", "h", "1x", "-5", "1h 30m", "1.5h", "99999999999999999999", "15250284453w", "15250284452w15250284452w"}) {
            assertThrows(IllegalArgumentException.class, () -> TimeUtil.parseToMillis(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> TimeUtil.parseToMillis(null));
    }

    @Test
    void formatsDaysHoursMinutesAndSeconds() {
        // Negative input prints as zero, and the unit stays singular for 0 and 1.
        assertEquals("0 seconde", TimeUtil.format(-1));
        // Leftover milliseconds are dropped, not rounded: 1_999 gives 1 second.
        assertEquals("1 seconde", TimeUtil.format(1_999));
        assertEquals("1 minute 1 seconde", TimeUtil.format(61_000));
        assertEquals("1 heure 30 minutes", TimeUtil.format(5_400_000));
        // At most two units are shown, from the largest nonzero one: 90_061_000 is 1 day 1 hour 1
        // minute 1 second but prints only day and hour.
        assertEquals("1 jour 1 heure", TimeUtil.format(90_061_000));
        assertEquals("2 jours", TimeUtil.format(172_800_000));
    }
}
