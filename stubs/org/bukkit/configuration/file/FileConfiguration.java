// Stand-in.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileConfiguration {
    private final Map<String, Object> root;

    public FileConfiguration(final Map<String, Object> root) { this.root = root; }

    // With deep, nested keys are added as dotted paths, as Bukkit does.
    @SuppressWarnings("unchecked")
    public Map<String, Object> getValues(final boolean deep) {
        // Sections stay plain maps in the result, where Bukkit gives them as ConfigurationSection
        // objects.
        final Map<String, Object> values = new LinkedHashMap<>(root);
        root.forEach((key, value) -> {
            if (deep && value instanceof Map<?, ?> section) {
                new FileConfiguration((Map<String, Object>) section).getValues(true)
                    .forEach((path, child) -> values.put(key + "." + path, child));
            }
        });
        return values;
    }
}
