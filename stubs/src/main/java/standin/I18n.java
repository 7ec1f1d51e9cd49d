/* Part of the host stand-in (stubs/): the host's texts (standin/host-i18n.properties) merged with the i18n files of the loaded plug-ins. */
package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public final class I18n {
    private static final Properties HOST_TEXTS = load(I18n.class.getResourceAsStream("/standin/host-i18n.properties"));

    private I18n() {
    }

    /** The text of a key, its {0}... filled from the args; the key itself when no file has it. */
    public static String text(String key, Object... args) {
        String text = HOST_TEXTS.getProperty(key);
        Host host = Host.current();
        PluginAccessor accessor = host == null ? null : host.service(PluginAccessor.class);
        if (text == null && accessor != null) {
            for (Plugin plugin : accessor.getPlugins()) {
                if (plugin instanceof LoadedPlugin && (text = ((LoadedPlugin) plugin).texts().getProperty(key)) != null) {
                    break;
                }
            }
        }
        if (text == null) {
            return key;
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    /** Reads a .properties stream as UTF-8 (and closes it). */
    static Properties load(InputStream in) {
        Properties properties = new Properties();
        if (in != null) {
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }
}
