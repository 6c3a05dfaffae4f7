// Stand-in for Minecraft (not the real game): the game data, read from data/<ns>/** in every folder
// on the class path (a later folder wins), keyed <ns>:<path below the namespace>, e.g.
// minecraft:loot_table/blocks/stone.json.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class ResourceManager {
    private final Map<ResourceLocation, Resource> resources = new TreeMap<>();

    public ResourceManager() throws Exception {
        for (URL url : Collections.list(ResourceManager.class.getClassLoader().getResources("data"))) {
            if (!url.getProtocol().equals("file")) continue;
            Path data = Path.of(url.toURI());
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    String relative = data.relativize(file).toString().replace('\\', '/');
                    int slash = relative.indexOf('/');
                    if (slash > 0) resources.put(ResourceLocation.fromNamespaceAndPath(
                            relative.substring(0, slash), relative.substring(slash + 1)), new Resource(file));
                }
            }
        }
    }

    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        resources.forEach((id, resource) -> {
            if (id.getPath().startsWith(folder + "/") && filter.test(id)) found.put(id, resource);
        });
        return found;
    }

    public Optional<Resource> getResource(ResourceLocation id) {
        return Optional.ofNullable(resources.get(id));
    }
}
