// Stand-in for Minecraft (not the real game): the data packs there are and those selected.
// A folder in <world>/datapacks that holds a pack.mcmeta is the pack "file/NAME"; the packs there
// at the start are selected, as a server loads the world's data packs.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public class PackRepository {
    private final Path folder;
    private final Set<String> available = new TreeSet<>();
    private final List<Pack> selected = new ArrayList<>(List.of(new Pack("vanilla")));

    public PackRepository(Path folder) {
        this.folder = folder;
        reload();
        available.stream().filter(id -> !id.equals("vanilla")).map(Pack::new).forEach(selected::add);
    }

    public void reload() {
        available.clear();
        available.add("vanilla");
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> packs = Files.list(folder)) {
            packs.filter(pack -> Files.exists(pack.resolve("pack.mcmeta")))
                    .forEach(pack -> available.add("file/" + pack.getFileName()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Collection<Pack> getSelectedPacks() {
        return List.copyOf(selected);
    }

    /** Selects the given packs, those that there are. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        ids.stream().filter(available::contains).map(Pack::new).forEach(selected::add);
    }
}
