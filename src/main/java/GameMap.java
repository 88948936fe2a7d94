/*
 * Holds one room's tile grid and objects, loads the pictures the room needs and draws the visible
 * part. A room that Midlet.roomPicture gives a positive number for is shown as one image; any
 * other room is drawn from a ten-column sprite sheet, parallax layers and object images. The
 * constructor writes sizes and sheet offsets into static Midlet fields that drawMap, drawTile and
 * drawObjects read back, so it must run before drawing. Object arrays come from allocObjects,
 * sized by objectCount, and must exist before setObject or drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{

    /**
     * cells is indexed [col][row] and starts all zero, which drawTile treats as empty. Load errors
     * are not thrown; they set Midlet.errorMessage with i1, the number of layer and object steps
     * begun so far.
     */
    public GameMap(int cols, int rows, int room)
    {
        layerImages = null;
        objectImages = null;
        roomImage = null;
        solid = new byte[] {
            0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 
            1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 
            1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 
            0, 1, 0, 0, 0, 0, 1, 1, 0, 0, 
            0, 0, 0, 0
        };
        this.cols = cols;
        this.rows = rows;
        roomId = room;
        cells = new byte[cols][rows];
        int i1 = 0;
        try
        {
            if(Midlet.roomPicture(roomId) > 0)
            {
                roomImage = Image.createImage((new StringBuffer()).append("/images/room").append(Midlet.roomPicture(roomId)).append(".png").toString());
                Midlet.roomHeight = roomImage.getHeight();
                Midlet.roomWidth = roomImage.getWidth();
            } else
            {
                sheetImage = Image.createImage("/images/sprites.png");
                // The sheet holds ten tiles per row, so a 160-pixel-wide sheet gives a 16-pixel
                // tile.
                Midlet.tileSize = sheetImage.getWidth() / 10;
                Midlet.doubleTile = Midlet.tileSize * 2;
                Midlet.tileSize12 = Midlet.tileSize * 12;
                // Precomputes the sheet offset of tiles 0 to 99; with a 12-pixel tile, tile 23
                // sits at x 36, y 24.
                for(int i = 0; i < 100; i++)
                {
                    Midlet.tileSheetY[i] = (byte)(Midlet.tileSize * (i / 10));
                    Midlet.tileSheetX[i] = (byte)(Midlet.tileSize * (i - i / 10 * 10));
                }
                // Low-memory mode loads no layers and leaves layerImages null; drawMap then paints
                // dots instead.
                if(!GameConstants.lowMemory)
                {
                    layerImages = new Image[4];
                    Midlet.layerHeights = new int[4];
                    for(int i = 0; i < 4; i++)
                    {
                        i1++;
                        layerImages[i] = Image.createImage((new StringBuffer()).append("/images/layer").append(Midlet.layerIndices[Midlet.roomLayerSet[room]][i]).append(".png").toString());
                        Midlet.layerHeights[i] = layerImages[i].getHeight();
                    }

                }
                objectImages = new Image[11];
                Midlet.objectWidths = new int[11];
                Midlet.objectHeights = new int[11];
                for(int i = 0; i < 11; i++)
                {
                    i1++;
                    // In low-memory mode only object types 7 to 10 are loaded; the rest stay null
                    // and drawObjects skips them, while i1 still counts the skipped types.
                    if(GameConstants.lowMemory)
                    {
                        if(i < 7 || i > 10)
                            continue;
                    }
                    objectImages[i] = Image.createImage((new StringBuffer()).append("/images/object").append(i).append(".png").toString());
                    Midlet.objectWidths[i] = objectImages[i].getWidth();
                    Midlet.objectHeights[i] = objectImages[i].getHeight();
                }

            }
            // Map size in pixels, from the grid size times the tile size.
            Midlet.mapWidth = cols * Midlet.tileSize;
            Midlet.mapHeight = rows * Midlet.tileSize;
        }
        catch(Exception exception)
        {
            Midlet.errorMessage = (new StringBuffer()).append("error in map img").append(i1).toString();
        }
    }

    /**
     * Drops the image references so the memory can be reclaimed; each step has its own guard
     * because layerImages or objectImages may be null depending on how the constructor ran.
     */
    public final void releaseImages()
    {
        try
        {
            sheetImage = null;
        }
        catch(Exception exception) { }
        try
        {
            for(int i = 0; i < 4; i++)
                layerImages[i] = null;

        }
        catch(Exception exception1) { }
        try
        {
            for(int j = objectImages.length - 1; j >= 0; j--)
                objectImages[j] = null;

        }
        catch(Exception exception2) { }
        try
        {
            roomImage = null;
        }
        catch(Exception exception3) { }
        System.gc();
    }

    /**
     * i and j are the view's left and top edge in map pixels. A room picture is centred vertically
     * with black bands above and below and scrolled by i; objects are drawn only in the tile path.
     */
    public final void drawMap(Graphics g, int i, int j)
    {
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        int k2 = 0;
        int l2 = 0;
        g.setClip(Midlet.clipX, Midlet.clipY, Midlet.clipW, Midlet.clipH);
        if(Midlet.roomPicture(roomId) > 0)
        {
            g.setColor(0);
            g.fillRect(Midlet.clipX, Midlet.clipY, Midlet.clipW, (Midlet.clipH - Midlet.roomHeight) / 2);
            g.fillRect(Midlet.clipX, Midlet.clipY + (Midlet.clipH - Midlet.roomHeight) / 2 + Midlet.roomHeight, Midlet.clipW, (Midlet.clipH - Midlet.roomHeight) / 2 + 1);
            g.drawRegion(roomImage, i, 0, Midlet.roomWidth - i, Midlet.roomHeight, 0, Midlet.clipX, Midlet.clipY + (Midlet.clipH - Midlet.roomHeight) / 2, 0);
        } else
        {
            g.setClip(Midlet.clipX, Midlet.clipY, Midlet.clipW, Midlet.clipH);
            if(GameConstants.lowMemory)
            {
                g.setColor(0);
                g.fillRect(Midlet.clipX, Midlet.clipY, Midlet.clipW, Midlet.clipH);
                // Low-memory backdrop of 100 points in ten grey shades, ten points per shade, from
                // 100 up to 190, placed at dotX and dotY plus 127.
                for(int i2=0; i2<10; i2++)
                {
                    g.setColor(100 + i2 * 10, 100 + i2 * 10, 100 + i2 * 10);
                    for(int i3=i2 * 10; i3<i2 * 10 + 10; i3++)
                        g.drawLine(Midlet.dotX[i3] + 127, Midlet.dotY[i3] + 127, Midlet.dotX[i3] + 127, Midlet.dotY[i3] + 127);

                }

            } else
            {
                // A layer with a non-zero shift wraps horizontally: with clipW 176 and shift 40,
                // source x 0 to 136 is drawn at clipX+40 and source x 136 to 176 at clipX.
                for(int i2=0; i2<4; i2++)
                    if(Midlet.layerShift[i2] == 0)
                        g.drawImage(layerImages[i2], Midlet.clipX, GameConstants.sectionOffsets[Midlet.layerIndices[Midlet.roomLayerSet[roomId]][i2]] + Midlet.clipY, 0);
                    else
                    {
                        g.drawRegion(layerImages[i2], 0, 0, Midlet.clipW - Midlet.layerShift[i2], Midlet.layerHeights[i2], 0, Midlet.layerShift[i2] + Midlet.clipX, GameConstants.sectionOffsets[Midlet.layerIndices[Midlet.roomLayerSet[roomId]][i2]] + Midlet.clipY, 0);
                        g.drawRegion(layerImages[i2], Midlet.clipW - Midlet.layerShift[i2], 0, Midlet.layerShift[i2], Midlet.layerHeights[i2], 0, Midlet.clipX, GameConstants.sectionOffsets[Midlet.layerIndices[Midlet.roomLayerSet[roomId]][i2]] + Midlet.clipY, 0);
                    }

            }
            // walk the visible tiles row by row; the first row and column may be partial
            j1 = j / Midlet.tileSize;
            // k1 is the pixel offset into the top row and i1 the height of it still shown; with
            // tileSize 16 and j 20, row 1 starts at offset 4 and shows 12 pixels.
            k1 = j % Midlet.tileSize;
            i1 = Midlet.tileSize - k1;
            l1 = Midlet.clipH;
            do
            {
                k = i / Midlet.tileSize;
                l = i % Midlet.tileSize;
                k2 = Midlet.tileSize - l;
                l2 = Midlet.clipW;
                do
                {
                    // The destination is the clip origin plus the pixels already covered, clipW -
                    // l2 across and clipH - l1 down.
                    drawTile(g, k, j1, Midlet.clipW - l2 + Midlet.clipX, Midlet.clipH - l1 + Midlet.clipY, l, k1, k2, i1);
                    l2 -= k2;
                    k++;
                    k2 = Midlet.tileSize;
                    // After the first partial tile each width is a whole tile clipped to what
                    // remains, so the last column may also be partial; rows below follow the same
                    // rule.
                    k2 = l2 < k2 ? l2 : k2;
                    l = 0;
                } while(l2 > 0);
                l1 -= i1;
                j1++;
                i1 = Midlet.tileSize;
                i1 = l1 < i1 ? l1 : i1;
                k1 = 0;
            } while(l1 > 0);
            drawObjects(g, i, j);
        }
    }

    /**
     * A cell value v draws sheet tile v-1 and 0 draws nothing; srcX and srcY start inside the tile
     * for partial edges. Coordinates beyond the grid throw and are skipped silently, so the view
     * can reach past the map.
     */
    private void drawTile(Graphics g, int col, int row, int x, int y, int srcX, int srcY, int w, int h)
    {
        try
        {
            if(cells[col][row] > 0)
                g.drawRegion(sheetImage, srcX + Midlet.tileSheetX[cells[col][row] - 1], srcY + Midlet.tileSheetY[cells[col][row] - 1], w, h, 0, x, y, 0);
        }
        catch(Exception exception) { }
    }

    /**
     * Looks the cell value up in the solid table; coordinates outside the grid or values outside
     * the table report not solid.
     */
    public final boolean isSolid(int col, int row)
    {
        try
        {
            return solid[cells[col][row]] == 1;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Stores the position in pixels from tile coordinates, using the tile size the constructor
     * set.
     */
    public final void setObject(int object, int type, int col, int row)
    {
        objX[object] = col * Midlet.tileSize;
        objY[object] = row * Midlet.tileSize;
        objType[object] = (byte)type;
    }

    /**
     * Must follow setting objectCount; calling it again replaces the arrays and discards placed
     * objects.
     */
    public final void allocObjects()
    {
        objX = new int[objectCount];
        objY = new int[objectCount];
        objType = new byte[objectCount];
    }

    /**
     * Screen position is map position minus the view origin plus the clip origin; an object is
     * drawn only when GameUtil.overlaps reports its box against the view.
     */
    private void drawObjects(Graphics g, int viewX, int viewY)
    {
        for(int i1=0; i1<objectCount; i1++)
        {
            if(GameConstants.lowMemory && (objType[i1] < 7 || objType[i1] > 10))
                continue;
            if(GameUtil.overlaps(objX[i1], objY[i1], Midlet.objectWidths[objType[i1]], Midlet.objectHeights[objType[i1]], viewX, viewY, Midlet.clipW, Midlet.clipH))
                drawObject(g, i1, objX[i1] - viewX + Midlet.clipX, objY[i1] - viewY + Midlet.clipY);
        }

    }

    private void drawObject(Graphics g, int object, int x, int y)
    {
        g.drawImage(objectImages[objType[object]], x, y, 0);
    }

    /**
     * Cell values 67 to 70 inclusive count as door cells; coordinates outside the grid give false.
     */
    public final boolean isDoorCell(int col, int row)
    {
        try
        {
            return cells[col][row] >= 67 && cells[col][row] <= 70;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    public int cols;
    public int rows;
    public int objectCount;
    public int objX[];
    public int objY[];
    public byte objType[];
    public byte cells[][];
    private Image sheetImage;
    private Image layerImages[];
    private Image objectImages[];
    private Image roomImage;
    /**
     * Indexed by cell value; an entry of 1 marks that value as solid.
     */
    private byte solid[];
    public int roomId;
}
