import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends Phone {

    static int state() throws Exception {
        return ((MenuScreen) field(current(), "menu")).state;
    }

    /** With no user stored a key opens menu 21; Help and About open, and the left soft key comes back. */
    @Test
    public void helpAndAboutOpenAndGoBack() throws Exception {
        toTitle();
        key(FIRE);
        // No user is stored, so the key opens menu 21, not 20.
        assertEquals(21, state());
        title(1);
        assertEquals(2, state());
        key(SOFT_LEFT);
        assertEquals(21, state());
        title(2);
        assertEquals(3, state());
        key(SOFT_LEFT);
        // The first goes back from About to 21; the second closes 21, a list.
        key(SOFT_LEFT);
        assertEquals(0, state()); // closed
        // Any key reopens the menu from the closed state.
        key(UP);
        assertEquals(1, state());
    }
}
