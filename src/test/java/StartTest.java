import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Phone {

    /** First launch: loading screen, model form, title; quitting saves the run time; the next launch is the second. */
    @Test
    public void firstLaunchAsksTheModelThenTheNextCountsAsSecond() throws Exception {
        launch();
        form(21);
        choose("SonyEricsson K750i");
        choose("Proceed");
        waitFor(IntroScreen.class, -1);
        assertEquals("SonyEricsson K750i", rms("ADModel3"));
        key(DOWN); // the main menu opens
        title(3); // Exit
        key(FIRE); // Yes
        waitQuit();
        // Stored as "time:launches".
        String[] runtime = rms("ADRuntime3").split(":");
        assertEquals("1", runtime[1]);
        assertTrue(Long.parseLong(runtime[0]) > 1);

        launch();
        form(2); // a later launch: no model form, the registration form
        // The count goes up on launch, before any quit.
        assertTrue(rms("ADRuntime3").endsWith(":2"));
    }
}
