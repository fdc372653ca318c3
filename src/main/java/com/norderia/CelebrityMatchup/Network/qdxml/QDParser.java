/*
 * Reads the reader one character at a time and collects character data until a '<'. It then reads
 * the whole tag up to '>' with readTo and picks a case by the tag's first character. Two stacks
 * move in step: one holds the names of open elements, the other holds the text buffer of each
 * element's parent. Each element's text is therefore gathered on its own, and the parent's buffer
 * comes back at the end tag. attributes splits the rest of a start tag into name and value pairs
 * and decodes each value with the same entity reader as character data.
 */
package com.norderia.CelebrityMatchup.Network.qdxml;

import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

//----------------------------------------------------------------------------
// QDParser - quick and dirty XML parser for the server replies: elements,
// quoted attributes, character data with the &amp; &lt; &gt; entities (others
// are kept as written); comments and declarations skipped. No DTD, namespaces
// or validation.
// Each element's own text is reported once, trimmed, right before its end tag
// (an empty string when it has none).
//----------------------------------------------------------------------------

public class QDParser
{
    public static void parse(DocHandler doc, Reader r) throws Exception
    {
        Stack<String> elements = new Stack<String>();
        Stack<StringBuilder> texts = new Stack<StringBuilder>();
        StringBuilder text = new StringBuilder();
        boolean root = false;
        int c;

        doc.startDocument();
        while ((c = r.read()) != -1)
        {
            // entity reads up to the next ';', so "&amp;" adds "&" and "&lt;" adds "<".
            if (c == '&')
            {
                text.append(entity(r));
            }
            else if (c != '<')
            {
                text.append((char)c);
            }
            else
            {
                // readTo consumes the '>' and leaves it out, so "<Search id=\"1\"/>" gives the tag
                // "Search id=\"1\"/".
                String tag = readTo(r, '>');
                if (tag.startsWith("?") || tag.startsWith("!"))
                {
                    // Declaration or comment: skipped
                }
                else if (tag.startsWith("/"))
                {
                    // The name written in the end tag is not read: the element closed is whichever
                    // was opened last.
                    String name = elements.pop();
                    doc.text(text.toString().trim());
                    doc.endElement(name);
                    // Restores the parent's buffer, so the parent's text goes on collecting after
                    // the child element.
                    text = texts.pop();
                }
                else
                {
                    // Any start tag, empty or not, counts as the root having been seen, which the
                    // check after the loop needs.
                    root = true;
                    // A trailing '/' marks a self-closing tag and is stripped before the name and
                    // attributes are read.
                    boolean empty = tag.endsWith("/");
                    if (empty) tag = tag.substring(0, tag.length() - 1);
                    // The name runs up to the first whitespace, e.g. "Search id=\"5\"" gives
                    // "Search", and " id=\"5\"" goes to attributes.
                    String name = tag.trim().split("\\s", 2)[0];
                    doc.startElement(name, attributes(tag.trim().substring(name.length())));
                    // A self-closing element reports an empty text and its end at once and is
                    // never pushed, so the stacks stay balanced.
                    if (empty)
                    {
                        doc.text("");
                        doc.endElement(name);
                    }
                    else
                    {
                        // The current buffer belongs to the parent and is saved. The new element
                        // starts with an empty buffer.
                        elements.push(name);
                        texts.push(text);
                        text = new StringBuilder();
                    }
                }
            }
        }
        // A document with no element, or with elements still open at end of input, is rejected
        // before endDocument is called.
        if (!root || !elements.isEmpty())
            throw new Exception("Unexpected end of document");
        doc.endDocument();
    }

    private static String readTo(Reader r, char end) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        int c;
        // Returns the characters before the first occurrence of end, with end itself consumed.
        // Input that runs out first throws.
        while ((c = r.read()) != end)
        {
            if (c == -1) throw new Exception("Unexpected end of document");
            sb.append((char)c);
        }
        return sb.toString();
    }

    private static String entity(Reader r) throws Exception
    {
        String name = readTo(r, ';');
        if (name.equals("amp")) return "&";
        if (name.equals("lt")) return "<";
        if (name.equals("gt")) return ">";
        // Any other entity stays as written, e.g. "&quot;" stays "&quot;".
        return "&" + name + ";";
    }

    private static Hashtable<String, String> attributes(String s) throws Exception
    {
        Hashtable<String, String> attrs = new Hashtable<String, String>();
        s = s.trim();
        while (s.length() > 0)
        {
            int eq = s.indexOf('=');
            String name = s.substring(0, eq).trim();
            s = s.substring(eq + 1).trim();
            // The opening quote may be ' or ", and the value ends at the next occurrence of that
            // same character, so a value cannot contain its own quote.
            int end = s.indexOf(s.charAt(0), 1);
            StringBuilder value = new StringBuilder();
            // Worked example: for s = "id=\"5\" comments=\"2\"", name is "id", end is 2, the value
            // is "5", and s becomes "comments=\"2\"" for the next pass.
            java.io.StringReader vr = new java.io.StringReader(s.substring(1, end));
            int c;
            while ((c = vr.read()) != -1)
                value.append(c == '&' ? entity(vr) : String.valueOf((char)c));
            attrs.put(name, value.toString());
            s = s.substring(end + 1).trim();
        }
        return attrs;
    }
}
