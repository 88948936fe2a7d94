/*
 * Runs each rule against the game's own classes after one emulator launch for the whole class. The
 * SaveBundle test writes to the RMS that launch provides and removes every bundle it stored, so it
 * ends with none listed.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: bundle choice and expiry, animation, wrapping, multi-tap, overlaps, fields. */
public class RulesTest extends Phone {

    /**
     * Waiting for the model form means the MIDlet has started before menuFont or RMS is used.
     */
    @BeforeClass
    public static void start() throws Exception {
        launch(); // RMS and fonts come with the emulator
        form(21);
    }

    /**
     * expiresIn counts from now, so a negative value gives a bundle that has already expired.
     */
    static SaveBundle bundle(long id, int slot, int lives, int priority, long expiresIn) {
        SaveBundle b = new SaveBundle();
        b.bundleId = id;
        b.slot = slot;
        b.lives = lives;
        b.priority = priority;
        b.expiresAt = System.currentTimeMillis() + expiresIn;
        b.records = "S:L:" + id;
        b.save(false);
        return b;
    }

    @Test
    public void bundlesLiveExpiredAndUsedUp() throws Exception {
        SaveBundle expired = bundle(1, 0, 3, 9, -1000);
        SaveBundle usedUp = bundle(2, 1, 0, 8, 60000);
        SaveBundle live = bundle(3, 2, -1, 1, 60000);
        // Priorities 9 and 8 lose to 1: the expired bundle and the one with 0 lives are passed
        // over, while -1 lives counts as live.
        assertEquals(3, SaveBundle.selectBundle(-1).bundleId);
        assertNull(SaveBundle.selectBundle(3));
        assertEquals(2, SaveBundle.countFreeSlots());
        assertEquals(3, SaveBundle.listBundles().size());
        live.remove(false); // kept: live
        expired.remove(false);
        usedUp.remove(false);
        assertEquals(1, SaveBundle.listBundles().size());

        SaveBundle replaced = bundle(4, 2, 1, 1, 60000); // a new bundle in the live one's slot
        live.answerCount = 5;
        live.save(true); // no longer there: not written
        assertEquals(4, SaveBundle.selectBundle(-1).bundleId);
        // The 5 set on the old object never reached the store, so bundle 4 keeps 0.
        assertEquals(0, SaveBundle.selectBundle(-1).answerCount);
        replaced.remove(true);
        // With nothing stored, listBundles gives null, not an empty Vector.
        assertNull(SaveBundle.listBundles());
    }

    @Test
    public void animationWaitsMovesOnAndLoops() {
        Image a = Image.createImage(1, 1), b = Image.createImage(1, 1);
        Animation item = new Animation();
        item.image = a;
        item.frames = new Vector();
        item.frames.addElement(a);
        item.frames.addElement(new Integer(100));
        item.frames.addElement(b);
        item.frames.addElement(new Integer(50));
        assertFalse(item.tick(60));
        // 60 + 60 = 120 ms passes a's 100, so b shows and 20 ms carry over.
        assertTrue(item.tick(60));
        assertSame(b, item.image);
        assertFalse(item.tick(20)); // 20 ms left over from the last call: 40 of 50
        // 40 + 20 = 60 ms passes b's 50, so it loops back to a.
        assertTrue(item.tick(20));
        assertSame(a, item.image);
    }

    @Test
    public void textWrapsAtSpacesAndKeepsALoneSpace() {
        int width = MenuCanvas.menuFont.stringWidth("Play more free");
        WrappedText text = new WrappedText("Play more free games", width);
        assertEquals("Play more free", text.getLine(0));
        assertEquals("games", text.getLine(1));
        assertEquals(" ", new WrappedText(" ", width).getLine(0));
        // A word wider than the line is broken, and each piece stays within the width.
        WrappedText word = new WrappedText("PLAYNETPLAYNETPLAYNET", width);
        assertTrue(word.size() > 1);
        assertTrue(MenuCanvas.menuFont.stringWidth(word.getLine(0)) <= width);
    }

    @Test
    public void multiTapCyclesLettersAndIntTakesDigits() {
        // Multi-tap gives lower case even after "A", and after the digit "2" it starts again at
        // "a"; an "int" field appends the digit instead.
        assertEquals("b", SoftKeyCanvas.nextKeyLetter("str", 2, "a"));
        assertEquals("b", SoftKeyCanvas.nextKeyLetter("str", 2, "A"));
        assertEquals("a", SoftKeyCanvas.nextKeyLetter("str", 2, "2"));
        assertEquals("s", SoftKeyCanvas.nextKeyLetter("str", 7, "r"));
        assertEquals("45", SoftKeyCanvas.nextKeyLetter("int", 5, "4"));
    }

    @Test
    public void rectanglesOverlapOnlyWhenTheyShareArea() {
        // Each rectangle is given as x, y, width, height; sharing one pixel at 9,9 overlaps, while
        // touching at x 10 or y 10 does not.
        assertTrue(GameUtil.overlaps(0, 0, 10, 10, 9, 9, 10, 10));
        assertFalse(GameUtil.overlaps(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(GameUtil.overlaps(0, 0, 10, 10, 0, 10, 10, 10));
        assertTrue(GameUtil.overlaps(5, 5, 2, 2, 0, 0, 240, 280));
    }

    @Test
    public void fieldsSplitAtADelimiterAtTheStartToo() {
        // A leading delimiter gives an empty first field.
        Tokenizer t = new Tokenizer(";a;b", ';');
        assertEquals("", t.next());
        assertEquals("a", t.next());
        assertEquals("b", t.next());
        assertNull(t.next());
        t = new Tokenizer("::x:y", ':'); // a doubled delimiter is one in the field
        assertEquals(":x", t.next());
        assertEquals("y", t.next());
    }
}
