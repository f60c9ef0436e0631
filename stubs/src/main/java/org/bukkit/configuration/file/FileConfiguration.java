// Stand-in for the Paper server's API (see README): a configuration kept in a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration extends ConfigurationSection {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    protected FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new ConfigurationSection(Map.of());
        }
        defaults.set(path, value);
    }

    /** Adds every value of {@code source} as a default. */
    public void addDefaults(ConfigurationSection source) {
        for (String path : source.getKeys(true)) {
            if (source.getConfigurationSection(path) == null) {
                addDefault(path, source.get(path));
            }
        }
    }

    /** Writes the values, with the defaults not set here when copyDefaults is on, and the header. */
    public void save(File file) throws IOException {
        if (options.copyDefaults && defaults != null) {
            for (String path : defaults.getKeys(true)) {
                if (!isSet(path) && defaults.getConfigurationSection(path) == null) {
                    set(path, defaults.get(path));
                }
            }
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n\n";
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), header + new Yaml(dumper).dump(map), StandardCharsets.UTF_8);
    }
}
