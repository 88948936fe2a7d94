/*
 * Shows the intro screen's three images and, once it exists, a main menu driven by key presses.
 * The menu is built on demand by createMenu, on the first key press or on handleAction, and its
 * state decides both what is drawn and how keys are handled. While the owner's loadingLevel flag
 * is set, keys are ignored and paint shows only a loading screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen extends FullScreenCanvas
{

    /**
     * An image load failure is swallowed and leaves that image and any later ones null, which
     * paint then skips. Also caches whether a stored user exists, which picks the menu's first
     * state.
     */
    public IntroScreen(Midlet owner)
    {
        pendingAction = -1;
        introImage = null;
        copyImage = null;
        backImage = null;
        menu = null;
        midlet = owner;
        try
        {
            introImage = Image.createImage("/images/intro.png");
            copyImage = Image.createImage("/images/copy.png");
            backImage = Image.createImage("/images/back.png");
        }
        catch(Exception exception) { }
        Midlet.userStored = AdController.hasStoredUser();
    }

    public final void releaseImages()
    {
        try
        {
            introImage = null;
            copyImage = null;
            backImage = null;
        }
        catch(Exception exception) { }
    }

    private void createMenu()
    {
        // The instance initializer loads the menu from "mainmenu.txt" and "mainmenu.str" and sets
        // its colours; the enter, draw and exit hooks do nothing.
        menu = new MenuScreen() {
            {
                setup(IntroScreen.this.midlet, 0, "mainmenu.txt", "mainmenu.str", false);
                panelColor = 15204262;
                scrollOffset = 0;
                scrollStart = 0;
                highlightColor = 3754553;
                shadowColor = 1973790;
            }
            public final void onEnter(){}
            public final void onDraw(Graphics g){}
            public final void onExit(){}
        };
        menu.setState(1);
        // Places the menu above the menu bar with a 10-pixel gap.
        menu.positionY = midlet.screenHeight - menu.height - Midlet.menuBarHeight - 10;
    }

    public final void keyPressed(int i)
    {
        if(midlet.loadingLevel)
            return;
        // The first key only creates the menu: state 20 when a stored user exists, 21 otherwise,
        // or a pending state, which is used once and reset to -1.
        if(menu == null)
        {
            createMenu();
            if(pendingAction == -1)
            {
                if(Midlet.userStored)
                    menu.setState(20);
                else
                    menu.setState(21);
            } else
            {
                menu.setState(pendingAction);
                pendingAction = -1;
            }
            refresh();
            return;
        }
        // State 0 means the menu is closed; a key then reopens it at state 1 instead of being
        // handled.
        if(menu.state > 0)
        {
            int i1 = KeyMapper.mapKey(i, this);
            menu.onKey(i1, i);
        } else
        {
            menu.setState(1);
        }
        refresh();
    }

    public final void refresh()
    {
        repaint();
    }

    public final void paint(Graphics g)
    {
        // Full-screen mode is set on the first paint and again whenever forceRedraw is on; the
        // size is passed to the midlet only once.
        if(!laidOut || GameConstants.forceRedraw)
        {
            setFullScreen(true);
            if(!laidOut)
                midlet.setSize(getWidth(), getHeight());
            laidOut = true;
        }
        if(midlet.loadingLevel)
        {
            drawLoading(g);
            return;
        }
        if(GameConstants.lowMemory)
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if(introImage != null)
            g.drawImage(introImage, 0, 0, 0);
        if(copyImage != null)
            g.drawImage(copyImage, (midlet.screenWidth - 240) / 2, midlet.screenHeight - 14, 0);
        if(menu != null && backImage != null && menu.state > 0)
        {
            menu.draw(g, true);
            // backImage holds two halves: the top one is drawn bottom-left when the current state
            // maps to backState, the bottom one bottom-right in states 14 and 15.
            if(menu.stateList[menu.state] == MenuScreen.backState)
                g.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight() / 2, 0, 2, midlet.screenHeight - 2 - backImage.getHeight() / 2, 0);
            else
            if(menu.state == 14 || menu.state == 15)
                g.drawRegion(backImage, 0, backImage.getHeight() / 2, backImage.getWidth(), backImage.getHeight() / 2, 0, midlet.screenWidth - 2 - backImage.getWidth(), midlet.screenHeight - 2 - backImage.getHeight() / 2, 0);
        }
    }

    /**
     * With a menu present the state is set without a repaint; otherwise the menu is created and
     * set to the action, except that action 50 opens state 9.
     */
    public final void handleAction(byte action)
    {
        if(menu != null)
        {
            menu.setState(action);
            return;
        }
        if(action != 50)
        {
            createMenu();
            menu.setState(action);
            refresh();
        } else
        {
            createMenu();
            menu.setState(9);
            refresh();
        }
    }

    public static byte getMenuId()
    {
        return 7;
    }

    private void drawLoading(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        try
        {
            Midlet.font.drawString(g, "LOADING...", getWidth() / 2, (getHeight() - GameConstants.fontHeight) / 2, 1, false);
        }
        catch(Exception exception) { }
    }

    private boolean laidOut;
    public Midlet midlet;
    private byte pendingAction;
    private Image introImage;
    private Image copyImage;
    private Image backImage;
    private MenuScreen menu;
}
