// Stand-in for the host's net.minecraft.locale.Language: en_us translations read from every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class Language {
    private static volatile Language instance;

    private final Map<String, String> entries;

    public Language(Map<String, String> entries) {
        this.entries = Map.copyOf(entries);
    }

    /**
     * Loaded on first call from every namespace's en_us.json; the game's default language reads
     * only the minecraft namespace's file.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadFromClassPath();
                l = instance;
            }
        }
        return l;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    /** Reads assets/<namespace>/lang/en_us.json from every folder and jar on the class path. */
    public static Language loadFromClassPath() {
        Map<String, String> map = new HashMap<>();
        Set<String> roots = new LinkedHashSet<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = Language.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources("assets");
            for (URL url : Collections.list(urls)) {
                if (url.getProtocol().equals("file")) roots.add(Paths.get(url.toURI()).getParent().toString());
                else if (url.openConnection() instanceof JarURLConnection j) roots.add(new File(j.getJarFileURL().toURI()).getPath());
            }
        } catch (Exception e) {
            // fall through to the class path property
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(new File(entry).getAbsolutePath());
        }
        for (String root : roots) {
            Path p = Paths.get(root);
            try {
                if (Files.isDirectory(p.resolve("assets"))) {
                    try (Stream<Path> namespaces = Files.list(p.resolve("assets"))) {
                        for (Path ns : namespaces.toList()) {
                            Path lang = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(lang)) {
                                try (InputStream in = Files.newInputStream(lang)) {
                                    read(in, map);
                                }
                            }
                        }
                    }
                } else if (Files.isRegularFile(p) && root.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(p.toFile())) {
                        for (JarEntry e : Collections.list(jar.entries())) {
                            if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                try (InputStream in = jar.getInputStream(e)) {
                                    read(in, map);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // an unreadable entry adds no translations
            }
        }
        return new Language(map);
    }

    private static void read(InputStream in, Map<String, String> into) {
        JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            // Values are stored as written; the game also rewrites numeric format codes such as %d
            // into %s when it reads a language file.
            if (e.getValue().isJsonPrimitive()) into.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
