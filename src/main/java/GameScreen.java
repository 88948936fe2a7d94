/*
 * Plays one level as a walk over a grid of cells or, for rooms past the tile levels, scrolls once
 * across an ending picture. A non-null timer marks the ending: keys other than the left soft key
 * are then ignored and paint only scrolls. Each move spends a step; reaching a door adds the
 * unused steps to the static score and asks the Midlet for the next level, while running out of
 * steps ranks the score and returns to the title.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * The screen that plays a level of the map; after the last level, the picture room of the ending.
 */
public final class GameScreen extends FullScreenCanvas
{

    public GameScreen(Midlet owner, int i)
    {
        midlet = owner;
        level = i;
        setFullScreen(true);
        // Rooms from 13 on are picture rooms (roomPicture gives 1 for 13), so no level file is
        // read for them.
        if(Midlet.roomPicture(level) > 0)
        {
            map = new GameMap(0, 0, level);
            // the ending scrolls across the picture once
            timer = new Timer();
            timer.schedule(new TimerTask() {

                public final void run()
                {
                    // Runs on the timer's thread every 50 ms, moving 4 pixels a tick and clamping
                    // so the view's right edge stops at the room's right edge.
                    scrollX += 4;
                    if(scrollX >= Midlet.roomWidth - Midlet.clipW)
                    {
                        scrollX = Midlet.roomWidth - Midlet.clipW;
                        timer.cancel();
                        endGame();
                    }
                    repaint();
                }

            }, 50L, 50L);
            return;
        }
        try
        {
            // cols, rows, the cells row by row, then the objects as type, x, y; the player first
            ResourceReader reader = new ResourceReader((new StringBuffer()).append("/levels/level").append(level).append(".dat").toString());
            map = new GameMap(reader.readByte(), reader.readByte(), level);
            for(int y = 0; y < map.rows; y++)
            {
                for(int x = 0; x < map.cols; x++)
                    map.cells[x][y] = reader.readByte();

            }

            map.objectCount = reader.readByte();
            map.allocObjects();
            for(int k = 0; k < map.objectCount; k++)
                map.setObject(k, reader.readByte(), reader.readByte(), reader.readByte());

            reader.close();
        }
        catch(Exception exception)
        {
            Midlet.errorMessage = (new StringBuffer()).append("error in level").append(level).toString();
            // the screen shows the error: an empty map, with the player at the corner
            if(map == null)
                map = new GameMap(0, 0, level);
            // Guarantees an objX[0] for the player lines below, even when the file failed before
            // its objects were read.
            if(map.objectCount < 1)
            {
                map.objectCount = 1;
                map.allocObjects();
            }
        }
        // Objects hold pixel positions, so dividing by tileSize gives the player's cell.
        playerX = map.objX[0] / Midlet.tileSize;
        playerY = map.objY[0] / Midlet.tileSize;
    }

    public final void keyPressed(int i)
    {
        int key = KeyMapper.mapKey(i, this);
        if(key == KeyMapper.keySoftLeft)
        {
            if(timer != null)
                timer.cancel();
            leave((byte)1);
            return;
        }
        if(timer != null)
            return;
        // Left gives -1 and right +1; any other key gives 0, so a key with no direction returns
        // below without moving.
        int dx = key != KeyMapper.keyLeft ? key != KeyMapper.keyRight ? 0 : 1 : -1;
        int dy = key != KeyMapper.keyUp ? key != KeyMapper.keyDown ? 0 : 1 : -1;
        if(dx == 0 && dy == 0 || map.isSolid(playerX + dx, playerY + dy))
            return;
        playerX += dx;
        playerY += dy;
        steps++;
        map.setObject(0, map.objType[0], playerX, playerY);
        // Each of the four layers shifts (k+1) pixels a cell against the move; clipW is added
        // before the modulo so the result stays in 0..clipW-1, e.g. shift 0, dx 1, k 3 gives
        // clipW-4.
        for(int k = 0; k < 4; k++)
            Midlet.layerShift[k] = (Midlet.layerShift[k] - dx * (k + 1) + Midlet.clipW) % Midlet.clipW;

        if(map.isDoorCell(playerX, playerY))
        {
            // The steps left over are the level's bonus; score is static, so it carries into the
            // next level's screen.
            score += GameConstants.stepCounts[level] - steps;
            midlet.play(level + 1);
            return;
        }
        // Checked after the door test, so reaching a door on the last step still goes on to the
        // next level.
        if(steps >= GameConstants.stepCounts[level])
        {
            endGame();
            return;
        }
        repaint();
    }

    /**
     * The game is over: the score goes in the table, best first, and the title shows it.
     */
    private void endGame()
    {
        int scores[] = GameConstants.scores;
        int i = scores.length - 1;
        // Keeps the table best first by insertion: with {50, 30, 10} and 40, 30 moves down a place
        // and 40 lands at index 1. A score equal to the last one is not entered.
        if(score > scores[i])
        {
            for(; i > 0 && scores[i - 1] < score; i--)
                scores[i] = scores[i - 1];

            scores[i] = score;
        }
        leave((byte)50);
    }

    private void leave(byte action)
    {
        // Images go before startGame builds a new title screen, which then gets the action.
        map.releaseImages();
        midlet.startGame();
        midlet.intro.handleAction(action);
    }

    public final void paint(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if(timer != null)
        {
            map.drawMap(g, scrollX, 0);
            return;
        }
        // the view follows the player
        int x = Math.max(0, Math.min(Midlet.mapWidth - Midlet.clipW, playerX * Midlet.tileSize + Midlet.tileSize / 2 - Midlet.clipW / 2));
        int y = Math.max(0, Math.min(Midlet.mapHeight - Midlet.clipH, playerY * Midlet.tileSize + Midlet.tileSize / 2 - Midlet.clipH / 2));
        map.drawMap(g, x, y);
        g.setClip(0, 0, getWidth(), getHeight());
        try
        {
            // Steps left, then the score, centred at the top.
            Midlet.font.drawString(g, (new StringBuffer()).append(GameConstants.stepCounts[level] - steps).append("   ").append(score).toString(), getWidth() / 2, 4, 1, false);
        }
        catch(Exception exception) { }
        if(Midlet.errorMessage != null)
        {
            g.setColor(0xffffff);
            g.drawString(Midlet.errorMessage, 2, getHeight() - GameConstants.bottomPadding, 0);
        }
    }

    /**
     * Static so it survives from one level's screen to the next.
     */
    public static int score;
    public GameMap map;
    private Midlet midlet;
    private int level;
    private int steps;
    private int playerX;
    private int playerY;
    private int scrollX;
    private Timer timer;
}
