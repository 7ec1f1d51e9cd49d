/* Part of the host stand-in (stubs/): one run of the host program, with its database, its services, its plug-ins and the
 * runner's commands. Tests use it as the Java API of the runner: Host.start(), run(lines), module(...). */
package standin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Host {
    private static final Logger LOG = LoggerFactory.getLogger(Host.class);
    private static final AtomicInteger RUNS = new AtomicInteger();
    private static volatile Host current;

    /** One command of the runner: positional words and k=v parameters in, printed result out. */
    public interface Command {
        String run(Host host, List<String> args, Map<String, String> params) throws Exception;
    }

    private final Sql sql;
    private final Map<String, Object> services = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, Object> modules = new LinkedHashMap<>();
    private PrintStream echo;

    private Host() {
        sql = new Sql("jdbc:hsqldb:mem:host" + RUNS.incrementAndGet() + ";hsqldb.tx=mvcc");
    }

    /** Starts a host: its tables, its services, its runner commands, then every plug-in found on the class path. */
    public static Host start() {
        Host host = new Host();
        current = host;
        host.sql.script("/host-schema.sql");
        HostServices.register(host);
        HostCommands.register(host);
        ModuleCommands.register(host);
        PluginLoader.loadAll(host);
        return host;
    }

    /** The running host; the host's static entry points (ContainerManager, thread locals...) answer from it. */
    public static Host current() {
        return current;
    }

    /** The host's settings (host.properties). */
    public static java.util.Properties properties() {
        java.util.Properties properties = new java.util.Properties();
        try (java.io.InputStream in = Host.class.getResourceAsStream("/host.properties")) {
            properties.load(in);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    public Sql sql() {
        return sql;
    }

    public Map<String, Object> services() {
        return services;
    }

    public Object service(String name) {
        return services.get(name);
    }

    public <T> T service(Class<T> type) {
        for (Object service : services.values()) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    public void command(String name, Command command) {
        commands.put(name, command);
    }

    /** Live module instances, by "pluginKey:moduleKey". */
    public Map<String, Object> modules() {
        return modules;
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String pluginKey, String moduleKey) {
        return (T) modules.get(pluginKey + ":" + moduleKey);
    }

    /** Prints each command and its result to this stream as the script runs (the runner's console). */
    public void echoTo(PrintStream out) {
        this.echo = out;
    }

    /** Runs a script, one command a line, and answers what the commands printed. */
    public String run(String script) {
        StringBuilder out = new StringBuilder();
        for (String line : script.split("\\R")) {
            String result = line(line);
            if (result != null && !result.isEmpty()) {
                out.append(result).append(result.endsWith("\n") ? "" : "\n");
            }
        }
        return out.toString();
    }

    /** Runs one line; a mistake prints an error and the run goes on. */
    public String line(String line) {
        List<String> words = new ArrayList<>();
        Map<String, String> params = new LinkedHashMap<>();
        if (!parse(line, words, params)) {
            return "";
        }
        Command command = commands.get(words.get(0));
        String result;
        try {
            if (command == null) {
                throw new IllegalArgumentException("unknown command " + words.get(0));
            }
            result = command.run(this, words.subList(1, words.size()), params);
        } catch (Exception e) {
            LOG.debug("command failed: {}", line, e);
            result = "error: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        result = result == null ? "" : result;
        if (echo != null) {
            echo.println("> " + line.trim());
            if (!result.isEmpty()) {
                echo.println(result);
            }
        }
        return result;
    }

    /**
     * Splits a line into words: "double quotes" or 'single quotes' keep a word together (a backslash escapes a quote),
     * k=v words are parameters, # starts a comment. Answers false for a blank line.
     */
    static boolean parse(String line, List<String> words, Map<String, String> params) {
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '#') {
                break;
            }
            StringBuilder word = new StringBuilder();
            String key = null;
            while (i < n && !Character.isWhitespace(line.charAt(i))) {
                c = line.charAt(i);
                if (c == '"' || c == '\'') {
                    char quote = c;
                    i++;
                    while (i < n && line.charAt(i) != quote) {
                        if (line.charAt(i) == '\\' && i + 1 < n && line.charAt(i + 1) == quote) {
                            i++;
                        }
                        word.append(line.charAt(i++));
                    }
                    i++;
                } else if (c == '=' && key == null && word.toString().matches("[A-Za-z][\\w.-]*")) {
                    key = word.toString();
                    word.setLength(0);
                    i++;
                } else {
                    word.append(c);
                    i++;
                }
            }
            if (key != null && !words.isEmpty()) {
                params.put(key, word.toString());
            } else {
                words.add(key != null ? key + "=" + word : word.toString());
            }
        }
        return !words.isEmpty();
    }
}
