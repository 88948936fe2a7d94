/*
 * Builds a MenuCanvas from bundle text made of ';'-separated records. Each record is a
 * ':'-separated list whose first character picks the kind of menu entry. parse creates the canvas
 * first and feeds every non-empty record to handleRecord. It may then add a per-locale default
 * record and a view-link record before activating the canvas. Images named in records come from
 * loadImage, which tries a record store, then the JAR, then a fixed fallback picture, and record
 * failures are logged one record at a time so the rest still load.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BundleLoader
{

    /**
     * Builds the menu from raw record text with no saved bundle behind it.
     */
    public BundleLoader(String s, iMidlet iMidlet1, AdController controller, byte byte0)
    {
        parse(s, null, iMidlet1, controller, byte0);
    }

    /**
     * Builds the menu from a saved bundle; its records field is the text that gets parsed.
     */
    public BundleLoader(SaveBundle savebundle, iMidlet iMidlet1, AdController controller, byte byte0)
    {
        parse(savebundle.records, savebundle, iMidlet1, controller, byte0);
    }

    /**
     * The canvas is created before any record is read because every handleRecord branch writes
     * into menu. When a bundle is given, its records replace s. An exception outside the
     * per-record guard, such as s being null, is printed and leaves menu.activate() uncalled.
     */
    private void parse(String s, SaveBundle savebundle, iMidlet iMidlet1, AdController controller, byte byte0)
    {
        String s1;
        try
        {
            menu = new MenuCanvas(savebundle, this, iMidlet1, controller, byte0);
            if(savebundle != null)
                s = savebundle.records;
            // Tokenizer yields an empty string after a trailing ';', which the length check below
            // skips.
            for(Tokenizer tokenizer = new Tokenizer(s, ';'); (s1 = tokenizer.next()) != null;)
                try
                {
                    if(s1.length() > 0)
                        handleRecord(s1);
                }
                catch(Exception exception)
                {
                    AdController.log((new StringBuffer()).append("wrong record").append(s1).toString());
                }

            // Unless mode byte0 is 0, a record list with neither a ":+exit" nor a ":+return"
            // action gets the locale's default item; localeIndex selects the entry of
            // defaultRecords.
            if(s.indexOf(":+exit") < 0 && s.indexOf(":+return") < 0 && byte0 != 0)
                handleRecord(defaultRecords[controller.localeIndex]);
            // Modes 4, 8 and 16 skip the view-link item; for every other mode the locale's spec is
            // handled without its final character.
            if(byte0 != 4 && byte0 != 8 && byte0 != 16)
                handleRecord(AdController.viewLinkSpecs[controller.localeIndex].substring(0, AdController.viewLinkSpecs[controller.localeIndex].length() - 1));
            menu.activate();
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
    }

    /**
     * Reads the alignment letter at index 2, which is the first character of the second field when
     * the tag is one character: 'C' gives 1, 'R' gives 2, anything else 0, so "N:C:..." returns 1.
     */
    private static int alignOf(String s)
    {
        if(s.charAt(2) == 'C')
            return 1;
        return s.charAt(2) != 'R' ? 0 : 2;
    }

    /**
     * Looks for a record store named "image3" plus the name and decodes its record 1; if that
     * throws, loads the name as a JAR resource, and if the image is still null loads "/frx.png".
     * Returns null only when all three attempts fail.
     */
    private static Image loadImage(String s)
    {
        String s1 = (new StringBuffer()).append("image3").append(s).toString();
        RecordStore recordstore = null;
        Image image;
        try
        {
            recordstore = RecordStore.openRecordStore(s1, false);
            byte abyte0[] = recordstore.getRecord(1);
            image = Image.createImage(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception6)
        {
            image = null;
            AdController.log((new StringBuffer()).append("Error occured (loading image from rms) ").append(s).toString());
            AdController.log("lets try to load it from jar");
            try
            {
                image = Image.createImage(s);
            }
            catch(Exception exception7)
            {
                AdController.log("Loading image failed. Ignore this record");
            }
        }
        if(image == null)
            try
            {
                image = Image.createImage("/frx.png");
            }
            catch(Exception exception8) { }
        return image;
    }

    /**
     * Dispatches one record on its first character; the first next() call consumes the tag field,
     * so each branch starts at the second field. Exceptions from missing fields or bad numbers are
     * caught here, logged with the whole record and the record is skipped.
     */
    private void handleRecord(String s)
    {
        Tokenizer tokenizer = new Tokenizer(s, ':');
        tokenizer.next();
        try
        {
            switch(s.charAt(0))
            {
            case 'A':
            {
                String s0 = tokenizer.next();
                tokenizer.next();
                menu.setSoftKeys(s0, tokenizer.next());
                break;
            }

            // Trace "N:C:Continue:A:OK:+exit": "C" is skipped, s6 is "Continue", the 'A' field is
            // present, s12 is "OK" and s14 is "+exit", giving addItem(14, 1, "Continue", "+exit",
            // null, "", "", "OK").
            case 'S':
            case 'N':
            case 'Q':
            {
                tokenizer.next();
                String s6 = tokenizer.next();
                String s10;
                if((s10 = tokenizer.next()) != null && s10.charAt(0) == 'A')
                {
                    int kind = 11;
                    if(s.charAt(0) == 'Q')
                        kind = 13;
                    else
                    if(s.charAt(0) == 'N')
                        kind = 14;
                    String s12 = tokenizer.next();
                    AdController.log((new StringBuffer()).append(s6).append(" ").append(kind).toString());
                    String s14 = tokenizer.next();
                    menu.addItem(kind, alignOf(s), s6, s14, null, "", "", s12);
                } else
                {
                    // Without a following field that starts with 'A', the entry is added as kind
                    // 11 whatever its tag.
                    menu.addItem(11, alignOf(s), s6, "", null, "", "", "");
                }
                break;
            }

            // The second and third fields reach addItem in swapped order, as its seventh and sixth
            // arguments.
            case 'T':
            {
                String s7 = tokenizer.next();
                String s11 = tokenizer.next();
                String s13 = tokenizer.next();
                menu.addItem(12, 0, s7, "", null, s13, s11, "");
                break;
            }

            // The second field is skipped and the third names the image. With an 'A' field the
            // fourth field becomes the last addItem argument and the fifth the fourth argument, as
            // kind 13; otherwise kind 10 carries only the image.
            case 'I':
            {
                tokenizer.next();
                Image image = loadImage(tokenizer.next());
                String s8;
                if((s8 = tokenizer.next()) != null && s8.charAt(0) == 'A')
                {
                    String s15 = tokenizer.next();
                    menu.addItem(13, alignOf(s), "", tokenizer.next(), image, "", "", s15);
                } else
                {
                    menu.addItem(10, alignOf(s), "", "", image, "", "", "");
                }
                break;
            }

            case 'G':
                menu.setBackgroundImage(loadImage(tokenizer.next()));
                break;

            case 'H':
                menu.addTextItem(tokenizer.next());
                break;

            // Fields are a text whose first character is passed on, two decimal integers and an
            // image name; a non-numeric field throws NumberFormatException and the catch below
            // drops the record.
            case 'D':
                String s1 = tokenizer.next();
                int j = Integer.parseInt(tokenizer.next());
                int k = Integer.parseInt(tokenizer.next());
                Image image2 = loadImage(tokenizer.next());
                menu.addAnimationFrame(s1.charAt(0), j, k, image2);
                break;

            // Up to twelve hexadecimal fields fill ai in order and missing ones stay 0; a
            // thirteenth field overruns the array, so the record is logged as incorrect and no
            // colours are set.
            case 'C':
                int l = 0;
                int ai[] = new int[12];
                String s9;
                for(; (s9 = tokenizer.next()) != null; l++)
                    ai[l] = Integer.parseInt(s9, 16);

                menu.setColors(ai[0], ai[1], ai[2], ai[3], ai[4], ai[5], ai[6], ai[7], ai[8], ai[9], ai[10], ai[11]);
                break;

            case 'L':
                String s2 = tokenizer.next();
                String s3 = tokenizer.next();
                String s4 = tokenizer.next();
                String s5 = tokenizer.next();
                // The third and fifth fields after the tag are joined with '#' into one string.
                String s16 = (new StringBuffer()).append(s4).append("#").append(tokenizer.next()).toString();
                menu.addItem(16, 0, s3, s16, null, s2, s5, "");
                break;

            default:
                AdController.log((new StringBuffer()).append("Unhandled Tag <").append(s.charAt(0)).append(">").toString());
                break;
            }
        }
        catch(Exception exception)
        {
            AdController.log((new StringBuffer()).append("ERROR: Incorrect bundle record <").append(s).append(">").toString());
            exception.printStackTrace();
        }
    }

    /**
     * One default record per locale, indexed by controller.localeIndex; each is an 'N' entry with
     * 'C' alignment, an 'A' field and the "+exit" action.
     */
    private static final String defaultRecords[] = {
        "N:C:\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C:A:OK:+exit", "N:C:Continue:A:OK:+exit"
    };
    public MenuCanvas menu;

}
