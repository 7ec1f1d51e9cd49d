/* Part of the host stand-in (stubs/): OSGi for plug-in classes on one class path. FrameworkUtil.getBundle(X.class) finds this helper
 * through META-INF/services and gets a bundle for the plug-in that holds X (or the shared library's bundle for other classes);
 * its BundleContext serves the host's services, a plug-in's own TemplateRenderer first. ServiceTracker works on it unchanged. */
package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.templaterenderer.TemplateRenderer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.connect.FrameworkUtilHelper;

import java.lang.reflect.Proxy;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class OsgiBundles implements FrameworkUtilHelper {
    @Override
    public Optional<Bundle> getBundle(Class<?> type) {
        Host host = Host.current();
        if (host == null) {
            return Optional.empty();
        }
        CodeSource source = type.getProtectionDomain().getCodeSource();
        String location = source == null ? "" : source.getLocation().toString();
        PluginAccessor accessor = host.service(PluginAccessor.class);
        for (Plugin plugin : accessor == null ? List.<Plugin>of() : accessor.getPlugins()) {
            if (plugin instanceof LoadedPlugin && ((LoadedPlugin) plugin).location().equals(location)) {
                return Optional.of(bundle(host, (LoadedPlugin) plugin));
            }
        }
        return Optional.of(bundle(host, null));
    }

    /** The bundle of a plug-in (null: the shared library's bundle, which gets the host's class-path-wide renderer). */
    static Bundle bundle(Host host, LoadedPlugin plugin) {
        Bundle[] bundle = new Bundle[1];
        BundleContext context = (BundleContext) Proxy.newProxyInstance(OsgiBundles.class.getClassLoader(),
                new Class<?>[] {BundleContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getBundle":
                            return bundle[0];
                        case "getServiceReference":
                            List<ServiceReference<?>> one = references(host, plugin, bundle[0], name(args[0]));
                            return one.isEmpty() ? null : one.get(0);
                        // The filter argument is ignored, so every service of the named type comes
                        // back, where OSGi returns only those the filter matches. A null class
                        // name, which OSGi takes as any class, fails inside references here.
                        case "getServiceReferences":
                        case "getAllServiceReferences":
                            List<ServiceReference<?>> all = references(host, plugin, bundle[0], name(args[0]));
                            return all.isEmpty() ? null : all.toArray(new ServiceReference<?>[0]);
                        case "getService":
                            return ((ServiceReference<?>) args[0]).getProperty("standin.service");
                        case "ungetService":
                            return true;
                        case "createFilter":
                            return FrameworkUtil.createFilter((String) args[0]);
                        case "addServiceListener":
                        case "removeServiceListener":
                            return null; // the host's services never change during a run
                        default:
                            return basics(proxy, method.getName(), args, "context of " + bundle[0]);
                    }
                });
        bundle[0] = (Bundle) Proxy.newProxyInstance(OsgiBundles.class.getClassLoader(), new Class<?>[] {Bundle.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getBundleContext":
                            return context;
                        case "getSymbolicName":
                            return plugin == null ? "host-library" : plugin.getKey();
                        case "getState":
                            return Bundle.ACTIVE;
                        default:
                            return basics(proxy, method.getName(), args, "bundle " + (plugin == null ? "host-library" : plugin.getKey()));
                    }
                });
        return bundle[0];
    }

    private static String name(Object classOrName) {
        return classOrName instanceof Class ? ((Class<?>) classOrName).getName() : (String) classOrName;
    }

    /** The services whose class or a supertype has that name: the plug-in's renderer, then the host's services. */
    private static List<ServiceReference<?>> references(Host host, LoadedPlugin plugin, Bundle bundle, String typeName) {
        List<Object> services = new ArrayList<>();
        if (typeName.equals(TemplateRenderer.class.getName())) {
            services.add(plugin == null ? host.service("templateRenderer") : new TemplateRenderer(plugin.root()));
        } else {
            host.services().values().stream().filter(s -> isA(s.getClass(), typeName)).forEach(services::add);
        }
        List<ServiceReference<?>> references = new ArrayList<>();
        for (Object service : services) {
            long id = references.size() + 1;
            references.add((ServiceReference<?>) Proxy.newProxyInstance(OsgiBundles.class.getClassLoader(),
                    new Class<?>[] {ServiceReference.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getProperty":
                                switch ((String) args[0]) {
                                    case Constants.OBJECTCLASS:
                                        return new String[] {typeName};
                                    case Constants.SERVICE_ID:
                                        return id;
                                    case Constants.SERVICE_RANKING:
                                        return 0;
                                    case "standin.service":
                                        return service;
                                    default:
                                        return null;
                                }
                            case "getPropertyKeys":
                                return new String[] {Constants.OBJECTCLASS, Constants.SERVICE_ID, Constants.SERVICE_RANKING};
                            case "getBundle":
                                return bundle;
                            // Always true, whereas OSGi checks that the given bundle and the
                            // service's bundle use the same source for the class's package.
                            case "isAssignableTo":
                                return true;
                            case "compareTo":
                                // Always 0, where OSGi orders references by ranking and then by
                                // service id.
                                return 0;
                            default:
                                return basics(proxy, method.getName(), args, "service " + typeName);
                        }
                    }));
        }
        return references;
    }

    private static boolean isA(Class<?> type, String name) {
        if (type == null) {
            return false;
        }
        if (type.getName().equals(name)) {
            return true;
        }
        for (Class<?> face : type.getInterfaces()) {
            if (isA(face, name)) {
                return true;
            }
        }
        return isA(type.getSuperclass(), name);
    }

    private static Object basics(Object proxy, String method, Object[] args, String text) {
        switch (method) {
            case "toString":
                return text;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                // Every other Bundle, BundleContext or ServiceReference method, such as
                // registerService or getBundles, throws here instead of working as in an OSGi
                // framework.
                throw new UnsupportedOperationException(method + " on the host stand-in's " + text);
        }
    }
}
