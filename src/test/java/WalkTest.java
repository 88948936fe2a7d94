/*
 * Plays all 13 levels by a breadth-first search over the map's cells, then presses one arrow key
 * per cell of the shortest path to a door. The static walked screen makes each search wait for the
 * next level's GameScreen. The test sums the steps saved under each level's stepCounts into the
 * score it expects after the ending.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest extends Phone {

    /** Walks the player the shortest way to the door of the level shown; returns the steps taken. */
    static GameScreen walked;

    static int walkToDoor() throws Exception {
        GameScreen game = (GameScreen) waitFor(GameScreen.class, -1);
        // Waits up to 100 × 50 ms for a GameScreen other than the one last walked, so a level
        // still shown is not searched twice.
        for (int i = 0; i < 100 && game == walked; ++i) {
            Thread.sleep(50);
            game = (GameScreen) waitFor(GameScreen.class, -1);
        }
        walked = game;
        GameMap map = game.map;
        int cols = map.cols;
        int[] from = new int[cols * map.rows];
        int[] queue = new int[from.length];
        int start = GameTest.at(game, "X") + GameTest.at(game, "Y") * cols;
        // from holds predecessor + 1, so 0 means unvisited; the start points at itself.
        from[start] = start + 1;
        int door = -1;
        queue[0] = start;
        for (int head = 0, tail = 1; head < tail && door < 0; ++head) {
            int c = queue[head];
            for (int d = -1; d <= 1; d += 2) {
                int[] next = {c + d, c + d * cols};
                for (int k = 0; k < 2; ++k) {
                    int n = next[k];
                    if (from[n] == 0 && !map.isSolid(n % cols, n / cols)) {
                        from[n] = c + 1;
                        queue[tail++] = n;
                        if (map.isDoorCell(n % cols, n / cols)) {
                            door = n;
                        }
                    }
                }
            }
        }
        int[] path = new int[from.length];
        int length = 0;
        // Follows predecessors back from the door, so path holds the cells in reverse and its
        // length is the step count.
        for (int c = door; c != start; c = from[c] - 1) {
            path[length++] = c;
        }
        for (int i = length - 1, c = start; i >= 0; c = path[i--]) {
            int d = path[i] - c;
            // A difference of ±1 is a column step and ±cols is a row step; with 20 columns, going
            // from 45 to 65 gives 20 and so DOWN.
            key(d == 1 ? GameTest.RIGHT : d == -1 ? GameTest.LEFT : d > 0 ? DOWN : UP);
        }
        return length;
    }

    /** Every door leads on within its level's steps; after level 12 the ending scrolls by, the score goes in
     *  the table and the title opens at Game over; Send score then reports that score. */
    @Test
    public void allLevelsThenTheEndingThenSendScore() throws Exception {
        registered();
        answerAll();
        key(DOWN);
        key(FIRE); // New game
        int score = 0;
        for (int level = 0; level < 13; ++level) {
            int steps = walkToDoor();
            assertTrue("level " + level, steps <= GameConstants.stepCounts[level]);
            // Steps under the level's count add to the score: 30 allowed and 22 taken adds 8.
            score += GameConstants.stepCounts[level] - steps;
        }
        GameScreen ending = (GameScreen) waitFor(GameScreen.class, -1);
        for (int i = 0; i < 100 && ending == walked; ++i) {
            Thread.sleep(50);
            ending = (GameScreen) waitFor(GameScreen.class, -1);
        }
        assertEquals(1, Midlet.roomPicture(ending.map.roomId));
        waitFor(IntroScreen.class, -1);
        assertEquals(9, MenuTest.state());
        assertEquals(score, GameConstants.scores[0]);

        key(SOFT_LEFT);
        assertEquals(20, MenuTest.state());
        title(1); // Send score
        key(FIRE); // Yes
        form(9);
        String post = (String) server.posts.get(server.posts.size() - 1);
        assertTrue(post, post.contains("SCORE:" + score + ":"));
    }
}
