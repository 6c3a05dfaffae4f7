// Stand-in for NeoForge (not the real loader): the kinds of config file.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type { COMMON }
}
