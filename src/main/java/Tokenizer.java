/**
 * Splits a string into fields at one delimiter character, where a doubled delimiter stands for a
 * literal one. next returns the fields in order and null once the text is used up; after a
 * trailing delimiter it first returns one empty field. escape doubles each delimiter so a value
 * can be embedded as a single field.
 */
public final class Tokenizer
{

    public Tokenizer(String text1, char delim)
    {
        text = "";
        pos = 0;
        text = text1;
        delimiter = delim;
    }

    public static String escape(String s, char c)
    {
        if(s != null)
        {
            int i;
            for(int j = -2; (i = s.indexOf(c, j + 2)) >= 0; j = i)
                s = (new StringBuffer()).append(s.substring(0, i)).append(c).append(s.substring(i)).toString();

        }
        return s;
    }

    private static String unescape(String s, char c)
    {
        if(s != null)
        {
            int i = -1;
            String s1 = (new StringBuffer("")).append(c).append(c).toString();
            int j;
            while((j = s.indexOf(s1, i + 1)) >= 0) 
            {
                i = j;
                s = (new StringBuffer()).append(s.substring(0, j)).append(s.substring(j + 1)).toString();
            }
        }
        return s;
    }

    public final String next()
    {
        if(pos == -1 || text == null)
            return null;
        String s = null;
        int i = 0;
        int j;
        if((j = text.indexOf(delimiter, pos)) >= 0)
        {
            // a doubled delimiter is an escaped delimiter, not a separator
            for(; j >= 0 && text.length() - 1 > j && text.charAt(j + 1) == delimiter; i = 1)
                j = text.indexOf(delimiter, j + 2);

            // Example "a;;b;c": the loop skips the doubled pair, j lands on index 4, the field
            // "a;;b" is unescaped to "a;b" and pos moves to 5.
            if(j >= 0)
            {
                s = text.substring(pos, j);
                pos = j + 1;
            }
        }
        // With no delimiter left the rest of the text is the last field, and text is cleared so
        // later calls return null.
        if(j < 0)
        {
            s = text.substring(pos);
            pos = -1;
            text = null;
        }
        if(i != 0)
            s = unescape(s, delimiter);
        return s;
    }

    public String text;
    public int pos;
    public char delimiter;
}
