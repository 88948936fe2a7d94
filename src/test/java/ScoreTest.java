import static org.junit.Assert.*;

import org.junit.Test;

public class ScoreTest extends Phone {

    /** With a user stored: Exit shows a bundle, then quits; Send score reports the score (form 103) and comes back. */
    @Test
    public void exitThroughABundleThenSendScore() throws Exception {
        registered();
        answerAll();
        key(DOWN);
        // With a user stored, Exit is the fourth item down.
        title(4); // Exit
        key(FIRE); // Yes
        form(16); // a stored bundle
        answer();
        waitQuit();

        launch();
        answerAll();
        IntroScreen title = (IntroScreen) current();
        // Set directly, so the report must carry 42.
        GameConstants.scores[0] = 42;
        key(DOWN);
        assertEquals(20, MenuTest.state());
        title(1); // Send score
        assertEquals(15, MenuTest.state());
        key(FIRE); // Yes
        form(9);
        assertTrue(text(), text().contains("Your score is successfully saved") && text().contains("View ratings"));
        // The third doProc: registering, relaunching, then Send score.
        assertTrue((String) server.posts.get(2), ((String) server.posts.get(2)).contains("SCORE:42:"));
        choose("Continue");
        answerAll();
        assertSame(title, current());
    }
}
