/*
 * Runs the connection check twice: once with no server, expecting failure form 16 and a quit, then
 * after starting the server and relaunching, expecting success form 19.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectionTest extends Phone {

    /**
     * Both runs share this path; the caller checks which form follows Proceed.
     */
    private static void checkConnection() throws Exception {
        form(2);
        choose("More info");
        form(17);
        choose("Check Internet connection");
        form(14);
        choose("Proceed");
    }

    /** "Check Internet connection": form 16 without the server, form 19 with it. */
    @Test
    public void checkShowsFailureWithoutServerAndSuccessWithIt() throws Exception {
        secondLaunch();
        checkConnection();
        form(16);
        choose("Exit");
        waitQuit();

        startServer();
        launch();
        checkConnection();
        form(19);
        assertTrue(text(), text().contains("Congratulations, you have succesfully connected"));
    }
}
