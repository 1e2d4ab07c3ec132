package AccuServerBase;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for files, simple XML scanning, the AccuServer.cfg attribute format and the
 * report templates.
 *
 * XML elements are found by scanning the text, not by parsing it: the config file has no root
 * element and unquoted attributes. Report templates use a separate markup: a data tag is
 * {{Name}} and a block is {{#Name}}...{{/Name}}.
 */
public class Utility {

    // An attribute key inside a start tag: whitespace, a name, then "=".
    private static final Pattern ATTRIBUTE_KEY = Pattern.compile("\\s+([A-Za-z_][A-Za-z0-9_.:-]*)=");

//*********************************************************************************************
// Files

    /** The whole text of the file as UTF-8, or "" when it is missing or unreadable. */
    public static String getXml(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Overwrites the file with the text as UTF-8 (an empty text truncates it). */
    public static void writeXml(String path, String text) throws IOException {
        // Files.write creates the file, or truncates it before writing.
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** An image from the classpath, or null when the resource is absent or unreadable. */
    public static Image readImageFromJar(String name) {
        // Looked up first relative to Utility's package, then from the classpath root.
        URL url = Utility.class.getResource(name);
        if (url == null) {
            url = Utility.class.getResource("/" + name);
        }
        if (url == null) {
            return null;
        }
        try {
            return ImageIO.read(url);
        } catch (IOException e) {
            return null;
        }
    }

//*********************************************************************************************
// XML elements

    /** Inner text of the first <tag>...</tag>, or "" when absent. */
    public static String getElement(String tag, String xml) {
        int[] element = findElement(tag, xml, 0);
        if (element == null) {
            return "";
        }
        return xml.substring(element[1], element[2]);
    }

    /** Like getElement, and also puts the attributes of the start tag into attributes. */
    public static String getElement(String tag, String xml, Hashtable<String, String> attributes) {
        // Passing attributes switches to the config format, where a start tag ending in / is not
        // self-closing.
        int[] element = findElement(tag, xml, 0, attributes == null);
        if (element == null) {
            return "";
        }
        readAttributes(tag, xml, element, attributes);
        return xml.substring(element[1], element[2]);
    }

    public static int getIntElement(String tag, String xml) {
        try {
            // Missing, non-numeric or out-of-int-range text all give 0; surrounding spaces are
            // trimmed.
            return Integer.parseInt(getElement(tag, xml).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double getDoubleElement(String tag, String xml) {
        try {
            return Double.parseDouble(getElement(tag, xml).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public static boolean getBooleanElement(String tag, String xml) {
        return getElement(tag, xml).trim().equalsIgnoreCase("true");
    }

    /** Inner text of every <tag> element, in order. */
    public static Vector<String> getElementList(String tag, String xml) {
        return getElementList(tag, xml, null);
    }

    /**
     * Inner text of every <tag> element, in order. When attributesOut is not null, one Hashtable
     * with the attributes of each element is added to it, at the same index.
     */
    public static Vector<String> getElementList(String tag, String xml, Vector<Hashtable<String, String>> attributesOut) {
        Vector<String> list = new Vector<String>();
        int[] element = findElement(tag, xml, 0, attributesOut == null);
        while (element != null) {
            list.add(xml.substring(element[1], element[2]));
            if (attributesOut != null) {
                Hashtable<String, String> attributes = new Hashtable<String, String>();
                readAttributes(tag, xml, element, attributes);
                attributesOut.add(attributes);
            }
            // The next search begins after this element's end, so same-name elements nested inside
            // it appear only in its text, not as entries of their own. An element without a close
            // tag ends the list at that point.
            element = findElement(tag, xml, element[3], attributesOut == null);
        }
        return list;
    }

//*********************************************************************************************
// XML blocks (print templates)

    /** The whole first <tag>...</tag> element, tags included, or "" when absent. */
    public static String getXmlBlock(String tag, String xml) {
        int[] element = findElement(tag, xml, 0);
        if (element == null) {
            return "";
        }
        return xml.substring(element[0], element[3]);
    }

    /** Replaces the whole first <tag>...</tag> element with block. */
    public static String replaceXmlBlock(String xml, String tag, String block) {
        int[] element = findElement(tag, xml, 0);
        if (element == null) {
            return xml;
        }
        if (block == null) {
            block = "";
        }
        return xml.substring(0, element[0]) + block + xml.substring(element[3]);
    }

    /** Replaces every <tag/> and <tag></tag> with the XML-escaped value. */
    public static String replaceXmlDataTag(String xml, String tag, String value) {
        if (xml == null) {
            return "";
        }
        if (value == null) {
            value = "";
        }
        // & is escaped first, so the &lt; and &gt; added after it are not escaped again.
        value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Only bare tags are replaced; a tag with attributes, such as <Total x="1"/>, stays as it
        // is.
        xml = xml.replace("<" + tag + "/>", value);
        xml = xml.replace("<" + tag + " />", value);
        return xml.replace("<" + tag + "></" + tag + ">", value);
    }

//*********************************************************************************************
// Report templates: {{Name}} data tags and {{#Name}}...{{/Name}} blocks

    /** Inner content of the first {{#block}}...{{/block}}, or "" when absent. */
    public static String getDataBlockContents(String block, String text) {
        int[] found = findBlock(block, text);
        if (found == null) {
            return "";
        }
        return text.substring(found[1], found[2]);
    }

    /** Same as getDataBlockContents. */
    public static String getTag(String tag, String text) {
        return getDataBlockContents(tag, text);
    }

    /** Replaces the whole first block, markers included, with replacement. */
    public static String replaceBlock(String text, String block, String replacement) {
        int[] found = findBlock(block, text);
        if (found == null) {
            return text;
        }
        if (replacement == null) {
            replacement = "";
        }
        // Only the first block is replaced; call again for later ones.
        return text.substring(0, found[0]) + replacement + text.substring(found[3]);
    }

    /** Replaces every {{tag}} with value as is (no escaping). */
    public static String replaceDataTag(String text, String tag, String value) {
        if (text == null) {
            return "";
        }
        if (value == null) {
            value = "";
        }
        // The value goes in unescaped, so any markup in it stays markup.
        return text.replace("{{" + tag + "}}", value);
    }

//*********************************************************************************************
// JSON

    /** The value of a top-level key as a string, or "" when absent or the text is not JSON. */
    public static String getJSONString(String json, String key) {
        if (json == null) {
            return "";
        }
        try {
            // optString turns numbers and booleans into their text, so {"n":5} gives "5" for n. A
            // JSON array text is not an object and gives "".
            return new JSONObject(json).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

//*********************************************************************************************

    /**
     * Finds the first <tag> element starting at from. Returns {start of start tag, start of
     * content, end of content, end of element}, or null. Same-name nested elements are counted
     * so the matching close tag is used. A self-closing <tag/> has empty content; in the config
     * file (selfClosing false) every element has a close tag and a value may end in '/'.
     */
    private static int[] findElement(String tag, String xml, int from) {
        return findElement(tag, xml, from, true);
    }

    private static int[] findElement(String tag, String xml, int from, boolean selfClosing) {
        if (xml == null) {
            return null;
        }
        int start = findStartTag(tag, xml, from);
        if (start < 0) {
            return null;
        }
        // The start tag ends at the first >, so a > inside an attribute value cuts the tag short.
        int startEnd = xml.indexOf('>', start);
        if (startEnd < 0) {
            return null;
        }
        if (selfClosing && xml.charAt(startEnd - 1) == '/') {
            // For a self-closing tag the content is empty and the last three indexes fall just
            // past />: <a/> at 0 gives {0, 4, 4, 4}.
            return new int[] {start, startEnd + 1, startEnd + 1, startEnd + 1};
        }
        String close = "</" + tag + ">";
        int depth = 1;
        int pos = startEnd + 1;
        while (true) {
            int nextClose = xml.indexOf(close, pos);
            if (nextClose < 0) {
                // With no matching close tag, the element is treated as absent.
                return null;
            }
            int nextOpen = findStartTag(tag, xml, pos);
            // A same-name start tag before the next close opens a nested element, so
            // <a><a></a></a> ends at the second </a>. A nested start tag ending in / adds no
            // depth.
            if (nextOpen >= 0 && nextOpen < nextClose) {
                int openEnd = xml.indexOf('>', nextOpen);
                if (xml.charAt(openEnd - 1) != '/') {
                    depth++;
                }
                pos = openEnd + 1;
            } else {
                depth--;
                if (depth == 0) {
                    // <a>x</a> at 0 gives {0, 3, 4, 8}.
                    return new int[] {start, startEnd + 1, nextClose, nextClose + close.length()};
                }
                pos = nextClose + close.length();
            }
        }
    }

    /** Index of the next "<tag" followed by '>', '/' or whitespace, or -1. */
    private static int findStartTag(String tag, String xml, int from) {
        String open = "<" + tag;
        int index = xml.indexOf(open, from);
        while (index >= 0) {
            int next = index + open.length();
            if (next < xml.length()) {
                char c = xml.charAt(next);
                // The check after the name stops <Modules from matching Module; a "<tag" at the
                // very end of the text is never found.
                if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                    return index;
                }
            }
            index = xml.indexOf(open, index + 1);
        }
        return -1;
    }

    /**
     * Reads Name=value pairs from the start tag of element. A value runs until the next
     * " key=" or the end of the start tag; surrounding quotes are removed.
     */
    private static void readAttributes(String tag, String xml, int[] element, Hashtable<String, String> attributes) {
        // Skips < and the tag name and drops the closing >. For <Module Port=8080 Title="Back
        // office">, this gives Port 8080 and Title Back office.
        String text = xml.substring(element[0] + tag.length() + 1, element[1] - 1);
        // Only a self-closing element loses its trailing /. In config mode the / stays in the last
        // value, so Path=C:/data/ keeps its slash.
        if (element[1] == element[3] && text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        Matcher matcher = ATTRIBUTE_KEY.matcher(text);
        String key = null;
        int valueStart = 0;
        // Each value runs to the next whitespace-name-= match, so a value may hold spaces but not
        // a space followed by name=. Text before the first key is ignored, and a repeated key
        // keeps its last value.
        while (matcher.find()) {
            if (key != null) {
                attributes.put(key, unquote(text.substring(valueStart, matcher.start())));
            }
            key = matcher.group(1);
            valueStart = matcher.end();
        }
        if (key != null) {
            attributes.put(key, unquote(text.substring(valueStart)));
        }
    }

    private static String unquote(String value) {
        value = value.trim();
        // Only one pair of double quotes is removed; single quotes stay, and a lone " is kept.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Finds the first {{#name}}...{{/name}} block. Returns {start, start of content, end of
     * content, end}, or null. Same-name nested blocks are counted.
     */
    private static int[] findBlock(String name, String text) {
        if (text == null) {
            return null;
        }
        String open = "{{#" + name + "}}";
        String close = "{{/" + name + "}}";
        // Always starts from the first opening marker in the text. An unclosed block counts as
        // absent, so replaceBlock then returns the text unchanged.
        int start = text.indexOf(open);
        if (start < 0) {
            return null;
        }
        int depth = 1;
        int pos = start + open.length();
        while (true) {
            int nextClose = text.indexOf(close, pos);
            if (nextClose < 0) {
                return null;
            }
            int nextOpen = text.indexOf(open, pos);
            // Nested same-name blocks raise the depth, so {{#r}}a{{#r}}b{{/r}}{{/r}} ends at the
            // second {{/r}}.
            if (nextOpen >= 0 && nextOpen < nextClose) {
                depth++;
                pos = nextOpen + open.length();
            } else {
                depth--;
                if (depth == 0) {
                    return new int[] {start, start + open.length(), nextClose, nextClose + close.length()};
                }
                pos = nextClose + close.length();
            }
        }
    }
}
