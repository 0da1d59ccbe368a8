/*
 * Tests DialogUtils' guide-time parsing and its airing and progress checks. guideTime writes times
 * in the XMLTV form at a +0530 offset, so the offset must be honoured.
 */
package com.torranex.elitetviptvbox.miscelleneious.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** The guide time helpers on programmes that are on now, have ended and have not begun. */
public class DialogUtilsTest {
    private static String guideTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return format.format(new Date(millis));
    }

    @Test
    public void guideTimesAreReadWithTheirZone() {
        // Both strings name one instant, since 05:30 at +0530 is 00:00 at +0000.
        assertEquals(Long.valueOf(1781913600000L), DialogUtils.toEpochMillis("20260620000000 +0000"));
        assertEquals(Long.valueOf(1781913600000L), DialogUtils.toEpochMillis("20260620053000 +0530"));
        assertEquals(Long.valueOf(-1L), DialogUtils.toEpochMillis("not a time"));
    }

    @Test
    public void aProgrammeIsOnOnlyBetweenItsStartAndItsEnd() {
        // Rounded down to whole seconds, because the guide format has no milliseconds.
        long now = System.currentTimeMillis() / 1000 * 1000;
        long hour = 3600000L;
        Long onStart = DialogUtils.toEpochMillis(guideTime(now - hour / 4));
        Long onEnd = DialogUtils.toEpochMillis(guideTime(now + 3 * hour / 4));
        assertTrue(DialogUtils.isAiringNow(onStart, onEnd, null));
        int left = DialogUtils.progressPercent(onStart, onEnd, null);
        // The programme started 15 minutes ago and has 45 to go, so 75 percent remains. Accepting
        // 74 allows for time passing and rounding down.
        assertTrue("percent still to run: " + left, left >= 74 && left <= 75);
        // Even ten seconds before the end, the value stays above zero.
        assertTrue(DialogUtils.progressPercent(now + 10000 - hour, now + 10000, null) > 0);
        assertFalse(DialogUtils.isAiringNow(now - 2 * hour, now - hour, null));
        assertFalse(DialogUtils.isAiringNow(now + hour, now + 2 * hour, null));
    }
}
