// Stand-in for NeoForge (not the real loader): one mod, its @Mod class (found among the classes of
// its folder) constructed with a mod bus of its own, and its config files.
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public class ModContainer {
    private final String modId;
    private final String version;
    private final Path root;
    private final Map<String, ModConfigSpec> configs = new LinkedHashMap<>();
    private Object mod;

    ModContainer(String modId, String version, Path root) {
        this.modId = modId;
        this.version = version;
        this.root = root;
    }

    public String getModId() {
        return modId;
    }

    public String getVersion() {
        return version;
    }

    /** Loads config/<modid>-<type>.toml into the spec, now and at each later start. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        String file = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
        configs.put(file, spec);
        spec.load(ModList.get().configDir.resolve(file));
    }

    void start() throws Exception {
        configs.forEach((file, spec) -> spec.load(ModList.get().configDir.resolve(file)));
        if (mod != null) return;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, ModContainer.class.getClassLoader());
                Mod annotation = type.getAnnotation(Mod.class);
                if (annotation != null && annotation.value().equals(modId))
                    mod = type.getConstructor(IEventBus.class).newInstance(BusBuilder.builder().build());
            }
        }
    }
}
