import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SmsTest extends Phone {

    /** Form 18, reached from "Setup GPRS-Internet" on form 16: "send SMS" sends "70" to 4444. */
    @Test
    public void gprsHelpSendsTheSms() throws Exception {
        File log = new File("target/sms.log");
        // Deleted so that the file holds only the SMS this test sends.
        log.delete();
        secondLaunch();
        register("ann", "pw", true);
        form(16);
        choose("Setup GPRS-Internet");
        form(18);
        choose("send SMS");
        assertEquals("4444 70\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        assertEquals(18, form(18).screenType); // the form stays
    }
}
