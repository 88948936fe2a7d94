import static org.junit.Assert.*;

import org.junit.Test;

public class TypingTest extends Phone {

    /** Multi-tap in the registration form; an empty field keeps the form open with that field selected. */
    @Test
    public void multiTapCaseDeleteAndEmptyField() throws Exception {
        secondLaunch();
        MenuCanvas form = form(2);
        choose("User name");
        type("22"); // a, then b on the same key
        Thread.sleep(1600); // after a second without keys, the key's letters start again
        type("2");
        soft(0); // ABC
        // After ABC, key 3 gives an upper-case D.
        type("3");
        assertEquals("baD", form.findItemByName("uname").text);
        soft(1); // Delete
        assertEquals("ba", form.findItemByName("uname").text);
        choose("Continue");
        // The empty password keeps the form open.
        assertSame(form, current());
        assertSame(form.findItemByName("upass"), selected());
    }
}
