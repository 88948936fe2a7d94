import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class LinksTest extends Phone {

    /** A +more link opens the next form and its Back comes back; an http link asks, and Yes quits. */
    @Test
    public void moreLinkBackAndHttpLink() throws Exception {
        secondLaunch();
        MenuCanvas registration = form(2);
        choose("More info");
        form(17);
        choose("Back");
        assertSame(registration, form(2));
        choose("User agreement");
        waitFor(Alert.class, -1);
        // No keeps the same registration form object.
        soft(1); // No
        assertSame(registration, form(2));
        choose("User agreement");
        waitFor(Alert.class, -1);
        // Yes opens the link, which quits.
        soft(0); // Yes
        waitQuit();
    }
}
