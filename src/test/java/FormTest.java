import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FormTest extends Phone {

    /** A bundle's G: background and D: frames animate, and its A: record is a soft key; a form of one item selects it. */
    @Test
    public void bundleAnimatesAndHasItsSoftKey() throws Exception {
        registered();
        MenuCanvas bundle = form(4);
        Animation background = (Animation) field(bundle, "background");
        Image first = background.image;
        // Waits up to 20 * 50 = 1000 ms for a change expected at 400 ms.
        for (int i = 0; i < 20 && background.image == first; ++i) {
            Thread.sleep(50); // the frame changes after 400 ms
        }
        assertNotSame(first, background.image);
        choose("New levels"); // a text item: the soft key is the bundle's own
        bundle.findItemByName("age").text = "30";
        soft(0); // Skip
        assertNotSame(bundle, current());

        answerAll();
        SaveBundle one = RulesTest.bundle(9, 0, 1, 99, 60000);
        one.records = "N:C:Got it:A:OK:+exit";
        // With update, this writes only if its slot already holds a bundle with the same id.
        one.save(true);
        key(DOWN);
        title(4); // Exit
        // The stored bundle is shown before the game exits.
        key(FIRE); // Yes: the stored bundle shows first
        MenuCanvas only = form(16);
        assertEquals("Got it ", text());
        key(FIRE);
        assertNotSame(only, current());
    }
}
