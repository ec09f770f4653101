package com.pelterix.faresrecorder;

import static com.pelterix.faresrecorder.CallRules.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The recording rules: start block, delete reasons, short-call delete, number matching, direction. */
public class CallRulesTest {

    @Test
    public void startBlockChecksGlobalSwitchFirstThenOnlyItsOwnDirection() {
        // auto off wins over everything, even an allowed direction
        String off = startBlockReason(false, DIR_INCOMING, true, true);
        assertNotNull(off);
        assertEquals(off, startBlockReason(false, DIR_OUTGOING, false, false));
        String in = startBlockReason(true, DIR_INCOMING, false, true);
        String out = startBlockReason(true, DIR_OUTGOING, true, false);
        assertNotNull(in);
        assertNotNull(out);
        assertNotEquals(in, out);
        assertNotEquals(off, in);
        // the incoming flag does not block an outgoing call and vice versa
        assertNull(startBlockReason(true, DIR_OUTGOING, false, true));
        assertNull(startBlockReason(true, DIR_INCOMING, true, false));
        // unknown and manual are never blocked by the direction flags
        assertNull(startBlockReason(true, DIR_UNKNOWN, false, false));
        assertNull(startBlockReason(true, DIR_MANUAL, false, false));
    }

    @Test
    public void deleteReasonDirectionThenBlacklistThenWhitelist() {
        String bl = "0501112222,\n+966 55 123 4567";
        String wl = "0509998888";
        // direction rule comes before the lists: a blacklisted incoming call with incoming off
        // reports the direction reason
        String dir = deleteReason(DIR_INCOMING, "0551234567", false, true, bl, wl, true);
        assertNotNull(dir);
        String black = deleteReason(DIR_INCOMING, "0551234567", true, true, bl, wl, true);
        assertNotNull(black);
        assertNotEquals(dir, black);
        assertNotEquals(dir, deleteReason(DIR_OUTGOING, "0551234567", true, false, bl, wl, true));
        // blacklist beats the whitelist even when the number is on both
        assertEquals(black, deleteReason(DIR_OUTGOING, "0551234567", true, true, bl, "551234567", true));
        // whitelist: on and number not in it -> deleted; in it -> kept; off -> kept
        String white = deleteReason(DIR_OUTGOING, "0533333333", true, true, bl, wl, true);
        assertNotNull(white);
        assertNotEquals(black, white);
        assertNull(deleteReason(DIR_OUTGOING, "+966509998888", true, true, bl, wl, true));
        assertNull(deleteReason(DIR_OUTGOING, "0533333333", true, true, bl, wl, false));
        // a call without a known number is kept even with the whitelist on
        assertNull(deleteReason(DIR_INCOMING, null, true, true, bl, wl, true));
        assertNull(deleteReason(DIR_INCOMING, "", true, true, bl, wl, true));
        assertNull(deleteReason(DIR_INCOMING, "Private", true, true, bl, wl, true));
        // an unknown direction is never deleted by the direction flags
        assertNull(deleteReason(DIR_UNKNOWN, "0533333333", false, false, "", "", false));
    }

    @Test
    public void shouldDeleteShortNeedsAllThreeConditionsWithStrictBounds() {
        assertTrue(shouldDeleteShort(true, 9_999, 299, 300));
        assertFalse("option off", shouldDeleteShort(false, 1_000, 0, 300));
        assertFalse("10 s is not short", shouldDeleteShort(true, 10_000, 0, 300));
        assertFalse("speech equal to the threshold is kept", shouldDeleteShort(true, 1_000, 300, 300));
    }

    @Test
    public void normComparesOnlyTheLastNineDigits() {
        assertEquals("551234567", norm("+966 55 123 4567"));
        assertEquals("551234567", norm("0551234567"));
        assertEquals("12345", norm("1-2-3-4-5"));
        assertEquals("", norm(null));
        assertEquals("", norm("abc"));
        assertTrue(inList("111,\n00966551234567\n", "055-123-4567"));
        // an empty entry cannot match, and nor can an empty number against an empty entry
        assertFalse(inList(",,\n", "0551234567"));
        assertFalse(inList("0551234567,", ""));
        assertFalse(inList("0551234568", "0551234567"));
        assertFalse(inList(null, "0551234567"));
    }

    @Test
    public void directionFromCallLogMapsMissedAndRejectedToIncomingAndUnknownToFallback() {
        assertEquals(DIR_INCOMING, directionFromCallLog(LOG_INCOMING, DIR_OUTGOING));
        assertEquals(DIR_INCOMING, directionFromCallLog(LOG_MISSED, DIR_OUTGOING));
        assertEquals(DIR_INCOMING, directionFromCallLog(LOG_REJECTED, DIR_OUTGOING));
        assertEquals(DIR_OUTGOING, directionFromCallLog(LOG_OUTGOING, DIR_INCOMING));
        assertEquals(DIR_UNKNOWN, directionFromCallLog(4, DIR_UNKNOWN));
        assertEquals(DIR_OUTGOING, directionFromCallLog(6, DIR_OUTGOING));
        assertEquals(DIR_INCOMING, directionFromCallLog(-1, DIR_INCOMING));
        assertEquals(DIR_INCOMING, directionAtOffhook(true));
        assertEquals(DIR_OUTGOING, directionAtOffhook(false));
    }
}
