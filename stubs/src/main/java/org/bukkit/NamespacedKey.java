/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/** A key under the plug-in's lower-cased name. */
public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }
}
