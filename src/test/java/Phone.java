import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode, started as game.jad starts it, and presses its keys.
 * Each test class runs in a JVM of its own; RMS lasts as long as the JVM, over relaunches.
 */
public abstract class Phone {

    /**
     * Codes as the emulator's display takes them; type sends characters instead, whose codes are
     * MIDP's digit key codes.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -202;
    static AdServer server;

    static void startServer() throws Exception {
        // The same port and folder that AdServer.main uses by default; the server stays up for the
        // whole JVM and collects every doProc body in posts.
        server = AdServer.start(8765, new File("stubs/bundles"));
    }

    static void launch() {
        // Only the first launch in a JVM starts the emulator. Later launches restart the MIDlet in
        // the running emulator, so RMS written before is still there.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "--propertiesjad", "game.jad", "Midlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
    }

    /** The first launch: a model chosen, then the title. */
    static void toTitle() throws Exception {
        launch();
        // Form 21 is the model form, shown only while no model is stored; a later launch goes
        // straight to form 2 (see StartTest).
        form(21);
        choose("Nokia 6300");
        choose("Proceed");
        waitFor(IntroScreen.class, -1);
    }

    /** A launch after the first, with no user stored. */
    static void secondLaunch() throws Exception {
        toTitle();
        // Quitting here stores the run, so the next launch counts as the second.
        quit();
        launch();
    }

    /** A new user registered on a second launch, and Continue: the server's bundles are requested. */
    static void registered() throws Exception {
        // Must run before launch so that the registration's requests reach a server.
        startServer();
        secondLaunch();
        register("ann", "pw", true);
        // Form 6 is the one shown after a successful registration.
        form(6);
        choose("Continue");
    }

    /** Exit from the title's menu; answers the bundles shown before the game quits. */
    static void quit() throws Exception {
        key(DOWN);
        // A stored user adds Send score to the menu, which moves Exit one item further down.
        title(Midlet.userStored ? 4 : 3); // Exit
        key(FIRE); // Yes
        // Bounded at 100 × 50 ms; each bundle (form 16) shown before the quit is answered, and
        // waitQuit then fails if the game is still running.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof Midlet; ++i) {
            if (current() instanceof MenuCanvas && ((MenuCanvas) current()).screenType == 16) {
                answer();
            }
            Thread.sleep(50);
        }
        waitQuit();
    }

    /** Answers the bundle form shown: fills its field, then Continue. */
    static void answer() throws Exception {
        Animation age = ((MenuCanvas) current()).findItemByName("age");
        // Only some bundle forms have an age field; "30" is what StatsTest expects to see
        // reported.
        if (age != null) {
            age.text = "30";
        }
        choose("Continue");
    }

    /** Answers the bundles shown until the title shows. */
    static void answerAll() throws Exception {
        for (int i = 0; i < 200 && !(current() instanceof IntroScreen); ++i) {
            // Any screen type divisible by 4 counts, so form 16 is answered here too.
            if (current() instanceof MenuCanvas && ((MenuCanvas) current()).screenType % 4 == 0) { // 4, 8: bundles
                answer();
            }
            Thread.sleep(50);
        }
        // After up to 10 s of answering, waitFor gives another 10 s, then fails with the screen's
        // text.
        waitFor(IntroScreen.class, -1);
    }

    /** On the title's open menu: moves down n items and selects. */
    static void title(int n) throws Exception {
        for (int i = 0; i < n; ++i) {
            key(DOWN);
        }
        key(FIRE);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the display shows a cls (a MenuCanvas of that screen type, unless type is -1). */
    static Displayable waitFor(Class cls, int type) throws Exception {
        // At most 200 × 50 ms, about 10 s.
        for (int i = 0; i < 200; ++i) {
            Displayable d = current();
            // The cast runs only when a type is given, so a type other than -1 needs cls to be a
            // MenuCanvas.
            if (cls.isInstance(d) && (type == -1 || ((MenuCanvas) d).screenType == type)) {
                // Lets the screen finish the events queued while it appeared, before the caller
                // presses anything.
                sync();
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + cls.getName() + " " + type + ", but " + current() + " " + text());
    }

    static MenuCanvas form(int type) throws Exception {
        return (MenuCanvas) waitFor(MenuCanvas.class, type);
    }

    static void waitQuit() throws Exception {
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof Midlet; ++i) {
            Thread.sleep(50);
        }
        if (MIDletBridge.getCurrentMIDlet() instanceof Midlet) {
            throw new AssertionError("the game did not quit");
        }
    }

    /** Waits until the emulator's events so far are handled. */
    static void sync() throws Exception {
        final Object done = new Object();
        // The lock is taken before callSerially, so the runnable cannot notify until wait has
        // released it; a notify sent earlier would be lost.
        synchronized (done) {
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            // Returns after 5 s even if the runnable never ran.
            done.wait(5000);
        }
    }

    static void key(int code) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        sync();
        if (current() instanceof MenuCanvas) {
            Thread.sleep(160); // a form moves its selection at most every 150 ms
        }
    }

    /** Presses a form's soft key: 0 the first one set, 1 the second. */
    static void soft(int index) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(current());
        // Commands are taken in the order they were added; an index past the last one throws from
        // elementAt.
        display().commandAction((Command) v.elementAt(index), current());
        sync();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class, not by its
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Animation selected() throws Exception {
        return (Animation) field(current(), "selectedItem");
    }

    /** Moves down the form to the item whose first line starts with caption and selects it. */
    static void choose(String caption) throws Exception {
        // At most 60 moves down from the current selection.
        for (int i = 0; i < 60; ++i) {
            Animation item = selected();
            // Only the start of the first line is compared, so the first item going down that
            // begins with the caption wins.
            if (item != null && item.lines.size() > 0 && item.lines.getLine(0).startsWith(caption)) {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no item " + caption + " in " + text());
    }

    /** The texts of the current form's items. */
    static String text() throws Exception {
        StringBuffer s = new StringBuffer();
        // Empty for any screen that is not a form.
        if (current() instanceof MenuCanvas) {
            Vector items = (Vector) field(current(), "items");
            for (int i = 0; i < items.size(); ++i) {
                WrappedText lines = ((Animation) items.elementAt(i)).lines;
                for (int k = 0; k < lines.size(); ++k) {
                    s.append(lines.getLine(k)).append(' ');
                }
            }
        }
        return s.toString();
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); ++i) {
            // A char sent as a key code is its Unicode value, which MIDP uses for the digit keys
            // ('2' is 50).
            key(keys.charAt(i));
        }
    }

    /** Fills the registration form and continues. */
    static void register(String name, String pass, boolean newUser) throws Exception {
        form(2);
        MenuCanvas form = (MenuCanvas) current();
        // The fields are set directly rather than typed; TypingTest covers typing.
        form.findItemByName("uname").text = name;
        form.findItemByName("upass").text = pass;
        if (newUser) {
            choose("New user");
        }
        choose("Continue");
    }

    static String rms(String name) throws Exception {
        try {
            // Opens without creating the store; a missing store or record 1 gives null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            String s = new String(rs.getRecord(1), "UTF-8");
            rs.closeRecordStore();
            return s;
        } catch (Exception e) {
            return null;
        }
    }
}
