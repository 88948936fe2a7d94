import javax.microedition.lcdui.Canvas;

/**
 * Base of the game's own screens.
 */
public abstract class FullScreenCanvas extends Canvas
{

    public FullScreenCanvas()
    {
    }

    public final void setFullScreen(boolean flag)
    {
        setFullScreenMode(flag);
    }
}
