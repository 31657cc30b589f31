// Stand-in for the host's net.neoforged.neoforge.common.ModConfigSpec: values recorded with path, default and check; loaded by the host.
package net.neoforged.neoforge.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Host side: sets every value to its default and marks the spec loaded. */
    public void loadDefaults() {
        for (ConfigValue<?> v : values) v.reset();
        loaded = true;
    }

    /**
     * Host side: loads the defaults, then each {@code key = value} line of the file (under its
     * {@code [section]}) where the value passes the check: "text", true/false, numbers, enum names,
     * ["lists"]. A missing file leaves the defaults.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(java.nio.file.Path file) throws java.io.IOException {
        loadDefaults();
        // A missing file is not created here. A value that fails its check keeps its default, and
        // the file is left as it is. NeoForge writes a missing file with the defaults and rewrites
        // a file whose values it had to correct.
        if (!java.nio.file.Files.exists(file)) return;
        String section = "";
        for (String line : java.nio.file.Files.readAllLines(file)) {
            line = line.strip();
            if (line.startsWith("[")) section = line.substring(1, line.length() - 1).strip() + ".";
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            String key = section + line.substring(0, eq).strip(), text = line.substring(eq + 1);
            boolean quoted = false;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '"') quoted = !quoted;
                if (text.charAt(i) == '#' && !quoted) text = text.substring(0, i);
            }
            text = text.strip();
            for (ConfigValue v : values) {
                if (!String.join(".", v.getPath()).equals(key)) continue;
                Object value = parse(text, v.getDefault());
                if (v.test(value)) v.set(value);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(String text, Object kind) {
        if (text.startsWith("[")) {
            List<Object> list = new ArrayList<>();
            for (String part : text.substring(1, text.length() - 1).split(",")) {
                if (!part.isBlank()) list.add(parse(part.strip(), ""));
            }
            return list;
        }
        if (text.startsWith("\"")) text = text.substring(1, text.length() - 1);
        // Only Boolean, Integer and enum defaults get typed values, and list elements always stay
        // strings. A Double or Long default therefore gets the raw text, which the type check from
        // define(path, default) rejects, so the default stays. NeoForge's TOML reading gives all
        // these types.
        try {
            if (kind instanceof Boolean) return Boolean.parseBoolean(text);
            if (kind instanceof Integer) return Integer.parseInt(text);
            if (kind instanceof Enum<?> e) return Enum.valueOf(e.getDeclaringClass(), text);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return text;
    }

    /** Host side: the server's config goes away when the server stops. */
    public void unload() {
        loaded = false;
    }

    public static class Builder {
        private final Deque<String> sections = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** Comments are for the config file, which the stand-in does not write. */
        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String section) {
            sections.addLast(section);
            return this;
        }

        public Builder pop() {
            if (sections.isEmpty()) throw new IllegalStateException("pop() without push()");
            sections.removeLast();
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(sections);
            p.add(name);
            return List.copyOf(p);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> kind = defaultValue.getClass();
            return define(path, defaultValue, kind::isInstance);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(path), defaultValue, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path(path), defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            Predicate<Object> check = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<List<? extends T>>(path(path), List.copyOf(defaultValue), check));
        }

        public ModConfigSpec build() {
            if (!sections.isEmpty()) throw new IllegalStateException("Unclosed push: " + sections);
            ModConfigSpec spec = new ModConfigSpec(values);
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Whether a value would be accepted when the config is loaded. */
        public boolean test(Object candidate) {
            return candidate != null && validator.test(candidate);
        }

        @Override
        public T get() {
            if (spec == null || !spec.loaded)
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return value;
        }

        public void set(T newValue) {
            if (spec == null || !spec.loaded)
                throw new IllegalStateException("Cannot set config value before config is loaded: " + String.join(".", path));
            value = newValue;
        }

        void reset() {
            value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
            if (defaultValue < min || defaultValue > max)
                throw new IllegalArgumentException("Default out of range for " + String.join(".", path));
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue, defaultValue.getDeclaringClass()::isInstance);
        }
    }
}
