/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.yaml.snakeyaml.Yaml;

/** Settings read by SnakeYAML, reached by dotted paths such as "settings.debug". */
public class ConfigurationSection {
    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values == null ? Map.of() : values;
    }

    /** An empty document gives an empty section. */
    public static ConfigurationSection load(InputStream in) throws IOException {
        try (in) {
            return new ConfigurationSection(new Yaml().load(in) instanceof Map<?, ?> map ? map : null);
        }
    }

    private Object get(String path) {
        Object node = values;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(part);
        }
        return node;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    /** The list's entries as text; an absent path or a value that is no list gives an empty list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    /** The keys of this section alone; a deep listing is not part of the stand-in. */
    public Set<String> getKeys(boolean deep) {
        if (deep) throw new UnsupportedOperationException("deep key listing");
        Set<String> keys = new LinkedHashSet<>();
        for (Object key : values.keySet()) keys.add(String.valueOf(key));
        return keys;
    }
}
