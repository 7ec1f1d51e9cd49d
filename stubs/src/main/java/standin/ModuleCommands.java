/* Part of the host stand-in (stubs/): the runner's commands that call the plug-ins' modules, as the host's screens do:
 * plugins, install, macro, action, rest, servlet, condition, blueprint, migrate (see DESIGN.md, "The host runner"). */
package standin;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.Servlet;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

final class ModuleCommands {
    private static final Pattern VARIABLE = Pattern.compile("\\{(\\w+)\\s*(?::\\s*([^}]+))?}");
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{(\\w+)}");
    private static final AtomicInteger TRANSFERS = new AtomicInteger();

    private ModuleCommands() {
    }

    static void register(Host host) {
        host.command("plugins", (h, args, params) -> plugins(h));
        host.command("install", (h, args, params) -> install(h, args.get(0)));
        host.command("macro", ModuleCommands::macro);
        host.command("action", ModuleCommands::action);
        host.command("rest", ModuleCommands::rest);
        host.command("servlet", ModuleCommands::servlet);
        host.command("condition", ModuleCommands::condition);
        host.command("blueprint", (h, args, params) -> {
            Page page = Blueprints.create(h, args.get(0), args.get(1), args.get(2), params);
            return "created page " + page.getId() + " " + page.getTitle();
        });
        host.command("migrate", ModuleCommands::migrate);
    }

    /** Each plug-in, enabled or not, with its loaded modules and components. */
    private static String plugins(Host host) {
        StringBuilder out = new StringBuilder();
        for (Plugin plugin : host.service(PluginAccessor.class).getPlugins()) {
            out.append(plugin.getKey()).append(plugin.isEnabled() ? " enabled" : " disabled").append('\n');
            if (plugin instanceof LoadedPlugin) {
                out.append("  modules: ").append(String.join(", ", PluginLoader.modules(host, (LoadedPlugin) plugin))).append('\n');
                out.append("  components: ").append(String.join(", ", PluginLoader.components((LoadedPlugin) plugin))).append('\n');
            }
        }
        return out.toString();
    }

    /** Registers a bare plug-in under the key if none is loaded, then tells the listeners it was installed. */
    private static String install(Host host, String key) {
        PluginAccessor accessor = host.service(PluginAccessor.class);
        if (accessor.getPlugin(key) == null) {
            accessor.addPlugin(new Plugin(key, new PluginInformation(new LinkedHashMap<>())));
        }
        host.service(EventPublisher.class).publish(new PluginInstallEvent(accessor, key));
        return "installed " + key;
    }

    /** macro NAME PAGE [k=v ...] [body="..."]: renders the macro of that name on the page. */
    private static String macro(Host host, List<String> args, Map<String, String> params) throws Exception {
        Object macro = null;
        for (LoadedPlugin plugin : enabled(host)) {
            for (Element module : plugin.modules("xhtml-macro")) {
                if (module.getAttribute("name").equals(args.get(0))) {
                    macro = host.module(plugin.getKey(), module.getAttribute("key"));
                }
            }
        }
        if (!(macro instanceof Macro)) {
            throw new IllegalArgumentException("no macro " + args.get(0));
        }
        Page page = HostCommands.page(args.get(1));
        Map<String, String> parameters = new LinkedHashMap<>(params);
        String body = parameters.remove("body");
        return ((Macro) macro).execute(parameters, body == null ? "" : body, new DefaultConversionContext(page.toPageContext()));
    }

    /**
     * action PATH [k=v ...] [body="json"]: a new action with the host services set by name and the parameters set where it
     * has setters; the request holds the parameters. Prints the result and its view (rendered) or redirect.
     */
    private static String action(Host host, List<String> args, Map<String, String> params) throws Exception {
        Map<String, String> parameters = query(args.get(0), params);
        String path = args.get(0).split("\\?")[0];
        for (LoadedPlugin plugin : enabled(host)) {
            for (Element xwork : plugin.modules("xwork")) {
                for (Element pack : PluginLoader.elements(xwork, "package")) {
                    for (Element action : PluginLoader.elements(pack, "action")) {
                        String name = pack.getAttribute("namespace") + "/" + action.getAttribute("name");
                        if (path.equals(name) || path.equals(name + ".action")) {
                            return action(plugin, action, request(path, parameters));
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("no action " + path);
    }

    private static String action(LoadedPlugin plugin, Element module, MockHttpServletRequest request) throws Exception {
        AutowireCapableBeanFactory beans = plugin.context().getAutowireCapableBeanFactory();
        Object action = beans.createBean(Class.forName(module.getAttribute("class"), true, ModuleCommands.class.getClassLoader()));
        beans.autowireBeanProperties(action, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
        BeanWrapper properties = new BeanWrapperImpl(action);
        request.getParameterMap().forEach((k, v) -> {
            if (properties.isWritableProperty(k)) {
                properties.setPropertyValue(k, v.length == 1 ? v[0] : v);
            }
        });
        String result;
        ServletContextThreadLocal.setRequest(request);
        try {
            // Always calls execute(), whereas XWork runs the method named by the action element's
            // method attribute and wraps the call in its interceptor stack, including validation;
            // here neither the attribute nor any interceptor is used.
            result = ((ConfluenceActionSupport) action).execute();
        } finally {
            ServletContextThreadLocal.setRequest(null);
        }
        StringBuilder out = new StringBuilder("result: " + result);
        ((ConfluenceActionSupport) action).getActionErrors().forEach(e -> out.append("\naction error: ").append(e));
        for (Element view : PluginLoader.elements(module, "result")) {
            if (view.getAttribute("name").equals(result)) {
                String location = view.getTextContent().trim();
                if (view.getAttribute("type").equals("redirect")) {
                    out.append("\nredirect: ").append(PROPERTY.matcher(location)
                            .replaceAll(m -> Matcher.quoteReplacement(String.valueOf(properties.getPropertyValue(m.group(1))))));
                } else {
                    Map<String, Object> context = MacroUtils.defaultVelocityContext();
                    // the action's public fields are read by name in its view, as from the host's value stack
                    for (Field field : action.getClass().getFields()) {
                        context.put(field.getName(), field.get(action));
                    }
                    context.put("action", action);
                    context.put("req", request);
                    StringWriter page = new StringWriter();
                    Velocity.render(location, context, page, plugin.root());
                    out.append('\n').append(page);
                }
            }
        }
        return out.toString();
    }

    /** rest GET|POST|DELETE PATH [json]: calls the resource method that the verb and path select; prints status and body. */
    private static String rest(Host host, List<String> args, Map<String, String> params) throws Exception {
        String verb = args.get(0).toUpperCase();
        String path = args.get(1).split("\\?")[0];
        Map<String, String> query = query(args.get(1), params);
        // A verb outside these four gives a null annotation, so nothing matches and the answer is
        // 404, whereas JAX-RS answers HEAD through a GET method and OPTIONS on its own.
        Class<? extends Annotation> annotation = Map.of("GET", GET.class, "POST", POST.class, "DELETE", DELETE.class, "PUT", PUT.class).get(verb);
        Object resource = null;
        Method method = null;
        Map<String, String> variables = null;
        int literal = -1;
        for (LoadedPlugin plugin : enabled(host)) {
            for (Element rest : plugin.modules("rest")) {
                String base = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
                if (!path.startsWith(base + "/") || !(host.module(plugin.getKey(), rest.getAttribute("key")) instanceof List)) {
                    continue;
                }
                for (Object candidate : (List<?>) host.module(plugin.getKey(), rest.getAttribute("key"))) {
                    Class<?> type = candidate.getClass();
                    for (Method m : type.getMethods()) {
                        String template = (type.getAnnotation(Path.class).value() + "/"
                                + (m.isAnnotationPresent(Path.class) ? m.getAnnotation(Path.class).value() : "")).replaceAll("/+", "/");
                        template = template.length() > 1 && template.endsWith("/") ? template.substring(0, template.length() - 1) : template;
                        // Only methods carrying the verb's annotation are tried, so sub-resource
                        // locators (a @Path method with no verb), which JAX-RS follows into
                        // further resources, are never reached here; @Consumes and @Produces are
                        // not looked at either.
                        Map<String, String> found = annotation != null && m.isAnnotationPresent(annotation)
                                ? match(template, path.substring(base.length())) : null;
                        int length = VARIABLE.matcher(template).replaceAll("").length();
                        // The candidate with the most literal template characters wins, and on a
                        // tie the first one found stays. JAX-RS breaks such ties by the number of
                        // template variables and then by those with regular expressions; that step
                        // is missing here.
                        if (found != null && length > literal) {
                            resource = candidate;
                            method = m;
                            variables = found;
                            literal = length;
                        }
                    }
                }
            }
        }
        // A path that fits a resource but has no method for the verb also ends here as 404, where
        // JAX-RS answers 405.
        if (method == null) {
            return "status: 404";
        }
        ObjectMapper json = new ObjectMapper();
        MockHttpServletRequest request = request(path, query);
        Object[] values = new Object[method.getParameterCount()];
        for (int i = 0; i < values.length; i++) {
            Class<?> type = method.getParameterTypes()[i];
            PathParam pathParam = method.getParameters()[i].getAnnotation(PathParam.class);
            QueryParam queryParam = method.getParameters()[i].getAnnotation(QueryParam.class);
            DefaultValue fallback = method.getParameters()[i].getAnnotation(DefaultValue.class);
            if (pathParam != null || queryParam != null) {
                String value = pathParam != null ? variables.get(pathParam.value()) : query.get(queryParam.value());
                value = value == null && fallback != null ? fallback.value() : value;
                values[i] = value == null && type.isPrimitive() ? null : new SimpleTypeConverter().convertIfNecessary(value, type);
            } else if (method.getParameters()[i].isAnnotationPresent(Context.class)) {
                values[i] = request;
            } else if (args.size() > 2) {
                values[i] = json.readValue(args.get(2), json.constructType(method.getGenericParameterTypes()[i]));
            }
        }
        Object result;
        ServletContextThreadLocal.setRequest(request);
        try {
            result = method.invoke(resource, values);
        } catch (InvocationTargetException e) {
            // Exceptions from the resource go straight back to the runner, whereas JAX-RS turns a
            // WebApplicationException into its response and passes others to any registered
            // exception mapper.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            ServletContextThreadLocal.setRequest(null);
        }
        int status = result == null ? 204 : 200;
        if (result instanceof Response) {
            status = ((Response) result).getStatus();
            result = ((Response) result).getEntity();
        }
        String body = result == null ? "" : result instanceof String ? (String) result : json.writeValueAsString(result);
        return "status: " + status + (body.isEmpty() ? "" : "\n" + body);
    }

    /** The path variables of a JAX-RS path template, or null when the path does not fit it. */
    private static Map<String, String> match(String template, String path) {
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher variable = VARIABLE.matcher(template);
        int last = 0;
        while (variable.find()) {
            regex.append(Pattern.quote(template.substring(last, variable.start())))
                    .append('(').append(variable.group(2) == null ? "[^/]+" : variable.group(2).trim()).append(')');
            names.add(variable.group(1));
            last = variable.end();
        }
        Matcher found = Pattern.compile(regex + Pattern.quote(template.substring(last)) + "/?").matcher(path);
        if (!found.matches()) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            values.put(names.get(i), URLDecoder.decode(found.group(i + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** servlet PATH [k=v ...]: a GET on the servlet whose url-pattern fits PATH (with or without /plugins/servlet). */
    private static String servlet(Host host, List<String> args, Map<String, String> params) throws Exception {
        String path = args.get(0).split("\\?")[0].replaceFirst("^/plugins/servlet", "");
        for (LoadedPlugin plugin : enabled(host)) {
            for (Element module : plugin.modules("servlet")) {
                for (Element pattern : PluginLoader.elements(module, "url-pattern")) {
                    String url = pattern.getTextContent().trim();
                    if (url.equals(path) || url.endsWith("*") && path.startsWith(url.substring(0, url.length() - 1))) {
                        Servlet servlet = host.module(plugin.getKey(), module.getAttribute("key"));
                        MockHttpServletRequest request = request("/plugins/servlet" + path, query(args.get(0), params));
                        MockHttpServletResponse response = new MockHttpServletResponse();
                        ServletContextThreadLocal.setRequest(request);
                        try {
                            servlet.service(request, response);
                        } finally {
                            ServletContextThreadLocal.setRequest(null);
                        }
                        return response.getRedirectedUrl() != null ? "redirect: " + response.getRedirectedUrl()
                                : "status: " + response.getStatus() + "\n" + response.getContentAsString();
                    }
                }
            }
        }
        throw new IllegalArgumentException("no servlet " + path);
    }

    /** condition MODULEKEY [PAGE or SPACEKEY]: the web item's condition on that page (or space). */
    private static String condition(Host host, List<String> args, Map<String, String> params) {
        for (LoadedPlugin plugin : enabled(host)) {
            Object condition = host.module(plugin.getKey(), args.get(0).substring(args.get(0).indexOf(':') + 1));
            if (condition instanceof BaseConfluenceCondition && (!args.get(0).contains(":") || args.get(0).startsWith(plugin.getKey() + ":"))) {
                Space space = args.size() < 2 ? null : host.service(SpaceManager.class).getSpace(args.get(1));
                space = space == null && args.size() > 1 ? HostCommands.page(args.get(1)).getSpace() : space;
                return String.valueOf(((BaseConfluenceCondition) condition).display(new WebInterfaceContext(space)));
            }
        }
        throw new IllegalArgumentException("no condition " + args.get(0));
    }

    /**
     * migrate PLUGINKEY SPACEKEY...: runs the plug-in's cloud-migration listener on those spaces. The gateway maps the users
     * ("email/ADDRESS") and the spaces' pages and comments (their ids) to cloud ids (numbers for comments); prints the app data uploaded.
     */
    private static String migrate(Host host, List<String> args, Map<String, String> params) {
        Plugin plugin = host.service(PluginAccessor.class).getPlugin(args.get(0));
        if (!(plugin instanceof LoadedPlugin) || ((LoadedPlugin) plugin).context() == null) {
            throw new IllegalArgumentException("no plug-in " + args.get(0));
        }
        List<String> spaces = args.subList(1, args.size());
        String in = spaces.stream().map(s -> "?").collect(Collectors.joining(",", "(", ")"));
        Map<String, Map<String, String>> mappings = new LinkedHashMap<>();
        mappings.put("identity:user", cloudIds(host.sql().query(
                "select 'email/' || EMAIL_ADDRESS from CWD_USER where EMAIL_ADDRESS is not null order by ID"), "account-"));
        mappings.put("confluence:page", cloudIds(host.sql().query("select c.CONTENTID from CONTENT c join SPACES s on s.SPACEID = c.SPACEID"
                + " where c.CONTENTTYPE = 'PAGE' and s.SPACEKEY in " + in + " order by c.CONTENTID", spaces.toArray()), "page-"));
        mappings.put("confluence:comment", cloudIds(host.sql().query("select c.CONTENTID from CONTENT c join CONTENT p on p.CONTENTID = c.PAGEID"
                + " join SPACES s on s.SPACEID = p.SPACEID where c.CONTENTTYPE = 'COMMENT' and s.SPACEKEY in " + in + " order by c.CONTENTID",
                spaces.toArray()), ""));
        String transferId = "transfer-" + TRANSFERS.incrementAndGet();
        AppCloudMigrationGateway gateway = new AppCloudMigrationGateway(spaces, mappings);
        for (DiscoverableListener listener : ((LoadedPlugin) plugin).context().getBeansOfType(DiscoverableListener.class).values()) {
            listener.onStartAppMigration(gateway, transferId, new MigrationDetailsV1(transferId));
        }
        StringBuilder out = new StringBuilder();
        gateway.appData().forEach((label, data) -> out.append("app data ").append(label).append(":\n")
                .append(data.toString(StandardCharsets.UTF_8)).append('\n'));
        return out.length() == 0 ? "no app data" : out.toString();
    }

    /** Server id -> cloud id: the cloud side numbers what it receives, in order. */
    private static Map<String, String> cloudIds(List<Object[]> rows, String prefix) {
        Map<String, String> ids = new LinkedHashMap<>();
        rows.forEach(row -> ids.put(String.valueOf(row[0]), prefix + (ids.size() + 1)));
        return ids;
    }

    private static List<LoadedPlugin> enabled(Host host) {
        List<LoadedPlugin> plugins = new ArrayList<>();
        for (Plugin plugin : host.service(PluginAccessor.class).getPlugins()) {
            if (plugin instanceof LoadedPlugin && plugin.isEnabled()) {
                plugins.add((LoadedPlugin) plugin);
            }
        }
        return plugins;
    }

    /** The parameters of PATH?query followed by the k=v words. */
    private static Map<String, String> query(String path, Map<String, String> params) {
        Map<String, String> query = new LinkedHashMap<>();
        if (path.contains("?")) {
            for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        query.putAll(params);
        return query;
    }

    /** A request to the host's base URL + path; a "body" parameter becomes a JSON POST body. */
    private static MockHttpServletRequest request(String path, Map<String, String> params) {
        URI base = URI.create(Host.properties().getProperty("baseUrl"));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", base.getPath() + path);
        request.setScheme(base.getScheme());
        request.setServerName(base.getHost());
        request.setServerPort(base.getPort() < 0 ? 80 : base.getPort());
        request.setContextPath(base.getPath());
        Map<String, String> query = new LinkedHashMap<>(params);
        String body = query.remove("body");
        if (body != null) {
            request.setMethod("POST");
            request.setContentType("application/json");
            request.setContent(body.getBytes(StandardCharsets.UTF_8));
        }
        query.forEach(request::addParameter);
        if (!query.isEmpty()) {
            request.setQueryString(query.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&")));
        }
        return request;
    }
}
