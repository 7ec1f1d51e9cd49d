/* Part of the host stand-in (stubs/): a module named by "pluginKey:moduleKey". */
package com.atlassian.plugin;

public class ModuleCompleteKey {
    private final String pluginKey;
    private final String moduleKey;

    public ModuleCompleteKey(String pluginKey, String moduleKey) {
        this.pluginKey = pluginKey;
        this.moduleKey = moduleKey;
    }

    public ModuleCompleteKey(String completeKey) {
        // Without ':' this throws StringIndexOutOfBoundsException, whereas the real class throws
        // IllegalArgumentException.
        this(completeKey.substring(0, completeKey.indexOf(':')), completeKey.substring(completeKey.indexOf(':') + 1));
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public String getCompleteKey() {
        return pluginKey + ":" + moduleKey;
    }

    @Override
    public String toString() {
        return getCompleteKey();
    }
}
