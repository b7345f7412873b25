/*
 * Splits a string into an ordered list of pieces. Each piece is either plain text or a tagged
 * section written as %key{body}key%, where the key is any run of characters other than { and %, so
 * keys such as s(rhino) work. The constructor fills parts once. getParts filters the pieces by
 * type, printOriginal joins them back into a string and size counts them. A tag whose closing
 * marker is missing makes the constructor throw.
 */
package com.zenriza.environment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseGenTag {

    /**
     * One piece of the expression: code is the body or the plain text, and type is either "text"
     * or the tag's key.
     */
    class TagPart
    {

        String code;

        String type;

        @Override
        public String toString()
        {
            // Text pieces print as they are, and tagged pieces are wrapped in their markers again.
            return type == "text" ? code : "%" + type + "{" + code + "}" + type + "%";
        }

        public TagPart(String code, String type)
        {
            this.code = code;
            this.type = type;
        }

    }

    /**
     * Pieces in input order. No empty text piece is added between two adjacent tags, or before a
     * tag that starts the string.
     */
    List<TagPart> parts = new ArrayList<>();
    
    /**
     * Splits the expression into plain text parts and %keyword{...}keyword% tagged parts.
     * 
     * @throws Exception if a tag has no matching closing tag
     */
    public ParseGenTag(String expression) throws Exception
    {
        String startPattern = "%[^{%]+\\{";
        Pattern pDeb = Pattern.compile(startPattern);
        Matcher mDeb = pDeb.matcher(expression);
        // End of the latest closing marker; text between it and the next opening marker becomes a
        // text piece.
        int precEnd = 0;
        // Text after the latest closing marker, or null when that tag ends the string; only the
        // value left by the last tag is used after the loop.
        String endPart = null;
        boolean find = false;
        while (mDeb.find())
        {
            find = true;
            int iDeb = mDeb.start();
            int iFin = mDeb.end();
            if (iDeb > precEnd)
            {
                parts.add(new TagPart(expression.substring(precEnd, iDeb), "text"));
            }
            // The key lies between the leading % and the {, so %x{ gives x.
            String keyWord = expression.substring(iDeb+1, iFin-1);
            String rest = iFin < expression.length() ? expression.substring(iFin) : "";
            String endKeyWord = "}" + keyWord + "%";
            // The first later occurrence of the closing marker ends the tag, so a body cannot
            // contain that marker.
            int index = rest.indexOf(endKeyWord);
            // For " hi %x{ a }x% b", the opening %x{ spans 4 to 7, rest is " a }x% b" and }x% is
            // found at 3, so precEnd is 3+7+3 = 13 and the body is " a ". When index is -1 this
            // value is never used, because the exception follows.
            precEnd = index + iFin + endKeyWord.length();
            if (index > -1)
            {
				parts.add(new TagPart(rest.substring(0, index), keyWord));
                // The next tag is searched for after the closing marker, not inside this tag.
                mDeb.region(precEnd, expression.length());
                // In that example endPart becomes " b".
                if (rest.length() > index+endKeyWord.length()) {
                	endPart = rest.substring(index+endKeyWord.length());
                }
                else {
                	endPart = null;
                }
            }
            else
            {
                // The message names the expected closing marker, such as }x%.
                throw new Exception("Error no enclosing tag, " + endKeyWord + " was expected");
            }
        }
        // An empty expression yields no pieces. Without any tag, the whole string becomes one text
        // piece; otherwise the text after the last tag is added if there is any.
        if (!expression.isEmpty())
        {
	        if (!find) {
	        	parts.add(new TagPart(expression, "text"));
	        }
	        else if (endPart !=null) {
	        	parts.add(new TagPart(endPart, "text"));
	        }
        }
    }

    /**
     * Returns the bodies of the pieces of the given type, in order: getParts("text") gives the
     * plain text, and getParts("x") gives the bodies of x tags. An unknown type gives an empty
     * list.
     */
    public List<String> getParts(String type) {
        List<String> retour = new ArrayList<>();
        for (TagPart tagPart : parts)
        {
            if (tagPart.type.equals(type))
            {
                retour.add(tagPart.code);
            }
        }
        return retour;
    }

    /**
     * Rebuilds the expression by joining the string form of each piece in order.
     */
    public String printOriginal()
    {
        String retour = "";
        for (TagPart tagPart : parts)
        {
            retour += tagPart.toString();
        }
        return retour;
    }
    
    public int size()
    {
        return parts.size();
    }
    
    /**
     * Prints the piece count, the input and the rebuilt string for four samples. The last sample
     * has no }x% marker, so its constructor throws and the stack trace is printed.
     */
    public static void main(String[] argv)
    {
        String text = " hello les gars %x{ test }x% hey comment ca va %s(rhino){coucouc}s(rhino)% hey hey hey";
        try
        {
            ParseGenTag pgt = new ParseGenTag(text);
            System.out.println(pgt.size());
            System.out.println(text);
            System.out.println(pgt.printOriginal());
            text = "%x{ test }x% hey comment ca va %s(rhino){coucouc}s(rhino)%";
            pgt = new ParseGenTag(text);
            System.out.println(pgt.size());
            System.out.println(text);
            System.out.println(pgt.printOriginal());
            text = "%x{ test }x%%s(rhino){coucouc}s(rhino)%";
            pgt = new ParseGenTag(text);
            System.out.println(pgt.size());
            System.out.println(text);
            System.out.println(pgt.printOriginal());
            text = " %x{ test coucouc";
            pgt = new ParseGenTag(text);
            System.out.println(pgt.size());
            System.out.println(text);
            System.out.println(pgt.printOriginal());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
