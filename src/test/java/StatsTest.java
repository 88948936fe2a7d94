import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StatsTest extends Phone {

    /** A bundle's answers and followed links (its SMS) are counted and reported on the next doProc. */
    @Test
    public void answersAndSmsAreReportedOnNextLaunch() throws Exception {
        File log = new File("target/sms.log");
        log.delete();
        registered();
        form(4);
        choose("Hints by SMS");
        // Following the link sends its SMS before the form is answered.
        assertEquals("5555 HINT\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        answer();
        answerAll();
        quit();
        launch(); // the stored user logs in and reports
        answerAll();
        // The second doProc, sent by the relaunch, carries the counts.
        String report = (String) server.posts.get(1);
        assertTrue(report, report.contains("B:1:2:1:poll#1|age#30|;"));
    }
}
