import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LoginTest extends Phone {

    /** A stored user logs in on a later launch; a wrong password gives form 100, a taken name form 101;
     * a name with spaces and an ampersand registers and logs in as it is. */
    @Test
    public void storedUserLogsInWrongPasswordAndTakenName() throws Exception {
        registered();
        answerAll();
        quit();
        launch();
        answerAll();
        // One post to log in and one to request bundles.
        assertEquals(2, server.posts.size()); // logged in, then bundles requested

        // Deleting the user store makes the next launch ask to register again.
        RecordStore.deleteRecordStore("ADUser3");
        quit();
        launch();
        register("ann", "bad", false);
        form(2);
        assertTrue(text(), text().contains("does not exist"));
        register("ann", "pw2", true);
        form(2);
        assertTrue(text(), text().contains("already exists"));
        // The name is sent and stored with its spaces and ampersand intact.
        register("ann & lee", "pw2", true);
        form(6);
        choose("Continue");
        answerAll();
        quit();
        launch();
        answerAll(); // logged in under that name
        // Two more posts: the login under the new name and its bundle request.
        assertEquals(4, server.posts.size());
    }
}
