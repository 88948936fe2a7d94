import static org.junit.Assert.*;

import org.junit.Test;

public class GateTest extends Phone {

    /** With no server, a launch after the first ends on "Unable to connect", whose Exit quits. */
    @Test
    public void laterLaunchWithoutServerEndsOnUnableToConnect() throws Exception {
        // No server is started, so login on this launch must fail.
        secondLaunch();
        register("ann", "pw", true);
        form(16);
        assertTrue(text(), text().contains("Unable to connect to PLAYNET system!"));
        choose("Exit");
        waitQuit();
    }
}
