// Stand-in for Minecraft (not the real game): the game data, read from data/<ns>/** in every folder
// on the class path (a later folder wins) and then, over it, from each selected folder pack as it
// is on disk at the time of the call. Keyed <ns>:<path below the namespace>, e.g.
// minecraft:loot_table/blocks/stone.json.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class ResourceManager {
    private final Map<ResourceLocation, List<Resource>> game = new TreeMap<>();
    private final Path datapacks;
    private final PackRepository packs;

    public ResourceManager(Path datapacks, PackRepository packs) throws Exception {
        this.datapacks = datapacks;
        this.packs = packs;
        for (URL url : Collections.list(ResourceManager.class.getClassLoader().getResources("data")))
            if (url.getProtocol().equals("file")) scan(Path.of(url.toURI()), "vanilla", game);
    }

    private static void scan(Path data, String packId, Map<ResourceLocation, List<Resource>> into) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String relative = data.relativize(file).toString().replace('\\', '/');
                int slash = relative.indexOf('/');
                if (slash > 0) into.computeIfAbsent(ResourceLocation.fromNamespaceAndPath(relative.substring(0, slash),
                        relative.substring(slash + 1)), id -> new ArrayList<>()).add(new Resource(file, packId));
            }
        }
    }

    /** The selected folder packs, the lowest first. */
    private List<Pack> folderPacks() {
        return packs.getSelectedPacks().stream().filter(pack -> pack.getId().startsWith("file/")).toList();
    }

    private Path data(Pack pack) {
        return datapacks.resolve(pack.getId().substring("file/".length())).resolve("data");
    }

    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> stacks = new TreeMap<>();
        game.forEach((id, stack) -> stacks.put(id, new ArrayList<>(stack)));
        try {
            for (Pack pack : folderPacks()) scan(data(pack), pack.getId(), stacks);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        stacks.forEach((id, stack) -> {
            if (id.getPath().startsWith(folder + "/") && filter.test(id)) found.put(id, stack.get(stack.size() - 1));
        });
        return found;
    }

    /** The files of one id, the lowest pack first; a folder pack's file is looked up on disk. */
    public List<Resource> getResourceStack(ResourceLocation id) {
        List<Resource> stack = new ArrayList<>(game.getOrDefault(id, List.of()));
        for (Pack pack : folderPacks()) {
            Path file = data(pack).resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) stack.add(new Resource(file, pack.getId()));
        }
        return stack;
    }
}
