package com.sonyericsson.kx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DynamicItemTest {

    private static int[][] sprites(int type, String text) {
        DynamicItem item = new DynamicItem();
        item.type = type;
        item.setStrMessage(text);
        return item.sprites;
    }

    @Test
    public void messageFacesAreFoundInOrderTheLongestFirstWithoutOverlap() {
        // "T_T  " (k 66) outruns "T_T " (k 20); "\^o^/ " is k 3, not its twin 43; ":D " is k 0.
        assertArrayEquals(new int[][] { { 1, 5, 66 }, { 6, 6, 3 }, { 12, 3, 0 } },
                sprites(4, "aT_T  \\^o^/ :D x"));
        // ":) " of a message is k 1; ":)" of a status is k 0 and ends where "love" can't follow.
        assertArrayEquals(new int[][] { { 0, 3, 1 } }, sprites(4, ":) love"));
        assertArrayEquals(new int[][] { { 0, 2, 0 }, { 3, 4, 5 } }, sprites(2, ":) love"));
    }

    @Test
    public void aTextWithoutFacesHasNoSprites() {
        assertNull(sprites(4, ":D"));
        assertNull(sprites(3, "plain text"));
        assertNull(sprites(1, null));
    }

    @Test
    public void theTimeIsShownAsMonthAndDay() {
        assertEquals("12-16", new TimeStamp("2026-12-16 21:05:12").toString());
    }
}
