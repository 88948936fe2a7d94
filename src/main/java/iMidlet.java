import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The game as the ad client sees it.
 */
public abstract class iMidlet extends MIDlet
{

    public iMidlet()
    {
        // The static methods work through the last instance constructed.
        instance = this;
    }

    /**
     * The ad client's start-up is over: show the game.
     */
    public abstract void startGame();

    public abstract void quit();

    /**
     * Shows again the game screen that was current before the ad client took the display.
     */
    public static void restoreScreen()
    {
        // gameScreen is whatever Midlet.show last set.
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

    public static String getVersion()
    {
        return instance.getAppProperty("MIDlet-Version");
    }

    public static String getAppName()
    {
        return instance.getAppProperty("MIDlet-Name");
    }

    /**
     * The score reported to the ad network: the best one.
     */
    public static int getScore()
    {
        // endGame keeps the table best first, so entry 0 is the best.
        return GameConstants.scores[0];
    }

    public boolean resumed;
    public static Displayable gameScreen;
    private static iMidlet instance;
}
