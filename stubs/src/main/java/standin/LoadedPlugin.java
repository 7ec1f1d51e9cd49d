/* Part of the host stand-in (stubs/): a plug-in loaded from its descriptor: where its files are, its texts, its Spring context. */
package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;

import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LoadedPlugin extends Plugin {
    private final URL root;
    private final Element descriptor;
    private final Properties texts = new Properties();
    private GenericApplicationContext context;

    LoadedPlugin(String key, PluginInformation information, URL root, Element descriptor) {
        super(key, information);
        this.root = root;
        this.descriptor = descriptor;
    }

    /** The descriptor's URL: the plug-in's files resolve against it (new URL(root(), "macros/x.vm")). */
    public URL root() {
        return root;
    }

    /** Where the plug-in's classes come from, as a code source location (a directory ending in / or a jar). */
    String location() {
        String url = root.toString();
        return url.startsWith("jar:") ? url.substring(4, url.indexOf("!/")) : url.substring(0, url.lastIndexOf('/') + 1);
    }

    /** The module elements of the descriptor of one kind (xhtml-macro, xwork, rest, servlet, web-item, blueprint, ...). */
    public List<Element> modules(String kind) {
        List<Element> modules = new ArrayList<>();
        for (org.w3c.dom.Node node = descriptor.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(kind)) {
                modules.add((Element) node);
            }
        }
        return modules;
    }

    /** The plug-in's i18n texts (all its i18n resources). */
    public Properties texts() {
        return texts;
    }

    /** The plug-in's Spring context: its components and the host services. */
    public GenericApplicationContext context() {
        return context;
    }

    void context(GenericApplicationContext context) {
        this.context = context;
    }
}
