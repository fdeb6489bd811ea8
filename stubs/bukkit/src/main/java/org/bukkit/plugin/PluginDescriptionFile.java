package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream yaml) {
        Map<String, Object> m = new Yaml().load(yaml);
        if (m == null || m.get("name") == null || m.get("main") == null) {
            // Bukkit throws InvalidDescriptionException here, not IllegalArgumentException.
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
        this.name = String.valueOf(m.get("name"));
        // A missing version becomes an empty string, whereas Bukkit rejects a plugin.yml without
        // one.
        this.version = String.valueOf(m.getOrDefault("version", ""));
        this.main = String.valueOf(m.get("main"));
        this.depend = (List<String>) m.getOrDefault("depend", Collections.emptyList());
        this.softDepend = (List<String>) m.getOrDefault("softdepend", Collections.emptyList());
        Map<String, Map<String, Object>> c = (Map<String, Map<String, Object>>) m.get("commands");
        this.commands = c == null ? new LinkedHashMap<>() : c;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
}
