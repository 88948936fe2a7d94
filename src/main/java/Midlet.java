/*
 * Entry point of the game. The first startApp creates and starts the ad controller, which later
 * calls startGame to show the title; later calls only restore the last screen. Also holds the
 * layout the screens share: the clip from setSize, tile and map sizes, layer data and random dots.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class Midlet extends iMidlet
{

    public Midlet()
    {
    }

    public final void startApp()
    {
        if(adController == null)
        {
            // Only created once; a later startApp means the app is resuming.
            adController = new AdController(this);
            adController.start();
        } else
        {
            restoreScreen();
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean flag)
    {
    }

    public final void startGame()
    {
        resumed = true;
        // The font is loaded once, but each call builds a new title screen.
        if(font == null)
            font = new BitmapFont("/images/font.png");
        intro = new IntroScreen(this);
        show(intro);
    }

    public final void quit()
    {
        // The run time is recorded before the MIDlet ends.
        AdController.accumulateRunTime();
        notifyDestroyed();
    }

    public final void show(Displayable displayable)
    {
        // Remembered so restoreScreen can bring it back after the ad client.
        gameScreen = displayable;
        Display.getDisplay(this).setCurrent(displayable);
    }

    public final void setSize(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
        clipX = 0;
        clipY = GameConstants.topPadding;
        clipW = w;
        // The play area is the screen less both paddings: e.g. height 160 with paddings 20 and 10
        // leaves clipH 130.
        clipH = h - GameConstants.topPadding - GameConstants.bottomPadding;
    }

    /**
     * Loads a level (the title shows LOADING... meanwhile) and plays it.
     */
    public final void play(int level)
    {
        loadingLevel = true;
        show(intro);
        // The title is repainted at once, so LOADING... shows before the slow load below.
        intro.refresh();
        intro.serviceRepaints();
        // The images of the old map and of the title are released before the new level loads its
        // own.
        if(game != null)
            game.map.releaseImages();
        intro.releaseImages();
        game = new GameScreen(this, level);
        loadingLevel = false;
        show(game);
    }

    /**
     * The picture of a picture room, 0 for a tile room.
     */
    public static int roomPicture(int room)
    {
        // Room 12 gives 0 and room 13 gives 1; GameScreen treats any value above 0 as the ending.
        return room < 13 ? 0 : room - 12;
    }

    public static int keypadRight = Canvas.KEY_NUM6;
    public static int keypadLeft = Canvas.KEY_NUM4;
    public static int keypadUp = Canvas.KEY_NUM2;
    public static int keypadDown = Canvas.KEY_NUM8;
    public int screenWidth;
    public int screenHeight;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static int menuBarHeight = 20;
    // a user is stored with the ad network
    public static boolean userStored;
    public boolean loadingLevel;
    public static BitmapFont font;
    // layer set of each room, layer images of each set
    public static int roomLayerSet[] = {
        0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 
        1, 2, 0
    };
    public static int layerIndices[][] = {
        {
            0, 1, 2, 3
        }, {
            0, 4, 2, 3
        }, {
            0, 1, 5, 3
        }
    };
    public static int layerShift[] = new int[4];
    public static int dotX[] = new int[100];
    public static int dotY[] = new int[100];
    public static byte tileSheetY[] = new byte[100];
    public static byte tileSheetX[] = new byte[100];
    public static int tileSize;
    public static int doubleTile;
    public static int tileSize12;
    public static int roomWidth;
    public static int roomHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int layerHeights[];
    public static int objectWidths[];
    public static int objectHeights[];
    public static String errorMessage;
    public AdController adController;
    public IntroScreen intro;
    public GameScreen game;

    static 
    {
        Random random = new Random();
        for(int i = 0; i < 100; i++)
        {
            // nextInt can be negative, so each coordinate lies in -127..127.
            dotX[i] = random.nextInt() % 128;
            dotY[i] = random.nextInt() % 128;
        }
    }
}
