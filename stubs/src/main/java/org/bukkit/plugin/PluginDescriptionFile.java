// Stand-in for the Paper server's API (see README): a plugin's plugin.yml.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<?, ?> yml;

    public PluginDescriptionFile(Map<?, ?> yml) {
        this.yml = yml;
    }

    public String getName() {
        return String.valueOf(yml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yml.get("main"));
    }

    /** {@code authors}, or the one {@code author}. */
    public List<String> getAuthors() {
        Object authors = yml.get("authors");
        if (authors instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return yml.get("author") == null ? List.of() : List.of(String.valueOf(yml.get("author")));
    }

    /** A section such as {@code commands} or {@code permissions}: its keys and what each holds. */
    public Map<?, ?> getSection(String name) {
        return yml.get(name) instanceof Map<?, ?> section ? section : Map.of();
    }
}
