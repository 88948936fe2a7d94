import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The title menu: states and their items from a states file, texts from a strings file.
 */
public abstract class MenuScreen
{

    public MenuScreen()
    {
    }

    /**
     * Reads the two files; the menu starts in state s (0: closed), wrap lets the selection go round at the ends.
     */
    public final void setup(Midlet owner, int s, String txt, String str, boolean wrap)
    {
        midlet = owner;
        wraps = wrap;
        try
        {
            ResourceReader reader = new ResourceReader(str);
            Tokenizer lines = new Tokenizer(reader.readString(), '\n');
            reader.close();
            String line;
            // Line i becomes text i. A 33rd line throws, and the catch below ends all loading.
            for(int i = 0; (line = lines.next()) != null; i++)
                texts[i] = line;

            reader = new ResourceReader(txt);
            lines = new Tokenizer(reader.readString(), '\n');
            reader.close();
            // a line a state: number, kind, then its items as text:action (a page's lines have no action)
            while((line = lines.next()) != null) 
            {
                if(line.length() == 0)
                    continue;
                Tokenizer words = new Tokenizer(line, ' ');
                int k = Integer.parseInt(words.next());
                stateList[k] = Integer.parseInt(words.next());
                // Counts the items as the number of spaces minus one for the kind: "5 1 3:6 4:7"
                // has three spaces, so n is 2.
                int n = -1;
                for(int i = line.indexOf(' '); i >= 0; i = line.indexOf(' ', i + 1))
                    n++;
                items[k] = new int[n];
                actions[k] = new int[n];
                String word;
                // The tokenizer is already past the number and the kind, so only items remain.
                for(int i = 0; (word = words.next()) != null; i++)
                {
                    int c = word.indexOf(':');
                    items[k][i] = Integer.parseInt(c < 0 ? word : word.substring(0, c));
                    // A word without a colon gets action -1, which choose treats as back.
                    actions[k][i] = c < 0 ? -1 : Integer.parseInt(word.substring(c + 1));
                }

            }
        }
        catch(Exception exception)
        {
            // States read before the error stay loaded; the rest stay unset.
            exception.printStackTrace();
        }
        // The panel is tall enough for six lines plus 8 px.
        height = 6 * font.getHeight() + 8;
        state = s;
    }

    public abstract void onEnter();

    public abstract void onDraw(Graphics g);

    public abstract void onExit();

    public final void setState(int s)
    {
        // onExit runs only when an open menu closes; onEnter runs on every move to an open state.
        if(s == 0 && state > 0)
            onExit();
        state = s;
        selected = 0;
        scrollStart = 0;
        if(s > 0)
            onEnter();
    }

    /**
     * key as KeyMapper maps it, code as the phone gave it.
     */
    public final void onKey(int key, int code)
    {
        int kind = stateList[state];
        // A question's item 0 is its title, so selection indexes start one later.
        int top = kind == 3 ? 1 : 0;
        int n = items[state].length - top;
        if(key == KeyMapper.keySoftLeft)
            back();
        else
        if(key == KeyMapper.keyUp || key == KeyMapper.keyDown)
        {
            int step = key == KeyMapper.keyUp ? -1 : 1;
            // A page scrolls instead of selecting, between 0 and n - 6: nine lines allow starts
            // 0..3, and under six lines the start stays 0.
            if(kind == backState)
                scrollStart = Math.max(0, Math.min(n - 6, scrollStart + step));
            else
            if(selected + step >= 0 && selected + step < n)
                selected += step;
            else
            if(wraps)
                selected = step > 0 ? 0 : n - 1;
        } else
        if(key == KeyMapper.keyFire || key == KeyMapper.keySoftRight && kind == 3)
        {
            // A page's lines have no actions to choose.
            if(kind != backState)
                choose(actions[state][selected + top]);
        }
    }

    // a list closes; a page or a question goes back to the main menu
    private void back()
    {
        // A list closes the menu; any other kind goes to state 20 with a stored user, or 21
        // without.
        setState(stateList[state] != 1 ? Midlet.userStored ? 20 : 21 : 0);
    }

    // 100 new game, 101 send the score, 102 leave the game, none: back; else a state
    private void choose(int action)
    {
        if(action == 100)
        {
            setState(0);
            GameScreen.score = 0;
            midlet.play(0);
        } else
        if(action == 101)
        {
            back();
            midlet.adController.resumeIfLoggedIn();
        } else
        if(action == 102)
            midlet.adController.showEventForm((byte)16);
        else
        if(action >= 0)
            setState(action);
        else
            back();
    }

    /**
     * Draws the state's panel (with its background if panel) and items; a question's first item is its title.
     */
    public final void draw(Graphics g, boolean panel)
    {
        int w = midlet.screenWidth - 20;
        int h = font.getHeight();
        if(panel)
        {
            g.setColor(shadowColor);
            g.fillRect(13, positionY + 3, w, height);
            g.setColor(panelColor);
            g.fillRect(10, positionY, w, height);
        }
        g.setFont(font);
        // Only a page scrolls; other kinds show their first six items.
        int first = stateList[state] == backState ? scrollStart : 0;
        for(int i = first; i < items[state].length && i < first + 6; i++)
        {
            int y = positionY + 4 + scrollOffset + (i - first) * h;
            // A page highlights nothing; on a question the highlight skips the title.
            boolean chosen = stateList[state] != backState && i == (stateList[state] == 3 ? selected + 1 : selected);
            if(chosen)
            {
                g.setColor(highlightColor);
                g.fillRect(12, y, w - 4, h);
            }
            String s = texts[items[state][i]];
            // An item with action 50 shows the score after its text.
            if(actions[state][i] == 50)
                s = s + GameScreen.score;
            g.setColor(chosen ? panelColor : shadowColor);
            // 17 is HCENTER | TOP, so the text is centred on the screen.
            g.drawString(s, midlet.screenWidth / 2, y, 17);
        }

        onDraw(g);
    }

    // kinds of state: 1 list, 2 page with a back key, 3 question
    public static int backState = 2;
    public int stateList[] = new int[22];
    public int state;
    public int positionY;
    public int height;
    public int panelColor;
    public int highlightColor;
    public int shadowColor;
    public int scrollOffset;
    public int scrollStart;
    private int items[][] = new int[22][];
    private int actions[][] = new int[22][];
    private String texts[] = new String[32];
    private int selected;
    private boolean wraps;
    private Midlet midlet;
    /**
     * System face, plain style, small size.
     */
    private static final Font font = Font.getFont(0, 0, 8);
}
