import static org.junit.Assert.*;

import org.junit.Test;

public class RegisterTest extends Phone {

    /** Second launch: a new user registered, bundles requested, stored and shown, then the title. */
    @Test
    public void newUserGetsBundlesShownThenTheTitle() throws Exception {
        startServer();
        secondLaunch();
        register("ann", "pw", true);
        form(6);
        assertTrue(text(), text().contains("Congratulations! You have just registered"));
        choose("Continue");
        form(4);
        // The first doProc, sent after registering; REQB:3 asks for three bundles.
        String post = (String) server.posts.get(0);
        assertTrue(post, post.contains("SCORE:0:H=") && post.contains("REQB:3;") && post.contains(":en:"));
        assertTrue(text(), text().contains("New levels every week")); // the live bundle of highest priority
        assertNotNull(rms("ADBundle31"));
        assertNotNull(rms("image30"));
        answerAll();
        // The second bundle listed is the one answered through answerAll.
        assertTrue(((SaveBundle) SaveBundle.listBundles().elementAt(1)).answerCount >= 1); // answered
    }
}
