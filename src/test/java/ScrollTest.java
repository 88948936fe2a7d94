import static org.junit.Assert.*;

import org.junit.Test;

public class ScrollTest extends Phone {

    /** A long form scrolls with down, and a held key goes on scrolling. */
    @Test
    public void heldKeyScrollsLongForm() throws Exception {
        secondLaunch();
        register("ann", "pw", true);
        form(16);
        choose("Setup GPRS-Internet");
        MenuCanvas help = form(18);
        display().keyPressed(DOWN);
        Thread.sleep(1000);
        display().keyReleased(DOWN);
        int scrolled = ((Integer) field(help, "scrollY")).intValue();
        assertTrue("scrolled " + scrolled, scrolled >= 40);
        Thread.sleep(400);
        assertEquals(scrolled, ((Integer) field(help, "scrollY")).intValue()); // released: it stops
    }
}
