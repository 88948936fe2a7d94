import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FormTest extends Phone {

    /** A bundle's G: background and D: frames animate, and its A: record is a soft key. */
    @Test
    public void bundleAnimatesAndHasItsSoftKey() throws Exception {
        registered();
        MenuCanvas bundle = form(4);
        Animation background = (Animation) field(bundle, "background");
        Image first = background.image;
        for (int i = 0; i < 20 && background.image == first; ++i) {
            Thread.sleep(50); // the frame changes after 400 ms
        }
        assertNotSame(first, background.image);
        choose("New levels"); // a text item: the soft key is the bundle's own
        bundle.findItemByName("age").text = "30";
        soft(0); // Skip
        assertNotSame(bundle, current());
    }
}
