import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class GameTest extends Phone {

    static final int LEFT = -3, RIGHT = -4;

    static int at(GameScreen game, String axis) throws Exception {
        // Reads the private playerX or playerY by reflection.
        return ((Integer) field(game, "player" + axis)).intValue();
    }

    /** From New game: walls stop the player, 2/4/6/8 move a cell, running out of steps ends at Game over;
     * the left soft key leaves a game for the title's menu; a level file missing shows its error. */
    @Test
    public void wallsStopAndRunningOutOfStepsEndsTheGame() throws Exception {
        toTitle();
        key(FIRE);
        key(FIRE); // New game
        GameScreen game = (GameScreen) waitFor(GameScreen.class, -1);
        assertEquals(1, at(game, "X")); // level 0 starts at (1, 5), a wall on its right
        assertEquals(5, at(game, "Y"));
        key(RIGHT);
        // The keypad's 6 is stopped by the same wall as the right key.
        key('6');
        assertEquals(1, at(game, "X"));
        key('2');
        assertEquals(4, at(game, "Y"));
        // The player object is stored in pixels, one row up.
        assertEquals(4 * Midlet.tileSize, game.map.objY[0]);
        // Step 1 was the '2' above. These walk between rows 4 and 5 and leave exactly one step.
        for (int i = 1; i < GameConstants.stepCounts[0] - 1; ++i) {
            key(i % 2 == 1 ? '8' : '2');
        }
        assertSame(game, current());
        key(DOWN); // the last step
        waitFor(IntroScreen.class, -1);
        assertEquals(9, MenuTest.state()); // Game over

        key(SOFT_LEFT);
        key(FIRE); // New game
        waitFor(GameScreen.class, -1);
        key(SOFT_LEFT); // leaves for the title's menu
        waitFor(IntroScreen.class, -1);
        assertEquals(1, MenuTest.state());

        // The level file is renamed away so the read fails. The finally puts it back and clears
        // the static message, so later tests see neither.
        File level = new File(Midlet.class.getResource("/levels/level0.dat").toURI());
        File away = new File(level.getPath() + ".away");
        assertTrue(level.renameTo(away));
        try {
            key(FIRE); // New game
            waitFor(GameScreen.class, -1);
            assertEquals("error in level0", Midlet.errorMessage);
            key(SOFT_LEFT);
            waitFor(IntroScreen.class, -1);
        } finally {
            away.renameTo(level);
            Midlet.errorMessage = null;
        }
    }
}
