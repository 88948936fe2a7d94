import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: the glyphs side by side in one image, widths from GameConstants.charWidths.
 */
public final class BitmapFont
{

    public BitmapFont(String s)
    {
        try
        {
            image = Image.createImage(s);
        }
        catch(Exception exception) { }
        offsets = new int[GameConstants.charWidths.length];
        for(int i = 1; i < offsets.length; i++)
            offsets[i] = offsets[i - 1] + GameConstants.charWidths[i - 1];

    }

    private static int glyph(char c)
    {
        if(c >= '\u0410' && c <= '\u042F')
            return c - 1040;
        int i = chars.indexOf(c);
        return i < 0 ? -1 : i + 32;
    }

    /**
     * Draws s in capitals; anchor 1 centres it on x; bold draws it twice, a pixel apart.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor, boolean bold)
    {
        s = s.toUpperCase();
        int w = 0;
        for(int i = 0; i < s.length(); i++)
        {
            int k = glyph(s.charAt(i));
            w += k < 0 ? 6 : GameConstants.charWidths[k];
        }

        if(anchor == 1)
            x -= w / 2;
        for(int i = 0; i < s.length(); i++)
        {
            int k = glyph(s.charAt(i));
            if(k < 0)
            {
                x += 6;
                continue;
            }
            g.drawRegion(image, offsets[k], 0, GameConstants.charWidths[k], GameConstants.fontHeight, 0, x, y, 0);
            if(bold)
                g.drawRegion(image, offsets[k], 0, GameConstants.charWidths[k], GameConstants.fontHeight, 0, x + 1, y, 0);
            x += GameConstants.charWidths[k];
        }

    }

    // after \u0410..\u042F: digits, nine punctuation marks, A..Z, five more
    private static final String chars = "0123456789-?+.,:!()ABCDEFGHIJKLMNOPQRSTUVWXYZ'/%=*";
    private Image image;
    private int offsets[];
}
