/**
 * Holds the program's shared values and lookup tables as public static, non-final fields, so every
 * class reads and may rewrite one global copy at runtime; there is no logic here, and the public
 * constructor builds an instance that carries no state of its own.
 */
public final class GameConstants
{

    public GameConstants()
    {
    }

    public static int fontHeight = 12;
    public static int gridSize = 10;
    /**
     * 82 entries, all small positive widths, so valid indexes run from 0 to 81.
     */
    public static int charWidths[] = {
        14, 11, 11, 9, 12, 12, 16, 12, 12, 12, 
        10, 14, 15, 12, 13, 12, 12, 12, 11, 11, 
        14, 12, 12, 11, 14, 15, 11, 14, 13, 12, 
        18, 11, 8, 6, 8, 8, 8, 9, 9, 8, 
        9, 9, 6, 9, 8, 4, 4, 6, 6, 6, 
        6, 15, 11, 12, 13, 12, 11, 13, 12, 8, 
        11, 11, 9, 16, 14, 14, 13, 14, 13, 11, 
        12, 12, 12, 16, 13, 11, 12, 8, 10, 10, 
        10, 10
    };
    public static boolean lowMemory = false;
    public static boolean forceRedraw = false;
    public static int lineSpacing = 12;
    /**
     * Nine values symmetric about the 0 at index 4, so indexes 4+k and 4-k give equal and opposite
     * offsets: index 2 gives -9 and index 6 gives 9.
     */
    public static int offsetTable[] = {
        -15, -13, -9, -5, 0, 5, 9, 13, 15
    };
    public static int menuY = 60;
    public static int menuX = 55;
    public static int cursorOffsets[] = {
        0, 0, 25, 15, 25, 20, 0, 20, 0, 25
    };
    public static boolean soundOn = true;
    public static int itemSpacing[] = {
        8, 8, 8, 6, 10, 8, 6, 10, 8, 8, 
        6, 6, 6
    };
    public static int buttonWidths[] = {
        36, 35, 37, 32, 42, 48, 48, 44
    };
    /**
     * Eight entries, all starting at zero, the same count as buttonWidths; anything written here
     * lasts for the life of the loaded class.
     */
    public static int scores[] = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Ascending values whose gaps grow by one each step: 1, 2, then 3.
     */
    public static int levelIndex[] = {
        0, 1, 3, 6
    };
    /**
     * Thirteen entries, the same count as itemSpacing and as the rows of levelLayouts and
     * levelFlags.
     */
    public static int stepCounts[] = {
        50, 52, 50, 31, 34, 58, 54, 53, 47, 56, 
        50, 49, 57
    };
    public static int levelLayouts[][] = {
        {
            37, 30, 36, 54
        }, {
            63, 31, 49, 56
        }, {
            0, 45, 46, 48
        }, {
            56, 42, 40, 55
        }, {
            58, 42, 39, 50
        }, {
            42, 29, 40, 57
        }, {
            46, 26, 49, 53
        }, {
            54, 44, 51, 51
        }, {
            43, 29, 43, 48
        }, {
            51, 29, 36, 59
        }, {
            50, 41, 48, 49
        }, {
            43, 30, 43, 49
        }, {
            57, 36, 42, 56
        }
    };
    /**
     * Thirteen rows of four zeros, the same shape as levelLayouts.
     */
    public static int levelFlags[][] = {
        {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }, {
            0, 0, 0, 0
        }
    };
    public static int sectionOffsets[] = {
        0, 53, 121, 216, 43, 167
    };
    public static int screenLimit = 200;
    public static int topPadding = 20;
    public static int bottomPadding = 20;

}
