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
import java.util.TreeMap;
import java.util.function.BinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XhtmlContent {
    private static final Pattern TAG = Pattern.compile("<(/?)ac:(structured-macro|parameter)\\b([^>]*?)(/?)>");
    private static final Pattern NAME = Pattern.compile("ac:name=\"([^\"]*)\"");

    /** A macro found in the body: where its parameters are and where new ones go. */
    private static final class Found {
        final String name;
        final int inside;
        final String emptyTag; // the start tag of <ac:structured-macro .../> (written out in full if it gets parameters), or null
        final int emptyEnd;
        final Map<String, String> parameters = new LinkedHashMap<>();
        final List<int[]> spans = new ArrayList<>();

        Found(String name, int inside, String emptyTag, int emptyEnd) {
            this.name = name;
            this.inside = inside;
            this.emptyTag = emptyTag;
            this.emptyEnd = emptyEnd;
        }
    }

    /**
     * Hands each macro of the body (nested ones too, in document order) to the updater and writes back the parameters
     * it changed. Answers the new body.
     */
    public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater)
            throws XhtmlException {
        List<Found> macros = new ArrayList<>();
        Deque<Found> open = new ArrayDeque<>();
        // The body is scanned with regular expressions, and only macro and parameter tags are
        // checked for balance, so other malformed markup passes here, whereas Confluence parses
        // the body as XHTML and throws XhtmlException on it.
        Matcher tag = TAG.matcher(storage);
        int from = 0;
        while (tag.find(from)) {
            from = tag.end();
            boolean closing = !tag.group(1).isEmpty();
            boolean empty = !tag.group(4).isEmpty();
            if (tag.group(2).equals("structured-macro")) {
                if (closing && open.isEmpty()) {
                    throw new XhtmlException("unbalanced macro at " + tag.start());
                } else if (closing) {
                    open.pop();
                } else {
                    Found macro = new Found(name(tag.group(3)), empty ? tag.start() : tag.end(),
                            empty ? "<ac:structured-macro" + tag.group(3) + ">" : null, tag.end());
                    macros.add(macro);
                    if (!empty) {
                        open.push(macro);
                    }
                }
            } else if (!closing && !open.isEmpty()) {
                int end = empty ? tag.end() : storage.indexOf("</ac:parameter>", tag.end());
                if (end < 0) {
                    throw new XhtmlException("unclosed parameter at " + tag.start());
                }
                open.peek().parameters.put(name(tag.group(3)), empty ? "" : unescape(storage.substring(tag.end(), end)));
                from = empty ? end : end + "</ac:parameter>".length();
                open.peek().spans.add(new int[] {tag.start(), from});
            }
        }
        if (!open.isEmpty()) {
            throw new XhtmlException("unclosed macro " + open.peek().name);
        }
        // start -> {end, replacement}; a macro's new parameters go where its first one was, its others are removed
        TreeMap<Integer, Object[]> edits = new TreeMap<>();
        BinaryOperator<Object[]> both = (a, b) -> new Object[] {Math.max((Integer) a[0], (Integer) b[0]), (String) a[1] + b[1]};
        for (Found macro : macros) {
            // Only the parameters of the returned definition are written back, so a changed macro
            // name has no effect in this stub, unlike Confluence, which writes the whole returned
            // macro definition back into the body.
            MacroDefinition result = updater.update(new MacroDefinition(macro.name, macro.parameters));
            if (result == null || result.getParameters().equals(macro.parameters)) {
                continue;
            }
            StringBuilder written = new StringBuilder();
            result.getParameters().forEach((k, v) -> written.append("<ac:parameter ac:name=\"").append(escape(k)).append("\">")
                    .append(escape(v)).append("</ac:parameter>"));
            if (macro.emptyTag != null) {
                edits.merge(macro.inside, new Object[] {macro.emptyEnd, macro.emptyTag + written + "</ac:structured-macro>"}, both);
                continue;
            }
            macro.spans.forEach(span -> edits.merge(span[0], new Object[] {span[1], ""}, both));
            int[] first = macro.spans.isEmpty() ? new int[] {macro.inside, macro.inside} : macro.spans.get(0);
            edits.merge(first[0], new Object[] {first[1], written.toString()}, both);
        }
        StringBuilder out = new StringBuilder(storage);
        edits.descendingMap().forEach((start, edit) -> out.replace(start, (Integer) edit[0], (String) edit[1]));
        return out.toString();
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
