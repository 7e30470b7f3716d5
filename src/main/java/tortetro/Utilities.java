/*
 * Static helpers that pull one value out of a text message. Each finds a tag, reads from one
 * character past the tag's end up to the next terminator, and returns the text as a string, a
 * hexadecimal or decimal number, or a boolean. When the tag is absent, each returns a default
 * instead.
 */
package tortetro;

public class Utilities
{
    /**
     * The +1 skips one separator after the tag: for msg "id=42;", tag "id" and Term ";", the value
     * starts at 3 and ends at 5, giving "42". Returns "" without the tag; if no terminator
     * follows, substring throws.
     */
    public static String parseStringTag(String msg, String tag, String Term)
    {
        String strData = null;

        if (msg.indexOf(tag) != -1)
        {
            int ptr1 = msg.indexOf(tag);
            int ptr2 = msg.indexOf(Term, ptr1+tag.length()+1);
            strData = msg.substring(ptr1+tag.length()+1, ptr2);
        }
        else
        {
            strData = "";
        }
        return strData;
    }
    
    /**
     * Parses base 16, so "ff" gives 255; -1 is returned when the tag is absent.
     */
    public static int parseHexTag(String msg, String tag, String Term)
    {
        String parseData = null;
        int intData = 0;

        if (msg.indexOf(tag) != -1)
        {
            int ptr1 = msg.indexOf(tag);
            int ptr2 = msg.indexOf(Term, ptr1+tag.length()+1);
            parseData = msg.substring(ptr1+tag.length()+1, ptr2);
            intData = Integer.parseInt(parseData,16);
        }
        else
        {
            intData = -1;
        }
        return intData;
    }

    /**
     * Same lookup as parseHexTag but decimal, autoboxed to Integer; -1 when the tag is absent.
     */
    public static Integer parseIntegerTag(String msg, String tag, String Term)
    {
        int intData = 0;
        String parseData = null;

        if (msg.indexOf(tag) != -1)
        {
            int ptr1 = msg.indexOf(tag);
            int ptr2 = msg.indexOf(Term, ptr1+tag.length()+1);
            parseData = msg.substring(ptr1+tag.length()+1, ptr2);
            intData = Integer.parseInt(parseData);
        }
        else
        {
            intData = -1;
        }
        return intData;
    }

    public static boolean parseBooleanTag(String msg, String tag, String Term)
    {
        String parseData = null;
        boolean bFlg = false;

        if (msg.indexOf(tag) != -1)
        {
           int ptr1 = msg.indexOf(tag);
           int ptr2 = msg.indexOf(Term, ptr1+tag.length()+1);
            parseData = msg.substring(ptr1+tag.length()+1, ptr2);
            // A substring match, so any value containing "true" counts as true; a missing tag also
            // yields false.
            if (parseData.indexOf("true") != -1)
            {
                bFlg = true;
            }
            else
            {
                bFlg = false;
            }
        }
        return bFlg;
    }
}
