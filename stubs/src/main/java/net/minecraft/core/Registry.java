// Stand-in for Minecraft (not the real game): a registry read from every registries/<name>.txt on
// the class path (one id a line), in registration order. get() of an unknown id gives the default.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();
    private final T defaultValue;

    public Registry(String name, Supplier<T> factory, String defaultId) {
        try {
            for (URL url : Collections.list(Registry.class.getClassLoader().getResources("registries/" + name + ".txt"))) {
                try (InputStream in = url.openStream()) {
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R"))
                        if (!line.isBlank()) byId.computeIfAbsent(ResourceLocation.parse(line.trim()), id -> factory.get());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byId.forEach((id, value) -> keys.put(value, id));
        defaultValue = defaultId == null ? null : byId.get(ResourceLocation.parse(defaultId));
    }

    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    public T get(ResourceLocation id) {
        return byId.getOrDefault(id, defaultValue);
    }

    /**
     * An unregistered value gives null here, even in the item registry; Minecraft's defaulted
     * registries return the default id instead.
     */
    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Stream<T> stream() {
        return byId.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
