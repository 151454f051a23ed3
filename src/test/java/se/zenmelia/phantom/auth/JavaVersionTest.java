/*
 * Tests JavaVersion, which parses a range string and tells whether a version string matches it.
 * The cases cover a trailing plus for that version or later, a trailing star for versions that
 * start with it, an exact form, ampersand for both, and spaces for either. Malformed ranges, null
 * versions and blank versions throw ParseException.
 */
package se.zenmelia.phantom.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import org.junit.jupiter.api.Test;

class JavaVersionTest {

    // Each case: the range, then the versions it matches, "|", the versions it does not match.
    static void check(String range, String... versions) throws ParseException {
        // Versions before the "|" separator must match, and the ones after it must not.
        boolean expected = true;
        for (String v : versions) {
            if (v.equals("|")) {
                expected = false;
            } else {
                assertEquals(expected, new JavaVersion(range).matches(v), range + " against " + v);
            }
        }
    }

    @Test
    void plusStarAndExactRules() throws ParseException {
        check("1.6+", "1.6", "1.6.0_45", "1.7", "17.0.2", "|", "1.5.0");
        // 17* matches only versions whose first part is 17, so 1.7 and 21 fail.
        check("17*", "17", "17.0.2", "|", "21", "1.7", "16.0.1");
        check("1.6*", "1.6.0_45", "|", "1.5.0", "1.7.0");
        check("21*", "21.0.1", "|", "17.0.2");
        check("1.6.0_45", "1.6.0_45", "|", "1.6.0_46", "1.6.0_44", "1.6.0");
        // An exact range matches only the same string, so 1.6 rejects 1.6.0.
        check("1.6", "1.6", "|", "1.6.0");
    }

    @Test
    void conjunctionsAndAlternatives() throws ParseException {
        check("1.6+&1.8*", "1.8.0_45", "|", "1.7", "11");
        check("1.4* 17*", "1.4.2", "17.0.2", "|", "11.0.1");
        // A blank range parses without error and matches nothing.
        assertFalse(new JavaVersion(" ").matches("17"));
    }

    @Test
    void malformedPatternsAndMissingVersionsThrow() throws ParseException {
        for (String bad : new String[] {"+1.6", "*", "&1.6", "1.6&", "1.*6", "1.6++"}) {
            assertThrows(ParseException.class, () -> new JavaVersion(bad), bad);
        }
        JavaVersion range = new JavaVersion("17*");
        assertThrows(ParseException.class, () -> range.matches(null));
        assertThrows(ParseException.class, () -> range.matches("  "));
    }
}
