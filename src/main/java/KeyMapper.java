/*
 * Turns raw key codes into a small set of codes: directions by game action or Midlet keypad codes,
 * fire by -5 or key 5, the two soft keys by -202 and -203, and anything else becomes 0. Directions
 * are tested first, so they win over fire.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper
{

    public KeyMapper()
    {
    }

    public static int mapKey(int i, Canvas canvas)
    {
        if(canvas.getGameAction(i) == Canvas.RIGHT || i == Midlet.keypadRight)
            return keyRight;
        if(canvas.getGameAction(i) == Canvas.LEFT || i == Midlet.keypadLeft)
            return keyLeft;
        if(canvas.getGameAction(i) == Canvas.UP || i == Midlet.keypadUp)
            return keyUp;
        if(canvas.getGameAction(i) == Canvas.DOWN || i == Midlet.keypadDown)
            return keyDown;
        if(i == keyFire || i == Canvas.KEY_NUM5)
            return keyFire;
        // Either soft key code is returned unchanged; any other key maps to 0.
        return i != keySoftLeft ? i != keySoftRight ? 0 : keySoftRight : keySoftLeft;
    }

    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    public static int keyFire = -5;
    public static int keySoftLeft = -202;
    public static int keySoftRight = -203;

    static 
    {
        keyUp = 1;
        keyDown = 2;
        keyLeft = 3;
        keyRight = 4;
    }
}
