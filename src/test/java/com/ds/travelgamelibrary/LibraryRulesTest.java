/*
 * Pins the arithmetic behind GameBoard scoring on regular and lockout boards, the Utils time
 * helpers and HighScore ordering. Each expected value is written out, so any change to a points
 * table or a time format shows up as a numeric mismatch.
 */
package com.ds.travelgamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The scoring, time and ranking rules the game screen rests on. */
public class LibraryRulesTest {

    @Test
    public void regularBoardScoresEachPositionByItsLevel() {
        GameBoard board = new GameBoard(7, 7, 1, Utils.GameCategory.SCAVENGER, false, true);
        board.setCurrentDisplayBoard(new int[] {0, 1, 2, 3, 4, 5, 6});
        // The sum lists the points for levels 0 to 6 as 0, 1, 2, 4, 6, 9, 0, so level 6 earns
        // nothing on this board.
        assertEquals(0 + 1 + 2 + 4 + 6 + 9 + 0, board.calculateScore());
        assertEquals(22, board.getScore());
        // Positions at the level or higher
        assertEquals(6, board.getNumPicsByLevel(1));
        // Levels 3, 4, 5 and 6 make four positions.
        assertEquals(4, board.getNumPicsByLevel(3));
    }

    @Test
    public void lockoutBoardScoresEachLockedPictureByItsStoredLevel() {
        GameBoard board = new GameBoard(5, 24, 2, Utils.GameCategory.SCAVENGER, true, true);
        int[] levels = {0, 1, 2, 3, 4};
        for (int pic = 0; pic < levels.length; pic++) {
            board.addLockedPic(100 + pic, levels[pic]);
        }
        // Stored levels 0 to 4 earn 1, 1, 2, 2 and 3, nine points in all.
        assertEquals(1 + 1 + 2 + 2 + 3, board.calculateScore());
        // Locked pictures whose stored level is level - 1
        assertEquals(1, board.getNumPicsByLevel(1));
        assertEquals(1, board.getNumPicsByLevel(5));
        board.removeLockedPic(104);
        // Removing the picture at stored level 4 takes off its 3 points: 9 - 3 = 6.
        assertEquals(6, board.calculateScore());
        assertEquals(0, board.getNumPicsByLevel(5));
    }

    @Test
    public void timeRemainingHoursMinutesAndStamps() {
        // 3725000 ms is 1 h 2 min 5 s and shows as hours:minutes; 125000 ms is 2 min 5 s and shows
        // as minutes:seconds, so the format switches below one hour.
        assertEquals("1:02", Utils.getTimeRemaining(0, 3725000));
        assertEquals("2:05", Utils.getTimeRemaining(0, 125000));
        // An end that comes before the start clamps to zero instead of going negative.
        assertEquals("0:00", Utils.getTimeRemaining(10, 5));
        assertEquals(1, Utils.getHours(0, 62 * 60000));
        assertEquals(2, Utils.getMinutes(0, 62 * 60000));
        assertEquals(0, Utils.getMinutes(10, 5));
        // Ninety minutes after a start of 1000 ms gives 1000 + 5400000.
        assertEquals(1000 + 90 * 60000, Utils.getVictoryTime(1000, 90));
        long now = System.currentTimeMillis();
        assertTrue(Utils.getTimeStamp(now).matches("\\d\\d:\\d\\d:\\d\\d"));
        // A time from today is stamped as a time, and one from three days back as a
        // slash-separated date.
        assertTrue(Utils.getTimeStamp(now - 3L * 24 * 3600000).matches("\\d\\d/\\d\\d/\\d\\d"));
    }

    @Test
    public void highScoresSortBestPointsPerHourFirst() {
        List<HighScore> scores = new ArrayList<HighScore>(Arrays.asList(
                new HighScore("B", 2.5f, 5), new HighScore("A", 10f, 1), new HighScore("C", 0f, 9)));
        // Points play no part in the order: C has the most points yet sorts last at 0 per hour.
        Collections.sort(scores);
        assertEquals(Arrays.asList("A", "B", "C"), Arrays.asList(scores.get(0).getName(), scores.get(1).getName(),
                scores.get(2).getName()));
    }
}
