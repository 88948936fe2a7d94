import static org.junit.Assert.*;

import org.junit.Test;

public class WrongPackageTest extends Phone {

    /** A doProc answered U:-1 shows form 104, and Continue goes on to the game. */
    @Test
    public void unknownUserOnDoProcShowsWrongPackage() throws Exception {
        startServer();
        secondLaunch();
        register("ann", "pw", true);
        form(6);
        // The new server binds the same port, so the old one must stop first; it starts with no
        // users, so its doProc answers U:-1.
        server.server.stop(0);
        startServer(); // a server that does not know ann
        choose("Continue");
        form(4);
        assertTrue(text(), text().contains("Wrong package received"));
        choose("Continue");
        waitFor(IntroScreen.class, -1);
    }
}
