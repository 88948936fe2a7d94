import javax.microedition.lcdui.Canvas;

public final class KeyMapper
{

    public KeyMapper()
    {
    }

    public static int mapKey(int i, Canvas canvas)
    {
        if(canvas.getGameAction(i) == 5 || i == Midlet.exitSpecs)
            return keyRight;
        if(canvas.getGameAction(i) == 2 || i == Midlet.launchCount)
            return keyLeft;
        if(canvas.getGameAction(i) == 1 || i == Midlet.distributor)
            return keyUp;
        if(canvas.getGameAction(i) == 6 || i == Midlet.gprsHelpSpecs)
            return keyDown;
        if(i == keyFire || i == 53)
            return keyFire;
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
