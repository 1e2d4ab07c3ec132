package POSDataObjects;

import AccuServerBase.Utility;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.function.Function;
import java.util.Vector;

/**
 * The XML helpers every data object shares: one element per field, text escaped,
 * timestamps as epoch milliseconds (empty when null). Reading goes through Utility.
 */
final class Xml {

    private Xml() {
    }

    static String escape(String text) {
        if (text == null) return "";
        // & is replaced first so the entities added for < and > are not escaped again: "a<b"
        // becomes "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unescape(String text) {
        if (text == null) return "";
        // &amp; is replaced last, so "&amp;lt;" comes back as the text "&lt;", not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** Appends {@code <tag>value</tag>}; dates become epoch millis, null becomes empty. */
    static void add(StringBuilder xml, String tag, Object value) {
        xml.append('<').append(tag).append('>');
        // Timestamp is a Date, so it is written as epoch millis, which time() parses back.
        if (value instanceof Date) xml.append(((Date) value).getTime());
        else if (value != null) xml.append(escape(String.valueOf(value)));
        xml.append("</").append(tag).append('>');
    }

    /** Appends already built XML inside {@code <tag>}. */
    static void addBlock(StringBuilder xml, String tag, String innerXml) {
        xml.append('<').append(tag).append('>').append(innerXml).append("</").append(tag).append('>');
    }

    /** The items as {@code <tag>item</tag>} elements, in order; null writes nothing. */
    @SuppressWarnings("unchecked")
    static <T> String blocks(String tag, Collection items, Function<T, String> write) {
        StringBuilder xml = new StringBuilder();
        // The cast is unchecked; an item of another type fails when write is applied to it.
        if (items != null) for (Object item : items) addBlock(xml, tag, write.apply((T) item));
        return xml.toString();
    }

    /** Every {@code <tag>} element of the xml, read back in order. */
    @SuppressWarnings("unchecked")
    static <T> Vector readBlocks(String tag, String xml, Function<String, T> read) {
        Vector items = new Vector();
        for (String item : list(tag, xml)) items.add(read.apply(item));
        return items;
    }

    /** The inner text of {@code <tag>} when the xml holds one, otherwise the xml itself. */
    static String unwrap(String tag, String xml) {
        if (xml == null) return "";
        String inner = element(tag, xml);
        // A missing or empty tag leaves the whole text as the inner text.
        return inner.isEmpty() ? xml : inner;
    }

    /** The xml with every {@code <tag>…</tag>} element of the given tags removed. */
    static String without(String xml, String... tags) {
        for (String tag : tags) {
            while (!Utility.getXmlBlock(tag, xml).isEmpty()) xml = Utility.replaceXmlBlock(xml, tag, "");
        }
        return xml;
    }

    /** Raw inner text of the first {@code <tag>}; "" when absent. */
    static String element(String tag, String xml) {
        String inner = Utility.getElement(tag, xml);
        return inner == null ? "" : inner;
    }

    static Vector<String> list(String tag, String xml) {
        Vector<String> items = Utility.getElementList(tag, xml);
        // A null list becomes an empty Vector, so readBlocks needs no check.
        return items == null ? new Vector<String>() : items;
    }

    static String text(String tag, String xml) {
        return unescape(element(tag, xml));
    }

    static int integer(String tag, String xml) {
        return Utility.getIntElement(tag, xml);
    }

    static long longValue(String tag, String xml) {
        try {
            // A missing element gives "", which fails to parse and reads as 0, as does any
            // non-numeric text.
            return Long.parseLong(element(tag, xml).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static double decimal(String tag, String xml) {
        return Utility.getDoubleElement(tag, xml);
    }

    static boolean bool(String tag, String xml) {
        return Utility.getBooleanElement(tag, xml);
    }

    static Timestamp time(String tag, String xml) {
        String millis = element(tag, xml).trim();
        // Empty is how add writes a null timestamp.
        if (millis.isEmpty()) return null;
        try {
            return new Timestamp(Long.parseLong(millis));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
