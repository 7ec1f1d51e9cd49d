/* Part of the host stand-in (stubs/): the host's settings store, BANDANA rows. A value is written as XML the host's way and read
 * back to an equal value: <string>..</string>, <long>N</long>, <int>N</int>, <boolean>..</boolean>, <null/>,
 * <list>values</list> (an ArrayList) and <map><entry>key value</entry>..</map> (a LinkedHashMap). */
package com.atlassian.bandana;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import standin.Host;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BandanaManager {
    /** The value stored under the key in the context, or null. */
    public Object getValue(BandanaContext context, String key) {
        Object xml = Host.current().sql().value("select BANDANAVALUE from BANDANA where BANDANACONTEXT = ? and BANDANAKEY = ?",
                context.getContextKey(), key);
        return xml == null ? null : fromXml((String) xml);
    }

    public void setValue(BandanaContext context, String key, Object value) {
        String xml = toXml(value);
        if (Host.current().sql().update("update BANDANA set BANDANAVALUE = ? where BANDANACONTEXT = ? and BANDANAKEY = ?",
                xml, context.getContextKey(), key) == 0) {
            Host.current().sql().update("insert into BANDANA (BANDANACONTEXT, BANDANAKEY, BANDANAVALUE) values (?, ?, ?)",
                    context.getContextKey(), key, xml);
        }
    }

    public void removeValue(BandanaContext context, String key) {
        Host.current().sql().update("delete from BANDANA where BANDANACONTEXT = ? and BANDANAKEY = ?", context.getContextKey(), key);
    }

    /** The stored form of a value. */
    public static String toXml(Object value) {
        if (value == null) {
            return "<null/>";
        }
        String tag = value instanceof String ? "string" : value instanceof Long ? "long" : value instanceof Integer ? "int"
                : value instanceof Boolean ? "boolean" : null;
        if (tag != null) {
            String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            return "<" + tag + ">" + text + "</" + tag + ">";
        }
        StringBuilder xml = new StringBuilder();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                xml.append(toXml(item));
            }
            return "<list>" + xml + "</list>";
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                xml.append("<entry>").append(toXml(entry.getKey())).append(toXml(entry.getValue())).append("</entry>");
            }
            return "<map>" + xml + "</map>";
        }
        // Any value other than a string, long, int, boolean, null, list or map is refused here,
        // unlike the host, whose settings store serializes arbitrary objects through XStream.
        throw new IllegalArgumentException("cannot store a " + value.getClass().getName());
    }

    /** The value of a stored form. */
    public static Object fromXml(String xml) {
        try {
            return read(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("not a stored value: " + xml, e);
        }
    }

    private static Object read(Element element) {
        String text = element.getTextContent();
        switch (element.getTagName()) {
            case "null": return null;
            case "string": return text;
            case "long": return Long.valueOf(text.trim());
            case "int": return Integer.valueOf(text.trim());
            case "boolean": return Boolean.valueOf(text.trim());
            case "list":
                List<Object> list = new ArrayList<>();
                for (Element item : children(element)) {
                    list.add(read(item));
                }
                return list;
            case "map":
                Map<Object, Object> map = new LinkedHashMap<>();
                for (Element entry : children(element)) {
                    List<Element> pair = children(entry);
                    map.put(read(pair.get(0)), read(pair.get(1)));
                }
                return map;
            default: throw new IllegalArgumentException("unknown element " + element.getTagName());
        }
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
