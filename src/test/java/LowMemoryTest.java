import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LowMemoryTest extends Phone {

    /** The low-memory map loads no layers and only objects 7..10, and draws only those objects. */
    @Test
    public void lowMemoryMapDrawsWithoutLayersAndSmallObjects() throws Exception {
        // Set before the title so the level loads in low-memory mode; the flag is static and stays
        // set.
        GameConstants.lowMemory = true;
        toTitle();
        key(FIRE);
        key(FIRE); // New game
        GameScreen game = (GameScreen) waitFor(GameScreen.class, -1);
        assertNull(Midlet.errorMessage);
        Image[] objects = (Image[]) field(game.map, "objectImages");
        assertNull(objects[2]); // level 0 has an object 2 in view
        assertNotNull(objects[7]);
        assertNull(field(game.map, "layerImages"));
        // Painting must not throw while object 2's image is null.
        game.paint(Image.createImage(240, 320).getGraphics()); // would draw the missing object 2
    }
}
