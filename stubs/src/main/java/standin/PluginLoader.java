/* Part of the host stand-in (stubs/): the host's plug-in side. Registers the plug-in-side host services, then loads every
 * atlassian-plugin.xml on the class path: its plugin-info, i18n texts, AO tables, one Spring context (host services by type and
 * by name, the plug-in's @Component/@Named classes, the descriptor's components), its module instances in host.modules()
 * ("pluginKey:moduleKey": a macro, servlet, component, a web-item's condition, a content-template's context provider, a rest
 * module's list of resources), then publishes PluginInstallEvent for it. */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.actions.BlueprintManager;
import com.atlassian.confluence.plugins.ia.service.SidebarLinkService;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.inject.Named;
import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

final class PluginLoader {
    private static final Logger LOG = LoggerFactory.getLogger(PluginLoader.class);

    private PluginLoader() {
    }

    static void loadAll(Host host) {
        Map<String, Object> services = host.services();
        services.put("pluginAccessor", new PluginAccessor());
        services.put("templateRenderer", new TemplateRenderer(null));
        services.put("i18NBean", new I18NBean());
        services.put("i18nResolver", new I18nResolver());
        services.put("xhtmlContent", new XhtmlContent());
        services.put("blueprintManager", new BlueprintManager());
        services.put("contentBlueprintManager", new ContentBlueprintManager());
        services.put("loginUriProvider", new LoginUriProvider());
        services.put("applicationProperties", new ApplicationProperties());
        services.put("hostApplication", new HostApplication());
        services.put("pluginLicenseManager", new PluginLicenseManager());
        services.put("thirdPartyPluginLicenseStorageManager", new ThirdPartyPluginLicenseStorageManager());
        services.put("accessModeService", new AccessModeService());
        services.put("sidebarLinkService", new SidebarLinkService());
        try {
            for (URL descriptor : Collections.list(PluginLoader.class.getClassLoader().getResources("atlassian-plugin.xml"))) {
                load(host, descriptor);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the plug-ins' descriptors", e);
        }
    }

    private static void load(Host host, URL url) throws Exception {
        Element root;
        try (InputStream in = url.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        String key = root.getAttribute("key");
        Element info = (Element) root.getElementsByTagName("plugin-info").item(0);
        Map<String, String> params = new LinkedHashMap<>();
        for (Element param : elements(info, "param")) {
            params.put(param.getAttribute("name"), param.getTextContent().trim());
        }
        LoadedPlugin plugin = new LoadedPlugin(key, new PluginInformation(params), url, root);
        host.service(PluginAccessor.class).addPlugin(plugin);
        for (Element resource : plugin.modules("resource")) {
            if (resource.getAttribute("type").equals("i18n")) {
                try (InputStream in = new URL(url, resource.getAttribute("location").replace('.', '/') + ".properties").openStream()) {
                    plugin.texts().putAll(I18n.load(in));
                }
            }
        }
        try {
            plugin.context(context(host, plugin));
        } catch (Exception | LinkageError e) {
            LOG.error("plug-in {} failed to start, it stays disabled", key, e);
            plugin.disable();
            return;
        }
        for (org.w3c.dom.Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                module(host, plugin, (Element) node);
            }
        }
        LOG.info("loaded plug-in {}: modules {}, components {}", key, modules(host, plugin), components(plugin));
        host.service(EventPublisher.class).publish(new PluginInstallEvent(host.service(PluginAccessor.class), key));
    }

    /** The plug-in's Spring context: host services (the plug-in's own renderer, bundle context and AO first), its components. */
    @SuppressWarnings("unchecked")
    private static AnnotationConfigApplicationContext context(Host host, LoadedPlugin plugin) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Unlike the Atlassian plug-in framework, which gives each OSGi plug-in its own bundle
        // class loader, every plug-in's descriptor, classes and beans here load through this one
        // shared class loader.
        context.setClassLoader(PluginLoader.class.getClassLoader());
        Map<String, Object> own = new LinkedHashMap<>();
        own.put("templateRenderer", new TemplateRenderer(plugin.root()));
        own.put("bundleContext", OsgiBundles.bundle(host, plugin).getBundleContext());
        for (Element ao : plugin.modules("ao")) {
            List<Class<?>> entities = new ArrayList<>();
            for (Element entity : elements(ao, "entity")) {
                entities.add(type(entity.getTextContent().trim()));
            }
            ActiveObjects activeObjects = new ActiveObjects(Host.properties().getProperty("ao.prefix." + plugin.getKey()));
            activeObjects.migrate(entities.toArray(new Class[0]));
            own.put("activeObjects", activeObjects);
        }
        host.services().forEach((name, service) -> {
            if (!own.containsKey(name)) {
                context.getBeanFactory().registerSingleton(name, service);
            }
        });
        own.forEach(context.getBeanFactory()::registerSingleton);
        List<Class<?>> registered = new ArrayList<>();
        for (Class<?> type : classes(plugin)) {
            if ((type.isAnnotationPresent(Component.class) || type.isAnnotationPresent(Named.class)) && concrete(type)) {
                context.register(type);
                registered.add(type);
            }
        }
        for (Element component : plugin.modules("component")) {
            Class<?> type = type(component.getAttribute("class"));
            if (!registered.contains(type)) {
                context.registerBean(component.getAttribute("key"), type);
            }
        }
        context.refresh();
        return context;
    }

    /** Creates the module's live instance (the context's bean when the class is one) and puts it in host.modules(). */
    private static void module(Host host, LoadedPlugin plugin, Element module) {
        String kind = module.getTagName();
        String name = plugin.getKey() + ":" + module.getAttribute("key");
        try {
            switch (kind) {
                case "xhtml-macro":
                case "component":
                    host.modules().put(name, instance(plugin, module.getAttribute("class")));
                    break;
                case "servlet":
                    Servlet servlet = (Servlet) instance(plugin, module.getAttribute("class"));
                    servlet.init(new MockServletConfig(module.getAttribute("key")));
                    host.modules().put(name, servlet);
                    break;
                case "web-item":
                case "content-template":
                    String part = kind.equals("web-item") ? "condition" : "context-provider";
                    if (module.getElementsByTagName(part).getLength() > 0) {
                        host.modules().put(name, instance(plugin, ((Element) module.getElementsByTagName(part).item(0)).getAttribute("class")));
                    }
                    break;
                case "rest":
                    List<String> packages = new ArrayList<>();
                    elements(module, "package").forEach(p -> packages.add(p.getTextContent().trim() + "."));
                    List<Object> resources = new ArrayList<>();
                    for (Class<?> type : classes(plugin)) {
                        if (type.isAnnotationPresent(javax.ws.rs.Path.class) && concrete(type)
                                && (packages.isEmpty() || packages.stream().anyMatch(type.getName()::startsWith))) {
                            resources.add(instance(plugin, type.getName()));
                        }
                    }
                    host.modules().put(name, resources);
                    break;
                default:
                    break;
            }
        } catch (Exception | LinkageError e) {
            LOG.error("module {} of plug-in {} failed to start", module.getAttribute("key"), plugin.getKey(), e);
        }
    }

    private static Object instance(LoadedPlugin plugin, String className) throws ClassNotFoundException {
        Class<?> type = type(className);
        String[] beans = plugin.context().getBeanNamesForType(type);
        return beans.length > 0 ? plugin.context().getBean(beans[0]) : plugin.context().getAutowireCapableBeanFactory().createBean(type);
    }

    static List<String> modules(Host host, LoadedPlugin plugin) {
        List<String> modules = new ArrayList<>();
        host.modules().keySet().stream().filter(k -> k.startsWith(plugin.getKey() + ":"))
                .map(k -> k.substring(plugin.getKey().length() + 1))
                .filter(k -> plugin.modules("component").stream().noneMatch(c -> c.getAttribute("key").equals(k))).forEach(modules::add);
        for (Element xwork : plugin.modules("xwork")) {
            elements(xwork, "action").forEach(a -> modules.add(a.getAttribute("name") + ".action"));
        }
        return modules;
    }

    static List<String> components(LoadedPlugin plugin) {
        List<String> components = new ArrayList<>();
        if (plugin.context() != null) {
            Stream.of(plugin.context().getBeanDefinitionNames()).filter(n -> !n.startsWith("org.springframework.")).forEach(components::add);
        }
        return components;
    }

    /** Every class of the plug-in's own classes directory or jar that loads. */
    private static List<Class<?>> classes(LoadedPlugin plugin) throws Exception {
        List<String> files = new ArrayList<>();
        URI location = URI.create(plugin.location());
        if (plugin.location().endsWith("/")) {
            Path dir = Path.of(location);
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.map(p -> dir.relativize(p).toString().replace(File.separatorChar, '/')).forEach(files::add);
            }
        } else {
            try (JarFile jar = new JarFile(new File(location))) {
                jar.stream().forEach(entry -> files.add(entry.getName()));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String file : files) {
            if (file.endsWith(".class") && !file.endsWith("-info.class")) {
                try {
                    classes.add(Class.forName(file.substring(0, file.length() - 6).replace('/', '.'), false, PluginLoader.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError e) {
                    LOG.warn("class {} of plug-in {} does not load: {}", file, plugin.getKey(), e.toString());
                }
            }
        }
        return classes;
    }

    private static boolean concrete(Class<?> type) {
        return !type.isInterface() && !Modifier.isAbstract(type.getModifiers()) && !type.isAnnotation();
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, PluginLoader.class.getClassLoader());
    }

    static List<Element> elements(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < parent.getElementsByTagName(tag).getLength(); i++) {
            elements.add((Element) parent.getElementsByTagName(tag).item(i));
        }
        return elements;
    }
}
