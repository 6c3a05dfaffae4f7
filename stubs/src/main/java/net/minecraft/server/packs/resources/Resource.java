// Stand-in for Minecraft (not the real game): one file of game data and the pack it comes from.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
    private final Path file;
    private final String packId;

    public Resource(Path file, String packId) {
        this.file = file;
        this.packId = packId;
    }

    public InputStream open() throws IOException {
        return Files.newInputStream(file);
    }

    public String sourcePackId() {
        return packId;
    }
}
