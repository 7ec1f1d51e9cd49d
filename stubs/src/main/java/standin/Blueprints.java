/* Part of the host stand-in (stubs/): the plug-ins' blueprint modules, their index pages and the create dialog.
 * Descriptor form: <blueprint key="k" index-key="label of its index page" index-title-key="i18n key"
 *   index-template-key="a content-template key">
 *   <content-template ref="a content-template key"/></blueprint>, and
 * <content-template key="t"><resource name="template" type="download" location="path/to/body.vm"/>
 *   <context-provider class="..."/></content-template>. Template bodies are rendered with Velocity on the blueprint context. */
package standin;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.ia.service.SidebarLinkService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public final class Blueprints {
    private Blueprints() {
    }

    /** The blueprint module of that key in a loaded plug-in, or null. */
    public static Element module(ModuleCompleteKey key) {
        return module(key, "blueprint");
    }

    /** The index page of the blueprint in the space: the page of its index title, created (from its index template, on the
     * values of that template's context provider) if missing, and pinned in the space's sidebar. */
    public static Page indexPage(ModuleCompleteKey key, Space space) {
        Host host = Host.current();
        Element blueprint = module(key);
        if (blueprint == null) {
            throw new IllegalArgumentException("no blueprint " + key);
        }
        PageManager pageManager = host.service(PageManager.class);
        String title = I18n.text(blueprint.getAttribute("index-title-key"));
        Page index = pageManager.getPage(space.getKey(), title);
        if (index == null) {
            String template = blueprint.getAttribute("index-template-key");
            BlueprintContext context = provide(host, key, template, new BlueprintContext(space.getKey(), Map.of("spaceKey", space.getKey())));
            index = pageManager.createPage(space, title, null, body(key, template, context.getMap()));
            if (!blueprint.getAttribute("index-key").isEmpty()) {
                // the index page carries the blueprint's index key, the label of the pages it lists
                host.service(LabelManager.class).addLabel(index, new Label(blueprint.getAttribute("index-key")));
            }
        }
        host.service(SidebarLinkService.class).addQuickLink(space.getKey(), index.getId());
        return index;
    }

    /** The create dialog: the blueprint's context provider on the fields, the page from its content template, the event. */
    static Page create(Host host, String moduleKey, String spaceKey, String title, Map<String, String> fields) {
        ModuleCompleteKey key = null;
        for (Plugin plugin : host.service(PluginAccessor.class).getPlugins()) {
            ModuleCompleteKey candidate = moduleKey.contains(":") ? new ModuleCompleteKey(moduleKey)
                    : new ModuleCompleteKey(plugin.getKey(), moduleKey);
            if (plugin.isEnabled() && module(candidate) != null) {
                key = candidate;
            }
        }
        if (key == null) {
            throw new IllegalArgumentException("no blueprint " + moduleKey);
        }
        Space space = HostCommands.space(spaceKey);
        String template = ((Element) module(key).getElementsByTagName("content-template").item(0)).getAttribute("ref");
        BlueprintContext context = new BlueprintContext(spaceKey, fields);
        context.put("title", title);
        context.put("spaceKey", spaceKey);
        context = provide(host, key, template, context);
        Page page = host.service(PageManager.class).createPage(space, title, null, body(key, template, context.getMap()));
        host.service(EventPublisher.class).publish(new BlueprintPageCreateEvent(page, key, context.getMap()));
        return page;
    }

    /** The context after the content template's context provider, if it has one, ran on it. */
    private static BlueprintContext provide(Host host, ModuleCompleteKey key, String template, BlueprintContext context) {
        Object provider = host.module(key.getPluginKey(), template);
        return provider instanceof AbstractBlueprintContextProvider
                ? ((AbstractBlueprintContextProvider) provider).getBlueprintContext(context) : context;
    }

    /** A content template's body rendered on the context ("" when the blueprint names none). */
    private static String body(ModuleCompleteKey blueprint, String templateKey, Map<String, Object> context) {
        Element template = templateKey.isEmpty() ? null : module(new ModuleCompleteKey(blueprint.getPluginKey(), templateKey), "content-template");
        if (template == null || template.getElementsByTagName("resource").getLength() == 0) {
            return "";
        }
        String location = ((Element) template.getElementsByTagName("resource").item(0)).getAttribute("location");
        StringWriter out = new StringWriter();
        try {
            Velocity.render(location, context, out, plugin(blueprint.getPluginKey()).root());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static Element module(ModuleCompleteKey key, String kind) {
        LoadedPlugin plugin = plugin(key.getPluginKey());
        if (plugin != null) {
            for (Element module : plugin.modules(kind)) {
                if (module.getAttribute("key").equals(key.getModuleKey())) {
                    return module;
                }
            }
        }
        return null;
    }

    private static LoadedPlugin plugin(String key) {
        Plugin plugin = Host.current().service(PluginAccessor.class).getPlugin(key);
        return plugin instanceof LoadedPlugin ? (LoadedPlugin) plugin : null;
    }
}
