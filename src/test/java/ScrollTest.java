import static org.junit.Assert.*;

import org.junit.Test;

public class ScrollTest extends Phone {

    static int timers() {
        int n = 0;
        // Threads named "Timer-" are those of java.util.Timer by default; each counts once.
        for (Object t : Thread.getAllStackTraces().keySet()) {
            n += ((Thread) t).getName().startsWith("Timer-") ? 1 : 0;
        }
        return n;
    }

    /** A long form scrolls with down, and a held key goes on scrolling, also on a form shown again;
     * a form left stops its timer. */
    @Test
    public void heldKeyScrollsLongForm() throws Exception {
        secondLaunch();
        MenuCanvas registration = form(2);
        int threads = timers();
        choose("More info");
        form(17);
        choose("Back");
        assertSame(registration, form(2));
        // Gives the form that was left time to end its timer thread.
        Thread.sleep(300);
        assertEquals(threads, timers()); // the form left stopped its timer
        int before = ((Integer) field(registration, "scrollY")).intValue();
        display().keyPressed(DOWN);
        // Held for 350 ms, so the key repeats rather than moving just once.
        Thread.sleep(350);
        display().keyReleased(DOWN);
        assertTrue(((Integer) field(registration, "scrollY")).intValue() - before >= 20); // held: more than one step

        register("ann", "pw", true);
        form(16);
        choose("Setup GPRS-Internet");
        MenuCanvas help = form(18);
        display().keyPressed(DOWN);
        Thread.sleep(1000);
        display().keyReleased(DOWN);
        int scrolled = ((Integer) field(help, "scrollY")).intValue();
        assertTrue("scrolled " + scrolled, scrolled >= 40);
        // 400 ms after release, scrollY must not have moved.
        Thread.sleep(400);
        assertEquals(scrolled, ((Integer) field(help, "scrollY")).intValue()); // released: it stops
    }
}
