/* Part of the host stand-in (stubs/): storage-format services: rewrites the parameters of the macros in a page body. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XhtmlContent {
    private static final Pattern TAG = Pattern.compile("<(/?)ac:(structured-macro|parameter)\\b([^>]*?)(/?)>");
    private static final Pattern NAME = Pattern.compile("ac:name=\"([^\"]*)\"");

    /**
     * Hands each macro of the body (nested ones too) to the updater and writes back the parameters it changed.
     * Answers the new body.
     */
    public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater)
            throws XhtmlException {
        List<Object[]> edits = new ArrayList<>(); // {start, end, replacement}, never overlapping
        Deque<Object[]> open = new ArrayDeque<>(); // {name, end of start tag, parameters, parameter spans}
        Matcher tag = TAG.matcher(storage);
        int from = 0;
        while (tag.find(from)) {
            from = tag.end();
            boolean closing = !tag.group(1).isEmpty();
            boolean empty = !tag.group(4).isEmpty();
            if (tag.group(2).equals("structured-macro")) {
                if (closing) {
                    if (open.isEmpty()) {
                        throw new XhtmlException("unbalanced macro at " + tag.start());
                    }
                    update(open.pop(), updater, edits, null);
                } else {
                    Object[] macro = {name(tag.group(3)), tag.end(), new LinkedHashMap<String, String>(), new ArrayList<int[]>()};
                    if (empty) {
                        // <ac:structured-macro .../>: written out in full if the updater gives it parameters
                        update(macro, updater, edits, new Object[] {tag.start(), tag.end(), "<ac:structured-macro" + tag.group(3) + ">"});
                    } else {
                        open.push(macro);
                    }
                }
            } else if (!closing && !open.isEmpty()) {
                int end = empty ? tag.end() : storage.indexOf("</ac:parameter>", tag.end());
                if (end < 0) {
                    throw new XhtmlException("unclosed parameter at " + tag.start());
                }
                String value = empty ? "" : unescape(storage.substring(tag.end(), end));
                end = empty ? end : end + "</ac:parameter>".length();
                parameters(open.peek()).put(name(tag.group(3)), value);
                spans(open.peek()).add(new int[] {tag.start(), end});
                from = end;
            }
        }
        if (!open.isEmpty()) {
            throw new XhtmlException("unclosed macro " + open.peek()[0]);
        }
        // from the end backwards; at one place the removal before the insertion
        edits.sort((a, b) -> a[0].equals(b[0]) ? Integer.compare((Integer) b[1], (Integer) a[1]) : Integer.compare((Integer) b[0], (Integer) a[0]));
        StringBuilder out = new StringBuilder(storage);
        for (Object[] edit : edits) {
            out.replace((Integer) edit[0], (Integer) edit[1], (String) edit[2]);
        }
        return out.toString();
    }

    private static void update(Object[] macro, MacroDefinitionUpdater updater, List<Object[]> edits, Object[] emptyTag) {
        Map<String, String> before = parameters(macro);
        MacroDefinition result = updater.update(new MacroDefinition((String) macro[0], before));
        if (result == null || result.getParameters().equals(before)) {
            return;
        }
        StringBuilder written = new StringBuilder();
        result.getParameters().forEach((k, v) -> written.append("<ac:parameter ac:name=\"").append(escape(k)).append("\">")
                .append(escape(v)).append("</ac:parameter>"));
        if (emptyTag != null) {
            edits.add(new Object[] {emptyTag[0], emptyTag[1], emptyTag[2] + written.toString() + "</ac:structured-macro>"});
            return;
        }
        for (int[] span : spans(macro)) {
            edits.add(new Object[] {span[0], span[1], ""});
        }
        edits.add(new Object[] {macro[1], macro[1], written.toString()});
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> parameters(Object[] macro) {
        return (Map<String, String>) macro[2];
    }

    @SuppressWarnings("unchecked")
    private static List<int[]> spans(Object[] macro) {
        return (List<int[]>) macro[3];
    }

    private static String name(String attributes) {
        Matcher name = NAME.matcher(attributes);
        return name.find() ? unescape(name.group(1)) : "";
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
