/*
 * Checks Util's static helpers by feeding inputs and asserting outputs: login and sign-up
 * validators, file-size text, UTC date conversion both ways, subtitle word extraction, file MD5
 * and time strings. TemporaryFolder gives each test a fresh directory for the MD5 file.
 */
package com.garnodor.zendator.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void validatorsOfSignUpAndLogin() {
        assertTrue(Util.isValidEmail("user@example.com"));
        assertFalse(Util.isValidEmail("user@"));
        assertFalse(Util.isValidEmail(null));
        // A letters-only, a four-character and a spaced password are all refused, and isEmpty does
        // not trim, so a single space counts as content.
        assertTrue(Util.isValidPassword("abc123"));
        assertFalse(Util.isValidPassword("abcdef"));
        assertFalse(Util.isValidPassword("ab12"));
        assertFalse(Util.isValidPassword("abc 123"));
        assertTrue(Util.isEmpty(""));
        assertFalse(Util.isEmpty(" "));
    }

    @Test
    public void fileSizeEndsInATwoLetterUnitThatTheStorageScreensCutOff() {
        Locale before = Locale.getDefault();
        // German decimals use a comma, so expecting 1.50 shows the size text ignores the default
        // locale; the finally block restores the locale afterwards.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 3 × 1024³ / 2 is 1,610,612,736 bytes, exactly 1.5 GB, and cutting off the two-letter
            // unit must leave a number Float can parse.
            String size = Util.convertFileSizeFormat(3L * 1024 * 1024 * 1024 / 2);
            assertEquals("1.50GB", size);
            assertEquals(1.5f, Float.parseFloat(size.substring(0, size.length() - 2)), 0f);
            assertEquals("0.50KB", Util.convertFileSizeFormat(512));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void utcDatesRoundTripAndBadTextGivesZero() {
        long millis = Util.convertUTCTimeMillisFromDateFormat("2020-02-29T13:45:10Z");
        // 2020-01-01T00:00Z is 1,577,836,800 s; the 59 days up to the leap day add 5,097,600 s and
        // 13:45:10 adds 49,510 s. Text in another pattern gives 0, not an exception.
        assertEquals(1582983910000L, millis);
        assertEquals("2020-02-29T13:45:10Z", Util.convertUTCTimeString(millis));
        assertEquals(0, Util.convertUTCTimeMillisFromDateFormat("29.02.2020"));
    }

    @Test
    public void subtitleWordsLoseTheirPunctuation() {
        assertEquals("don't", Util.extractWordStringFromSubtitleString("\"don't!"));
        // Quotes, commas, the lone dash and the ellipsis vanish while inner apostrophes stay; a
        // string of only punctuation gives null rather than an empty array.
        assertArrayEquals(new String[]{"Hello", "world", "it's", "me"},
                Util.extractWordsFromSubtitleString("Hello, world - it's me..."));
        assertNull(Util.extractWordsFromSubtitleString("... !"));
    }

    @Test
    public void md5OfAFileAndNullForAMissingOne() throws Exception {
        File file = folder.newFile("a.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes("UTF-8"));
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.getMD5Checksum(file));
        // A missing file yields null rather than an exception.
        assertNull(Util.getMD5Checksum(new File(folder.getRoot(), "missing")));
    }

    @Test
    public void timeStringsWithAndWithoutHours() {
        // 3723 s is 1 h 2 min 3 s; without the hour field the minutes run on to 62.
        assertEquals("1:02:03", Util.makeTimeString(null, 3723, true));
        assertEquals("62:03", Util.makeTimeString(null, 3723, false));
    }
}
