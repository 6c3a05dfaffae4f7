// Stand-in for NeoForge (not the real loader): a config's keys, defaults and comments, kept in a
// TOML file through night-config. A missing file, key or invalid value is written with its default.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Builder records each value's key path and any pending comment; load then binds the spec to one
 * TOML file, and ConfigValue reads and writes that file.
 */
public class ModConfigSpec {
    private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
    private final Map<List<String>, String> comments = new LinkedHashMap<>();
    private CommentedFileConfig config;

    public void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance())
                .preserveInsertionOrder().sync().build();
        loaded.load();
        boolean corrected = false;
        for (Map.Entry<List<String>, ConfigValue<?>> value : values.entrySet()) {
            // Only the spec's keys are checked; keys the spec does not define stay in the file,
            // whereas NeoForge's correction removes them.
            if (value.getValue().validator.test(loaded.get(value.getKey()))) continue;
            loaded.set(value.getKey(), value.getValue().defaultValue);
            corrected = true;
        }
        comments.forEach(loaded::setComment);
        config = loaded;
        if (corrected) save();
    }

    public void save() {
        config.save();
    }

    public static class ConfigValue<T> {
        private final ModConfigSpec spec;
        final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;

        ConfigValue(ModConfigSpec spec, List<String> path, T defaultValue, Predicate<Object> validator) {
            this.spec = spec;
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public T get() {
            // Before load this fails with a NullPointerException, where NeoForge throws an
            // IllegalStateException.
            return spec.config.get(path);
        }

        public void set(T value) {
            spec.config.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec spec, List<String> path, boolean defaultValue) {
            super(spec, path, defaultValue, value -> value instanceof Boolean);
        }
    }

    public static class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        private final List<String> path = new ArrayList<>();
        private String comment;

        /** The comment of the next key or section. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            path.add(section);
            takeComment(List.copyOf(path));
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(spec, keyPath(key), defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String key, List<? extends T> defaultValue,
                                                                       Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(spec, keyPath(key), defaultValue,
                    value -> value instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            return spec;
        }

        private List<String> keyPath(String key) {
            List<String> keyPath = new ArrayList<>(path);
            keyPath.add(key);
            takeComment(keyPath);
            return keyPath;
        }

        private void takeComment(List<String> commented) {
            if (comment != null) spec.comments.put(commented, comment);
            comment = null;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            spec.values.put(value.path, value);
            return value;
        }
    }
}
